package com.ixtaren.qiroatalquranlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtaren.qiroatalquranlengkap.Playlist.AdvanceReason;
import com.ixtaren.qiroatalquranlengkap.Playlist.RepeatMode;
import com.ixtaren.qiroatalquranlengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons. Through the adapter created in
 * refreshPlaylistView, it also listens for row clicks and row context menus, since the activity
 * passes itself for both adapter listeners.
 */
public class Audio213933 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

  /**
   * Bundle key under which statusText, the text shown in the track title view, is saved and
   * restored across recreation.
   */
  private static final String ACTION_BAR_STATUS_TEXT = "StatusText";
  /**
   * Resource id of the application name, used by the share actions when no track text can be
   * built.
   */
  int appNameId = -1;

  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static boolean sEnabled = true;

  private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio213933_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Together with permissionTrackIndex, this remembers a pending ringtone request while permission
   * dialogs or the write-settings screen are open, so the asynchronous callbacks can finish it.
   * Values 1, 2 and 3 select ringtone, notification and alarm, and -1 means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * A single Toast reused by showToast, so a quick series of mode changes updates one message
   * instead of queueing several.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Initial accent and tint values. applyToolbarColors replaces them before coloring the controls;
   * it is called at the end of onCreate and again when a toolbar swatch is ready.
   */
  private int accentColor = -536870913;
  private int tintColor = -536870913;

  /**
   * Builds the controls and the list, then restores dialog, title and refresh state from the
   * bundle and reads the autoplay index. It then obtains the playlist, either at once or through
   * the manager service, and applies the colors last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcasts from the audio, ringtone and playlist services arrive through this manager;
    // receivers are registered in onStart and removed in onStop.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio213933_activity_title);

    boolean restoreTrackInfo = false;

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // The player controls are inflated into the stub. Passing -1 (View.NO_ID) to setInflatedId
      // lets the inflated root keep the id from its own layout, which onToolbarSwatchReady uses to
      // find it.
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflatedView = stub.inflate();
      if (inflatedView == null) stub.setVisibility(View.GONE);
    }
    // Play and pause are kept in fields because updatePlayButtons toggles their visibility; the
    // other buttons only need the click listener.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton prevButton;
    prevButton = ((ImageButton) findViewById(R.id.prev));
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton;
    nextButton = ((ImageButton) findViewById(R.id.next));
    if (nextButton != null) nextButton.setOnClickListener(this);
    ImageButton playlistModeButton;
    playlistModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (playlistModeButton != null) playlistModeButton.setOnClickListener(this);
    ImageButton playbackModeButton;
    playbackModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (playbackModeButton != null) playbackModeButton.setOnClickListener(this);
    // The list view must exist in audio_main: recyclerView is dereferenced without a check here,
    // and later in playTrack, updateControls and the receivers.
    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The app name id is resolved once per instance; -1 marks it as not yet read.
    if (appNameId == -1) appNameId = ResourceUtils.getAppNameId(this);
    if (savedInstanceState != null) {
      // workaround to re-show track information dialog when it was showing
      // before device rotation
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoreTrackInfo = this.showingTrackInfo;
      this.lastBadUri = savedInstanceState.getString("LastBad7Html");
      // A parcelled pending item means the progress dialog for track info was up when the state
      // was saved; its lookup starts again when that dialog is prepared.
      this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // With a dialog to restore, the playlist load below asks for a max age of 0 instead of 24
      // hours.
      restoreTrackInfo |= (pendingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString(ACTION_BAR_STATUS_TEXT);
      // Restores the title view text before the service is bound and updateControls runs.
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // A track index passed in the launching intent is played once the service is bound and the
      // playlist is ready; -1 means no automatic playback. A screen recreated from its saved state
      // has already taken it.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is already loading or expanding this playlist, no new request starts here.
    // The result arrives later as a broadcast to PlaylistManagerReceiver, once onStart has
    // registered it.
    boolean playlistPending = Audio213933_PlaylistManager.isLoadingOrExpanding(this);
    if (!playlistPending) {
      // An expandable playlist is produced asynchronously by Audio213933_PlaylistManager.
      // Otherwise the list is built synchronously from the files, titles, descriptions and types
      // arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio213933_track_types,
          R.array.Audio213933_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; the value travels as the MAX_AGE_MILLISECS extra of the load
        // request. For example, a normal start sends 86400000, while a recreation with the track
        // info dialog showing sends 0.
        long maxAge = (this.showingTrackInfo || restoreTrackInfo) ? 0 : 86400000;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // expandPlaylist sets the same path, source and owner class, so the synchronous and the
        // expanded lists carry identical identity fields. Shuffle and repeat modes come from the
        // stored preferences.
        builder.path = "Audio213933/playlist_690757_495624_213933";
        builder = builder.withResources(this, R.array.Audio213933_track_files,
            R.array.Audio213933_track_titles,
            R.array.Audio213933_track_descriptions,
            R.array.Audio213933_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        playlist = builder.build();
        // With a playlist but no bound service yet, refreshPlaylistView only installs the adapter
        // and scroll position; autoplay waits for onServiceConnected.
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start the expandable flag is still computed, so the refresh menu item
        // matches. A recreated screen has already restored both flags from the bundle.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio213933_track_types,
            R.array.Audio213933_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the refresh progress while expanding. Before the options menu exists,
      // showRefreshProgress just sets startProgressWhenReady for onCreateOptionsMenu.
      if (Audio213933_PlaylistManager.isExpanding(this)) showRefreshProgress();
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentAdLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) rotation = display.getRotation();
    // do this last
    applyToolbarColors(-1);
  }

  /**
   * With swatchAccent -1, the accent comes from the primary color of the toolbar theme, and it
   * keeps its previous value when the toolbar_theme attribute resolves to 0; any other argument
   * becomes the accent directly. The tint starts as the accent and is replaced by the themed tint
   * derived from it. Play, pause, previous, next and the three text views take the accent, while
   * the shuffle and repeat indicators take the tint.
   */
  private void applyToolbarColors(int swatchAccent) {
    if (swatchAccent == -1) {
      int colorThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (colorThemeResId != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorThemeResId));
      }
    } else {
      accentColor = swatchAccent;
    }
    tintColor = accentColor;

    int colorThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (colorThemeResId != 0) {
      tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorThemeResId), accentColor);
    }

    ImageView imageView;
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(accentColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(accentColor);
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) textView.setTextColor(accentColor);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchPrimary, int swatchAccent) {
    // -1 means there is no primary swatch color, and the controls' background stays as it is; the
    // accent is reapplied either way.
    if (swatchPrimary != -1) {
      toolbarColor = swatchPrimary;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarColors(swatchAccent);
  }

  /**
   * Holds the REPEAT_MODE and PLAYLIST_MODE choices in a named file. Scroll position and playback
   * state go to getPreferences instead, which is a separate file private to this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.ixtaren.qiroatalquranlengkap.AudioActivity", Context.MODE_PRIVATE);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // bindRequested stops a second bind while the first connection is still pending; onStop resets
    // both flags.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not already running.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      // cacheBound records whether bindService succeeded, so onStop unbinds the cache connection
      // only when a bind was made.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are created only when null. onStop unregisters them and sets them back to null, so
    // the next start registers fresh ones.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED");
      filter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // On the first start audioService is still null and the controls show the idle state;
    // onServiceConnected runs updateControls again once the service is known.
    updateControls();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    PlaylistStatus status;
    // Non-expandable playlists are built in onCreate and need nothing on restart.
    if (!playlistExpandable) return;
    AdManager.resume();
    status = Audio213933_PlaylistManager.getStatus(this);
    // An EXPANDED status makes the screen expand again, while a SAVED one reloads the saved file
    // and accepts files up to 24 hours old. Other statuses leave the current playlist as it is.
    if (status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    } else if (status == PlaylistStatus.SAVED) {
      loadPlaylist(86400000);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the first fully visible row and the playback state whenever the screen leaves the
    // foreground.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentAdLayout);
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // The playlist is saved on stop unless the manager is already saving or expanding it.
      boolean retainPlaylist = Audio213933_PlaylistManager.isSavingOrExpanding(this);
      if (!retainPlaylist) savePlaylist();
    }
    // The cache sync task calls the cache service, which is unbound a few lines below.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding whenever a bind was made, connected yet or not; both flags are reset so onStart
    // binds again next time.
    if (bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cleared so the views are looked up again after a restart. A null titleView also makes
    // updateControls rewrite the title, and a null seekBar ends the progressUpdater chain.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    // Cancels a running metadata lookup and drops the pending item and the service reference held
    // by this instance.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  private boolean retainingConfig = false;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the screen is kept for a configuration change; onPause clears it again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is saved only while a lookup is in progress, which makes onCreate restore
    // the progress dialog.
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    // onCreate reads lastBadUri back from this same key.
    outState.putString("LastBad7Html", lastBadUri);
    // workaround to re-show track information dialog when it was showing
    // before device rotation
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing. Otherwise no
    // offset is stored, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString(ACTION_BAR_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Builds a playlist without track resources, carrying path, source, modes and owner, and hands
   * it to the manager as its current playlist. It then asks the manager to fill it from the four
   * resource arrays. The reply is a PLAYLIST_EXPANDED or ERROR broadcast; the refresh progress
   * started here is hidden by PLAYLIST_EXPANDED, or by ERROR when its status is ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio213933_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio213933/playlist_690757_495624_213933";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();
    Audio213933_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio213933_track_files);
    intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio213933_track_titles);
    intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio213933_track_descriptions);
    intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio213933_track_types);
    intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", "Audio213933_playlist.json");
    // SAVE_AFTER_EXPANDING is set to true here; the PLAYLIST_EXPANDED handler, unlike the LOADED
    // one, does not call savePlaylist.
    intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    showRefreshProgress();
  }

  // Brings the cache entries in line with the playlist, once both are there.
  private void startCacheSync() {
    // Needs both the playlist and the bound cache service. refreshPlaylistView and the cache
    // connection both call this, so whichever becomes ready last starts the task. A running task
    // is asked to cancel before a new one starts.
    if (audioCacheService != null && playlist != null) {
      if (cacheTask != null) cacheTask.cancel(true);
      cacheTask = new CacheStateTask();
      cacheTask.execute();
    }
  }

  /**
   * Installs the adapter on the first call and swaps the playlist into it afterwards. It then
   * scrolls back to the row saved by savePlaybackState, or 0 when none was saved, and handles
   * autoplay once both the playlist and the service are known.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;
    startCacheSync();
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio213933));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int topIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(topIndex);
      }
    }
    if (playlist == null) return;
    if (audioService == null) return;
    // A track requested by the launching intent starts when the service is stopped, or is paused
    // on a different playlist; the index is cleared either way, so it applies once. For example,
    // AutoPlayTrack 3 with a stopped service plays row 3, while in the other cases nothing starts
    // and the 3 is dropped.
    if (autoPlayTrack >= 0) {
      boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else {
      if (!autoPlayPending) return;
      boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
        playTrack(0);
      }
    }
    autoPlayPending = false;
  }

  @Override
  public final void onItemClick(int itemIndex) {
    // Negative indices are ignored.
    if (itemIndex < 0) return;
    playTrack(itemIndex);
  }

  /**
   * Marks the row current in the local playlist first. When the adapter has an item there and the
   * service is known, it gives the service this playlist and starts that index through a
   * play-action intent. Without a bound connection it also binds with the same intent; otherwise
   * the controls are refreshed at once.
   */
  private void playTrack(int position) {
    if (playlist != null) playlist.setCurrentIndex(position);
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) item = (AudioItem) adapter.getItem(position);
    if (item != null) {
      if (audioService == null) return;
      audioService.setPlaylist(playlist);
      audioService.startTrackIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing titleView forces updateControls to write the new track's title.
      this.titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  /**
   * Applies the mode to the service and the local playlist, updates the icon and stores the mode
   * name with a synchronous commit. The toast appears only for a non-empty message, so the menu
   * path passes null and shows none.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Sets the mode on both the screen's and the service's playlists and shuffles them when shuffle
   * is turned on. The service's list is shuffled only when there is no local playlist, or when
   * hasSameOrder reports that it differs from the freshly shuffled local list. The choice is
   * stored in preferences and the icon updated.
   */
  private void setPlaylistMode(ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
        svcPlaylist.shuffle();
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name that
   * is not a RepeatMode constant; a missing entry yields OFF. The playlist and service fallbacks
   * are reached only when getPrefs returns null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Like getRepeatMode, the stored name wins and a missing entry gives SEQUENTIAL; the playlist
   * and service are consulted only when getPrefs returns null.
   */
  private ShuffleMode getPlaylistMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
          ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row is
   * fully visible. When a playlist exists, it also stores its playback state and current index in
   * the activity's own preferences.
   */
  private void savePlaybackState() {
    if (layoutManager == null) return;
    int topIndex = -1;
    topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (topIndex == -1) topIndex = 0;
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", topIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is forced into the toolbar with its icon when sharing is enabled, and removed
    // otherwise.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only when needRefreshAction is set, which onCreate derives from
    // playlistExpandable. Its reference is kept so showRefreshProgress can expand its action view,
    // and a progress request made before the menu existed is started now.
    if (needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) showRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Any mode other than SEQUENTIAL checks the "on" entry; the checked entries reflect stored
        // preferences, not the service.
        boolean on = (getPlaylistMode() != ShuffleMode.SEQUENTIAL);
        item = subMenu.findItem(
            on ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        if (item != null) item.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int resId = R.id.repeat_mode_off;
        // ONE_TRACK and ALL_TRACKS map to their own entries; OFF and any other value keep
        // repeat_mode_off.
        switch (repeatMode) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(resId);
        if (item != null) item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This entry only reports that there is no current track, whatever the playback state.
        String text = getString(R.string.no_current_track);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the list is expanded again.
        this.savePlaybackState();
        expandPlaylist();
        handled = true;
        break;

      case R.id.repeat_mode_off:
        // Repeat changes need a playlist; without one the item is left unhandled and goes to
        // super.
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        // The shuffle entries leave handled false, so super.onOptionsItemSelected is also called
        // for them.
        setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.share:
        // The share text prefers the service's now-playing text, skips the no_track placeholder,
        // and appends the item's URI when showsUrl is true. For example, now-playing "A" with URI
        // "u" gives listening_to applied to "A", then " u" appended outside the template. Without
        // a track in the service, buildNowPlayingText describes the playlist's current item, and
        // an empty result falls back to listening_to with the app name.
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null
              && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to,
                trackTitle);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.showsUrl()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0)
          nowPlaying = getString(R.string.listening_to,
              ResourceUtils.getAppName(this, appNameId));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        // Stop is sent as an intent to the service class. Without a service nothing is sent, but
        // the item still counts as handled.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True when the bound service holds a playlist that isSameAs this screen's. Control updates, the
   * seek listener and AudioServiceReceiver are gated on it.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Each entry carries the track index as its item id and the action as its group id, which
   * onContextItemSelected switches on. The groups are 6 for track info (added for a non-null
   * item), 1 for ringtone (on a phone), 2 for notification, 3 for alarm and 4 for share; the last
   * four are also gated by their enabled flags.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist == null) return;
    if (playlist.isValidIndex(itemIndex)) {
      AudioItem item = playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        int groupId = 6;
        menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhone()) {
        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem audioItem;
    Intent intent;
    String message;
    // The item id is the track index set when the menu was built; -1 is left to super.
    int itemIndex = item.getItemId();
    if (itemIndex == -1) return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      case 1:
        // Groups 1 to 3 first make sure the app can write system settings, going through the
        // settings screen when it cannot, and then ask for storage permission. The sound is set
        // once both are in place.
        if (ringtoneEnabled) {
          if (canWriteSettings())
            requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, itemIndex);
          else requestWriteSettings(1, itemIndex);
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings())
            requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2, itemIndex);
          else requestWriteSettings(2, itemIndex);
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings())
            requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, itemIndex);
          else requestWriteSettings(3, itemIndex);
        }
        break;
      case 4:
        if (shareEnabled) {
          // intent stays null when no text could be prepared, so nothing is started after the
          // error toast.
          intent = null;
          if (playlist != null) {
            audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              String nowPlaying = buildNowPlayingText(audioItem);
              // if a title is missing, no text will be built, so use a generic
              // default text here:
              if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to,
                    ResourceUtils.getAppName(this, appNameId));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else {
              message = getString(R.string.error_could_not_get_selected_item);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
          } else {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 11:
        if (playlist == null) break;
        audioItem = playlist.getItem(itemIndex);
        // Groups 11 and 12 accept only cacheable items that are not live streams; other items are
        // ignored silently.
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
          // Extras are ignored when the system matches PendingIntents, and flag 0 returns an
          // existing match unchanged. A fresh request code keeps this track's TRACK_INDEX from
          // being replaced by an earlier pending play request.
          int requestCode = RequestCodes.next();
          // set the intent that will be fired to start AudioService
          // after the track has been downloaded:
          Playlist pl = this.playlist;
          String trackTitle = audioItem.title;
          intent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.PLAY", null,
              this, AudioService.class);
          intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", itemIndex);
          intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
          if (pl != null)
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_ID", pl.id);
          intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_MANAGER_PREFIX",
              Audio213933_PlaylistManager.getActionPrefix());
          if (trackTitle != null && !trackTitle.isEmpty())
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TITLE", trackTitle);

          // intent that loads the latest saved playlist before playback starts
          Intent loadIntent = Audio213933_PlaylistManager.createLoadIntent(this, "Audio213933_playlist.json");
          intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(),
                  loadIntent, 0));
          PendingIntent playIntent = PendingIntent.getService(this, requestCode,
              intent, 0);

          if (playIntent != null) {
            // A bound cache service starts the download directly with the play intent. Otherwise a
            // DOWNLOAD intent with AUTOPLAY extras starts the cache service and hands it the same
            // play intent.
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, true,
                  playIntent);
            } else {
              intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", true);
              intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
          } else {
            message = getString(R.string.error_unable_to_start_audio_service);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 12:
        if (playlist == null) break;
        audioItem = playlist.getItem(itemIndex);
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
          // Same split as the download above, without autoplay.
          if (audioCacheService != null) {
            audioCacheService.requestDownload(audioItem.uri);
          } else {
            intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD",
                null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13:
        if (playlist == null) break;
        if (audioCacheService == null) break;
        audioItem = playlist.getItem(itemIndex);
        if (audioItem == null) break;
        audioCacheService.cancelDownload(audioItem.uri);
        break;
      case 14:
        // Groups 14 and 15 both play the chosen row.
        playTrack(itemIndex);
        break;
      case 15:
        playTrack(itemIndex);
        break;
      case 16:
        // Pause Music
        if (audioService == null) break;
        if (playlist == null) break;
        // Pause acts only when the service plays this playlist and the chosen row is its current
        // track; otherwise the selection does nothing but still returns true.
        boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemIndex);
        if (isPlayingTrack) {
          audioService.startTrackIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass()));
        }
        break;
      case 17:
        // Stop Music
        if (audioService == null) break;
        if (playlist == null) break;
        isPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemIndex);
        if (isPlayingTrack) {
          audioService.startTrackIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        break;
      case 18:
        // Restart Track
        if (audioService == null) break;
        if (playlist == null) break;
        boolean restarted = false;
        isPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemIndex);
        // For the current track, the service seeks to 0 and the cache entry's count is reset to 0.
        // For another track only the count is reset, which needs the cache service. The list is
        // redrawn when either happened.
        if (isPlayingTrack) {
          audioService.startTrackIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setCount(playlist.getTrackUri(itemIndex), 0);
          }
          restarted = true;
        } else if (audioCacheService != null) {
          audioCacheService.setCount(playlist.getTrackUri(itemIndex), 0);
          restarted = true;
        }
        if (restarted) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        break;
      case 19:
        if (playlist == null) break;
        audioItem = playlist.getItem(itemIndex);
        if (audioItem == null) break;
        if (audioCacheService != null) {
          // Deleting goes straight to the bound cache service, or through a DELETE intent when it
          // is not bound.
          audioCacheService.deleteCachedFile(audioItem.uri);
        } else {
          intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DELETE",
              null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
          startService(intent);
        }
        break;
      case 6:
        if (playlist == null) break;
        audioItem = playlist.getItem(itemIndex);
        if (audioItem == null) break;
        audioItem.type.isLiveStream();
        // The item is stored for progress dialog 3, whose onPrepareDialog starts the lookup that
        // matches the item's type.
        pendingTrackItem = audioItem;
        showDialog(3);
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group returns true, even when its checks stopped it from doing anything.
    return true;
  }

  /**
   * Records the request first, so the dialog, onRequestPermissionsResult and onActivityResult can
   * finish it. If the permission is already granted, the sound is set immediately. When a
   * rationale is due, a dialog explains first and OK repeats the system request; otherwise the
   * system request is made directly.
   */
  private void requestStoragePermission(String permission, int requestCode,
                                        int trackIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, permission)
        != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, permission)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio213933.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Refusing or dismissing the rationale dialog drops the pending request.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
        return;
      }
      // The result comes back in onRequestPermissionsResult with requestCode 1, 2 or 3.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }
    // Permission granted
    switch (requestCode) {
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 set the sound for the remembered track when the first result is granted. The
    // pending request is cleared in every case, including unknown codes handed to super.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Request code for the system write-settings screen, kept apart from the permission codes 1 to 3
   * so onActivityResult can tell them apart.
   */
  private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;

  /**
   * Remembers the request, then explains why write-settings access is needed. OK opens the system
   * screen for this package, and onActivityResult resumes with the storage permission step.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ixtaren.qiroatalquranlengkap"));
            startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS: {
        // After returning from the settings screen, write access is checked again. If it is
        // granted and the pending request is complete, the storage step follows; otherwise the
        // request is dropped.
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
            requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                permissionRequestCode, permissionTrackIndex);
          }
        } else {
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        }
        break;
      }
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  private boolean canWriteSettings() {
    // From Android M (API 23) the app must hold the write-settings grant; below that the check
    // passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Item whose metadata lookup is running; it is saved as "GettingTrackInfo" so a recreated screen
   * reopens the progress dialog.
   */
  AudioItem pendingTrackItem;
  /**
   * Stream URI whose lookup is not repeated. isNewTrackInfo returns false for it, and the dialog
   * then shows an empty result at once.
   */
  volatile String lastBadUri;
  /**
   * Running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel it.
   */
  MetadataTask metadataTask;

  /**
   * Content of the track info dialog, saved and restored with the instance state so dialog 2 can
   * be refilled after rotation.
   */
  int trackInfoScrollY;
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Entry point for a finished lookup. It clears the task and the pending item, then on the UI
   * thread removes progress dialog 3, fills the text fields, resets the scroll offset and shows
   * info dialog 2. Removing dialog 3 makes the next request build a fresh progress dialog through
   * onCreateDialog.
   */
  void loadTrackInfo(final AudioItem item,
                     final ResolvedTrack result) {
    metadataTask = null;
    pendingTrackItem = null;
    Handler handler = this.handler;
    if (handler == null) return;
    // show the dialog back on the UI thread
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        setTrackInfo(item, result);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
      }
    });
  }

  private void setTrackInfo(AudioItem item, ResolvedTrack result) {
    // A result equal to ResolvedTrack.empty() is treated like no result: only the item title is
    // shown and the stream section stays empty, which hides it in onPrepareDialog.
    if (result != null && result != ResolvedTrack.empty()) {
      String nl = System.getProperty("line.separator");
      // A known song title is placed under the item title after two line separators; for example
      // "Radio" and "News" give "Radio", an empty line and "News".
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + nl + nl + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Five lines of stream statistics: online when result.status is non-zero and offline when it
      // is 0, then current and unique listeners, peak, maximum and bitrate.
      trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
          getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
          getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
          getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
          getString(R.string.metadata_bitrate, result.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared, so onPrepareDialog hides those sections; the description
    // comes from the playlist item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isNewTrackInfo(final String url) {
    // do not show the same error more than once
    return url != null && !url.equals(lastBadUri);
  }

  /**
   * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress dialog shown while
   * metadata loads.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView for onPrepareDialog and for the scroll offset
        // saved in onSaveInstanceState.
        trackInfoView = LayoutInflater.from(Audio213933.this)
            .inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Audio213933.this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Closing the dialog clears showingTrackInfo, so it is not restored after the next
                // rotation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(Audio213933.this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Only a running lookup is cancelled here; without one the cancel just dismisses the
            // dialog.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              // remove this progress dialog as we're no longer 
              // tracking the task so we won't be able to remove it 
              // later from the task itself.
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For dialog 2 the title is filled, or set to track_has_no_title when empty. The artist,
    // album, year, stream and description sections are each shown with their heading and divider
    // when their text is non-empty, and hidden together with them when it is empty.
    if (id == 2) { // Track Information dialog
      if (showingTrackInfo &&
          trackInfoView != null) {
        TextView tv;
        tv = (TextView) trackInfoView.findViewById(
            R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null &&
              trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          } else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        } else {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        } else {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        } else {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        } else {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        } else {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            // The scroll offset is restored only when there is a description, since this code sits
            // inside that branch.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the scroll position once the layout has been updated
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == 3) {
      // Preparing dialog 3 starts the lookup for the pending item; paths that start a task store
      // it in metadataTask, so cancelling the dialog can stop it.
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem == null) {
        Handler handler = this.handler;
        if (handler != null) handler.post(new UnableToGetTrackInfoRunnable(this));
        return;
      }
      // Live streams go to MediaResolver unless their URI equals lastBadUri, in which case an
      // empty result is shown at once. Other items are read with AssetMetadataTask or
      // FileMetadataTask.
      if (audioItem.type.isLiveStream()) {
        if (isNewTrackInfo(audioItem.uri)) {
          pendingTrackItem = audioItem;
          Audio213933TrackResolveCallback callback = new Audio213933TrackResolveCallback(this, audioItem);
          MediaResolver remoteTask = new MediaResolver(callback);
          metadataTask = remoteTask;
          remoteTask.execute(new String[]{audioItem.uri});
        } else {
          loadTrackInfo(audioItem, ResolvedTrack.empty());
        }
      } else {
        pendingTrackItem = audioItem;
        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, audioItem);
        if (audioItem.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(callback);
          metadataTask = assetTask;
          try {
            String trackSrc = audioItem.uri;
            // Asset tracks sit below the playlist's folder when one is set, for example folder
            // "audio" and source "a.mp3" give "audio/a.mp3".
            // Restored after a rotation, this dialog comes before the playlist;
            // the manager's copy has the same folder.
            Playlist assetPlaylist = playlist != null ? playlist : Audio213933_PlaylistManager.getCurrentPlaylist();
            String folder = assetPlaylist != null ? assetPlaylist.folder : null;
            if (folder != null && !"".equals(folder)) {
              trackSrc = folder + "/" + trackSrc;
            }
            // openFd throws an IOException, for example when the asset is missing or stored
            // compressed. The catch then clears the lookup and posts FallbackTrackInfoRunnable for
            // the item.
            AssetFileDescriptor afd = getAssets().openFd(trackSrc);
            assetTask.execute(new AssetFileDescriptor[]{afd});
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            pendingTrackItem = null;
            Handler handler = this.handler;
            if (handler != null)
              handler.post(new FallbackTrackInfoRunnable(this, audioItem));
          }
        } else {
          FileMetadataTask fileTask = new FileMetadataTask(callback);
          metadataTask = fileTask;
          fileTask.execute(new String[]{audioItem.uri});
        }
      }
    }
  }

  private View trackInfoView;

  /**
   * A device with phone type NONE is not a phone, and when no TelephonyManager is returned the
   * device is treated as one. The ringtone entry and setAsRingtone depend on this.
   */
  private boolean isPhone() {
    TelephonyManager telephonyManager =
        (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists and the index gives
   * an item, that the item is not a live stream, and that a ringtone target is a phone; each
   * failed check shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder
   * and the type, and answers through SetRingtoneReceiver.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    // only possible while external storage is mounted
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
            playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          String message = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      } else {
        String message = getString(R.string.error_no_playlist);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage,
          getTypeLabel(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * setAsRingtone, the caller, receives only the three RingtoneManager types handled here; any
   * other value throws IllegalArgumentException.
   */
  private String getTypeLabel(int ringtoneType) {
    String result;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }

  /**
   * Builds "title (year, artist, album)" with only the non-empty parts, appends the source for
   * items with a web link, and uses the source alone when the title is empty. A non-empty result
   * is wrapped by listening_to; an empty one is left for the callers' empty checks.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String result = "";
    String word = null;
    if (audioItem != null) {
      word = audioItem.title;
      // A non-empty title is followed by the non-empty year, artist and album, in that order,
      // inside parentheses and separated by commas.
      if (word != null && word.length() > 0) {
        boolean haveYear = false;
        boolean haveArtist = false;
        boolean haveAlbum = false;
        String year = audioItem.year;
        String artist = audioItem.artist;
        String album = audioItem.album;
        int contributorCount = 0;
        if (year != null && year.length() > 0) {
          haveYear = true;
          contributorCount++;
        }
        if (artist != null && artist.length() > 0) {
          haveArtist = true;
          contributorCount++;
        }
        if (album != null && album.length() > 0) {
          haveAlbum = true;
          contributorCount++;
        }
        // For example title "Song" with only an album "Live" gives "Song (Live)"; with no year,
        // artist or album it is just "Song".
        if (contributorCount > 0) {
          // For example, title "Song" with year "1999" and artist "X" and no album gives "Song
          // (1999, X)".
          result = word + " (";
          if (haveYear) {
            result += year;
            if (haveArtist) {
              result += ", " + artist;
            }
            if (haveAlbum) {
              result += ", " + album;
            }
          } else if (haveArtist) {
            result += artist;
            if (haveAlbum) {
              result += ", " + album;
            }
          } else if (haveAlbum) {
            result += album;
          }
          result += ")";
        } else {
          result = word;
        }
        // An item with showsUrl gets its URI appended after a space; for example "Song (Live)"
        // with URI "u" becomes "Song (Live) u".
        if (audioItem.showsUrl()) {
          if (result.length() > 0) result += " ";
          result = result + audioItem.uri;
        }
      } else {
        // Without a title the URI alone is used, whether or not showsUrl is set.
        word = audioItem.uri;
        if (word != null && word.length() > 0) {
          result = audioItem.uri;
        }
      }
    }
    if (result.length() > 0) result = getString(R.string.listening_to, result);
    return result;
  }


  /**
   * Handles clicks on the player controls.
   *
   * @param v The UI View that triggers this invocation
   */
  @Override
  public void onClick(View v) {
    if (v == null) return;
    final int id = v.getId();
    if (id == R.id.play) {
      if (audioService == null) return;
      // Play hands the screen's playlist to the service and plays its current index, or index 0
      // when there is no playlist.
      audioService.setPlaylist(playlist);
      audioService.startTrackIndex = 0;
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      int trackNo = playlist != null ? playlist.getCurrentIndex() : 0;
      intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", trackNo);
      intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
      startService(intent);
    } else if (id == R.id.pause) {
      if (audioService == null) return;
      startService(new Intent(audioService.getPauseAction(), null,
          this, audioService.getClass()));
    } else if (id == R.id.stop) {
      if (audioService == null) return;
      startService(new Intent(audioService.getStopAction(), null,
          this, audioService.getClass()));
    } else if (v.getId() == R.id.prev) {
      // Previous and next go to the service when it plays this playlist. Otherwise they only move
      // the local current index and redraw the list, without starting playback.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          String message = getString(R.string.error_no_playlist);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      }
    } else if (v.getId() == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null,
            this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          String message = getString(R.string.error_no_playlist);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      }
    } else if (v.getId() == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles OFF,
      // ONE_TRACK, ALL_TRACKS and back to OFF, and each change is announced in a toast.
      ShuffleMode mode = getPlaylistMode();
      if (mode == ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (v.getId() == R.id.indicator_repeat) {
      RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Set when the audio connection is established and cleared on disconnect or in onStop;
   * bindRequested is set as soon as a bind is requested.
   */
  private boolean serviceBound = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean bindRequested = false;
  /**
   * Enable the ringtone, notification, alarm and share context entries and the share menu item;
   * all start true here.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  private MenuItem refreshMenuItem;
  /**
   * Expands the refresh item's action view as progress when the menu exists. Otherwise it
   * remembers the request in startProgressWhenReady, which onCreateOptionsMenu acts on.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }
  /**
   * Both flags are saved in and restored from the instance state.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * Collapses the refresh progress and drops any deferred request.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar again on each call. When the service plays this playlist, the bar's
   * maximum is the track duration and its progress the service position, both in the unit
   * TimeFormatter formats, and progressUpdater is scheduled after 1000 ms while playing. Otherwise
   * the controls are reset to the idle state and the list is redrawn.
   */
  private void updateControls() {
    SeekBar bar = null;
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    bar = seekBar;
    if (bar == null)
      return;
    if (audioService != null && isPlayingPlaylist()) {
      bar.setEnabled(true);
      if (audioService.hasTrack()) {
        int duration = -1;
        bar.setMax(audioService.getDuration());
        // The title is rewritten when the view was cleared, when nothing was shown yet, or when
        // the no_track placeholder is showing; a title set by a broadcast is kept.
        if (titleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        // A position of -1 shows as 0:00 with an empty bar.
        if (currentPosition != -1) {
          bar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        } else {
          bar.setProgress(0);
          setCurrentTime("0:00");
        }
        if (duration == -1) duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          bar.postDelayed(progressUpdater, 1000);
        }
      } else {
        bar.setProgress(0);
      }
      bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {
          // Only drags by the user seek, and only while the service plays this playlist; the time
          // label follows the drag either way.
          if (fromUser && audioService != null) {
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (isPlayingPlaylist)
              audioService.seekTo(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      updatePlayButtons(audioService.isPlaying());
    } else {
      bar.setEnabled(false);
      bar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * Asks the manager to load Audio213933_playlist.json. It replies with PLAYLIST_LOADED, or with
   * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.action.LOAD", null, this,
        Audio213933_PlaylistManager.class);
    intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", "Audio213933_playlist.json");
    intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); // in milliseconds
    this.startService(intent);
  }

  /**
   * The playlist is passed to the manager through setCurrentPlaylist before the SAVE request
   * starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.action.SAVE", null, this,
        Audio213933_PlaylistManager.class);
    intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", "Audio213933_playlist.json");
    Audio213933_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(intent);
  }

  /**
   * The play and pause buttons swap visibility; pause is shown only while playing and while the
   * service holds this playlist.
   */
  private void updatePlayButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingPlaylist();
    if (playButton == null)
      playButton = (ImageButton) this.findViewById(R.id.play);
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sequential mode shows the shuffle icon in the tint color; shuffle keeps the current drawable
   * and switches it to the accent color.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton indicator;
    indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Off shows the repeat icon in the tint color. One track shows the repeat-one icon and all
   * tracks the repeat icon, both in the accent color.
   */
  private void updateRepeatIcon(RepeatMode mode) {
    ImageView indicator = null;
    indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          int defaultColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          indicator.setColorFilter(defaultColor);
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and then reused with each new message.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * True when the cache service is bound and the file at the path it gives for fileName exists.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getPath(fileName)).exists();
  }

  // Keeps the service's playlist and its current track in sync with a newly loaded playlist.
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        // Both callers set the field playlist to newPlaylist before calling, so this compares the
        // service's list with the new one. When they are equal, the current index is left as it
        // is.
        if (!svcPlaylist.isEqualTo(playlist)) {
          // A service holding an unrelated playlist keeps it, and nothing else changes.
          if (!svcPlaylist.isSameAs(newPlaylist)) return;
          int index = svcPlaylist.getCurrentIndex();
          // The service's index is kept only when its item matches the service's current item.
          // Otherwise the current item is looked up in the new list, first as an item and then by
          // URI. For example, a current track at index 4 of the old list and index 2 of the new
          // one makes 2 current.
          if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) index = newPlaylist.indexOfUri(current.uri);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        // The playback state is copied, so the new list reports what the service is doing.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startTrackIndex = 0;
    }
  }

  private boolean playlistExpandable;
  private boolean autoPlayPending;
  /**
   * Track to play once the service connects, read from the launching intent; -1 means none.
   */
  private int autoPlayTrack = -1;
  private AudioService audioService;
  /**
   * Replaced in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Reports the result of SetRingtoneService; showToast ignores a null or empty error message.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET"
          .equals(intentAction)) {
        // track is now ringtone/notification/alarm
        showToast(getString(R.string.sound_set));
      } else if ("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR"
          .equals(intentAction)) {
        showToast(intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR_MESSAGE"));
      }
    }
  }
  /**
   * Receives the manager's replies. LOADED and EXPANDED install the manager's playlist with the
   * stored modes, sync the service and refresh the list and icons, and LOADED also saves it.
   * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the refresh
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(intentAction)) {
        // Evaluated before playlist is replaced. It is true when the service has no playlist or
        // holds the same list as the old one, and in that case the new list is handed to the
        // service afterwards.
        boolean isPlayingPlaylist = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().isSameAs(playlist));
        RepeatMode oldRepeatMode = getRepeatMode();
        ShuffleMode oldPlaylistMode = getPlaylistMode();
        Playlist newPlaylist = Audio213933_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldPlaylistMode;
          // If there is an associated AudioService, make sure its
          // Playlist is in sync with ours
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
          }
          updateControls();
          // A paused service that plays this list starts the time blinking again.
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getPlaybackState() ==
                AudioService.PlaybackState.Paused) {
              if (blinkRunner != null) blinkRunner.start();
            }
          }
        }
      } else if ("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(intentAction)) {
        expandPlaylist();
      } else if ("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(intentAction)) {
        boolean isPlayingPlaylist = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().isSameAs(playlist));
        RepeatMode oldRepeatMode = getRepeatMode();
        ShuffleMode oldPlaylistMode = getPlaylistMode();
        Playlist newPlaylist = Audio213933_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldPlaylistMode;
          // If there is an associated AudioService, make sure its
          // Playlist is in sync with ours
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
          }
        }
        hideRefreshProgress();
      } else if ("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(intentAction)) {
      } else if ("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.ERROR"
          .equals(intentAction)) {
        String playlistStatus = intent.getStringExtra(
            "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(
              playlistStatus);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  /**
   * Handles the AudioService bind. Once connected, the controls are refreshed. When the screen has
   * a playlist, an empty or missing service playlist receives it, while a matching service
   * playlist replaces the screen's own. A pending autoplay track is then started, and the shuffle
   * and repeat icons are updated.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder binder) {
      // The binder is cast to ServiceBinder; the null checks below allow serviceReference.get() to
      // yield null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updateControls();
      if (audioService != null &&
          isPlayingPlaylist() &&
          audioService.getPlaybackState() ==
              AudioService.PlaybackState.Paused) {
        if (blinkRunner != null) blinkRunner.start();
      }
      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startTrackIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          boolean sync = playlist.isSameAs(svcPlaylist);
          if (sync) {
            // From here on the screen and the service share this Playlist object, so index and
            // mode changes made through one are seen by the other.
            playlist = svcPlaylist;
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }
        // autoPlayTrack takes precedence over autoPlayPending, and both are cleared once used.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIcon(getPlaylistMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService stays set until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder binder) {
      // Switches the cache service to the shared cache file, merges this screen's own cache file
      // into it, then starts the cache sync.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.changeCache("audio_cache.dat");
      audioCacheService.mergeCache("Audio213933_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      metadataLoader = null;
    }

  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores broadcasts unless the service plays this playlist. STATE_CHANGED updates buttons, bar
   * and blinking for the new state and redraws the list; POSITION_CHANGED moves the bar;
   * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) return;
      if ("com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED"
          .equals(action)) {
        String playbackState = intent.getStringExtra(
            "com.ixtaren.qiroatalquranlengkap.extra.STATE");
        intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
        // valueOf throws NullPointerException when the STATE extra is missing, and
        // IllegalArgumentException for an unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState
            .valueOf(playbackState);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopTimeBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Playing:
            updateControls();
            updatePlayButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayButtons(false);
            if (blinkRunner != null)
              blinkRunner.start();
            break;
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopTimeBlink();
            // Stopping blanks a real track title but leaves the no_track placeholder in place.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.ixtaren.qiroatalquranlengkap.broadcast.POSITION_CHANGED"
          .equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra(
              "com.ixtaren.qiroatalquranlengkap.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.ixtaren.qiroatalquranlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String nowPlayingText = intent.getStringExtra(
            "com.ixtaren.qiroatalquranlengkap.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder. While the service is stopped and a real
        // title is showing, a new text blanks it instead.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() ==
              AudioService.PlaybackState.Stopped) {
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.ixtaren.qiroatalquranlengkap.broadcast.TRACK_CHANGED"
          .equals(action)) {
      } else if ("com.ixtaren.qiroatalquranlengkap.broadcast.ERROR"
          .equals(action)) {
        String message = intent.getStringExtra(
            "com.ixtaren.qiroatalquranlengkap.extra.ERROR_MESSAGE");
        if (message != null) setTrackTitle(message);
      }
    }
  }

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private Playlist playlist;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * Created when the activity object is constructed, so it posts to the main thread; loadTrackInfo
   * and the dialog code post through it.
   */
  final private Handler handler = new Handler();

  private CacheStateTask cacheTask;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private StatusDialog metadataLoader;

  /**
   * Reconciles the cache entries of the playlist's tracks with the files on disk and the service's
   * state on a background thread, then redraws the list when anything changed.
   */
  private class CacheStateTask extends
      AsyncTask<Object, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Object... params) {
      if (playlist == null || audioCacheService == null) {
        return Boolean.valueOf(false);
      }
      // Both preferences are read once per run.
      boolean cacheEnabled = PlaybackPrefs.isCacheEnabled();
      boolean autoDownloadEnabled = PlaybackPrefs.isAutoDownloadEnabled();
      boolean changed = false;
      if (audioService != null) {
        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // When another playlist is playing, items are compared with AudioItem.empty() instead of
        // the service's item.
        AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
        int numItems = playlist.size();
        for (int i = 0; i < numItems; i++) {
          if (isCancelled()) break;
          AudioItem item = playlist.getItem(i);
          if (item == null)
            continue;
          String key = item.uri;
          boolean currentTrack = item.isSameTrack(currentItem);
          if (audioCacheService.isInCache(key)) {
            CacheItem cacheItem = audioCacheService.getCacheItem(key);
            // A flagged entry loses its flag when caching is disabled or its file is gone. A
            // DOWNLOADED entry gains the flag when its file exists and falls back to NONE
            // otherwise; for example, a DOWNLOADED track whose file was deleted becomes NONE and
            // counts as a change.
            if (cacheItem.flagged) {
              boolean downloaded = cacheEnabled &&
                  isCachedFileAvailable(cacheItem.path);
              if (!downloaded) {
                audioCacheService.setFlagged(key, false);
                changed = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              boolean downloaded = cacheEnabled &&
                  isCachedFileAvailable(cacheItem.path);
              if (downloaded) {
                audioCacheService.setFlagged(key, true);
              } else {
                audioCacheService.setState(key, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
            CacheItem.CacheState cacheState = cacheItem.state;
            // Queued items start downloading when automatic download is enabled,
            // unless they are live streams or not downloadable.
            if (autoDownloadEnabled
                && cacheState == CacheItem.CacheState.QUEUED) {
              if (item.isCacheable() && !item.type.isLiveStream()) {
                audioCacheService.requestDownload(item.uri);
              }
            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                cacheState == CacheItem.CacheState.STREAMING) &&
                (!isPlayingPlaylist || !currentTrack)) {
              audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
              changed = true;
            }
          }
          // The current track's entry follows the service: STREAMING or PLAYING while playing,
          // PAUSED when paused, and unchanged otherwise.
          if (isPlayingPlaylist && currentTrack) {
            boolean changedTo = true;
            if (audioService.isPlaying()) {
              if (audioService.isStreaming()) {
                audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
              } else {
                audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
              }
            } else if (audioService.isPaused()) {
              audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
            } else {
              changedTo = false;
            }
            if (changedTo) changed = true;
          }
        }
      } else {
        // Without a service, only the flag and file checks run.
        int numItems = playlist.size();
        for (int i = 0; i < numItems; i++) {
          if (isCancelled()) break;
          AudioItem item = playlist.getItem(i);
          if (item == null)
            continue;
          String key = item.uri;
          if (audioCacheService.isInCache(key)) {
            CacheItem cacheItem = audioCacheService.getCacheItem(key);
            if (cacheItem.flagged) {
              boolean downloaded = cacheEnabled &&
                  isCachedFileAvailable(cacheItem.path);
              if (!downloaded) {
                audioCacheService.setFlagged(key, false);
                changed = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              boolean downloaded = cacheEnabled &&
                  isCachedFileAvailable(cacheItem.path);
              if (downloaded) {
                audioCacheService.setFlagged(key, true);
              } else {
                audioCacheService.setState(key, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // Skips the redraw after cancellation or when nothing changed.
      if (!isCancelled() && changed.booleanValue()) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The time views are looked up once and then reused.
   */
  private void setTotalTime(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTrackTitle(String title) {
    // statusText mirrors the title view. It is saved in the instance state, and updateControls and
    // AudioServiceReceiver compare it with the no_track placeholder.
    statusText = title;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(title);
  }

  String statusText;

  // stops the elapsed-time blinking and leaves the time visible
  private void stopTimeBlink() {
    if (blinkRunner != null) {
      // Nothing happens while currentTimeView has not been looked up yet.
      if (currentTimeView != null) {
        blinkRunner.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Moves the seek bar and time label to the service position and reposts itself after 1000 ms
   * while the service plays. The chain ends when the service stops playing, when audioService is
   * null, or when onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) return;
      SeekBar progress = seekBar;
      if (progress != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          progress.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          progress.setProgress(position);
          setCurrentTime("0:00");
        }
        boolean playing = audioService.isPlaying();
        if (playing)
          progress.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Each run toggles the elapsed time between visible and invisible, which produces the blink
   * started on pause and stopped by stopTimeBlink.
   */
  private BlinkController blinkRunner = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView == null) return;
      if (timeVisible) {
        currentTimeView.setVisibility(View.VISIBLE);
      } else {
        currentTimeView.setVisibility(View.INVISIBLE);
      }
      timeVisible = !timeVisible;
    }
  });
  /**
   * Starts false, so the first blink run hides the time and the next one shows it again.
   */
  private boolean timeVisible = false;
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;

}

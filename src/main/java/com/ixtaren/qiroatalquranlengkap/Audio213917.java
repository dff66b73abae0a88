/*
 * Runs a screen for one audio playlist: it builds or loads the track list, shows it in a
 * RecyclerView, and drives a bound AudioService by sending play, pause, stop, skip and seek
 * actions as service intents. Loading, expanding and saving the list go through
 * Audio213917_PlaylistManager as service intents. The replies come back as local broadcasts, and
 * PlaylistManagerReceiver installs the manager's playlist and syncs it into the audio service.
 * onStart binds the audio and cache services and registers three local receivers, and onStop
 * unbinds and unregisters them. Whenever the playlist and the cache service both exist, a
 * CacheUpdateTask brings AudioCacheService entries in line with the files on disk. Long-pressing a
 * row leads to sound setting, sharing, caching or a track-info dialog; sound setting first passes
 * through write-settings and storage permission prompts, and the track-info dialog first runs a
 * background metadata task.
 */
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

import com.ixtaren.qiroatalquranlengkap.AudioService.PlaybackState;
import com.ixtaren.qiroatalquranlengkap.CacheItem.CacheState;
import com.ixtaren.qiroatalquranlengkap.Playlist.RepeatMode;
import com.ixtaren.qiroatalquranlengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, which is why updateList passes this three times to the PlaylistAdapter
 * constructor. Most state lives in instance fields that lifecycle callbacks, service connections,
 * receivers and background tasks all share, and many of these fields are declared next to the code
 * that uses them.
 */
public class Audio213917 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Both the playlist built from resource arrays in onCreate and the template handed to the
     * playlist manager in expandPlaylist get this path, so either way the screen's playlist
     * carries the same identifier.
     */
    private static final String CURRENT_PLAYLIST_ID = "Audio213917/playlist_690757_495624_213917";
    /**
     * Name of the file the playlist manager loads, saves and writes after expanding; the
     * download-and-play menu path also gives it to createLoadIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio213917_playlist.json";
    /**
     * Merged into the cache service's data right after that service connects, once changeCache has
     * switched it to the shared cache file.
     */
    private static final String CACHE_FILENAME = "Audio213917_cache.dat";
    private static final String ANALYTICS_CATEGORY = "Audio";

    /**
     * Keys in the file returned by getAudioPrefs; each stores an enum constant's name, which
     * getShuffleMode and getRepeatMode turn back with valueOf, so a stored value that is not a
     * constant name makes valueOf throw.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Unlike the mode keys, these two and LIST_INDEX_PREFS_KEY live in the activity's own
     * getPreferences file; savePosition writes all three, and only the list index is read back, in
     * updateList, to restore the scroll position.
     */
    private static final String PLAYING_TRACK_INDEX_PREF = "currentTrack";
    private static final String PLAYING_TRACK_STATE_PREF = "playerState";
    private static final String LIST_INDEX_PREFS_KEY = "listIndex";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, carrying the
     * track-info dialog, the status text and the refresh flags across recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra naming a track index to play on launch; onCreate reads it with a default of -1,
     * meaning no track, and only when the screen is not being recreated.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
     * dialog, and the framework shows managed dialogs again by id after recreation.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult; it stays
     * apart from 1, 2 and 3, which the sound-setting flow uses as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the class; isParentReachable asks it about "material".
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213917_activity_title);
    }

    @Override
    protected void setContentView() {
        // onCreate calls findViewById straight after super.onCreate, so the layout set here must
        // be in place by then.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shared by updateList, which scrolls to the saved row, and savePosition, which reads the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set by showRefreshing when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can start the progress once the item is inflated; it is also kept in the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists, which
     * the refresh item rebuilds through expandPlaylist.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; it chooses between a
     * manager load and a direct build from resources, and it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistIsExpandable;

    /**
     * showToast reuses this one toast, so a new message replaces the previous text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Gates for the context-menu entries and for their handlers in onContextItemSelected; all
     * start true and this class never changes them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * When true the share item is pinned to the toolbar; otherwise it is removed from the options
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceUtils.getAppNameId, and both share
     * paths use it to get the app name for their fallback message.
     */
    int themeId = -1;
    private int rotation = -1;
    private StatusDialog statusDialog;

    /**
     * Sets up the controls and the list, restores dialog and refresh state from the bundle, then
     * either builds the playlist at once or asks the playlist manager for it. In the second case
     * the list appears only when PlaylistManagerReceiver, registered in onStart, gets the
     * manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the local receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio213917_activity_title);

        // The controls come from a stub; if inflation yields nothing, the stub is hidden so it
        // takes no space.
        ViewStub player_controls_view = (ViewStub)findViewById(R.id.music_controls);
        if (player_controls_view != null) {
            player_controls_view.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it
            // instead of taking one from the stub.
            player_controls_view.setInflatedId(-1);
            if (player_controls_view.inflate() == null) {
                player_controls_view.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields because setPlayPauseVisible toggles them later; each is
        // looked up only if its field is still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next and the two mode indicators all go to onClick, which tells them apart by
        // view id.
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // There is no null check here: the layout must contain the recycler, and updateList,
        // playTrack and the receivers all read it later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ResourceUtils.getAppNameId(this);
        }

        // True while a track info dialog is being shown or fetched
        boolean restoringTrackInfo;
        // A saved bundle means recreation. The track-info fields, status text and refresh flags
        // are restored here so the dialogs the framework shows again, and the later menu creation,
        // see the values they had before.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadUri = savedInstanceState.getString(LAST_BAD7_HTML);
            // A non-null item means a metadata fetch was underway when the old instance went away;
            // onPrepareDialog starts it again when the progress dialog is restored, so this also
            // counts as restoring track info.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // Reapplied at once so the title view shows the last status before the service
            // reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // A screen recreated from its saved state has already taken the launch's track request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Playlist
        pendingAutoPlay = false;
        // If the manager is already loading, a broadcast will deliver that result and no second
        // load starts. Otherwise the screen chooses between a manager load for an expandable list
        // and a direct build from resource arrays.
        if (!Audio213917_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio213917_track_types, R.array.Audio213917_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The age limit goes to the manager with the load request. On a plain launch, with
                // no track info showing or restored, it becomes TimeUnit.DAYS.toMillis(1) =
                // 86,400,000 ms; while a track-info dialog is showing or being restored it stays
                // 0.
                long maxAgeMillis = 0;
                if (!showingTrackInfo) {
                    if (!restoringTrackInfo) {
                        maxAgeMillis = TimeUnit.DAYS.toMillis(1);
                    }
                }
                // The playlist arrives later through PLAYLIST_LOADED, or through PLAYLIST_EXPANDED
                // when the manager replies PLAYLIST_NOT_LOADED and the receiver asks for an
                // expansion.
                loadPlaylist(maxAgeMillis);

            } else {
                // A fixed list is built synchronously from the four resource arrays, takes the
                // stored shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = CURRENT_PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                    R.array.Audio213917_track_files,
                    R.array.Audio213917_track_titles,
                    R.array.Audio213917_track_descriptions,
                    R.array.Audio213917_track_types
                );
                // The fields are set on the builder that withResources returned, because that
                // builder is the one that builds the playlist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }

        } else {
            // During a manager load, only a fresh launch recomputes whether the list is
            // expandable; a recreated screen keeps the values it restored from the bundle above.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio213917_track_types,
                    R.array.Audio213917_track_files
                );
                needRefreshAction = playlistIsExpandable;
            }

            // showRefreshing starts progress on the refresh item, or remembers to do so once the
            // menu exists.
            if (Audio213917_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the accent from the toolbar theme rather than from a palette
        // swatch.
        applyColors(-1);
    }

    /**
     * Works out two colours and paints the controls with them. accentColor is the swatch when one
     * is given, otherwise the primary colour of the toolbar theme's context; with no swatch and a
     * theme attribute that resolves to 0, the previous accent stays. iconColor is the theme's tint
     * for that accent, or the accent itself when there is no toolbar theme. Play, pause, previous,
     * next, the title and both time labels take the accent, while the shuffle and repeat
     * indicators take iconColor, the same colour the icon updaters use for the inactive states.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
            }

        } else {
            accentColor = swatchColor;
        }
        iconColor = accentColor;
        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            iconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, styleResId), accentColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }

        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }

        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
    }

    /**
     * Called with the toolbar palette swatch; -1 means none and leaves the controls' background as
     * it was. applyColors then gets the title text colour, so a -1 there falls back to the theme
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColour, int swatchTitleTextColour) {
        if (swatchColour != -1) {
            toolbarColor = swatchColour;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchTitleTextColour);
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done;
     * onStop undoes each of these steps and nulls the receivers, so a later onStart registers
     * fresh ones.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding marks a bind already requested, so a start while the connection is still
        // pending does not bind twice; the connection callback later sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind the service to the activity
            Intent serviceIntent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.START", null,
                this, AudioService.class);
            // The START action and player type 0 travel in the bind intent itself.
            serviceIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // bindService's return value records whether the cache bind was made, so onStop
            // unbinds only in that case.
            cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioServiceReceiver.STATE_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.POSITION_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.TRACK_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            intentFilter.addAction(SetRingtoneReceiver.ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED);
            intentFilter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED);
            intentFilter.addAction(PlaylistManagerReceiver.ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This usually runs before the audio service connects, so it first shows the disabled,
        // no-track state; audioConnection calls it again once the service is bound.
        updateControls();
    }

    /**
     * Only expandable playlists are refreshed on return. If the manager's last status is EXPANDED
     * the list is expanded again, and if it is SAVED the file is reloaded with a one-day age
     * limit; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio213917_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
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
        // Stores the scroll row and the current track index and state before the screen may be
        // killed.
        savePosition();
        // The flag is true only from onRetainCustomNonConfigurationInstance until the next pause;
        // while it is set, Audio213917DownloadListener ignores resolver results.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache task and tears down bindings and receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio213917_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // The check uses serviceBinding rather than serviceBound, so a bind requested but not yet
        // connected is also undone; both flags are cleared so the next onStart binds again.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Dropping these views makes the next updateControls and setStatusText look them up again;
        // clearing seekBar also ends the progressRunnable loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        // Also clears any pending request to show refresh progress.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled here and not in onStop, so a fetch can finish while the
        // screen is only stopped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The framework calls this on a configuration change before the old activity is destroyed; the
     * flag lets the resolver callback skip an instance that is going away.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog view only while the info dialog is showing;
     * otherwise no TRACK_INFO_SCROLLY is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Only a pending fetch is saved, with the AudioItem written as a Parcelable.
        if (gettingTrackInfo != null) {
            b.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        b.putString(LAST_BAD7_HTML, lastBadUri);
        b.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        b.putString(TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(TRACK_INFO_YEAR, trackInfoYear);
        b.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        b.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        b.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        b.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        b.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle b) {
        super.onRestoreInstanceState(b);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and to save it
     * afterwards. Before the intent is sent, an empty template playlist with this screen's path,
     * modes and owner class becomes the manager's current playlist. The result comes back as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio213917_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = CURRENT_PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio213917_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213917_track_files);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213917_track_titles);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213917_track_descriptions);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213917_track_types);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to PLAYLIST_FILENAME; the PLAYLIST_EXPANDED
        // handler here does not save it itself.
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop calls
        // hideRefreshing.
        showRefreshing();
    }

    // Brings the cache entries in line with the playlist, once both are there.
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            // A running task is cancelled first; onPostExecute checks isCancelled, so the older
            // run no longer redraws the list.
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Shows the current playlist, then carries out any pending autoplay request. It starts a cache
     * sync, creates the adapter on the first call and only swaps its playlist on later calls, and
     * scrolls to the row saved by savePosition (0 if none). A track is played only when both a
     * playlist and a bound service exist.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        startCacheSync();
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, this, this,
                playlist,
                R.layout.audio_list_row_audio213917
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_PREFS_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // A track named by the launch intent wins over pendingAutoPlay. Playback starts
                // only if the service is stopped, or paused on another playlist; launched with
                // AutoPlayTrack 3 while the service is paused on this same playlist, nothing
                // plays. Either way the request is cleared so it runs at most once.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped before playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Moves the playlist cursor first, then fetches the row's item from the adapter; a null item
     * stops here with the cursor already moved. With a service, the whole playlist is handed over
     * with autoplay off, and a play action naming the index is sent through startService; without
     * a service nothing plays.
     */
    private void playTrack(int position) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass()
            );
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", position);
            startService(intent);
            // A null title view makes the next updateControls rewrite the status text, because it
            // tests whether that view is null.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind it and
            // audioConnection refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named file, not in the activity's getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs = getSharedPreferences(
            "com.ixtaren.qiroatalquranlengkap.AudioActivity",
            MODE_PRIVATE
        );
        return prefs;
    }

    /**
     * Reads the stored repeat mode with OFF as the default. valueOf either returns a constant or
     * throws, so the playlist, service and OFF fallbacks are reached only when
     * getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(
                PLAYLIST_MODE_PREF,
                ShuffleMode.SEQUENTIAL.name()
            ));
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
     * Applies the mode to the service and the playlist, updates the indicator, then stores it with
     * commit, which writes to disk before returning. The toast appears only for a non-empty
     * message; the options-menu paths pass null and stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which may be the same object
     * or a different one; SHUFFLE reorders the activity's list at once. The service's list is
     * reshuffled only when hasSameOrder(playlist) is false, and always when the activity has no
     * playlist, because the check is then false.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean hasSameTracks = (playlist != null) && currentPlaylist.hasSameOrder(playlist);
                if (!hasSameTracks) {
                    currentPlaylist.shuffle();
                }
            }
        }
        // The indicator and stored preference follow the requested mode even when neither playlist
        // exists.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first completely visible row, or 0 when the layout manager reports -1 because no
     * row is fully visible. It also stores the playlist's playback state name and current index,
     * all in the activity's getPreferences file with a synchronous commit.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_PREFS_KEY, index);

                if (playlist != null) {
                    editor.putString(
                            PLAYING_TRACK_STATE_PREF,
                            playlist.playbackState.name()
                    );
                    editor.putInt(PLAYING_TRACK_INDEX_PREF, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. If showRefreshing ran before
     * the menu existed, startProgressWhenActionReady is still true and progress starts now on the
     * item just found. Without the action the field is nulled, so showRefreshing falls back to
     * setting the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeSubMenu != null) {
            SubMenu modeSubMenu = shuffleModeSubMenu.getSubMenu();
            if (modeSubMenu != null) {
                boolean isShuffled = (getShuffleMode() != ShuffleMode.SEQUENTIAL);
                int id = (isShuffled ?
                    R.id.shuffle_mode_on :
                    R.id.shuffle_mode_off
                );
                MenuItem shuffleMenuItem = modeSubMenu.findItem(id);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeSubMenu != null) {
            SubMenu modeSubMenu = repeatModeSubMenu.getSubMenu();
            if (modeSubMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = modeSubMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //------------
    // Share Menu
    //------------
    private String buildShareText(AudioItem audioItem) {
        // Builds the share sentence for one item. A title gets a bracketed list of whichever of
        // album, artist and year are non-empty, in that order: title T with album A and year Y but
        // no artist gives "T (A, Y)". If the item shows its URL, a space and the URI follow. With
        // no title the URI alone is used, or an empty string if the URI is missing, and a null
        // item also gives an empty string.
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = audioItem.uri;
                }
            }
        }
        // An empty result is returned as is, so callers can substitute the app name; any other
        // result is wrapped in the listening_to string.
        return title.length() == 0 ? title : getString(R.string.listening_to, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll row is saved before expansion so that updateList can return to it when
            // the expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            // Nothing is looked up for this item; it only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for the shuffle items, so the base class also gets them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act only when a playlist exists; without one they fall through to
            // the base class.
            case R.id.repeat_mode_off:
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

            // Prefers what the service is playing: its now-playing text unless that is the
            // no_track string, then the current item's URL if the item shows it. Without a loaded
            // track the activity's current item is used, and an empty body finally becomes the
            // listening_to message with the app name.
            case R.id.share: {
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = buildShareText(playlist.getCurrentItem());
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            // The stop action is sent only with a bound service, but the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * True only with a bound service whose playlist isSameAs this screen's; the receivers,
     * controls and seek bar use it to ignore playback of any other playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())
        );
    }

    /**
     * Each entry's item id is the row position and its group id names the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group, and
     * the three sound groups later double as permission request codes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(itemPosition);

        // Track info is offered only when the playlist returns an item for the row.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(
                6, itemPosition, 0, R.string.audio_context_menu_track_info
            );
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when hasPhoneService is true; notification and alarm
        // entries do not depend on it.
        if (canSetRingtone) {
            if (hasPhoneService()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (canSetNotification) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Reads the row from the item id and the action from the group id set in
     * onCreateItemContextMenu; an id of -1 goes straight to the base class. handled starts true,
     * and only the default branch clears it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem thisItem) {
        Intent intent = null;
        boolean handled = true;
        final int itemPosition = thisItem.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(thisItem);
        }
        final int menuGroup = thisItem.getGroupId();

        switch (menuGroup) {
            // The three sound groups share one flow. If the app may already change system settings
            // it goes on to the storage permission, otherwise to the write-settings screen first,
            // and the group number travels along as the pending type.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(menuGroup, itemPosition);
                    } else {
                        requestWriteSettings(menuGroup, itemPosition);
                    }
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(menuGroup, itemPosition);
                    } else {
                        requestWriteSettings(menuGroup, itemPosition);
                    }
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(menuGroup, itemPosition);
                    } else {
                        requestWriteSettings(menuGroup, itemPosition);
                    }
                }
                break;

            // A body that comes back empty is replaced by the listening_to message with the app
            // name, as in the options-menu share.
            case 4:
                if (canShare) {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            String body = buildShareText(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual metadata task.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemPosition);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play intent and the nested load intent do not match each other
                        // and neither replaces the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio213917_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TITLE", title);
                        }
                        // Along with the playlist id and manager prefix, the play request carries
                        // a pending LOAD intent for PLAYLIST_FILENAME.
                        Intent loadIntent = Audio213917_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service starts the download directly, with the play
                            // intent to send when it is done; otherwise the same request goes to
                            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same as group 11 but without a play intent; the fallback intent sets AUTOPLAY false.
            case 12:
                // Download the track only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; this group has no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                playTrack(itemPosition);
                break;

            case 15:
                playTrack(itemPosition);
                break;

            // Pause and stop act only on the row that is current in the playlist the service is
            // playing, so choosing them on any other row leaves playback alone.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    // If the row is the one playing, playback seeks to 0 and its cache count is
                    // reset; any other row only has its count reset, and only with a bound cache
                    // service. Rows are redrawn only when one of these happened.
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCount(playlist.getTrackUri(itemPosition), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setCount(playlist.getTrackUri(itemPosition), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        // Deleted through the bound cache service when there is one, otherwise
                        // through a DELETE intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Unknown groups clear handled, so the base class gets the item.
            default:
                handled = false;
                break;
        }
        return (handled || super.onContextItemSelected(thisItem));
    }

    // Ringtone request waiting for a permission
    private int pendingType = -1;
    /**
     * -1 in both means no request is pending; every outcome of the permission flow resets them.
     */
    private int pendingIndex = -1;

    /**
     * Last step before setting a sound: it records the type and row, then applies the sound at
     * once if WRITE_EXTERNAL_STORAGE is granted, or asks for it and lets
     * onRequestPermissionsResult finish. Type 1, 2 or 3 is also the request code, so the result
     * maps back to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is made only after the user
            // confirms; declining or cancelling the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio213917.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType
                                    );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // With the permission already held, the sound is applied immediately and the pending
        // values are cleared.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Both buttons share one listener that tells them apart by the button constant; dismissing
     * with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog alert = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        alert.show();
    }

    /**
     * The request code is the menu group from requestStoragePermission. Only the first result is
     * checked, and an empty array, as from an interrupted request, sets nothing. The pending
     * values are cleared on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String permissions[],
        final int[] grantResults
    ) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Keeps the type and row pending and, on OK, opens the system write-settings page for this
     * package; onActivityResult picks the flow up again under REQUEST_WRITE_SETTINGS. Cancel or
     * back clears the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    Intent intent;
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixtaren.qiroatalquranlengkap"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions this code treats writing
     * settings as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean retainingInstance;

    //--------------
    // Track Info
    //--------------
    AudioItem gettingTrackInfo;
    /**
     * Content view of the info dialog, replaced each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The fetch in flight, kept so that the progress dialog's cancel and onDestroy can cancel it;
     * null when nothing is running.
     */
    MetadataTask metadataTask;
    /**
     * Last live-stream URI whose resolve gave no result; a later info request for the same URI
     * skips the resolver and shows the empty result at once. Volatile, so a write from the
     * resolver callback is seen by the main thread.
     */
    volatile String lastBadUri;

    /**
     * Finishes a live-stream request. The task and the pending item are cleared right away, and
     * the dialog swap is posted to handler, which was created with the activity on the main
     * thread, so the dialogs change there whatever thread the resolver reports on.
     */
    void startMetadataLoad(
        final AudioItem item,
        final ResolvedTrack result
    ) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog goes first, then the info fields are set and the
                        // info dialog opens scrolled to the top.
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        setTrackInfo(item, result);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                        differsFromLastBad(item.uri);
                    }
                }
            );
        }
    }

    private void setTrackInfo(AudioItem item, ResolvedTrack result) {
        // empty() is compared by identity. Both null and that marker fall back to the title
        // alone.
        if (result != null && result != ResolvedTrack.empty()) {
            // Android's line separator is a single newline, so an item titled R playing song S
            // gets a title of R, then a blank line, then S.
            String lf = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lf + lf + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online; the listener, peak, max and bitrate values are
            // each formatted through a string resource, one per line.
            String detail = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf;
            detail += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lf;
            detail += getString(R.string.metadata_peak_listeners, result.peakListeners) + lf;
            detail += getString(R.string.metadata_max_listeners, result.maxListeners) + lf;
            detail += getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = detail;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on this path, so onPrepareDialog hides those
        // sections; the description always comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null URL different from lastBadUri: with lastBadUri set to U, U gives
     * false, V gives true, and null gives false.
     */
    private boolean differsFromLastBad(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadUri)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Receives the live-stream resolve result for one item and keeps the activity that started the
     * request in a field.
     */
    private static class Audio213917DownloadListener implements MediaResolver.ResolveCallback {
        private final Audio213917 activity;
        private final AudioItem item;
        Audio213917DownloadListener(Audio213917 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onError(String failedUri, int code) {
            // The empty result that follows is what records the source in lastBadUri.
        }

        @Override
        public void onResolved(ResolvedTrack result) {
            // Results arriving while the instance is being retained for a configuration change are
            // dropped; the recreated screen can restart the fetch when it restores the progress
            // dialog.
            if (!activity.retainingInstance) {
                // Remember the stream that could not be resolved
                if (result == null || result == ResolvedTrack.empty()) {
                    activity.lastBadUri = item.uri;
                }
                // A null or empty result still opens the info dialog, showing the title alone.
                activity.startMetadataLoad(item, result);
            }
        }
    }

    /**
     * Callback for the file and asset metadata tasks; results are moved to the main thread through
     * the activity's handler and dropped once the activity is finishing.
     */
    private static class Audio213917InfoLoadedCallback implements TrackInfoCallback {
        private final Audio213917 activity;
        private final AudioItem item;

        Audio213917InfoLoadedCallback(Audio213917 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo metadata) {
            if (!activity.isFinishing()) {
                if (activity.handler != null) {
                    if (metadata != null) {
                        activity.handler.post(new Audio213917InfoLoadedRunnable(activity, item, metadata));
                    } else {
                        // Without metadata, the pending state is cleared before the error runnable
                        // is posted, because that runnable does not clear it.
                        activity.metadataTask = null;
                        activity.gettingTrackInfo = null;
                        activity.handler.post(new Audio213917InfoErrorRunnable(activity, item));
                    }
                }
            }
        }
    }

    /**
     * Merges two sources: title and description from the playlist item, artist, album and year
     * from the metadata, and no stream section.
     */
    private static class Audio213917InfoLoadedRunnable implements Runnable {
        private final Audio213917 activity;
        private final AudioItem gettingTrackInfo;
        private final TrackInfo metaInfo;

        Audio213917InfoLoadedRunnable(
            Audio213917 activity,
            AudioItem gettingTrackInfo,
            TrackInfo metaInfo
        ) {
            this.activity = activity;
            this.gettingTrackInfo = gettingTrackInfo;
            this.metaInfo = metaInfo;
        }

        @Override
        public void run() {
            activity.metadataTask = null;
            activity.gettingTrackInfo = null;
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.trackInfoTitle = gettingTrackInfo.title;
            activity.trackInfoArtist = metaInfo.artist;
            activity.trackInfoAlbum = metaInfo.album;
            activity.trackInfoYear = metaInfo.year;
            activity.trackInfoDescription = gettingTrackInfo.description;
            activity.trackInfoShoutcast = "";
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Shows the info dialog from the playlist item alone; callers clear metadataTask and
     * gettingTrackInfo before posting it.
     */
    private static class Audio213917InfoErrorRunnable implements Runnable {
        private final Audio213917 activity;
        private final AudioItem gettingTrackInfo;

        Audio213917InfoErrorRunnable(Audio213917 activity, AudioItem gettingTrackInfo) {
            this.activity = activity;
            this.gettingTrackInfo = gettingTrackInfo;
        }

        @Override
        public void run() {
            // Show what the playlist itself knows about the track
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.setTrackInfo(gettingTrackInfo, null);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Only closes the progress dialog; no info dialog follows.
     */
    private static class Audio213917InfoDismissRunnable implements Runnable {
        private final Audio213917 activity;

        Audio213917InfoDismissRunnable(Audio213917 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
        }
    }

    /**
     * Builds each dialog once per id; the framework caches it, and removeDialog drops the cached
     * copy so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Kept in trackInfoView because onPrepareDialog fills this view and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView);

                // OK and cancel both clear showingTrackInfo, so onPrepareDialog and the saved
                // state treat the dialog as closed.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }
                );

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                );

                dialog = builder.create();
                break;

            // An indeterminate progress dialog; the fetch itself starts in onPrepareDialog, not
            // here.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling only tears down when a task exists. A restored dialog
                            // with no task is dismissed by the top-level Audio213917InfoErrorRunnable.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every showing, including the automatic one after recreation, and is where both
     * dialogs get their data: the info dialog is filled from the trackInfo fields, and the
     * progress dialog starts the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to show or has no view.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }
                TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txt != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txt.setText(trackInfoTitle);
                    } else {
                        txt.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The artist, album, year, stream and description sections share one rule:
                // heading, divider and text show only for non-null, non-empty text, and otherwise
                // are gone.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);
                        // The saved offset is restored only in the description branch, and it is
                        // posted so it runs after the new text has been laid out.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                break;

            // Because the fetch starts here, a progress dialog restored after rotation restarts it
            // for the restored item.
            case DIALOG_GET_TRACK_INFO:
                AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // Live streams go through MediaResolver unless the URI failed last time, in
                    // which case the empty result is shown straight away.
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastBad(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            MediaResolver.ResolveCallback listener = new Audio213917DownloadListener(this, audioItem);
                            MediaResolver resolver = new MediaResolver(listener);
                            metadataTask = resolver;
                            resolver.execute(new String[]{audioItem.uri});
                        } else {
                            startMetadataLoad(audioItem, ResolvedTrack.empty());
                        }
                        break;
                    } else {
                        // Other items read their tags through a callback that posts to the main
                        // thread: assets through AssetMetadataTask on an opened file descriptor,
                        // everything else through FileMetadataTask on the URI.
                        gettingTrackInfo = audioItem;
                        TrackInfoCallback listener = new Audio213917InfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String itemSource = audioItem.uri;
                                // Restored after a rotation, this dialog comes before the playlist;
                                // the manager's copy has the same folder.
                                Playlist assetPlaylist = playlist != null ? playlist : Audio213917_PlaylistManager.getCurrentPlaylist();
                                // The playlist folder prefixes asset paths: folder "audio" and URI
                                // "a.mp3" open "audio/a.mp3", while a null or empty folder leaves
                                // the URI as is.
                                String folder = assetPlaylist != null ? assetPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    itemSource = folder + "/" + itemSource;
                                }

                                // openFd throws an IOException for a missing asset and for one
                                // stored compressed; the catch below handles both by showing the
                                // item's own fields.
                                AssetFileDescriptor afd = getAssets().openFd(itemSource);
                                AssetFileDescriptor[] argsArray = new AssetFileDescriptor[]{afd};
                                assetTask.execute(argsArray);
                                break;

                            } catch (IOException e) {
                                e.printStackTrace();
                                // Cleared before posting, because the error runnable does not
                                // clear them.
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio213917InfoErrorRunnable(this, audioItem));
                                }
                                break;
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                        break;
                    }
                } else {
                    // With no item recorded, nothing is fetched and an error runnable is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new com.ixtaren.qiroatalquranlengkap.Audio213917InfoErrorRunnable(this));
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Back from the write-settings screen: if the app may now write settings and a request is
     * pending, the flow moves on to the storage permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------
    // Set Ringtone
    //----------------
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a device
     * without telephony, returns false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: external storage must be mounted, a playlist and a valid row must
     * exist, and the item must not be a live stream. The work goes to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type, and its outcome comes back through
     * SetRingtoneReceiver.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemPosition)) {
                    audioItem = playlist.getItem(itemPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String sound = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                sound = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                sound = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                sound = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return sound;
    }

    /**
     * Registered in onStart with the local broadcast manager; shows the service's success or error
     * text through the shared toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public static final String RINGTONE_SET = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET";
        public static final String ERROR = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
                showToast(getString(R.string.sound_set));
            } else if (ERROR.equals(action)) {
                showToast(intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }


    //-------------------
    // Individual Tracks
    //-------------------
    protected RecyclerView recyclerView;

    /**
     * Play hands the playlist to the service and plays the playlist's current index, or 0 when
     * there is no playlist. Previous and next drive the service only when this playlist is the
     * active one; otherwise they just move the local cursor and redraw the rows without playing
     * anything.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass()
                );
                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null, this, audioService.getClass()
                );
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(
                    audioService.getNextAction(),
                    null, this, audioService.getClass()
                );
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
            // and back to OFF, each step announced by a toast.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    //-----------------
    // Audio Playback
    //-----------------
    private int toolbarColor;
    /**
     * Starting colours, kept until applyColors replaces them from the toolbar theme or the palette
     * swatch.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBinding is set when a bind is requested and serviceBound when audioConnection reports
     * the connection; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles playback broadcasts from the audio service; onStart registers it with the local
     * broadcast manager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public static final String STATE_CHANGED = "com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED";
        public static final String NOW_PLAYING_TEXT_CHANGED = "com.ixtaren.qiroatalquranlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String POSITION_CHANGED = "com.ixtaren.qiroatalquranlengkap.broadcast.POSITION_CHANGED";
        public static final String TRACK_CHANGED = "com.ixtaren.qiroatalquranlengkap.broadcast.TRACK_CHANGED";
        public static final String ERROR = "com.ixtaren.qiroatalquranlengkap.broadcast.ERROR";

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless this screen's playlist is the one the service is
            // playing, so playback of another playlist never moves these controls.
            boolean isCurrentPlaylistActive = isCurrentPlaylistActive();
            if (!isCurrentPlaylistActive) {
                return;
            }

            if (STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.STATE");
                intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
                PlaybackState audioState = PlaybackState.valueOf(stateString);
                switch (audioState) {
                    // Preparing shows the pause button and resets the seek bar and time to zero
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopProgressUpdates();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here; the status text is
                        // blanked unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopProgressUpdates();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    // updateControls reads position and duration and, while playing, schedules
                    // progressRunnable; stopProgressUpdates then ends any blinking left from a
                    // pause, provided the time view is known.
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        stopProgressUpdates();
                        break;

                    // Paused starts the blinker, which toggles the current-time label on each
                    // tick.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(action)) {
                // Positions are shown only while the seek bar is known, and the same value sets
                // both the progress and the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty now-playing text becomes no_track. While the service is stopped, a real
                // title is replaced by an empty string unless the status already reads no_track.
                String nowPlaying = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setStatusText(nowPlaying);
            } else if (TRACK_CHANGED.equals(action)) {
            } else if (ERROR.equals(action)) {
                // Service errors replace the status text; a null message is ignored.
                String message = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's replies to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public static final String PLAYLIST_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_SAVED = "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ERROR = "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // isSync is worked out before the playlist field is replaced, so it compares the
                // service's list with the old playlist. It is true when the service has no list or
                // the same one, and false when the service plays another list or is not bound.
                boolean isSync = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSync = false;
                }
                // The stored modes are read before the swap and applied to the manager's playlist,
                // so the modes in the loaded file give way to the stored ones.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio213917_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back to the file straight away.
                    savePlaylistFile();
                    if (isSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            PlaybackState audioState = audioService.getPlaybackState();
                            if (audioState == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // With no usable file, the list is rebuilt from the resource arrays, and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // Same as a load, except nothing is saved here, and the refresh progress is hidden
                // even when the manager has no playlist.
                boolean isSync = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSync = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio213917_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                hideRefreshing();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (ERROR.equals(action)) {
                String status = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only an expansion error hides the progress; save and load errors are
                        // ignored.
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist to the new list first, so the isEqualTo test below compares
        // the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // An equal list needs only the playback state copied. A list that differs and is
                // not the same playlist is left alone and not handed over, so the service keeps
                // playing its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item still matches what is playing;
                    // otherwise the playing item is searched for in the new list, first by item
                    // and then by URI. If the service was on index 2 but the rebuilt list now
                    // holds the playing track at 5, the new list's cursor is set to 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private Playlist playlist;
    private String statusText;
    /**
     * -1 means no launch track request; updateList or audioConnection uses a request once and
     * resets it.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    /**
     * Contents of the info dialog; the string fields and the scroll offset are saved in the bundle
     * so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private PlayerType playerType = PlayerType.STREAM;

    //------------
    // Controls
    //------------
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh action when the menu item exists; otherwise sets
     * startProgressWhenActionReady so onCreateOptionsMenu expands it once the item is inflated.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
            return;
        }
        startProgressWhenActionReady = true;
    }

    /**
     * Collapses the refresh action and drops any pending request to expand it.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the seek bar, times, play and pause buttons and status in line with the service,
     * looking the bar up again on each call. When this playlist is active, the bar's maximum is
     * the track duration and its progress the current position, with -1 from either shown as 0:00.
     * When it is not active, everything is reset and disabled and the status reads no_track.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The status is overwritten only when there is no title view yet or the status
                    // is missing or no_track, so text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration	= audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressRunnable is scheduled to run after 1000 ms and then
                    // keeps rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist is active; the time label follows the drag whenever a service is
                // bound.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(
                            final SeekBar seekBar,
                            final int progress,
                            final boolean fromUser
                        ) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isCurrentPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(final SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(final SeekBar seekBar) {
                        }
                    }
                );
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopProgressUpdates();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME with the given age limit; the reply
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.LOAD",
            null, this, Audio213917_PlaylistManager.class
        );
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets the manager's current playlist to this screen's list, then sends the SAVE request; it
     * runs on stop for expandable lists and after each load.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
            "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.SAVE",
            null, this, Audio213917_PlaylistManager.class
        );
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio213917_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and this
     * playlist is the active one.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle keeps the current drawable and only takes the accent colour; sequential restores the
     * plain shuffle icon in iconColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent
     * colour; OFF shows the repeat icon in iconColor, the colour applyColors gives the inactive
     * indicator.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created on first use with empty text and
     * reused afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look up their view lazily and do nothing if the layout has no such view.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // statusText is kept even when the view is missing, because onSaveInstanceState saves it
        // and several checks compare it with no_track.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops blinking and makes the current time visible again, since the blinker may have left it
     * invisible; nothing happens until the time view has been looked up.
     */
    private void stopProgressUpdates() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection for the audio service bound in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(
                final ComponentName name,
                final IBinder service
            ) {
                // The binder exposes the service through serviceReference; once connected, the
                // controls are refreshed, and a paused active playlist starts the blinker.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                updateControls();
                if (audioService != null) {
                    if (isCurrentPlaylistActive()) {
                        PlaybackState audioState = audioService.getPlaybackState();
                        if (audioState == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                // If the service holds a non-empty list that isSameAs this one, the screen adopts
                // the service's object, so both share one cursor and state. If the service has no
                // list or an empty one, it gets this screen's list. A service playing some other
                // non-empty list is left as it is.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(shouldAutoPlay());
                            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                            if (a != null) {
                                a.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(shouldAutoPlay());
                    }

                    // Launch requests run here when the service connects after the playlist was
                    // already shown.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connection.
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                serviceBound = false;
            }
    };

    //----------------
    // Update Cache
    //----------------
    private CacheUpdateTask cacheUpdateTask;

    /**
     * True only with a bound cache service and a non-empty path whose mapped file exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Off the main thread, brings the cache service's per-track entries in line with the files on
     * disk and with what the audio service is playing; onPostExecute redraws the rows only when an
     * entry changed.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the background work reads the activity's playlist
         * and services through it.
         */
        Audio213917 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean needsUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Flags survive only while playlist caching is on and the cached file still
                // exists, and queued downloads start only while auto-download is on.
                boolean usePlaylistCache = PlaybackPrefs.isCacheEnabled();
                boolean useQueuedDownload = PlaybackPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, current is a placeholder and
                    // playlistIsPlaying is false, so the PLAYING and STREAMING check below resets
                    // those states whatever isCurrentItem says.
                    AudioItem current = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancelled run stops between
                    // tracks.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(current);
                            if (activity.cacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A flagged entry is unflagged when its file is gone or caching is
                                // off; an unflagged DOWNLOADED entry becomes flagged if the file
                                // exists and goes back to NONE if it does not.
                                if (cacheItem.flagged) {
                                    boolean fileStillExists = usePlaylistCache && activity.cachedFileExists(cacheItem.path);
                                    if (!fileStillExists) {
                                        activity.cacheService.setFlagged(key, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileStillExists = usePlaylistCache && activity.cachedFileExists(cacheItem.path);
                                        if (fileStillExists) {
                                            activity.cacheService.setFlagged(key, true);
                                        } else {
                                            activity.cacheService.setState(key, CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                                CacheState trackState = cacheItem.state;
                                // A queued track goes to the download queue only if it is
                                // cacheable and not a live stream.
                                if (useQueuedDownload && trackState == CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.requestDownload(audioItem.uri);
                                        }
                                    }
                                } else if (trackState == CacheState.PLAYING || trackState == CacheState.STREAMING) {
                                    // Make sure we don't continue to flag a track as playing/streaming
                                    // when it isn't
                                    if (!playlistIsPlaying || !isCurrentItem) {
                                        activity.cacheService.setState(key, CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The playing track's entry is then set to STREAMING, PLAYING or
                            // PAUSED from the service, whether or not it was already in the cache,
                            // and the list is marked for a redraw.
                            if (playlistIsPlaying) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(key, CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(key, CacheState.PLAYING);
                                        }
                                        needsUpdate = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(key, CacheState.PAUSED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flag and DOWNLOADED checks run, and
                    // playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.flagged) {
                                    boolean fileStillExists = usePlaylistCache && activity.cachedFileExists(cacheItem.path);
                                    if (!fileStillExists) {
                                        activity.cacheService.setFlagged(key, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheState.DOWNLOADED) {
                                        boolean fileStillExists = usePlaylistCache && activity.cachedFileExists(cacheItem.path);
                                        if (fileStillExists) {
                                            activity.cacheService.setFlagged(key, true);
                                        } else {
                                            activity.cacheService.setState(key, CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean reaches onPostExecute, which unboxes it.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onPostExecute(final Object o) {
            boolean needsUpdate = ((Boolean) o).booleanValue();
            // A cancelled task never redraws, so only the latest sync updates the list.
            if (!isCancelled()) {
                if (needsUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //----------------
    // Download
    //----------------
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            final ComponentName name,
            final IBinder service
        ) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // changeCache switches to the shared audio_cache.dat first, then this screen's
            // CACHE_FILENAME entries are merged in; the sync starts only now because
            // CacheUpdateTask needs cacheService.
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeCache(CACHE_FILENAME);
            startCacheSync();
        }

        // Only the bound flag and statusDialog are cleared; cacheService keeps its reference.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            statusDialog = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //----------------
    // Time Display
    //----------------
    private final Handler handler = new Handler();
    /**
     * Current phase of the blink: each blinker tick applies it to the time label and then flips
     * it.
     */
    private boolean blinkVisible = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playback runs, after updateControls schedules
     * the first run; a -1 position shows 0:00. The loop ends when playback stops or when seekBar
     * is null, which onStop arranges.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Always false, so audioConnection switches the service's autoplay off whenever it hands over
     * or adopts a playlist.
     */
    private static boolean shouldAutoPlay() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}

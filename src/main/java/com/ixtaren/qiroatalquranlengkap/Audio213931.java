/*
 * Runs a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView and drives playback by sending intents to AudioService, while a binding to that
 * service supplies live state for the seek bar and buttons. A second binding, to
 * AudioCacheService, lets CacheSyncTask reconcile each track's cache state on a background thread.
 * Loading, expanding and saving of expandable playlists go through Audio213931_PlaylistManager.
 * Its results, like the player's state changes, come back as local broadcasts to receivers that
 * are registered in onStart and unregistered in onStop. Shuffle and repeat modes persist in shared
 * preferences, and row context menus offer track info, downloads and setting a track as a system
 * sound after permission checks.
 */
package com.ixtaren.qiroatalquranlengkap;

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

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row callbacks, so PlaylistAdapter reports taps by position to
 * onItemClick and asks onCreateItemContextMenu to fill a row's context menu; button clicks from
 * the music controls arrive in onClick.
 */
public class Audio213931 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceUtils.getAppNameId, and the share
     * actions pass it to ResourceUtils.getAppName for their fallback text.
     */
    int themeIndex = -1;
    /**
     * Together with permissionTrackIndex, this holds a pending "set as sound" request while the
     * user passes through the rationale dialog, the system permission prompt or the write-settings
     * screen. Values 1, 2 and 3 mean ringtone, notification and alarm, and -1 means nothing is
     * pending. Every exit path of that flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null, so a second
     * onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it outright.
     */
    private Audio213931.CacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors whatever setTrackTitle last showed, even while the title view is missing; it is
     * saved in the instance state and compared against the no_track string to decide whether a
     * title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * True when the track resources need expanding through the playlist manager; it selects
     * between loading, expanding and saving through the manager and building the playlist directly
     * from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the playlist and the bound service exist;
     * whichever of onServiceConnected or refreshPlaylistView gets there consumes and clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu. Until then, a request to
     * animate it is remembered in progressPending and replayed when the menu is built.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * toolbarColor tints the play, pause, prev and next buttons and the time and title labels.
     * toolbarTintColor tints the shuffle and repeat indicators in their inactive state, while the
     * active modes use toolbarColor.
     */
    private int toolbarSwatchColor;
    private int toolbarColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;
    /**
     * These view references are looked up lazily by the setter helpers; onStop drops seekBar and
     * trackTitleView so that they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * serviceBound follows the player connection's callbacks. bindingPending is set as soon as
     * bindService is issued, so onStart does not bind twice and onStop only unbinds after a bind
     * was requested.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindingPending = false;
    /**
     * Taken from the ServiceBinder in onServiceConnected; many paths check it for null because it
     * stays unset until the first connection arrives.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private StatusDialog cacheObserver;
    private BlinkController blinkHelper;
    /**
     * Flipped on each blink tick; the tick that finds it false hides the current-time label, and
     * the next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * The screen's own playlist. It is built from resources for plain lists, replaced by the
     * manager's shared playlist when a load or expand broadcast arrives, and replaced by the
     * service's instance when onServiceConnected finds the two the same.
     */
    private Playlist playlist;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; loadTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * These flags gate which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Records the display rotation seen in onCreate.
     */
    private int lastRotation = -1;
    private Runnable progressUpdater;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. It is played
     * once, by the first of onServiceConnected or refreshPlaylistView that finds both the service
     * and the playlist, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    {
        // Receives the AudioService binding. On connection it syncs the controls, reconciles the
        // playlists of the screen and the service, and then starts any auto-play request.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceReference resolved, which may
                // yield null; the later steps check for that.
                Audio213931.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio213931.this.serviceBound = true;
                // The seek bar, time labels and play/pause state are refreshed first, so they
                // reflect the service before any playlist is swapped.
                Audio213931.this.updateSeekBar();
                // A service paused on this screen's playlist starts the current-time blink
                // straight away instead of waiting for the next STATE_CHANGED broadcast.
                if (Audio213931.this.audioService != null && Audio213931.this.isPlayingCurrentPlaylist()
                        && Audio213931.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio213931.this.startTitleBlink();
                }
                if ((Audio213931.this.playlist != null) && (Audio213931.this.audioService != null)) {
                    // Three cases follow: the service holds a non-empty playlist that isSameAs
                    // ours, so the screen adopts the service's instance; the service has none or
                    // an empty one, so ours is handed over; or it plays a different non-empty
                    // playlist, which is left alone.
                    Playlist localPlaylist = Audio213931.this.audioService.getPlaylist();
                    if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
                        if (Audio213931.this.playlist.isSameAs(localPlaylist)) {
                            // Adopting the service's instance shares one object between the two,
                            // so the current index and state the service keeps show up in the list
                            // the adapter draws.
                            Audio213931.this.playlist = localPlaylist;
                            // Each hand-over in this class pairs startTrackIndex = 0 with turning
                            // the service's auto-play off; playback starts only from the explicit
                            // play intents sent below.
                            Audio213931.this.audioService.startTrackIndex = 0;
                            Audio213931.this.audioService.setAutoPlay(false);
                            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) Audio213931.this.recycler.getAdapter();
                            if (localPlaylistAdapter != null)
                                localPlaylistAdapter.setPlaylist(localPlaylist);
                        }
                    } else {
                        Audio213931.this.audioService.setPlaylist(Audio213931.this.playlist);
                        Audio213931.this.audioService.startTrackIndex = 0;
                        Audio213931.this.audioService.setAutoPlay(false);
                    }
                    // A specific launch track takes priority over the generic pendingAutoPlay. For
                    // example, AutoPlayTrack=3 calls playTrack(3), and both requests are cleared
                    // so a later reconnect does not replay them.
                    if (Audio213931.this.autoPlayTrack >= 0) {
                        Audio213931.this.playTrack(Audio213931.this.autoPlayTrack);
                        Audio213931.this.autoPlayTrack = -1;
                        Audio213931.this.pendingAutoPlay = false;
                    } else if (Audio213931.this.pendingAutoPlay) {
                        Audio213931.this.playTrack(0);
                        Audio213931.this.pendingAutoPlay = false;
                    }
                }
                // The shuffle and repeat icons are redrawn last, after any adoption has settled
                // which playlist the screen shows.
                Audio213931.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio213931.this.serviceBound = false;
            }
        };
        // Receives the AudioCacheService binding and starts the cache sync once it is available.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio213931.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio213931.this.cacheBound = true;
                // The cache file audio_cache.dat is selected first and this screen's
                // Audio213931_cache.dat merged into it second, so the sync that follows reads
                // entries from both.
                Audio213931.this.audioCacheService.changeCache("audio_cache.dat");
                Audio213931.this.audioCacheService.mergeCache("Audio213931_cache.dat");
                // startCacheSync needs both the cache service and a playlist, so it is called here
                // and from refreshPlaylistView; whichever arrives second actually starts the task.
                Audio213931.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                Audio213931.this.cacheBound = false;
                // The observer is dropped with the binding.
                Audio213931.this.cacheObserver = null;
            }
        };
        // Toggles the current-time label to make it blink while paused
        blinkHelper = new BlinkController(new Runnable() {
            // Each tick alternates the label's visibility; a null label, as before the controls
            // are found, makes the tick do nothing.
            @Override
            public final void run() {
                if (Audio213931.this.timeCurrentView != null) {
                    if (Audio213931.this.blinkVisible) {
                        Audio213931.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Audio213931.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Audio213931.this.blinkVisible = !Audio213931.this.blinkVisible;
                }
            }
        });
        // Refreshes the seek bar and the current-time label once per second while the service
        // plays. Each run reposts itself with a 1000 ms delay only while audioService.isPlaying()
        // holds, so the loop ends when playback stops or when onStop nulls seekBar.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio213931.this.audioService != null && Audio213931.this.seekBar != null) {
                    int i = Audio213931.this.audioService.getPosition();
                    // A position of -1 means the service has no position; the bar gets -1 and the
                    // label shows 0:00. A real position such as 65000 is passed to
                    // TimeFormatter.format for the label.
                    if (i != -1) {
                        Audio213931.this.seekBar.setProgress(i);
                        Audio213931.this.setCurrentTime(TimeFormatter.format(i));
                    } else {
                        Audio213931.this.seekBar.setProgress(i);
                        Audio213931.this.setCurrentTime("0:00");
                    }
                    if (Audio213931.this.audioService.isPlaying())
                        Audio213931.this.seekBar.postDelayed(Audio213931.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The track-info fields hold the text of the info dialog. setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
     * them into the views, hiding any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; captured from the live ScrollView when state is
     * saved and reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The inflated layout of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), saved under the
     * GettingTrackInfo key, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * A URI that shouldResolve refuses to query; it is saved and restored with the instance state.
     */
    volatile String lastBadUri;
    /**
     * True while the info dialog is meant to be visible; its OK and cancel handlers clear it, and
     * onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Returns the parent class names from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio213931_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The audio_main layout must provide the music_controls stub and the recycler, because
     * onCreate dereferences the recycler without a null check.
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets up the controls and list, restores saved state, then either builds the playlist, asks
     * the manager for it, or waits for a manager operation already running. Service binding and
     * receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio213931_activity_title);
        // The stub is replaced by the music_controls layout; if inflation yields nothing, the stub
        // is hidden instead.
        ViewStub localViewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (localViewStub != null) {
            localViewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID makes the inflated controls keep the ids from their own layout,
            // which the findViewById calls below depend on.
            localViewStub.setInflatedId(View.NO_ID);
            if (localViewStub.inflate() == null)
                localViewStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are kept in fields because setPlayButtonVisible toggles them;
        // the other controls only need their click listener, which routes to onClick.
        if (playButton == null)
            playButton = ((ImageButton) this.findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // setHasFixedSize tells RecyclerView that content changes do not alter the list's own
        // size, so it can skip a relayout of the list view.
        this.recycler = ((RecyclerView) this.findViewById(R.id.recycler));
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // -1 means not set yet, so the app-name id is resolved once and then kept.
        if (this.themeIndex == -1)
            this.themeIndex = ResourceUtils.getAppNameId(this);
        boolean gettingTrackInfo;
        // Restores what onSaveInstanceState stored. gettingTrackInfo starts as the showing flag
        // and becomes true when a fetch was interrupted, which later lowers the playlist load age
        // to 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // The key name must stay identical to the one written in onSaveInstanceState.
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingItem != null)
                gettingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text shown before recreation.
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent localIntent = this.getIntent();
        // A screen recreated from its saved state has already taken the launch's track request.
        if (localIntent != null && savedInstanceState == null) {
            // -1 when the launch intent carries no track to play.
            this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay is cleared on every create; only a later setter could make the screen
        // start track 0 by itself.
        this.pendingAutoPlay = false;
        // When the manager is not already loading or expanding, the screen starts fresh; otherwise
        // it waits for the manager's broadcast and only restores flags and the refresh animation.
        if (!Audio213931_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio213931_track_types, R.array.Audio213931_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The normal load passes 86400000 ms (24 hours) as the maximum age. While the info
                // dialog is showing or being fetched, 0 is passed instead; for example, a
                // recreation with ShowingTrackInfo true sends 0.
                long maxAgeMillis = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A plain playlist is built straight from the four parallel resource arrays, with
                // the saved shuffle and repeat modes and this class's name as owner, then shown at
                // once.
                Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
                localPlaylistBuilder.path = "Audio213931/playlist_690757_495624_213931";
                localPlaylistBuilder = localPlaylistBuilder.withResources(this, R.array.Audio213931_track_files, R.array.Audio213931_track_titles, R.array.Audio213931_track_descriptions, R.array.Audio213931_track_types);
                localPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                localPlaylistBuilder.shuffleMode = this.getShuffleMode();
                localPlaylistBuilder.repeatMode = this.getRepeatMode();
                localPlaylistBuilder.ownerClass = this.getClass().getName();
                this.playlist = localPlaylistBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // A recreation keeps the restored expandable and refresh flags; only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio213931_track_types, R.array.Audio213931_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // While the manager expands, the refresh item should spin; before the menu exists,
            // this only sets progressPending.
            if (Audio213931_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // With STREAM_MUSIC the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name.
        Display localDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (localDisplay != null)
            this.lastRotation = localDisplay.getRotation();
        // -1 asks applyColorScheme to take its colors from the toolbar theme.
        this.applyColorScheme(-1);
    }


    /**
     * Sets toolbarColor from the argument, or from the toolbar_theme's primary color when the
     * argument is -1, then derives toolbarTintColor from it and tints the controls. Because -1 is
     * the sentinel, an opaque-white argument (int value -1) is read as "use the theme".
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (i != 0)
                this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, i));
        } else {
            this.toolbarColor = color;
        }
        // If toolbar_theme does not resolve (attribute value 0), the tint simply equals
        // toolbarColor.
        this.toolbarTintColor = this.toolbarColor;
        int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (i != 0)
            this.toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, i), this.toolbarColor);

        // Play, pause, prev, next and the two time labels and title get toolbarColor, while the
        // shuffle and repeat indicators get the tint color; updateModeIcons can later recolor the
        // indicators by mode.
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(this.toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(this.toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(this.toolbarColor);
        TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(this.toolbarColor);
        ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(this.toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(this.toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(this.toolbarTintColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(this.toolbarTintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(this.toolbarColor);
    }

    /**
     * A swatchColor of -1 leaves the controls' background untouched; controlColor goes on to
     * applyColorScheme, where -1 again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor)
    {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout localLinearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (localLinearLayout != null)
                localLinearLayout.setBackgroundColor(this.toolbarSwatchColor);
        }
        this.applyColorScheme(controlColor);
    }

    /**
     * Binds both services once, registers the three local receivers, and refreshes the seek bar;
     * onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a preference change made elsewhere is seen when the screen
        // returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Skips a second bind while a connection exists or is pending, as when a bind requested in
        // playTrack has not yet connected.
        if ((!this.serviceBound) && (!this.bindingPending)) {
            this.bindingPending = true;
            // The START action and a player type of 0 go with the bind intent.
            Intent localIntent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
            // With BIND_AUTO_CREATE, binding also creates the service.
            this.bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // cacheBound takes the result of bindService, so it is true as soon as a bind is under
            // way and onStop unbinds even if the connection never arrived.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter localIntentFilter;
        // Each receiver is created and registered only when its field is null, which the onStop
        // cleanup guarantees after each stop.
        if (this.audioServiceReceiver == null) {
            localIntentFilter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.ERROR");
            // An intent matches only when all its categories are in the filter, so adding DEFAULT
            // still accepts broadcasts that carry no category.
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            localIntentFilter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
        }

        // Listens for the manager's outcomes: loaded, not loaded, saved, expanded and error.
        if (this.playlistManagerReceiver == null) {
            localIntentFilter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter);
        }
        // If the player is already bound, for instance across a quick stop and start, the controls
        // show its state right away.
        updateSeekBar();
    }

    /**
     * For expandable playlists only, it resumes ads and re-runs the manager step its status calls
     * for: EXPANDED expands again, SAVED reloads with the 24-hour age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus localPlaylistStatus = Audio213931_PlaylistManager.getStatus(this);
            if (localPlaylistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (localPlaylistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and playback state are saved here, so they are on disk before the screen
     * can be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist through the manager unless it is already saving or expanding,
     * then cancels the sync, unbinds, unregisters and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Audio213931_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding only after a bind was requested, and clearing both flags, lets the next
        // onStart bind again.
        if (this.bindingPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing seekBar also ends the progressUpdater loop, whose run needs a non-null seekBar;
        // both views are looked up again when next needed.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh item and clears progressPending, so no stale spinner is replayed
        // by the next menu build.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running would later post dialog work to a destroyed activity, so it is
        // cancelled here.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that this instance is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes every value onCreate reads back; the keys must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null pending item is stored, so onCreate sees a null parcelable when no fetch
        // was running.
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured from the live dialog only while it shows; otherwise the
        // last stored trackInfoScrollY is written.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View localScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
                this.trackInfoScrollY = localScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a manager expansion. An empty shared playlist with path, modes and owner is placed in
     * the manager's static slot, and then EXPAND is sent with the four resource-array ids and the
     * JSON file name. The result comes back as PLAYLIST_EXPANDED to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio213931_PlaylistManager.class);
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.path = "Audio213931/playlist_690757_495624_213931";
        localPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistBuilder.shuffleMode = getShuffleMode();
        localPlaylistBuilder.repeatMode = getRepeatMode();
        localPlaylistBuilder.ownerClass = getClass().getName();
        // The shared playlist must be set before startService, so the manager finds it when it
        // handles the intent.
        Audio213931_PlaylistManager.setSharedPlaylist(localPlaylistBuilder.build());
        localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213931_track_files);
        localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213931_track_titles);
        localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213931_track_descriptions);
        localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213931_track_types);
        localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", "Audio213931_playlist.json");
        // Asks the manager to save the expanded playlist itself, which is why the EXPANDED
        // broadcast handler does not call savePlaylist.
        localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(localIntent);
        // The spinner is stopped by the EXPANDED broadcast or by an ERROR_EXPANDING status.
        this.startRefreshAnimation();
    }

    // Brings the cache entries in line with the playlist, once both are there.
    private void startCacheSync() {
        // Without both the cache service and a playlist there is nothing to reconcile, so the call
        // does nothing.
        if (this.audioCacheService != null && this.playlist != null) {
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so the reference is
            // assigned before execute.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Shows this.playlist in the list: it starts a cache sync, creates the adapter or hands it the
     * new playlist, scrolls to the saved position and then runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        // Before onCreate has found the recycler there is nothing to show.
        if (this.recycler == null)
            return;
        startCacheSync();

        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio213931));
        } else {
            PlaylistAdapter localPlaylistAdapter1 = (PlaylistAdapter) this.recycler.getAdapter();
            if (localPlaylistAdapter1 != null)
                localPlaylistAdapter1.setPlaylist(this.playlist);
        }
        // listIndex comes from savePlaylistState in this activity's private preferences; with
        // nothing saved the list scrolls to 0.
        SharedPreferences localSharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (localSharedPreferences != null) {
            int listIndex = localSharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play waits for both the playlist and the service; without the service,
        // onServiceConnected handles the same requests.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Because && binds tighter than ||, this reads "stopped, or paused on a different
                // playlist". For example, a service paused on this same playlist is not restarted,
                // yet the request is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService)
                    this.playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay)
                    return;
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService)
                    this.playTrack(0);
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Negative positions, such as a row already removed, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        this.playTrack(position);
    }

    /**
     * Moves the playlist to the track, hands the playlist to the service and sends a play intent
     * with the track index; if the player is not bound yet, it also binds using that same intent.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        // The item is looked up through the adapter, so nothing happens before the adapter exists
        // or while the service is unbound.
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem localAudioItem = localPlaylistAdapter != null ? (AudioItem) localPlaylistAdapter.getItem(trackIndex) : null;
        if ((localAudioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startTrackIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", trackIndex);
            this.startService(localIntent);
            // A null title view makes the next updateSeekBar refetch the view and take the
            // service's now-playing text.
            this.trackTitleView = null;

            // While unbound, the seek bar cannot be updated yet; onServiceConnected calls
            // updateSeekBar once the binding arrives.
            if (!this.serviceBound) {
                this.bindingPending = true;
                this.bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    /**
     * This named preferences file holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ixtaren.qiroatalquranlengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the indicator and the
     * preferences, then shows message if it is non-empty; the menu passes null for a silent
     * change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        this.updateRepeatIcon(repeatMode);
        SharedPreferences localSharedPreferences = this.getAudioPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call straight after sees the new
                // value.
                localEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, reshuffling
     * each when switching to SHUFFLE, then updates the icon and preferences and shows any
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist localPlaylist;
        if (this.audioService != null)
            localPlaylist = this.audioService.getPlaylist();
        else
            localPlaylist = null;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when there is no local playlist or its order
            // differs from the local one's.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((this.playlist == null) || (!localPlaylist.hasSameOrder(this.playlist)))) {
                localPlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences localSharedPreferences = this.getAudioPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                localEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads REPEAT_MODE from the audio preferences, defaulting to "OFF", so a missing entry gives
     * OFF. valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant. The playlist and service fallbacks run only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences localSharedPreferences = this.getAudioPrefs();
        Playlist.RepeatMode localRepeatMode = null;
        if (localSharedPreferences != null)
            localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (localRepeatMode == null) {
            if (this.playlist != null)
                localRepeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                localRepeatMode = this.audioService.getRepeatMode();
            else
                localRepeatMode = Playlist.RepeatMode.OFF;
        }
        return localRepeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf rule for
     * unknown names and the same fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences localSharedPreferences = this.getAudioPrefs();
        Playlist.ShuffleMode localShuffleMode = null;
        if (localSharedPreferences != null)
            localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (localShuffleMode == null) {
            if (this.playlist != null)
                localShuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                localShuffleMode = this.audioService.getShuffleMode();
            else
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return localShuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1 from the layout
     * manager). The playlist's playback state name and current index are stored with it when a
     * playlist exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences localSharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", i);
                    if (this.playlist != null) {
                        localEditor.putString("playerState", this.playlist.playbackState.name());
                        localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins the share item to the action bar or removes it, and keeps
     * the refresh item only when needRefreshAction is set. A refresh animation requested before
     * this point starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = this.getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
                this.startRefreshAnimation();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The parent's variant receives the inflater and false as its extra arguments.
        return super.onCreateOptionsMenu(localMenuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu opens
     * showing the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem localMenuItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (localMenuItem != null)
                    localMenuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Repeat defaults to the off entry; only ONE_TRACK and ALL_TRACKS select another.
                int i = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem localMenuItem = repeatMenu.findItem(i);
                if (localMenuItem != null)
                    localMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the options menu. The repeat entries need a playlist, refresh saves the list
     * position and re-expands, stop sends the service's stop action, and share builds a text from
     * the current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int i = item.getItemId();
        switch (i) {
            // This entry only ever shows the no_current_track message.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The list position is saved before expanding, so the list can return to it when the
            // new playlist is shown.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // With a track in the service, the text is listening_to wrapping the now-playing
            // title, then a space and the item's uri when it shows its URL. For example, title T
            // and uri U give the listening_to text for T followed by " U". Without a service
            // track, the playlist's current item is described instead.
            case R.id.share:
                handled = true;
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the text empty.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                        text = this.getString(R.string.listening_to, title);

                    AudioItem localAudioItem = this.audioService.getCurrentItem();
                    if ((localAudioItem != null) && (localAudioItem.showsUrl())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + localAudioItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text;
                // An empty text falls back to listening_to with the app name.
                if (text.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, this.themeIndex));
                }
                Intent localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(localIntent);
                break;
            default:
                break;
        }

        // Unhandled items fall through to the parent, including shuffle items, because handled stays
        // false for them.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and its playlist isSameAs this screen's; most control
     * paths use it to decide between commanding the service and moving the local index.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Fills a row's menu. Each entry uses the row position as its item id and a group id for the
     * action: 6 track info (only for a non-null item), 1 ringtone (only on phone-capable devices),
     * 2 notification sound, 3 alarm sound and 4 share. onContextItemSelected decodes both values.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneEnabled) && (isPhoneCapable())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id: 6 fetches track
     * info, 1 to 3 set a system sound, 4 shares, and 11 to 19 cover downloads, playback and cache
     * actions. An id of -1 and unknown groups fall to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent localIntent = null;
                boolean refreshList = false;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // The write-settings check comes first. When it is missing, the
                            // settings screen is opened, and onActivityResult continues into the
                            // storage-permission step.
                            if (this.canWriteSettings()) {
                                this.requestPermissionAndSet(1, i);
                            } else {
                                this.requestWriteSettings(1, i);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestPermissionAndSet(2, i);
                            } else {
                                this.requestWriteSettings(2, i);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestPermissionAndSet(3, i);
                            } else {
                                this.requestWriteSettings(3, i);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            // The share text is describeItem's text, or the app-name fallback when
                            // that is empty.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(i);
                                if (audioItem != null) {
                                    String description = this.describeItem(audioItem);
                                    String shareText = description.length() == 0
                                            ? this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.themeIndex))
                                            : description;
                                    localIntent = new Intent("android.intent.action.SEND");
                                    localIntent.setType("text/plain");
                                    localIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (localIntent != null) {
                                this.startActivity(localIntent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(i);
                                    // Downloads are offered only for cacheable items that are not
                                    // live streams.
                                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                        // A new request code per call keeps PendingIntent from
                                        // handing back an earlier play intent. Play intents differ
                                        // only in extras, such as TRACK_INDEX, and extras do not
                                        // count when Android matches pending intents.
                                        int playRequestCode = RequestCodes.next();
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", i);
                                        playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
                                        if (this.playlist != null) {
                                            playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_ID", this.playlist.id);
                                        }
                                        playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio213931_PlaylistManager.getActionPrefix());
                                        if ((title != null) && (!title.isEmpty())) {
                                            playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TITLE", title);
                                        }
                                        // A pending load intent for the playlist file travels
                                        // inside the play intent under the PLAYLIST_LOAD_INTENT
                                        // extra.
                                        Intent loadIntent = Audio213931_PlaylistManager.createLoadIntent(this, "Audio213931_playlist.json");
                                        playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent localPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                        if (localPendingIntent != null) {
                                            // With the cache service bound, the download is
                                            // requested directly; otherwise the service is started
                                            // with a DOWNLOAD intent carrying the URI, an autoplay
                                            // flag and the pending play intent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(audioItem.uri, false, true, localPendingIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT", localPendingIntent);
                                                this.startService(downloadIntent);
                                            }
                                        } else
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            // Group 12 queues the download without any play intent; the unbound
                            // path sends AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(i);
                                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.requestDownload(audioItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", false);
                                            this.startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            // Cancelling needs the bound cache service; without it the request is
                            // dropped.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(i);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            // Groups 14 and 15 both play the row's track.
                            case 14:
                                this.playTrack(i);
                                break;
                            case 15:
                                playTrack(i);
                                break;
                            // Pause and stop (16 and 17) act only when the row is the current
                            // track of the playlist the service is playing.
                            case 16:
                                if ((this.audioService != null) && (this.playlist != null)
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                                    this.audioService.startTrackIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            case 17:
                                if ((this.audioService != null) && (this.playlist != null)
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                                    this.audioService.startTrackIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            // For the service's current track, playback seeks back to 0 and the
                            // cache play count is reset; for any other row only the count is
                            // reset, which needs the cache service. The list is then redrawn.
                            case 18:
                                if ((this.audioService != null) && (this.playlist != null)) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                                        this.audioService.startTrackIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setCount(this.playlist.getTrackUri(i), 0);
                                        }
                                        refreshList = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setCount(this.playlist.getTrackUri(i), 0);
                                        refreshList = true;
                                    }
                                    if (refreshList) {
                                        RecyclerView.Adapter localAdapter1 = this.recycler.getAdapter();
                                        if (localAdapter1 != null) {
                                            localAdapter1.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Deletes the row's cached file, directly through the bound service or
                            // with a DELETE intent otherwise.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(i);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
                                            this.startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (this.playlist != null) {
                // Group 6: the item is stored as pendingItem and the progress dialog shown;
                // onPrepareDialog for dialog 3 then starts the fetch.
                AudioItem localAudioItem2 = this.playlist.getItem(i);
                if (localAudioItem2 != null) {
                    localAudioItem2.type.isLiveStream();
                    this.pendingItem = localAudioItem2;
                    this.showDialog(3);
                }
            }
            // Every group handled above reports the item as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
     * onRequestPermissionsResult maps it back. Without storage permission, it shows a rationale
     * dialog or the system prompt and returns; with it, the sound is set at once and the pending
     * state cleared.
     */
    private void requestPermissionAndSet(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        // A value other than PERMISSION_GRANTED means storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog's OK requests the permission with the stored code, while
                // cancel or the negative button clear the pending state.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which) {
                                    // Any button other than BUTTON_POSITIVE
                                    // abandons the request and clears the stored state.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio213931.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                Audio213931.this.permissionRequestCode);
                                        return;
                                    default:
                                        Audio213931.this.permissionRequestCode = -1;
                                        Audio213931.this.permissionTrackIndex = -1;
                                        return;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio213931.this.permissionRequestCode = -1;
                                Audio213931.this.permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // The result arrives in onRequestPermissionsResult with this type as its request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Maps the type to the RingtoneManager constant; other values set nothing.
        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the sound for the stored track when the first grant result is PERMISSION_GRANTED. An
     * empty result array, as from an interrupted request, sets nothing. The pending state is
     * cleared for every request code, including those passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Stores the pending request and asks the user to allow changing system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult picks up from
     * there.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixtaren.qiroatalquranlengkap"));
                        Audio213931.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio213931.this.permissionRequestCode = -1;
                        Audio213931.this.permissionTrackIndex = -1;
                        return;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio213931.this.permissionRequestCode = -1;
                        Audio213931.this.permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Gates the network lookup for live streams in onPrepareDialog.
     */
    private boolean shouldResolve(String uri) {
        // A URI equal to lastBadUri is skipped, so a stream that failed before is not queried
        // again. A null URI is never queried.
        return (uri != null) && (!uri.equals(this.lastBadUri));
    }

    /**
     * Finishes a fetch: it clears the running task and pending item, then, through the handler,
     * swaps the progress dialog (3) for the info dialog (2) with freshly built text. Posting keeps
     * the dialog calls on the handler's looper even when this is called from another thread.
     */
    void loadTrackInfo(final AudioItem audioItem, final ResolvedTrack track)
    {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run() {
                    Audio213931.this.removeDialog(3);
                    Audio213931.this.setTrackInfo(audioItem, track);
                    // New info always opens at the top.
                    Audio213931.this.trackInfoScrollY = 0;
                    Audio213931.this.showingTrackInfo = true;
                    Audio213931.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Builds the dialog text. With resolved stream data, the song title follows the item title
     * after a blank line, so title A and song B give "A", newline, newline, "B", and a listener
     * and bitrate summary fills the shoutcast section. Otherwise only the title is set and the
     * shoutcast text is empty. Artist, album and year are emptied in both cases, which hides their
     * sections.
     */
    private void setTrackInfo(AudioItem audioItem, ResolvedTrack track) {
        // ResolvedTrack.empty() is compared by reference, so only that exact object counts as no
        // data.
        if ((track != null) && (track != ResolvedTrack.empty())) {
            String newline = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + newline + newline + track.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // Any non-zero status selects the online text.
            int res = track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(res)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Creates dialog 2, the track info built around trackInfoView, and dialog 3, an indeterminate
     * progress dialog for the fetch. Other ids go to the parent.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the info dialog by OK or by cancel clears the flag, so a later
                        // recreation does not reopen it.
                        Audio213931.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio213931.this.showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                dialog = localProgressDialog;
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch; removeDialog discards the
                // managed dialog so the next showDialog(3) creates and prepares it anew.
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio213931.this.metadataTask != null) {
                            Audio213931.this.metadataTask.cancel(true);
                            Audio213931.this.metadataTask = null;
                            Audio213931.this.pendingItem = null;
                            Audio213931.this.removeDialog(3);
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


    /**
     * For dialog 2 it copies the stored text into the views; for dialog 3 it starts the metadata
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // When the flag is off or the view was never inflated, the dialog keeps its old
            // content.
            if (!(this.showingTrackInfo) || (this.trackInfoView == null))
                return;
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                    titleText.setText(this.trackInfoTitle);
                } else
                    titleText.setText(this.getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, shoutcast and description share one pattern: non-empty text
            // shows the heading, line and text view, while null or empty text sets all three to
            // GONE.
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new description text has been
                        // laid out; an immediate scrollTo could be clamped to the old content
                        // height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio213931.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            return;

        }
        // Picks the metadata source by item type: a network resolver for live streams, an asset
        // reader for bundled files, or a file reader for anything else. Without a pending item, a
        // failure runnable is posted.
        if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams are resolved over the network, unless the URI matches lastBadUri.
                // In that case the stream is shown unresolved at once.
                if (audioItem.type.isLiveStream()) {
                    if (shouldResolve(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        AudioItemResolveCallback resolveCallback = new AudioItemResolveCallback(this, audioItem);
                        MediaResolver mediaResolver = new MediaResolver(resolveCallback);
                        this.metadataTask = mediaResolver;
                        mediaResolver.execute(new String[] { audioItem.uri });
                        return;
                    }
                    // A refused stream gets the empty result, so the dialog shows just the title
                    // and description.
                    loadTrackInfo(audioItem, ResolvedTrack.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoLoadCallback infoCallback = new TrackInfoLoadCallback(this, audioItem);
                // Asset items are opened through AssetManager, prefixed by the playlist's folder.
                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                // empty folder opens "a.mp3".
                if (audioItem.isAsset()) {
                    AssetMetadataTask localAssetMetadataTask = new AssetMetadataTask(infoCallback);
                    this.metadataTask = localAssetMetadataTask;
                    try {
                        String fileName = audioItem.uri;
                        // Restored after a rotation, this dialog comes before the playlist;
                        // the manager's copy has the same folder.
                        Playlist assetPlaylist = this.playlist != null ? this.playlist : Audio213931_PlaylistManager.getSharedPlaylist();
                        String folder = assetPlaylist != null ? assetPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        localAssetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                FileMetadataTask localFileMetadataTask = new FileMetadataTask(infoCallback);
                this.metadataTask = localFileMetadataTask;
                localFileMetadataTask.execute(new String[] { audioItem.uri });
                return;
            }
            // No pending item to fetch, as after a recreation that lost it, so
            // TrackInfoFailedRunnable is posted.
            if (this.handler != null) {
                this.handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Request code 50 marks the return from the write-settings screen. If the permission is now
     * granted and a request is pending, it continues into the storage-permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1)
                    requestPermissionAndSet(this.permissionRequestCode, this.permissionTrackIndex);
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable()
    {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        // PHONE_TYPE_NONE means no phone radio. A missing TelephonyManager counts as capable.
        return localTelephonyManager == null || localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and, for ringtones only, a phone-capable device. Each failure shows a message. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex))
                    audioItem = this.playlist.getItem(trackIndex);
                else
                    audioItem = null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!(this.isPhoneCapable())) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent localIntent = new Intent(this, SetRingtoneService.class);
                    localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(localIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }
    }

    /**
     * Builds share text for an item. A title gets its non-empty artist, album and year in
     * parentheses, separated by commas; for example, title T, artist A and year Y give "T (A, Y)".
     * A space and the uri follow when the item shows its URL. Without a title, the uri alone is
     * used, and a null item gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = label + " (";
                    if (hasArtist) {
                        withDetails += artist;
                        if (hasAlbum) {
                            withDetails += (", " + album);
                            if (hasYear) {
                                withDetails += (", " + year);
                            }
                        } else if (hasYear) {
                            withDetails += (", " + year);
                        }
                    } else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) {
                            withDetails += (", " + year);
                        }
                    } else {
                        withDetails += year;
                    }
                    withDetails += ")";
                    label = withDetails;
                }
                if (item.showsUrl()) {
                    String link = label;
                    if (link.length() > 0) {
                        link += (" ");
                    }
                    description = link + item.uri;
                } else {
                    description = label;
                }
            } else {
                label = item.uri;
                if (label != null && label.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in listening_to; an empty one is left for the callers'
        // empty checks.
        return description.length() == 0 ? description : getString(R.string.listening_to, description);
    }

    /**
     * Routes the music-control buttons. Play and pause act only with a bound service; prev and
     * next command the service when it plays this playlist, and otherwise just move the local
     * index and redraw. Shuffle toggles, and repeat cycles.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int i = view.getId();
        if (i == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startTrackIndex = 0;
                Intent localIntent1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                localIntent1.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                localIntent1.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
                startService(localIntent1);
            }
        } else if (i == R.id.pause) {
            if (this.audioService != null) {
                Intent localIntent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(localIntent2);
            }
        } else if (i == R.id.stop) {
            if (this.audioService != null) {
                Intent localIntent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(localIntent3);
            }
        } else if (i == R.id.prev) {
            // With the service on another playlist, only the highlighted row moves, and nothing
            // starts playing.
            if (this.isPlayingCurrentPlaylist()) {
                Intent localIntent4 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(localIntent4);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter localAdapter1 = this.recycler.getAdapter();
                    if (localAdapter1 != null) {
                        localAdapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                Intent localIntent5 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(localIntent5);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter localAdapter1 = this.recycler.getAdapter();
                    if (localAdapter1 != null) {
                        localAdapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a message
            // at each step.
            switch (this.getRepeatMode())
            {
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it leaves
     * progressPending set, so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu, so a stopped refresh is not replayed.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null)
            MenuItemCompat.collapseActionView(this.refreshItem);
        this.progressPending = false;
    }

    /**
     * Re-finds the seek bar and syncs the controls. With the service on this playlist, it enables
     * the bar, sets duration, position, labels and title, starts the one-second updater while
     * playing, and attaches the seek listener. Otherwise it resets everything to the no_track
     * state and redraws the list.
     */
    private void updateSeekBar() {
        this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text overwrites the title only when the view was reset, no
                    // status is known, or the status still says no_track, so a broadcast-supplied
                    // title is not replaced.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // A -1 position or duration shows as 0:00.
                    int i = this.audioService.getPosition();
                    if (i != -1) {
                        this.seekBar.setProgress(i);
                        this.setCurrentTime(TimeFormatter.format(i));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int j = this.audioService.getDuration();
                    if (j != -1) {
                        this.setTotalTime(TimeFormatter.format(j));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the progress updates made by this class arrive
                        // with fromUser false and do not loop back into the service.
                        if (fromUser && Audio213931.this.audioService != null) {
                            if (Audio213931.this.isPlayingCurrentPlaylist()) {
                                Audio213931.this.audioService.seekTo(progress);
                            }
                            Audio213931.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // Shows pause while the service plays this playlist, and play otherwise.
                this.setPlayButtonVisible(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayButtonVisible(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter localAdapter = this.recycler.getAdapter();
            if (localAdapter != null) {
                localAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the JSON file, passing maxAge in milliseconds. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent localIntent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.action.LOAD", null, this, Audio213931_PlaylistManager.class);
        localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", "Audio213931_playlist.json");
        localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(localIntent);
    }

    /**
     * The shared slot must hold this screen's playlist before the SAVE intent is sent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.action.SAVE", null, this, Audio213931_PlaylistManager.class);
        localIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", "Audio213931_playlist.json");
        Audio213931_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(localIntent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist; for example, playing=true with the service on another playlist
     * still shows play.
     */
    private void setPlayButtonVisible(boolean playing) {
        int i = 0;
        if ((playing) && (this.isPlayingCurrentPlaylist()))
            i = 1;
        if (this.playButton == null)
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        if (this.playButton != null) {
            if (i != 0)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        if (this.pauseButton != null) {
            if (i != 0)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE only recolors the current drawable with toolbarColor, while SEQUENTIAL and any other
     * value reload the shuffle drawable with the tint color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.toolbarTintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat
     * drawable; active modes take toolbarColor and OFF the tint color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.toolbarColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // A view holds one color filter, so this call's filter is the one that stays.
                    imageView.setColorFilter(this.toolbarColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarTintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown.
     */
    private void showToast(String message)
    {
        if (message == null)
            return;
        else if (message.length() <= 0)
            return;
        if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (this.toast == null)
            return;
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * The time and title setters look their view up on first use and keep it; a missing view
     * leaves the label unchanged.
     */
    private void setTotalTime(String time) {
        if (this.timeTotalView == null)
            this.timeTotalView = ((TextView) this.findViewById(R.id.time_total));
        if (this.timeTotalView != null)
            this.timeTotalView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (this.timeCurrentView == null)
            this.timeCurrentView = ((TextView) this.findViewById(R.id.time_current));
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view check, so it stays current for saving and
        // comparisons even while the view is absent.
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView) this.findViewById(R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Stops the blink and forces the label visible, since a tick may have left it hidden; without
     * a label view the call does nothing.
     */
    private void stopTitleBlink() {
        if ((this.blinkHelper == null) || (this.timeCurrentView == null))
            return;
        this.blinkHelper.stop();
        this.timeCurrentView.setVisibility(View.VISIBLE);
    }

    private void startTitleBlink() {
        if (this.blinkHelper != null)
            this.blinkHelper.start();
    }

    /**
     * True only with the cache service bound, a non-empty path and an existing file at the
     * location the service maps that path to.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getPath(path)).exists();
    }

    /**
     * Zeroes the bar and the current-time label, finding the bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        this.setCurrentTime("0:00");
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different instance that isSameAs the new playlist, the
        // service's current track is carried over. Its index is kept when it still points at the
        // service's current item; otherwise the item is searched in the new list by identity, then
        // by uri. A service on an unrelated playlist is left alone, and a service with no playlist
        // simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareMerge runs before the comparisons below.
                Playlist.prepareMerge();
                // When the service's playlist isEqualTo the screen's current one, no index
                // transfer is done and the new list keeps its own index.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int i = servicePlaylist.getCurrentIndex();
                    // For example, a service index of -1 with the current item at position 2 of
                    // the new list makes the new list's current index 2. A -1 or out-of-range
                    // result leaves the index unchanged.
                    if ((i == -1) || (!AudioItem.areSame(servicePlaylist.getItem(i), this.audioService.getCurrentItem()))) {
                        AudioItem localAudioItem = this.audioService.getCurrentItem();
                        if (localAudioItem != null) {
                            i = newPlaylist.indexOf(localAudioItem);
                            if (i == -1)
                                i = newPlaylist.indexOfUri(localAudioItem.uri);
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }
                // The new playlist takes over the service's playback state, so rows draw the right
                // play or pause marker.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startTrackIndex = 0;
        }
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Turns SetRingtoneService results into toasts: a fixed message on success and the service's
     * error text on failure; a missing error text shows nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Audio213931.this.showToast(Audio213931.this.getString(R.string.sound_set));
            } else if ("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR".equals(action)) {
                Audio213931.this.showToast(intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes. LOADED and EXPANDED adopt the shared playlist with
     * the saved modes and sync it to the service, NOT_LOADED falls back to expanding, and an ERROR
     * whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced. It is true when the service is bound
                // and has no playlist or one that isSameAs the current one, and a null service
                // makes it false, which is what makes the dereference below safe.
                boolean serviceIdleOrOnThis = true;
                if (Audio213931.this.audioService == null
                        || Audio213931.this.audioService.getPlaylist() != null
                        && !Audio213931.this.audioService.getPlaylist().isSameAs(Audio213931.this.playlist)) {
                    serviceIdleOrOnThis = false;
                }
                // Modes come from the preferences, so whatever modes the loaded file carried are
                // overridden by the user's saved choice.
                Playlist.RepeatMode localRepeatMode1 = Audio213931.this.getRepeatMode();
                Playlist.ShuffleMode localShuffleMode1 = Audio213931.this.getShuffleMode();
                Playlist localPlaylist1 = Audio213931_PlaylistManager.getSharedPlaylist();
                if (localPlaylist1 != null) {
                    Audio213931.this.playlist = localPlaylist1;
                    Audio213931.this.playlist.repeatMode = localRepeatMode1;
                    Audio213931.this.playlist.shuffleMode = localShuffleMode1;
                    Audio213931.this.syncServicePlaylist(Audio213931.this.playlist);
                    // Redrawing the list also starts a cache sync for the new playlist.
                    Audio213931.this.refreshPlaylistView();
                    Audio213931.this.updateModeIcons();
                    // The loaded playlist is written back through the manager straight away.
                    Audio213931.this.savePlaylist();
                    if (serviceIdleOrOnThis) {
                        Audio213931.this.audioService.setPlaylist(Audio213931.this.playlist);
                        Audio213931.this.audioService.startTrackIndex = 0;
                    }
                    // Loading also refreshes the controls and restarts the pause blink, which the
                    // EXPANDED branch does not do.
                    Audio213931.this.updateSeekBar();
                    if (Audio213931.this.audioService != null && Audio213931.this.isPlayingCurrentPlaylist()
                            && Audio213931.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio213931.this.startTitleBlink();
                    }
                }
                return;
            }

            if ("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio213931.this.expandPlaylist();
                return;
            }
            // Same adoption as LOADED, but without saving, since the expand intent asked the
            // manager to save, and without a seek bar refresh. The spinner stops even when no
            // shared playlist was produced.
            if ("com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIdleOrOnThis = true;
                if (Audio213931.this.audioService == null
                        || Audio213931.this.audioService.getPlaylist() != null
                        && !Audio213931.this.audioService.getPlaylist().isSameAs(Audio213931.this.playlist)) {
                    serviceIdleOrOnThis = false;
                }
                Playlist.RepeatMode localRepeatMode1 = Audio213931.this.getRepeatMode();
                Playlist.ShuffleMode localShuffleMode1 = Audio213931.this.getShuffleMode();
                Playlist localPlaylist1 = Audio213931_PlaylistManager.getSharedPlaylist();
                if (localPlaylist1 != null) {
                    Audio213931.this.playlist = localPlaylist1;
                    Audio213931.this.playlist.repeatMode = localRepeatMode1;
                    Audio213931.this.playlist.shuffleMode = localShuffleMode1;
                    Audio213931.this.syncServicePlaylist(Audio213931.this.playlist);
                    Audio213931.this.refreshPlaylistView();
                    Audio213931.this.updateModeIcons();
                    if (serviceIdleOrOnThis) {
                        Audio213931.this.audioService.setPlaylist(Audio213931.this.playlist);
                        Audio213931.this.audioService.startTrackIndex = 0;
                    }
                }
                Audio213931.this.stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts enter here. The STATUS extra names a PlaylistStatus, and
            // valueOf throws for an unknown name. Only ERROR_EXPANDING has an effect, stopping the
            // refresh spinner.
            if (!"com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio213931.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects the player's broadcasts in the controls, but only while the service plays this
     * screen's playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Audio213931.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.STATE");
                intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // and resets the progress to zero.
                    case Preparing:
                        if (Audio213931.this.audioService != null) {
                            Audio213931.this.setTrackTitle(Audio213931.this.audioService.getNowPlayingText());
                        }
                        Audio213931.this.setPlayButtonVisible(true);
                        Audio213931.this.stopTitleBlink();
                        if (Audio213931.this.seekBar != null) {
                            Audio213931.this.seekBar.setProgress(0);
                        }
                        Audio213931.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets progress, shows play, stops the blink and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        Audio213931.this.resetProgress();
                        Audio213931.this.setPlayButtonVisible(false);
                        Audio213931.this.stopTitleBlink();
                        if (Audio213931.this.statusText != null
                                && !Audio213931.this.statusText.equals(Audio213931.this.getString(R.string.no_track))) {
                            Audio213931.this.setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateSeekBar, which sets the duration and restarts the
                    // one-second updater.
                    case Playing:
                        Audio213931.this.updateSeekBar();
                        Audio213931.this.setPlayButtonVisible(true);
                        Audio213931.this.stopTitleBlink();
                        break;
                    // Paused shows play and blinks the current time.
                    case Paused:
                        Audio213931.this.setPlayButtonVisible(false);
                        Audio213931.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // per track.
                RecyclerView.Adapter localAdapter = Audio213931.this.recycler.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixtaren.qiroatalquranlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio213931.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.SEEK_POSITION", 0);
                    Audio213931.this.seekBar.setProgress(position);
                    Audio213931.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text shows no_track. With the service stopped and a real title
            // on screen, the incoming text is replaced by an empty string, matching the blank
            // title the Stopped case leaves.
            if ("com.ixtaren.qiroatalquranlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio213931.this.audioService != null
                            && Audio213931.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio213931.this.statusText != null
                            && !Audio213931.this.statusText.equals(Audio213931.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio213931.this.getString(R.string.no_track);
                }
                Audio213931.this.setTrackTitle(text);
                return;
            }
            // Only ERROR changes anything here: its message, if present, replaces the title.
            // TRACK_CHANGED does nothing in this receiver.
            if (!"com.ixtaren.qiroatalquranlengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixtaren.qiroatalquranlengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio213931.this.setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background work reads the playlist and both
         * services through it.
         */
        Audio213931 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The background result is a Boolean. A cancelled task or an unchanged cache skips the
            // redraw, as does a missing recycler or adapter.
            Boolean changed = (Boolean) result;
            if (isCancelled()) return;

            if (!changed) return;

            if (this.activity.recycler == null) return;
            RecyclerView.Adapter localAdapter = this.activity.recycler.getAdapter();
            if (localAdapter == null) return;
            localAdapter.notifyDataSetChanged();
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on a background thread. For each track already in the cache it reconciles the
         * "flagged" mark with whether the cached file exists and caching is on. With the player
         * bound it also requests queued auto-downloads, stops stale PLAYING or STREAMING states
         * and sets the current track's state from the player. The result is true if anything
         * visible changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist localPlaylist = this.activity.playlist;
            boolean changed = false;
            if (localPlaylist != null && this.activity.audioCacheService != null) {
                // Each setting is read once per run.
                boolean cacheAvailable = PlaybackPrefs.isCacheEnabled();
                boolean isAutoDownloadEnabled = PlaybackPrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isSameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise the empty item stands in, so that isCurrent will not match a real
                    // track.
                    AudioItem currentItem = isSameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so a cancel from onStop or a newer
                    // sync ends it between tracks.
                    for (int m = 0; m < size && !isCancelled(); m++) {
                        AudioItem localAudioItem = this.activity.playlist.getItem(m);
                        if (localAudioItem != null) {
                            String uri = localAudioItem.uri;
                            boolean isCurrent = localAudioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry loses its flag when caching is off or its file
                                // is missing. An unflagged DOWNLOADED entry gains the flag when
                                // the file exists and is reset to NONE otherwise. For example, a
                                // DOWNLOADED entry whose file was deleted becomes NONE.
                                if (cacheItem.flagged) {
                                    if (!(cacheAvailable && this.activity.cachedFileExists(cacheItem.path))) {
                                        this.activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.path)) {
                                        this.activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable non-live track is
                                // requested again. A PLAYING or STREAMING entry that is not the
                                // service's current track is set to STOPPED.
                                if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (localAudioItem.isCacheable() && !localAudioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(localAudioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameAs || !isCurrent)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: playing and streaming
                            // give STREAMING, playing alone gives PLAYING, and paused gives
                            // PAUSED. Any other player state leaves the entry untouched through
                            // continue.
                            if (isSameAs && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player bound, only the flag reconciliation runs; a track that
                    // needs no change is skipped with continue and does not mark the run as
                    // changed.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem localAudioItem2 = this.activity.playlist.getItem(j);
                        if (localAudioItem2 != null) {
                            String uri = localAudioItem2.uri;
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.path)) {
                                        this.activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed flag is what onPostExecute unboxes to decide whether to redraw.
            return new Boolean(changed);
        }
    }
}

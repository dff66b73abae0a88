/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives a
 * bound AudioService through start intents. On creation the playlist is either built straight from
 * resource arrays or, when it is expandable, requested from Audio213936_PlaylistManager, whose
 * answer comes back as a local broadcast to PlaylistManagerReceiver. onStart binds AudioService
 * and AudioCacheService and registers three local receivers; onStop saves, cancels the cache task,
 * unbinds and unregisters, so the service fields are only refreshed between those calls. Playback
 * changes return as broadcasts to AudioServiceReceiver, which updates the seek bar, time labels,
 * title and play/pause buttons. Row context menus open a track info dialog, manage cached
 * downloads, or set a track as ringtone, notification or alarm sound once permissions are granted.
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
import android.graphics.Color;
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
 * The activity is itself the click listener for the control buttons and the PlaylistAdapter's
 * item-click and item-context-menu listener, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with a row position.
 */
public class Audio213936 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. LAST_BAD7_HTML holds
     * lastFailedUrl, and GETTING_TRACK_INFO holds the parcelable pendingItem, whose presence tells
     * onCreate that a track-info lookup was in progress.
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
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds progressPending, the request to expand the refresh spinner once the options menu item
     * exists.
     */
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_PENDING = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to the activity's own getPreferences file;
     * REPEAT_MODE and PLAYLIST_MODE go to the named file from getAudioPrefs. PLAYLIST_MODE stores
     * the shuffle mode's enum name.
     */
    private static final String LIST_INDEX = "listIndex";  // used in SharedPreferences
    private static final String PLAYER_STATE = "playerState";  // used in SharedPreferences
    private static final String CURRENT_TRACK = "currentTrack";  // used in SharedPreferences
    private static final String REPEAT_MODE = "REPEAT_MODE";  // used in SharedPreferences
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";  // used in SharedPreferences

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * These codes are used three ways: as runtime permission request codes, as the value kept in
     * pendingRingtoneType, and as the switch keys that requestStoragePermission and
     * onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each menu item's item id is the row position, and
     * onContextItemSelected switches on the group id to pick the action. onCreateItemContextMenu
     * adds items in five of these groups; the rest are handled only in onContextItemSelected.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_ACTION = 11;
    private static final int GROUP_DOWNLOAD_ACTION = 12;
    private static final int GROUP_CANCEL_ACTION = 13;
    private static final int GROUP_PLAY_FROM_HERE_ACTION = 14;
    private static final int GROUP_DOWNLOAD_FROM_HERE_ACTION = 15;
    private static final int GROUP_PAUSE_ACTION = 16;
    private static final int GROUP_STOP_ACTION = 17;
    private static final int GROUP_RESET_ACTION = 18;
    private static final int GROUP_DELETE_ACTION = 19;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, passed to the playlist manager as the maximum age of a
     * saved playlist on load.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // 1 day

    private static boolean enabledByDefault = true;
    /**
     * One static checker shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing, so it can
     * be saved and put back after recreation.
     */
    private String statusText;
    /**
     * The track info fields hold what the track info dialog shows. They are filled when a lookup
     * finishes and saved in the bundle so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewUrl compares a live stream's URI against this value; an equal URI skips the network
     * lookup and shows the dialog with an empty result.
     */
    volatile String lastFailedUrl;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The metadata lookup behind the "getting track info" dialog. It is cleared when a result
     * arrives, and cancelled when that dialog is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
     * because onPrepareDialog reads it to start the lookup.
     */
    AudioItem pendingItem;
    /**
     * -1 means no sound request is waiting. These two values carry a ringtone, notification or
     * alarm request across the permission dialogs and the settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Application-name id, used for the fallback share text when a track gives no description.
     */
    int stationIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is true from the bind
     * request until onStop, and stops onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value, so onStop only unbinds a cache connection that was
     * actually requested.
     */
    private boolean cacheBound;
    private StatusDialog cacheClient;
    private CacheSyncTask playlistTask;
    private Playlist playlist;
    /**
     * When true, the first of applyPlaylist and the service connection to find both playlist and
     * service starts track 0, then clears it.
     */
    private boolean reloadPending;
    private MenuItem refreshItem;
    /**
     * refreshPending keeps the refresh item in the options menu; progressPending asks for its
     * spinner to be expanded as soon as refreshItem is known.
     */
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * True when the resource arrays must be expanded by the playlist manager. It decides how
     * onCreate gets the list, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Track index from the launch intent, -1 when none. It is consumed once by applyPlaylist or by
     * the service connection.
     */
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;
    private int lastRotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrent;
    private TextView timeTotal;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls, overwritten by applyThemeColors: activeColor for buttons and time
     * and title text, inactiveColor for shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blinker runnable to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created as a field, so it is bound to the thread that builds the activity. Metadata results
     * are posted through it back to that thread.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;

    /*
     * ======================== AndromoActivity ========================
     */

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, so the base class does not take over window colouring for this screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker decides with the "material" key whether the parent screen can be
        // navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213936_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void setContentView() {
        // The audio_main layout contains the music_controls ViewStub that onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override: the superclass's version is not called when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * ======================== Activity ========================
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio213936_activity_title);

        // The controls bar is inflated from a stub. NO_ID as the inflated id keeps the id that the
        // music_controls layout gives its root instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // On a fresh instance playButton is null, so it is looked up here; the ternary keeps a
        // reference that is already set.
        playButton = (ImageButton) (playButton != null ? playButton : findViewById(R.id.play));

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) (pauseButton != null ? pauseButton : findViewById(R.id.pause));

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // A new instance starts at -1, so the application-name id is fetched once here.
        if (stationIndex == -1) {
            stationIndex = ResourceUtils.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog and status fields written by onSaveInstanceState. The scroll offset
        // defaults to 0 when that key was not written.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A restored pendingItem means the "getting track info" dialog was up; this flag later
            // forces the playlist load to use a max age of 0.
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Puts the saved status line back into the title view so it survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        Intent intent = getIntent();

        // A screen recreated from its saved state has already taken the launch's track request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The returned value is discarded.
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // When the manager is not already loading, the list is obtained here. If expandable, the
        // refresh item is kept and a load is requested with a max age of 86,400,000 ms, or 0 when
        // a track-info dialog is showing or being prepared.
        if (!Audio213936_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio213936_track_types,
                    R.array.Audio213936_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                long maxAge = !showingTrackInfo && !gettingTrackInfo
                        ? PLAYLIST_MAX_AGE_MILLISECS : 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // shuffle and repeat taken from the saved preferences, and applied at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio213936/playlist_690757_495624_213936";
                builder = builder.withResources(this,
                        R.array.Audio213936_track_files,
                        R.array.Audio213936_track_titles,
                        R.array.Audio213936_track_descriptions,
                        R.array.Audio213936_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                applyPlaylist();
            }
        } else {
            // The manager is busy. Only a fresh start recomputes expandability, since a restored
            // instance already read it from the bundle. The spinner is shown while the manager is
            // still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio213936_track_types,
                        R.array.Audio213936_track_files);
                refreshPending = playlistExpandable;
            }

            if (Audio213936_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Update lastRotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Records the current display rotation in lastRotation.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE is the "no swatch" value, so this first pass takes its colours from the
        // toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Picks the active tint from the swatch, or from the toolbar theme's primary colour when the
     * swatch is white, then derives the inactive tint. Play, pause, prev, next and the three text
     * views get the active tint; shuffle and repeat get the inactive one.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor != Color.WHITE) {
            activeColor = swatchColor;
        } else {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                activeColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }

        // When the theme attribute resolves to 0, the inactive tint stays equal to the active one.
        inactiveColor = this.activeColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getTintColor(themedContext, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int fragmentSwatchColor) {
        if (toolbarSwatchColor != Color.WHITE) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fragmentSwatchColor);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same contentAdLayout used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound only when neither bound nor binding. serviceBinding is set
        // before the request so onStop knows to unbind even if the connection has not arrived yet.
        if (!serviceBound && !serviceBinding) {
            // Bind to AudioService
            serviceBinding = true;
            Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.START", null,
                    this, AudioService.class);
            // The START action with a PLAYER_TYPE extra of 0 is used when binding with
            // BIND_AUTO_CREATE.
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered on the local broadcast manager only when its
        // field is null. onStop unregisters each one and nulls the field, so every start registers
        // a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // If audioService is null, this shows the idle controls; the connection callback refreshes
        // again once the service is bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed. An EXPANDED manager status triggers a new
        // expansion, SAVED triggers a load with the one-day max age, and other statuses do
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio213936_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Saves the scroll position and playback state before the screen may be stopped.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the expandable playlist back through the manager unless it is already saving.
        if (playlistExpandable && !Audio213936_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // The cache task reads this activity's fields in the background, so it is cancelled before
        // the services are released.
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // Unbind AudioService
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes refreshPlaybackUi and setTrackTitle look the views up
        // again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Stops a running metadata lookup so its callback no longer updates this screen's fields.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when non-null; onCreate reads a missing key as "no lookup in progress".
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD7_HTML, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the dialog is up; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING, progressPending);
        outState.putBoolean(REFRESH_PENDING, refreshPending);
        outState.putBoolean(EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        // Nothing extra is done here, because onCreate already reads the bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * ======================== Playlist ========================
     */

    private void expandPlaylist() {
        // Starts the manager's EXPAND action. It hands the manager a playlist shell carrying path,
        // source, modes and owner, plus the four array ids, the playlist file name and
        // SAVE_AFTER_EXPANDING. The expanded list comes back as ACTION_PLAYLIST_EXPANDED in
        // PlaylistManagerReceiver, and the spinner shows until then.
        Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio213936_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio213936/playlist_690757_495624_213936";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The shell playlist is passed through the manager's static setter before the service is
        // started.
        Audio213936_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio213936_track_files);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio213936_track_titles);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio213936_track_descriptions);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio213936_track_types);
        // Evaluates to "Audio213936_playlist.json", the same file name that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME",
                "Audio213936" + "_" + "playlist.json");
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Brings the cache entries in line with the playlist, once both are there.
    private void startCacheSync() {
        // Runs only when both the cache service and the playlist are present. It is called from
        // applyPlaylist and from the cache connection, so whichever arrives second starts the
        // sync. A running task is cancelled first, and doInBackground checks isCancelled between
        // items.
        if (cacheService != null && playlist != null) {
            if (playlistTask != null) {
                playlistTask.cancel(true);
            }

            playlistTask = new CacheSyncTask();
            playlistTask.activity = this;
            playlistTask.execute();
        }
    }

    private void applyPlaylist() {
        // Without the recycler view there is nowhere to show the list, so nothing is applied.
        if (recyclerView == null) {
            return;
        }

        startCacheSync();

        // Create or update adapter
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio213936);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position
        SharedPreferences audioPreferences = getPreferences(MODE_PRIVATE);

        if (audioPreferences != null) {
            int position = audioPreferences.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Play track?
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                reloadPending = false;
            } else if (reloadPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                reloadPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Marks the position as current, hands the playlist to the service with auto play off, and
     * starts the service's play action with TRACK_INDEX. The track is looked up through the
     * adapter, and nothing is sent if there is no item or no service. If the service is not bound
     * yet, the same intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (track == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startTrackIndex = 0;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", position);
        // Starting the service, not only binding to it, is what issues the play command.
        startService(intent);

        // Clearing the title view reference makes refreshPlaybackUi rewrite the title from the
        // service's now-playing text.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /*
     * ======================== Preferences ========================
     */

    private SharedPreferences getAudioPrefs() {
        // Named preference file that holds the repeat and shuffle choices.
        return getSharedPreferences("com.ixtaren.qiroatalquranlengkap.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, and stores
     * the enum name with a synchronous commit. A toast appears only for a non-empty message; the
     * menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences audioPreferences = getAudioPrefs();

        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE reorders the local playlist. The service's playlist gets the same mode and is
     * shuffled only when hasSameOrder reports an order different from the local list, or there is
     * no local list, so a service list already in local order is not shuffled again. SEQUENTIAL
     * only sets the mode field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist != null
                        ? !servicePlaylist.hasSameOrder(playlist) : true;

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences audioPreferences = getAudioPrefs();

        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Call anytime we need to read the state: setting up adapter, etc.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPreferences = getAudioPrefs();

        if (audioPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL, with the playlist, then the
     * service, then SEQUENTIAL as fallbacks when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPreferences = getAudioPrefs();

        if (audioPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state name and current
     * index. When no row is fully visible, for example an empty list, NO_POSITION is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        // Save list position and state
        SharedPreferences audioPreferences = getPreferences(MODE_PRIVATE);

        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();

            if (editor != null) {
                editor.putInt(LIST_INDEX, firstVisibleItem);

                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /*
     * ======================== Options menu ========================
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar when shareMenuEnabled is set, otherwise removed.
        // Refresh is kept only while refreshPending; its item is cached so showRefreshAction can
        // expand it, and a spinner asked for before the menu existed is expanded here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            // With refreshItem null, later showRefreshAction calls only set progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the already-used
        // inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu items that match the stored preferences, so the
        // menu always opens showing the saved modes.
        MenuItem checkedItem;
        MenuItem menuItem;

        // Set "Shuffle mode" indicator
        int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on;
        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Set "Repeat mode" indicator
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
            case OFF: {
                checkedId = R.id.repeat_mode_off;
                break;
            }
            case ONE_TRACK: {
                checkedId = R.id.repeat_mode_single;
                break;
            }
            case ALL_TRACKS: {
                checkedId = R.id.repeat_mode_all;
                break;
            }
            default: {
                checkedId = R.id.repeat_mode_off;
                break;
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // needSuper decides whether the base class also sees the item; the shuffle cases and
        // unknown ids pass through to it.
        boolean needSuper = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the list is re-expanded and replaced.
                savePlaylistState();
                expandPlaylist();
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // Builds the share text. It starts from the service's now-playing text unless that
                // equals the no_track string, appends the item URI when showsUrl allows, and
                // otherwise uses describeTrack on the local current item. For example, now playing
                // "Song A" with a shown URI u gives listening_to("Song A") + " " + u.
                String message = "";

                // Start with now playing info, if we have it
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null && nowPlayingItem.showsUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                // When every source gave nothing, the share text names the app instead.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                needSuper = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                needSuper = true;
                break;
            }
            // The repeat choices change the mode only when a playlist exists; without one the item
            // goes to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    needSuper = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    needSuper = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    needSuper = true;
                }
                break;
            }
            default: {
                needSuper = true;
            }
        }

        // Returning true marks the item as handled here.
        return needSuper ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * True only when the service is bound and its playlist isSameAs the local one. Prev and next,
     * seeking, button state and every AudioServiceReceiver broadcast depend on this check.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            isPlaying = playlist
                    .isSameAs(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /*
     * ======================== Context menu ========================
     */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all. Every added item uses the row position as its item
        // id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice appears only on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean needSuper = false;
        // The item id is the row position set in onCreateItemContextMenu; -1 goes straight to the
        // base class.
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;

            // Note: Group IDs equal the context menu strings
            switch (groupId) {
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to decide which lookup to start.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }
                case GROUP_PLAY_ACTION: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Download-then-play applies only to cacheable, non-live items. The play
                        // intent carries track index, player type, playlist id, manager prefix and
                        // title, plus a PendingIntent that reloads the playlist file. It is
                        // wrapped in a PendingIntent that the cache service fires when the
                        // download finishes.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next
                            // so the system does not treat it as an earlier one with the same
                            // intent.
                            int playIntentRequestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio213936_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TITLE", title);
                            }

                            // Create PendingIntent for loading updated playlist
                            Intent pllIntent = Audio213936_PlaylistManager.createLoadIntent(
                                    this, "Audio213936_playlist.json");
                            PendingIntent pllPendingIntent = PendingIntent.getService(
                                    this, RequestCodes.next(), pllIntent, 0);
                            playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_LOAD_INTENT",
                                    pllPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    playIntentRequestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the play PendingIntent reaches the
                                // service by startService.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                case GROUP_DOWNLOAD_ACTION: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Same eligibility as play, but the download is requested without auto
                        // play.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case GROUP_CANCEL_ACTION: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }
                case GROUP_PLAY_FROM_HERE_ACTION: {
                    playTrackAt(position);
                    break;
                }
                // Handled the same way as play-from-here, by calling playTrackAt.
                case GROUP_DOWNLOAD_FROM_HERE_ACTION: {
                    playTrackAt(position);
                    break;
                }
                case GROUP_PAUSE_ACTION: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                            // Only the row that is the current track of the list the service is
                            // playing can be paused; other rows are ignored. Stop below follows
                            // the same rule.
                            if (samePlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startTrackIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_STOP_ACTION:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                            if (samePlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startTrackIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_RESET_ACTION: {
                    // The service's current track is rewound to 0 and its cache play count zeroed.
                    // Any other row only has its count zeroed, and only with a bound cache
                    // service. Both need a bound service and a playlist, and the rows redraw only
                    // when something was reset.
                    boolean reset = false;

                    if (audioService != null) {
                        if (playlist != null) {
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                            if (samePlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startTrackIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                reset = true;

                                if (cacheService != null) {
                                    cacheService.setCount(playlist.getTrackUri(position), 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    cacheService.setCount(playlist.getTrackUri(position), 0);
                                    reset = true;
                                }
                            }
                        }
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case GROUP_DELETE_ACTION: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case GROUP_RINGTONE:
                    // Two permissions are needed in order: the ability to write system settings,
                    // then storage. For example, a ringtone on row 5 without write access calls
                    // requestWriteSettings(1, 5); when the user returns, onActivityResult sees
                    // canWrite true and calls requestStoragePermission(1, 5).
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                case GROUP_SHARE: {
                    // intent starts null in this branch and is built only when the item is found,
                    // so the chooser starts only on success; the failures show toasts instead.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String description = describeTrack(audioItem);

                                // describeTrack returns an empty string for an item with neither
                                // title nor URI, so the app-name fallback is used.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            ResourceUtils.getAppName(this, stationIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                default: {
                    needSuper = true;
                    break;
                }
            }
        } else {
            needSuper = true;
        }

        return needSuper ? super.onContextItemSelected(item) : true;
    }

    /**
     * The request is recorded first, because the rationale dialog and the permission result arrive
     * later and read these fields. If storage permission is already granted, the sound is set at
     * once and the record cleared.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        // Got permissions?
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Need to explain to user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // Yes, so ask
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the pending type as request
                                // code; cancel, the negative button or dismissal clears the
                                // pending request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Do it
                                        ActivityCompat.requestPermissions(Audio213936.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No need to explain to user so ask
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case PERMISSIONS_REQUEST_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_ALARM_SOUND: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, and the callers switch on the button id.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        AlertDialog dialog;
        dialog = dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Each known code sets the sound for the stored track only when the first result is a grant.
     * An empty result array, from a cancelled request, does nothing. The pending fields are
     * cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // if request is cancelled, the result arrays are empty
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and asks the user before opening the system screen that grants this
     * package write-settings access; the answer comes back in onActivityResult.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.ixtaren.qiroatalquranlengkap"));
                                startActivityForResult(manageIntent, SETTINGS_REQUEST_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * From API 23 the system is asked through Settings.System.canWrite; below that the method
     * returns true without checking.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        } else {
            writeAllowed = true;
        }

        return writeAllowed;
    }

    /*
     * ==================== Track info ====================
     */

    void onTrackInfoLoaded(final AudioItem item, final ResolvedTrack result) {
        // Can be called off the UI thread by the resolve callback. The task fields are cleared at
        // once and the dialog work is posted to the handler.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ResolvedTrack.empty() is compared by identity. Only the exact instance
                    // returned by empty(), or null, counts as having no stream metadata.
                    if (result == null || result == ResolvedTrack.empty()) {
                        // No Shoutcast metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Has Shoutcast metadata
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators, for example "Radio" + sep + sep + "Song"; otherwise the item
                        // title is used alone.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // trackInfoShoutcast becomes five lines: online or offline for a non-zero
                        // or zero status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }

                    // No M4A metadata
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item, scrolling starts at the top,
                    // and showingTrackInfo lets a recreated activity reopen this dialog.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // A null URI counts as not new, so a live stream without a URI goes straight to an empty
        // result.
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info view is inflated when the dialog is created and kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its children.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                AlertDialog alertDialog;
                alertDialog = dialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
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

                dialog = alertDialog;
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog builds it fresh; nothing happens when no task is
                        // running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // showDialog calls this on every show. For track info it fills the title, with a fallback
        // string for an empty one, and four sections whose heading, rule and text show only when
        // the value is non-empty.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The saved scroll offset is posted to the view's queue so it is
                            // applied after the new text has been handled, not before.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here, so a dialog re-shown after recreation with a restored
            // pendingItem starts a new lookup. Live streams go to MediaResolver, or straight to an
            // empty result for a URI equal to lastFailedUrl; other items go to an asset or file
            // metadata task.
            AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        MediaResolver.ResolveCallback resultHandler = new Audio213936ResolveCallback(this, item);
                        metadataTask = new MediaResolver(resultHandler);
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        onTrackInfoLoaded(item, ResolvedTrack.empty());
                    }
                } else {
                    pendingItem = item;
                    // Runs off the UI thread, so it clears the task fields and posts the dialog
                    // update. A null result leaves artist, album and year blank.
                    TrackInfoCallback resultHandler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                final AudioItem theItem = item;
                                final TrackInfo theMetadata = metadata;

                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(Audio213936.DIALOG_GETTING_TRACK_INFO);

                                        if (theMetadata == null) {
                                            trackInfoTitle = theItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        } else {
                                            trackInfoTitle = theItem.title;
                                            trackInfoArtist = theMetadata.artist;
                                            trackInfoAlbum = theMetadata.album;
                                            trackInfoYear = theMetadata.year;
                                        }

                                        trackInfoShoutcast = "";
                                        trackInfoDescription = theItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Audio213936.DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened by file descriptor under the playlist folder. For
                    // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or
                    // empty folder uses the URI as it is.
                    if (item.isAsset()) {
                        metadataTask = new AssetMetadataTask(resultHandler);

                        try {
                            String path = item.uri;
                            // Restored after a rotation, this dialog comes before the playlist;
                            // the manager's copy has the same folder.
                            Playlist assetPlaylist = playlist != null ? playlist : Audio213936_PlaylistManager.getLoadedPlaylist();
                            String folder = assetPlaylist != null ? assetPlaylist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            metadataTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the dialog still appears with title
                            // and description only.
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                final AudioItem theItem = item;

                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = theItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = theItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Audio213936.DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        metadataTask = new FileMetadataTask(resultHandler);
                        metadataTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item the lookup cannot run, so an error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio213936TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings result is handled. If writing is now allowed and a request is pending,
        // the storage step follows; otherwise the request is dropped. The base class always sees
        // the result.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * ==================== Android Ringtone Manager ====================
     */

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and so
     * is a ringtone on a device without telephony. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type, and reports back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist != null && playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;

                if (item != null) {
                    boolean isLive = item != null && item.type.isLiveStream();

                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Should never happen, because context menu options are invisible.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't write to external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to labels and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    private String describeTrack(AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // For example, title "T" with artist "A" and year "Y" but no album gives "T (A,
                // Y)". A shown URI u then gives "T (A, Y) u", and an item without a title falls
                // back to the URI alone.
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";

                    if (haveArtist) {
                        trackTitle += artist;

                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;

                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                message = trackTitle;

                if (audioItem.showsUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to format; an empty one is left for the
        // callers' empty checks.
        if (message.length() > 0) {
            message = getString(R.string.listening_to, message);
        }
        return message;
    }

    /*
     * ==================== View.OnClickListener ====================
     */

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Play hands the playlist to the service and starts the playlist's
        // current index, or 0 without a playlist.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", index);
                intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, the service moves to the previous track.
            // Otherwise only the local current index moves and the rows redraw, with no playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /*
     * ==================== Refresh ====================
     */

    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise records the
        // request for onCreateOptionsMenu to carry out.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /*
     * ==================== Audio Service ====================
     */

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call. When the service is unbound or playing another
        // list, the controls show the idle state: disabled bar, "0:00" times, the no_track title
        // and the play button.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayButtonVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // With a track, the bar's maximum is the duration. The title is rewritten only when the
        // view reference was dropped or the current text is empty or no_track, and a position or
        // duration of -1 shows "0:00".
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();

            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();

            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // While playing, progressUpdater runs after 1000 ms and keeps posting itself.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag by the user seeks the service only when it is playing this list; the time
                // label follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        setPlayButtonVisible(audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.action.LOAD", null,
                this, Audio213936_PlaylistManager.class);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME",
                "Audio213936_playlist.json");
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.action.SAVE", null,
                this, Audio213936_PlaylistManager.class);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME",
                "Audio213936_playlist.json");
        // The current list is handed over through the static setter before the SAVE action runs.
        Audio213936_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Shows the pause button while playing this playlist, the play button otherwise
    private void setPlayButtonVisible(boolean playing) {
        // For example, playing true while the service plays another list still shows the play
        // button. Both buttons are looked up lazily.
        boolean showPause = playing && isPlayingPlaylist();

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
     * SHUFFLE keeps the current drawable with the active tint; the other modes restore the shuffle
     * drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and unknown modes use the plain repeat drawable
     * with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast instance is reused and its text replaced each time; null or empty messages show
     * nothing.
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
     * Both time setters look their label up once and cache it.
     */
    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // and restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Stops the blinker and leaves the time label visible, since the blinker may have hidden
        // it. Nothing happens before the label has been looked up.
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFile(String path) {
        // True only with a bound cache service and a non-empty path whose mapped file exists on
        // disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track when both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's list is replaced only when it equals the local list or is the same list as
        // the new one. The current index is the service's own when its item matches the service's
        // current track; otherwise the track is searched in the new list by item, then by URI. For
        // example, found at 7 makes 7 current, and the service's playback state is copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName componentName, IBinder iBinder) {
            // The service instance comes from the binder's reference; the UI refreshes and, if
            // this list is paused, the time label starts blinking.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets the local list. A service already on the same list has its
                // object adopted locally, so both share order and current index. A different
                // non-empty list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Unlike applyPlaylist, these pending requests are played here without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public final void onServiceConnected (ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // Switches the cache service to the shared "audio_cache.dat" index, merges in this
            // screen's own file, then starts a sync.
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeCache("Audio213936" + "_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected (ComponentName componentName) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /*
     * ==================== Audio service receiver ====================
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        public static final String ACTION_STATE_CHANGED = "com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED";
        public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.ixtaren.qiroatalquranlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String ACTION_POSITION_CHANGED = "com.ixtaren.qiroatalquranlengkap.broadcast.POSITION_CHANGED";
        public static final String ACTION_TRACK_CHANGED = "com.ixtaren.qiroatalquranlengkap.broadcast.TRACK_CHANGED";
        public static final String ACTION_ERROR = "com.ixtaren.qiroatalquranlengkap.broadcast.ERROR";

        /**
         * Broadcasts are ignored entirely unless the service is playing this list, so state from
         * another screen never reaches these controls.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = isPlayingPlaylist();

            if (!samePlaylist) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String playbackStateName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.STATE");
                intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name. Preparing shows the pause button,
                // resets the time and takes the title from the service. Paused shows play and
                // starts the time blink. Stopped resets the bar and clears a real title to "".
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayButtonVisible(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        setPlayButtonVisible(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        setPlayButtonVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayButtonVisible(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String newText = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While stopped, a real title is replaced by "" to
                // match the Stopped branch above.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }

                setTrackTitle(newText);
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // Service errors replace the title text; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /*
     * ==================== Cache service receiver ====================
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /*
     * ==================== Playlist manager receiver ====================
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public static final String ACTION_PLAYLIST_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_PLAYLIST_EXPANDED = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ACTION_PLAYLIST_SAVED = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ACTION_ERROR = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Checked before playlist is replaced, so it compares the service's list with the
                // old local list. For example, a bound service with no list gives true.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio213936_PlaylistManager.getLoadedPlaylist();

                // The loaded list takes its modes from the preferences, is synced and applied,
                // saved back through the manager, and given to the service again if it was on this
                // list.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    applyPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file, so the list is expanded from the resources instead.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio213936_PlaylistManager.getLoadedPlaylist();

                // Same as a load, but without a save here, since expandPlaylist already asked the
                // manager to save after expanding; the spinner is then collapsed.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    applyPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // noop
            } else if (ACTION_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only an expansion error
                    // collapses the spinner; load and save errors are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     * ==================== Ringtone receiver ====================
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public static final String ACTION_RINGTONE_SET = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET";
        public static final String ACTION_ERROR = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR";

        @Override
        public void onReceive (Context context, Intent intent) {
            // Success shows the sound_set toast; an error shows the service's message, and
            // showToast ignores a null one.
            if (ACTION_RINGTONE_SET.equals(intent.getAction())) {
                showToast(getString(R.string.sound_set));
            } else {
                showToast(intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }

    /*
     * ======================== Blinker ========================
     */

    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each run flips the current-time label's visibility, so repeated runs while paused make
        // the time blink.
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the service or seek bar is gone. onStop nulls seekBar, so the
            // loop stops with the screen.
            if (audioService == null || seekBar == null) {
                return;
            }

            int seekPosition = audioService.getPosition();

            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            // Posts itself again after 1000 ms only while the service is still playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The owning activity must be assigned before execute. doInBackground walks the playlist,
     * fixing cache flags and states against the files on disk and the service's current track, and
     * returns whether anything changed. onPostExecute redraws the rows only for an uncancelled
     * task that reported a change.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio213936 activity;

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean cacheChanged = (Boolean) data;

            if (! isCancelled()) {
                if (cacheChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            if (playlist != null && activity.cacheService != null) {
                // Cache and auto-download preferences are read once per run.
                boolean enabled = PlaybackPrefs.isCacheEnabled();
                boolean autoDownload = PlaybackPrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared against, so no
                    // item here counts as the current track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    cacheChanged = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A flagged entry whose file is missing, or with caching off,
                                // loses the flag. An unflagged DOWNLOADED entry is flagged when
                                // its file exists, otherwise reset to NONE; a deleted file
                                // therefore ends in NONE with cacheChanged true.
                                if (cacheItem.flagged) {
                                    if (!(enabled && activity.isCachedFile(cacheItem.path))) {
                                        activity.cacheService.setFlagged(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFile(cacheItem.path)) {
                                        activity.cacheService.setFlagged(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are sent for download when auto download is on. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // track is marked STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isTrack)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED when paused; in any other state it is skipped and
                            // left as is.
                            if (samePlaylist && isTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the flag and downloaded-file checks run; no
                    // playing states are changed.
                    int size = activity.playlist.size();
                    cacheChanged = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.flagged) {
                                    if (enabled && activity.isCachedFile(cacheItem.path)) {
                                        continue;
                                    }

                                    activity.cacheService.setFlagged(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (enabled && activity.isCachedFile(cacheItem.path)) {
                                        activity.cacheService.setFlagged(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed so onPostExecute can unbox it.
            return new Boolean(cacheChanged);
        }
    }
}

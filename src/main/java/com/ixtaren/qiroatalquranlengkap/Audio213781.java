/*
 * Runs a screen that lists an audio playlist in a RecyclerView and controls playback through a
 * bound AudioService, which does the playing itself. The playlist is either built at once from
 * parallel resource arrays or, when Playlist.isExpandable says so, is loaded, expanded and saved
 * by Audio213781_PlaylistManager through intents, with the results coming back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * local receivers, and onStop undoes all of these, so the player UI only gets live updates between
 * those two calls. A per-row context menu leads to track-info dialogs filled by background
 * metadata tasks, or to setting a ringtone, notification or alarm sound after a permission
 * sequence. CacheSyncTask brings the cache service's per-track entries in line with files on disk
 * and with the current player state.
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
import android.graphics.PorterDuff.Mode;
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

public class Audio213781 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	
	private static boolean retainEnabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" key.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * Each of these three receivers is non-null only between its registration in onStart and its
	 * removal in onStop; the null check in onStart is what keeps a receiver from being registered
	 * twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means the name resource has not been looked up yet; onCreate resolves it once and the
	 * share actions use it for their fallback text.
	 */
	int appNameId = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved in the
	 * bundle, and compared against the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * This screen's playlist; null until it is built in onCreate or delivered by the playlist
	 * manager's broadcast, and replaced by the service's own object in onServiceConnected when the
	 * two are the same playlist.
	 */
	private Playlist playlist;

	private int swatchColor;

	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
	 * after onStop unbinds; most uses also check isPlayingPlaylist before acting on it.
	 */
	private AudioService audioService;
	
	/**
	 * serviceBound is true once the connection callback ran; bindRequested is true from a
	 * bindService call until onStop unbinds, so onStart never binds twice and onStop only unbinds
	 * what was bound.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * True when the track resources have to be expanded by the playlist manager; it picks the
	 * load-or-build path in onCreate and the save in onStop, and it is saved in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by showRefreshAction when the refresh menu item does not exist yet, so
	 * onCreateOptionsMenu can start the progress view once the item is made.
	 */
	private boolean startProgressWhenReady;

	/**
	 * pendingAutoPlay asks for track 0 to start once both playlist and service are ready;
	 * autoPlayTrack is the index from the launch intent's "AutoPlayTrack" extra, with -1 meaning
	 * no request.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
	
	/**
	 * Used for every receiver here, so only broadcasts sent inside this app's process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Inflated in onCreateDialog for the track-info dialog; its scroll view's position is read
	 * when state is saved.
	 */
	private View trackInfoView;
	/**
	 * The texts shown in the track-info dialog; onPrepareDialog fills the dialog from these
	 * fields, and they are saved in the bundle so a recreated screen can show the same dialog
	 * again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null means a fetch is pending, and when restored
	 * from the bundle it makes onCreate load the saved playlist with no age limit.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled or the screen is
	 * destroyed.
	 */
	MetadataTask trackInfoTask;
	boolean showingTrackInfo;

	/**
	 * isNewHtml treats this URI as already tried, so a live stream with it skips the network
	 * lookup and shows empty metadata; it is saved and restored with the instance state.
	 */
	volatile String lastBadUri;
	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

    /**
     * Context-menu group id and row index of a ringtone-type action waiting on a permission; -1
     * means none. They survive the permission dialog and the settings screen, and the action value
     * doubles as the permission request code.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen rather than
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * The refresh item's action view serves as a progress indicator; null while the menu is not
	 * built or the item was removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * applyColors overwrites both tints; controls and indicators use toolbarColor for the main
	 * state and toolbarSecondaryColor for the inactive state.
	 */
	private int toolbarColor = -536870913;
	private int toolbarSecondaryColor = -536870913;

	/**
	 * These flags gate which entries the context menu and the options menu offer.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blinker tick to alternate the current-time text between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	
	/**
	 * Set when the cache service connects; cacheBound holds the result of bindService so onStop
	 * only unbinds after a bind that succeeded.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private StatusDialog cacheListener;
	private Audio213781.CacheSyncTask cacheTask;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfig;
	
	@Override
	protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
	}

	@Override 
	public String[] getParentClassNamesArray() {
		// The names come from a string-array resource, so the list of parent screens is changed
		// there, not in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override 
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio213781_activity_title);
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
		// Loads the audio_main layout, which must contain the recycler, the music_controls stub
		// and the content ad layout looked up in onCreate.
		super.setContentView(R.layout.audio_main);
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio213781_activity_title);

		// The controls are inflated from a ViewStub; NO_ID leaves the inflated root with the id
		// from its own layout, so later lookups of the controls by id find the inflated views.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
		}

		// Play and pause are kept in fields because setPlayPauseVisibility toggles them often; the
		// other buttons only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		// The app name id is looked up once per instance and reused by both share paths.
		if (appNameId == -1) { 
			appNameId = ResourceUtils.getAppNameId(this);
		}

		boolean startTrackInfo;
		// Restores what the last instance saved; a non-null GettingTrackInfo item means a metadata
		// fetch was under way, and startTrackInfo carries that into the playlist age choice below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadUri = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				startTrackInfo = true;
			} else {
				startTrackInfo = false;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored status text goes straight back into the title view so the screen does not
			// flash the no_track text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startTrackInfo = false;
		}

		Intent intent = getIntent();
		// A screen recreated from its saved state has already taken the launch's track request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// Auto play is only ever requested through autoPlayTrack here; the flag starts cleared for
		// every new instance.
		pendingAutoPlay = false;
		
		// Only when the manager is idle does this screen decide the playlist itself; otherwise it
		// keeps the restored flags and waits for the manager's broadcast.
		if (!Audio213781_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio213781_track_types, R.array.Audio213781_track_files);
			// Expandable playlists are never built here: a load request is sent and the result
			// arrives later through PlaylistManagerReceiver, which then calls updateList.
			if (playlistExpandable) {
				this.needRefreshAction = true;
				// The number passed is the maximum age of the saved playlist: 86400000 ms = 24 h.
				// It is 0 when track info is showing or about to be fetched. The manager takes 0 as
				// no limit, so then any saved copy is loaded, whatever its age.
				this.loadPlaylist(showingTrackInfo || startTrackInfo ? 0 : 86400000L);			
			} else {
				// A fixed playlist is built at once from four parallel arrays (files, titles,
				// descriptions, types), with the same path as expandPlaylist and the shuffle and
				// repeat modes stored in preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio213781/playlist_690757_495624_213781";
				Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio213781_track_files,
						R.array.Audio213781_track_titles, R.array.Audio213781_track_descriptions,
						R.array.Audio213781_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClass = getClass().getName();

				playlist = tracksBuilder.build();
				// The service may not be bound yet, so any auto play requested by the intent waits
				// for onServiceConnected.
				this.updateList();
			}
		} else {
			// Only a fresh start recomputes the flags; after recreation the values restored from
			// the bundle stand, and an expansion in progress gets the refresh spinner back.
			if (savedInstanceState == null) {
				this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio213781_track_types, R.array.Audio213781_track_files);
			}
			if (Audio213781_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

		// -1 makes applyColors take the primary color from the toolbar theme.
		applyColors(-1);
	}

	private void applyColors(int color) {
		// -1 is the sentinel for "use the theme"; if the theme attribute does not resolve,
		// toolbarColor keeps whatever value it had before.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			toolbarColor = color;
		}
		
		// The secondary tint starts equal to the primary and becomes the theme's tint of it when a
		// toolbar theme exists; shuffle and repeat get the secondary tint, every other control the
		// primary.
		toolbarSecondaryColor = toolbarColor;
		int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			toolbarSecondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes),
					toolbarColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarColor);
		}
		title = (TextView) findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(toolbarColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(toolbarColor, Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(toolbarColor, Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(toolbarSecondaryColor, Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(toolbarSecondaryColor, Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
	}

	@Override 
	protected void onToolbarSwatchReady(int color, int toolbarColor) {
		// -1 means no swatch, so the controls background is left alone; applyColors then treats
		// its own -1 as "take the theme color".
		if (color != -1) {
			swatchColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyColors(toolbarColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start, so a preference change made elsewhere is picked up when the screen
		// comes back.
		playerType = PodcastPreferences.getPlayerType(this);

		// The cache service is bound inside the same guard, so it is only bound together with the
		// player service; bindService with BIND_AUTO_CREATE creates either service if it is not
		// running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.START",
					null, Audio213781.this, AudioService.class);
			intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The player service reports state, position, now-playing text, track and error changes
		// through these local broadcasts; they only arrive while this receiver is registered.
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

		// SetRingtoneService reports success or failure through these two actions.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// The playlist manager answers load, expand and save requests with these actions, all
		// scoped by this screen's action prefix.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service may not be connected yet, so this call can show the idle state until
		// onServiceConnected refreshes the UI again.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only managed playlists are re-synced on restart: a finished expansion is expanded again
		// and a saved copy is reloaded if it is younger than 86400000 ms (24 h).
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio213781_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Every pause stores the scroll position and playback state, so they survive even if the
		// process is killed afterwards.
		savePlaybackState();
        retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override 
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so a new request
		// is not stacked on one in progress.
		if (playlistExpandable && !Audio213781_PlaylistManager.isSavingOrExpanding(Audio213781.this)) {
			savePlaylist();
		}
		
		// The sync task reads audioCacheService through the activity, so it is cancelled before
		// the cache service is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// audioService itself is kept after unbinding; only the bound flags are reset, so the next
		// onStart binds again.
		if (bindRequested) {
			Audio213781.this.unbindService(playerConnection);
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
		
		// Clearing the cached views makes refreshPlayerUi look them up again and makes
		// progressUpdater stop its one-second loop, since it returns when seekBar is null.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	@Override 
	protected void onDestroy() {
		// A running fetch is cancelled so its callback does not show a dialog for a destroyed
		// screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		// The item is only written while a fetch is pending; its absence on restore means no fetch
		// is restarted.
		if (gettingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadUri);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only read while the dialog is showing; otherwise the key is not
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void expandPlaylist() {
		// Expansion runs in the playlist manager service; the result comes back as
		// PLAYLIST_EXPANDED or an ERROR broadcast with status ERROR_EXPANDING.
		Intent expandIntent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio213781_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio213781.this);
		builder.path = "Audio213781/playlist_690757_495624_213781";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		// The manager gets an empty builder's playlist as its current one before the service
		// starts, carrying the path and the current shuffle and repeat modes into the expansion.
		Audio213781_PlaylistManager.setCurrentPlaylist(builder.build());			
		expandIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio213781_track_files);
		expandIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio213781_track_titles);
		expandIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio213781_track_descriptions);
		expandIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio213781_track_types);
		expandIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME",
				"Audio213781_playlist.json");
		// With SAVE_AFTER_EXPANDING set, the manager saves the result itself, which is why the
		// EXPANDED branch of the receiver does not call savePlaylist.
		expandIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Audio213781.this.startService(expandIntent);
		showRefreshAction();
	}
	
	/**
	 * Context-menu group ids: the group says which action was picked and the item id carries the
	 * row index; RINGTONE, NOTIFICATION and ALARM also serve as permission request codes.
	 */
	private static final int MENU_CONTEXT_RINGTONE = 1;
	private static final int MENU_CONTEXT_NOTIFICATION = 2;
	private static final int MENU_CONTEXT_ALARM = 3;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_GET_TRACKINFO = 6;
	private static final int MENU_CONTEXT_CACHE = 11;
	private static final int MENU_CONTEXT_STREAM = 12;
	private static final int MENU_CONTEXT_STOP_CACHING = 13;
	private static final int MENU_CONTEXT_PLAY_CACHED = 14;
	private static final int MENU_CONTEXT_PLAY_STREAM = 15;
	private static final int MENU_CONTEXT_STOP_CACHED = 16;
	private static final int MENU_CONTEXT_STOP_STREAM = 17;
	private static final int MENU_CONTEXT_RESET_COUNT = 18;
	private static final int MENU_CONTEXT_DELETE_FILE = 19;
	

	// Brings the cache entries in line with the playlist, once both are there.
	private void startCacheSync() {
		// Called both from updateList and when the cache service connects; whichever happens last
		// is the one that starts the task, and an older task is cancelled so only one runs.
		if (audioCacheService != null && playlist != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	private void updateList() {
		// onCreate sets the recycler before any call, so this only guards calls made when it is
		// absent.
		if (recycler == null) {
			return;
		}
		startCacheSync();

		// The adapter is created once and afterwards only given the new playlist, so row views are
		// kept across reloads.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213781));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
    		
		// listIndex lives in this activity's private preferences, written by savePlaybackState,
		// not in the shared file returned by getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// A requested track only starts when the service is stopped, or paused on another
			// playlist; a paused track of this same playlist is not restarted. The request is
			// dropped either way once seen.
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !isPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !isPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index comes from a row with no valid position and is ignored.
		if (index < 0) {
			return;
		} 

		playTrack(index);
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's own current index moves first, so the list reflects the selection
			// even when no service is available to play it.
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// The service gets this playlist object, so both share one current index; auto play is
			// turned off so only this explicit play action starts a track.
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, 
					Audio213781.this, audioService.getClass());
			intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", index);
			Audio213781.this.startService(intent);
    			
			// Clearing the cached title view makes refreshPlayerUi overwrite the title with the
			// service's now-playing text.
			trackTitleView = null;

    		// If the service was never bound, binding with the same play intent connects it, and
    		// bindRequested lets onStop unbind it.
    		if (!serviceBound) {
    			bindRequested = true;
    			Audio213781.this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			refreshPlayerUi();
    		}
    	}
    }
	
	private SharedPreferences getPrefs() {
		// A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
		// activity-private file that holds listIndex.
		return this.getSharedPreferences("com.ixtaren.qiroatalquranlengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			// The new mode goes to the service, the local playlist, the indicator and preferences
			// in turn; commit writes synchronously. A null or empty message shows no toast.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The local playlist is reshuffled whenever SHUFFLE is chosen, including when it already
		// was in that mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			// The service's playlist is only shuffled if its order differs from the local one;
			// when it is the same object it was already shuffled above, so a second shuffle is
			// skipped and both keep the same order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && 
					(playlist != null ? !p.hasSameOrder(playlist) : true))  {
				p.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name defaults to OFF; valueOf throws IllegalArgumentException for a name
			// no constant has. The fallbacks below only apply when no preferences object is
			// returned.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}
	
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, when no row is fully visible such as on an
			// empty list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
		
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
	
					// Playback state and current index are saved only when a playlist exists;
					// listIndex is written either way.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced onto the toolbar with its own icon; when sharing is off it is
		// removed from the menu.
		if (shareActionEnabled) {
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

		// The refresh item is kept only for managed playlists; if showRefreshAction ran before the
		// menu existed, its progress view is started now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// The check marks follow the stored preferences each time the menu opens; any
				// shuffle mode other than SEQUENTIAL checks the "on" entry.
				item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;
				
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		switch (item.getItemId()) {
		// The repeat entries count as handled only with a playlist loaded; otherwise they fall
		// through to the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// The shuffle entries apply the mode but leave handled false, so the base class is also
		// called for them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break; }
		case R.id.refresh: { 
			// The scroll position is saved before a refresh replaces the list.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break; }
		case R.id.share: {
			// Share text comes from the service when it has a track: "listening to" plus the
			// now-playing text, unless that text is the no_track string, then the item's URI if it
			// shows one. Without a service track the local current item is used, and failing both
			// the app name.
			String statusText = "";
			if (audioService != null && audioService.hasTrack()) {
				String titleText = audioService.getNowPlayingText();
				if (titleText != null && titleText.length() > 0) {
					if (!titleText.equals(getString(R.string.no_track)))  {
						statusText = getString(R.string.listening_to, titleText);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUrl()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				statusText = getNowPlayingText(playlist.getCurrentItem());
			}
			
			if (statusText.length() == 0) {
				statusText = getString(R.string.listening_to, ResourceUtils.getAppName(Audio213781.this, appNameId));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, statusText);
			startActivity(intent);
			handled = true;
			break; }
			
		case R.id.stop: { 
			if (audioService != null) {
				// Stopping is done by sending the service its stop action; with no service
				// connected nothing happens but the item still counts as handled.
				Audio213781.this.startService(new Intent(audioService.getStopAction(),
						null, Audio213781.this, audioService.getClass()));			
			}
			handled = true;
			break; }

		default:
			break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist() {
		// True only when the service's playlist is the same as this one; most UI updates and
		// broadcast handling depend on it.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// An invalid index or missing playlist gives no menu at all.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Each entry's item id is the row index, which onContextItemSelected reads back to
			// find the track.
			menu.add(MENU_CONTEXT_GET_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is only offered on devices whose phone type is not PHONE_TYPE_NONE.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(MENU_CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationMenuEnabled) {
			menu.add(MENU_CONTEXT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(MENU_CONTEXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(MENU_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem = null;
		int index = item.getItemId();
		// An item id of -1 carries no row index, so it is left to the base class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case MENU_CONTEXT_RINGTONE:
    		if (ringtoneMenuEnabled) {
				// Ringtone-type actions first need the write-settings permission, then the storage
				// permission; each step stores the pending action and index so the next one can
				// carry on.
				if (canWriteSettings()) {
					requestWriteStoragePermission(MENU_CONTEXT_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(MENU_CONTEXT_RINGTONE, index);
				}
			} 
			break;
		case MENU_CONTEXT_NOTIFICATION:
    		if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(MENU_CONTEXT_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission(MENU_CONTEXT_NOTIFICATION, index);
				}
			} 
			break;
		case MENU_CONTEXT_ALARM:
    		if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(MENU_CONTEXT_ALARM, index);
				} else {
					requestWriteSettingsPermission(MENU_CONTEXT_ALARM, index);
				}
			}
			break;
		case MENU_CONTEXT_SHARE:
    		if (shareMenuEnabled) {
				Intent intent = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						String text = getNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ResourceUtils.getAppName(Audio213781.this, appNameId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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
		case MENU_CONTEXT_GET_TRACKINFO:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The fetch itself starts in onPrepareDialog when the progress dialog is
					// shown, which reads gettingTrackInfoItem.
					gettingTrackInfoItem = audioItem;
					showDialog(DIALOG_ID_PROGRESS);
				}
			}
			break;
		case MENU_CONTEXT_CACHE:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Two separate request codes come from RequestCodes.next, because
					// PendingIntents that differ only in extras would otherwise match the same
					// existing PendingIntent.
					int requestId = RequestCodes.next();

					Playlist current = this.playlist;
		    		String title = audioItem.title;
	            	
	    			// This play intent is handed to the cache service inside a PendingIntent, so
	    			// playback can start after the download; it names the playlist, the manager's
	    			// action prefix and, when present, the title.
	    			Intent startIntent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.PLAY", 
	    					null, Audio213781.this, AudioService.class);
	    			startIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", index);
					startIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
	    			if (current != null) {
	    				startIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_ID", current.id);
	    			}
					startIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_MANAGER_PREFIX",
							Audio213781_PlaylistManager.getActionPrefix());

	    			if (title != null && !title.isEmpty()) {
	    				startIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TITLE", title);
	    			}

			    	// A PendingIntent for the manager's load action goes along, so the service can
			    	// reload the saved playlist file on its own.
			    	Intent loadIntent = Audio213781_PlaylistManager.createLoadIntent(Audio213781.this,
			    			"Audio213781_playlist.json");
	    			startIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_LOAD_INTENT", 
	    					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

		            PendingIntent pendingIntent = PendingIntent.getService(Audio213781.this, requestId, startIntent, 0);
	    			if (pendingIntent != null) {
		            	// A bound cache service is called directly; otherwise it is started with
		            	// the DOWNLOAD action and autoplay true.
		            	if (audioCacheService != null) {
		                	audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
		        		} else {
		        			Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD", 
		        					null, getApplicationContext(), AudioCacheService.class);
		        			intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
		        			intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", true);
		        			intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT", pendingIntent);  
		        			Audio213781.this.startService(intent);
		        		}
	    			} else {
	    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	    			}
				}
			}
			break;
		case MENU_CONTEXT_STREAM:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(index);
				// Streaming only asks for a download with autoplay false; live streams and items
				// that are not cacheable are skipped.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(audioItem.uri);
					} else {
						Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", false);
	        			Audio213781.this.startService(intent);
					}
				}
			}
			break;
		case MENU_CONTEXT_STOP_CACHING:
			if (this.playlist != null && this.audioCacheService != null) {
				audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case MENU_CONTEXT_PLAY_CACHED:
			playTrack(index);
			break;
		case MENU_CONTEXT_PLAY_STREAM: 
			playTrack(index);
			break;
		case MENU_CONTEXT_STOP_CACHED:
			// Pause and stop only act when the service is playing this playlist and the chosen row
			// is its current track.
			if (audioService != null && this.playlist != null
					&& this.playlist.isSameAs(audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(index)) {
	    		audioService.startTrackIndex = 0;
	    		audioService.setAutoPlay(false);
				Audio213781.this.startService(new Intent(audioService.getPauseAction(), 
						null, Audio213781.this, audioService.getClass()));
			}
			break;
		case MENU_CONTEXT_STOP_STREAM:
			if (audioService != null && this.playlist != null
					&& this.playlist.isSameAs(audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(index)) {
	    		audioService.startTrackIndex = 0;
	    		audioService.setAutoPlay(false);
				Audio213781.this.startService(new Intent(audioService.getStopAction(), 
						null, Audio213781.this, audioService.getClass()));
			}
			break;
		case MENU_CONTEXT_RESET_COUNT:
			if (audioService != null && this.playlist != null) {
				boolean reset = false;
				// Resetting the count of the current track also rewinds it to position 0; for any
				// other track the cache service must be bound, and the list is redrawn only when a
				// count was reset.
				if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
		    		audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setCount(this.playlist.getTrackUri(index), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCount(this.playlist.getTrackUri(index), 0);
					reset = true;
				}

				if (reset) {
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_CONTEXT_DELETE_FILE:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", audioItem.uri);
	        			Audio213781.this.startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	private void requestWriteStoragePermission(final int action, int index) {
		// The pending values are set before any dialog, because the rationale dialog and the
		// permission result arrive later in callbacks.
		pendingPermissionAction = action;
		pendingPermissionIndex = index;

		final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              if (which == DialogInterface.BUTTON_POSITIVE) {
                                      // The request code is the pending action, so
                                      // onRequestPermissionsResult knows which sound type to set.
                                      ActivityCompat.requestPermissions(Audio213781.this,
                                              permissions, pendingPermissionAction);
                              } else {
                            	  pendingPermissionAction = -1;
                            	  pendingPermissionIndex = -1;
                              }
                          }
                        }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                	pendingPermissionAction = -1;
                              	pendingPermissionIndex = -1;
                                }
                        });
            }  else {
                    ActivityCompat.requestPermissions(this, permissions, action);
            }
        } else {
    		// With the permission already granted the action runs at once and the pending values
    		// are cleared; any other action value does nothing here.
    		switch (action) {
    		case MENU_CONTEXT_RINGTONE:
            	setRingtone(index, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case MENU_CONTEXT_NOTIFICATION:
            	setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case MENU_CONTEXT_ALARM:
            	setRingtone(index, RingtoneManager.TYPE_ALARM);
    			break;
    		}
    		
    		pendingPermissionAction = -1;
        	pendingPermissionIndex = -1;
        }
	}

    /**
     * Shows a generic permission dialog
     * @param message Permission request message.
     * @param onClickListener Listener for button clicks.
     * @param onCancelListener Listener for canceling the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
            // Both buttons share one listener, which tells them apart by the which argument.
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener)
                    .setOnCancelListener(onCancelListener)
                    .create()
                    .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the context-menu action; an empty grantResults array means the
        // request was interrupted, and nothing is set.
        switch (requestCode) {
        case MENU_CONTEXT_RINGTONE:
                if (grantResults.length > 0
                			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
        case MENU_CONTEXT_NOTIFICATION:
                if (grantResults.length > 0
                		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
        case MENU_CONTEXT_ALARM:
                if (grantResults.length > 0
                		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        default:
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
    	}

    	// Pending values are cleared after every result, including codes passed on to the base
    	// class.
    	pendingPermissionAction = -1;
    	pendingPermissionIndex = -1;
	}
	
	private void requestWriteSettingsPermission(final int action, int index) {
		pendingPermissionAction = action;
		pendingPermissionIndex = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
                    
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button leaves the pending values in place; the
                            // request code 50 is matched again in onActivityResult.
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                            	int requestCode = 50;
                            	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixtaren.qiroatalquranlengkap"));
                                Audio213781.this.startActivityForResult(intent, requestCode);
                            	break; }
                            default:
                            	pendingPermissionAction = -1;
                            	pendingPermissionIndex = -1;
                            	break;
                            }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	pendingPermissionAction = -1;
                    	pendingPermissionIndex = -1;
                    }
                });
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		
		// Before Android M the write-settings permission is granted at install, so only M and
		// later check Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	void showTrackInfo(final AudioItem audioItem, final ResolvedTrack metadata) {
    	// The task and pending item are cleared before posting, so a new fetch can start and a
    	// cancel no longer finds a running task.
    	trackInfoTask = null;
    	gettingTrackInfoItem = null;
    	
    	if (handler != null) {
    		// The UI work is posted to the main-thread handler, so this method may be called from
    		// a task callback on any thread.
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
		    		removeDialog(DIALOG_ID_PROGRESS);

			    	final String newline = System.getProperty("line.separator");
	            	// ResolvedTrack.empty() is compared by identity, so only that exact object
	            	// counts as "no metadata".
	            	if (metadata != null && metadata != ResolvedTrack.empty()) {
		            	String fullTitle = "";
		            	// With a song title the dialog title becomes the item title, two line
		            	// separators and the song title; otherwise it is just the item title.
		            	if (metadata.getSongTitle().length() > 0) {
		            		fullTitle = audioItem.title;
		            		fullTitle += newline + newline + metadata.getSongTitle();
		            	} else { 
		            		fullTitle = audioItem.title;
		            	}
		            	trackInfoTitle = fullTitle;

		            	// A status of 0 reads as offline, any other value as online; the listener,
		            	// peak, max and bitrate lines follow, joined by line separators.
		            	String onlineStatus = getString(metadata.status != 0 ?
		            			R.string.metadata_status_online : R.string.metadata_status_offline);

		            	String shoutcast = "";

		            	shoutcast += onlineStatus;
		            	shoutcast += newline;
		            	shoutcast += getString(R.string.metadata_current_listeners, 
		            			metadata.currentListeners, metadata.uniqueListeners);
		            	shoutcast += newline;
		            	shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
		            	shoutcast += newline;
		            	shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
		            	shoutcast += newline;
		            	shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);

		            	trackInfoShoutcast = shoutcast;
		            } else {
		            	trackInfoTitle = audioItem.title;
			            trackInfoShoutcast = "";
		            }

	            	// Artist, album and year are set to empty text, so onPrepareDialog hides those
	            	// sections; the scroll position restarts at the top.
	            	trackInfoArtist = "";
	            	trackInfoAlbum = "";
	            	trackInfoYear = "";
	            	trackInfoDescription = audioItem.description;
	            	trackInfoScrollY = 0;
	            	
                	showingTrackInfo = true;
                	
                	showDialog(DIALOG_ID_TRACK_INFO);
                }});
    	}
	}

	private boolean isNewHtml(String uri) {
		// A null URI is never new, so such a live stream goes straight to showTrackInfo with empty
		// metadata.
		return uri != null && !uri.equals(lastBadUri);
	}
	
	/**
	 * Ids for the managed dialogs; onCreateDialog builds each once and onPrepareDialog refreshes
	 * it every time it is shown.
	 */
	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_PROGRESS = 3;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_ID_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear showingTrackInfo, which onPrepareDialog
								// and onSaveInstanceState check.
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() { 
							@Override 
							public void onCancel(DialogInterface dialog) { 
								showingTrackInfo = false;
							}
						})
						.create();
			break; }
		case DIALOG_ID_PROGRESS: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
		    progress.setMessage(getString(R.string.getting_track_info));
		    progress.setIndeterminate(true);
		    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch only while a task is running;
					// the dialog is removed so it is rebuilt fresh next time.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
					    removeDialog(DIALOG_ID_PROGRESS);
					}
				}
		    });
			break; }
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_ID_TRACK_INFO: {
			// Nothing is filled in unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty title shows the track_has_no_title text instead.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider and text are shown together when its text is
			// non-empty and hidden together otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleView != null) {
					titleView.setText(trackInfoArtist);
					titleView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (titleView != null)
					titleView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleView != null) {
					titleView.setText(trackInfoAlbum);
					titleView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (titleView != null)
					titleView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleView != null) {
					titleView.setText(trackInfoYear);
					titleView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (titleView != null)
					titleView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleView != null) {
					titleView.setText(trackInfoShoutcast);
					titleView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (titleView != null)
					titleView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleView != null) {
					titleView.setText(trackInfoDescription);
					titleView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted because the text has just been set and the scroll
						// view has not laid it out yet; the saved offset would otherwise be
						// clamped against the old height.
						scrollView.post(new Runnable() {
							@Override
			                public void run() {
			                	scrollView.scrollTo(0, trackInfoScrollY);
			                }
						});
					}
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (titleView != null)
					titleView.setVisibility(View.GONE);
			}
			
			break; }
		case DIALOG_ID_PROGRESS: {
			// Because onPrepareDialog runs each time the progress dialog is shown, including after
			// recreation, a fetch interrupted by a rotation starts again here.
			AudioItem audioItem = gettingTrackInfoItem; 
			if (audioItem != null) {
				// Live streams go to MediaResolver unless their URI is the one stored in
				// lastBadUri; other tracks read metadata from an asset file descriptor or from the
				// file URI.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
	                	gettingTrackInfoItem = audioItem;
	                	TrackResolveCallback listener = new TrackResolveCallback(Audio213781.this, audioItem);
						
	                	MediaResolver task = new MediaResolver(listener);
		            	trackInfoTask = task;		                    
		            	task.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ResolvedTrack.empty());
					}
				} else {
					gettingTrackInfoItem = audioItem;
					TrackInfoLoadedHandler listener = new TrackInfoLoadedHandler(Audio213781.this, audioItem);
					
					if (audioItem.isAsset()) {
		            	AssetMetadataTask task = new AssetMetadataTask(listener);
		            	trackInfoTask = task;

						try {
							String fromUri = audioItem.uri;
							// Restored after a rotation, this dialog comes before the playlist;
							// the manager's copy has the same folder.
							Playlist assetPlaylist = playlist != null ? playlist : Audio213781_PlaylistManager.getCurrentPlaylist();
							String trackFolder = assetPlaylist != null ? assetPlaylist.folder : null;
							// The asset path joins folder and URI, so folder "audio" with URI
							// "a.mp3" opens "audio/a.mp3", while a null or empty folder opens
							// "a.mp3".
							String srcName = (trackFolder == null || "".equals(trackFolder)) ? 
									fromUri : trackFolder + "/" + fromUri;
							task.execute(Audio213781.this.getAssets().openFd(srcName));
						} catch (IOException e) {
							e.printStackTrace();

			            	// When the asset cannot be opened the pending state is cleared and a
			            	// fallback runnable is posted, so the progress dialog still gets
			            	// replaced.
			            	trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(Audio213781.this, audioItem));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
		            	trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// With no pending item, as when the dialog is restored after the fetch was
				// cleared, an error runnable is posted instead.
				if (this.handler != null) {
					handler.post(new TrackInfoErrorRunnable(Audio213781.this));
				}
			}
			break; }
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	
    	switch (requestCode) {
    	// 50 is the request code used when opening the write-settings screen; on success the
    	// stored action goes on to the storage permission step.
    	case 50: { 
    		if (canWriteSettings()) {
    			if (pendingPermissionAction != -1 && pendingPermissionIndex != -1) {
    				final int action = pendingPermissionAction;
    				final int index = pendingPermissionIndex;
    				requestWriteStoragePermission(action, index);
    			}
    		} else {
    			// If the setting is still not allowed, the pending action is dropped.
    			pendingPermissionAction = -1;
    			pendingPermissionIndex = -1;
    		}
    		break;	
    	}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
	}

    private boolean hasTelephony() {
    	// Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
    	// having telephony.
    	TelephonyManager manager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	if (manager != null) {
    		switch (manager.getPhoneType()) {
    		case TelephonyManager.PHONE_TYPE_NONE:
    			return false; 
    		}
    	}
		
    	return true;
    }

	private void setRingtone(int itemIndex, int ringtoneType) {
    	// Setting a sound needs mounted external storage; each failure case shows a toast naming
    	// the sound type.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String ringtoneName = getRingtoneTypeName(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, ringtoneName);			
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
				        // The work is done by SetRingtoneService, given the item, the playlist
				        // folder and the type; its result comes back through SetRingtoneReceiver.
				        Intent intent = new Intent(this, SetRingtoneService.class);
				        intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
				        intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_FOLDER",
				        		this.playlist.folder);
				        intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_TYPE",
				        		ringtoneType);
				        Audio213781.this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else {
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneName);			
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    	}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneName = null;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;
    	default:
    		// Only the three RingtoneManager types used by the context menu are accepted; any
    		// other value throws.
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneName;
	}

	private String getNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Album, artist and year are added in that order inside parentheses, with ", "
				// between the ones present: title "T" with artist "A" gives "T (A)", and with
				// album "B" as well gives "T (B, A)".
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
				
				// Items that show their URL get it appended after a space.
				if (item.showsUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				
				text = title;
			} else {
				// With no title, the URI alone is used, and an empty URI gives empty text, which
				// the callers replace with the app's name.
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		// Empty text is returned as is so callers can substitute the app name; anything else is
		// wrapped in the listening_to string.
		return text.length() == 0 ? text : getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startTrackIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, 
						Audio213781.this, audioService.getClass());
				// Play starts from the playlist's current index, or from 0 when there is no
				// playlist.
				int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", startIndex);
				intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
				Audio213781.this.startService(intent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Audio213781.this.startService(new Intent(audioService.getPauseAction(),
						null, Audio213781.this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Audio213781.this.startService(new Intent(audioService.getStopAction(),
						null, Audio213781.this, audioService.getClass()));			
			}
		} else if (viewId == R.id.prev) {
			// When the service plays this playlist, previous and next are sent to it; otherwise
			// only the local current index moves and the list is redrawn, and nothing is played.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), 
						null, Audio213781.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Audio213781.this.startService(new Intent(audioService.getNextAction(),
						null, Audio213781.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and shows a toast saying which one
			// is now on.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

    		// Broadcasts are ignored unless the service is playing this screen's playlist, so
    		// another playlist's playback leaves this UI alone.
    		if (!isPlayingPlaylist()) {
    			return;
    		}

    		if ("com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED".equals(action)) {
    			final String state = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.STATE");
    			// The state extra holds a PlaybackState constant name; a missing or unknown name
    			// makes valueOf throw.
    			switch (AudioService.PlaybackState.valueOf(state)) {
    			// Preparing shows the pause button and resets the position to the start while the
    			// service gets ready.
    			case Preparing:
    				if (audioService != null) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
    				setPlayPauseVisibility(true);
    				stopBlinking();
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
    				setCurrentTime("0:00");
    				break;
    			case Stopped: 
    				// The seek bar may have been cleared in onStop, so Stopped looks it up again
    				// before resetting it.
    				if (seekBar == null) {
    					seekBar = (SeekBar) findViewById(R.id.seekbar);
    				}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
    				setCurrentTime("0:00");
        			setPlayPauseVisibility(false);
    				stopBlinking();
    				// A stopped player blanks the title, unless the title already shows the
    				// no_track text.
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    	    			setTrackTitle("");
    	    		}
    				break;
    			case Playing:
    			{
    				refreshPlayerUi();
    				setPlayPauseVisibility(true);
    				stopBlinking();
    				break;
    			}
    			case Paused:
    				setPlayPauseVisibility(false);
    				// A paused track makes the current-time text blink until stopBlinking is
    				// called.
    				if (blinker != null) {
    					blinker.start();
    				}
    				break;
    			default:
    				break;
    			}

    			// The list is redrawn after every state change so the rows can reflect the new
    			// player state.
    			RecyclerView.Adapter adapter = recycler.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else if ("com.ixtaren.qiroatalquranlengkap.broadcast.POSITION_CHANGED".equals(action)) {	      
    			// Position updates are dropped while the seek bar is not looked up.
    			if (seekBar != null) {
    				int seekPosition = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.SEEK_POSITION", 0);  	  
    				seekBar.setProgress(seekPosition);
    				setCurrentTime(TimeFormatter.format(seekPosition));
    			}
    		} else if ("com.ixtaren.qiroatalquranlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String statusText = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.NOW_PLAYING_TEXT");
    			// Empty now-playing text becomes the no_track string; while stopped, other text is
    			// blanked, matching the Stopped branch above.
    			if (statusText == null || statusText.length() == 0) {
    				statusText = getString(R.string.no_track);
    			} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					Audio213781.this.statusText != null && !Audio213781.this.statusText.equals(getString(R.string.no_track))) {
    				statusText = "";
    			}
    			setTrackTitle(statusText);
    		} else if ("com.ixtaren.qiroatalquranlengkap.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.ixtaren.qiroatalquranlengkap.broadcast.ERROR".equals(action)) {
    			final String errorMessage = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.ERROR_MESSAGE");
				// Error messages replace the track title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
    		}
    	}
	}	
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set));
			} else if ("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR".equals(action)) {
				// A missing error message shows no toast, since showToast ignores null or empty
				// text.
				showToast(intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR_MESSAGE"));
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaylist is read before playlist is replaced: it is true when the service has
				// no playlist or already holds the old one, and only then is the service given the
				// new playlist.
				boolean wasPlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist comes from the manager's static current playlist, with the
				// stored shuffle and repeat modes reapplied to it.
				Playlist p = Audio213781_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
		    		playlist = p;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		
					mergePlaylist(playlist);

					updateList();
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());

	        		// The loaded playlist is saved back right away, and the manager's current
	        		// playlist is set to it first.
	        		savePlaylist();

					if (wasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}

					refreshPlayerUi();
					
					// A paused track of this playlist restarts the blinking current-time text
					// after the reload.
					if (audioService != null && isPlayingPlaylist() && 
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no usable saved copy can be loaded, the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, minus the save, which the manager already does after
				// expanding; the refresh spinner is hidden even when no playlist was delivered.
				boolean wasPlaylist = audioService != null && 
    					(audioService.getPlaylist() == null || 
    					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio213781_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
		    		playlist = p;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					updateList();
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());

					if (wasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error hides the spinner; load and save errors change nothing
				// here.
				String status = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	// Carries the service's current track position and playback state over to the freshly loaded playlist.
	private void mergePlaylist(Playlist loaded) {
		// Does nothing without a service or a loaded playlist.
		if (audioService == null || loaded == null) {
			return;
		}

		Playlist p = audioService.getPlaylist();
		if (p != null) {
			Playlist.prepareMerge();
			// At call time the receivers have already made playlist the loaded one, so this
			// compares the service's playlist with it; when they are equal only the playback state
			// is copied.
			if (!p.isEqualTo(playlist)) {
				// If the service is playing some other playlist, the method returns before handing
				// anything to the service.
				if (!p.isSameAs(loaded)) {
					return;
				}

				int index = p.getCurrentIndex();
				// The service's own index is trusted only if its item matches the service's
				// current item; otherwise the current item is searched in the loaded playlist by
				// item, then by URI.
				if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						index = loaded.indexOf(audioItem);
						if (index == -1) {
							index = loaded.indexOfUri(audioItem.uri);
						}
					} else {
						index = -1;
					}
				}

				// An index of -1 or out of range leaves the loaded playlist's own current index
				// unchanged.
				if (loaded.isValidIndex(index)) {
					loaded.setCurrentIndex(index);
				}
			}
			loaded.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(loaded);
		audioService.startTrackIndex = 0;
	}

    private void loadPlaylist(long maxAgeMilliSecs) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers an
		// expansion; a max age of 0 takes any saved copy.
		Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.action.LOAD", 
				null, Audio213781.this, Audio213781_PlaylistManager.class);
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME",
				"Audio213781_playlist.json");
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		Audio213781.this.startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.action.SAVE", 
				null, Audio213781.this, Audio213781_PlaylistManager.class);
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME",
				"Audio213781_playlist.json");
		// The manager saves its static current playlist, so it is set before the service is
		// started.
		Audio213781_PlaylistManager.setCurrentPlaylist(playlist);
		Audio213781.this.startService(intent);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override 
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Marks the service bound and refreshes the UI before looking at playlists, so the
			// controls match the service at once.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null && isPlayingPlaylist() && 
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// When the service already holds a non-empty playlist that is the same as this
				// one, its object is adopted so both share one current index; otherwise the
				// service gets this playlist.
				if (p != null && p.size() != 0) {
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending auto-play request is carried out here when the service connects after
				// the playlist was ready; updateList handles the opposite order.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override 
		public final void onServiceDisconnected(ComponentName className) {        
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache service switches to the shared cache file and merges this screen's own
			// file into it, then the sync task checks every track.
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio213781_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Disconnection also drops the status listener.
			cacheListener = null;
		}
	};
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates the seek bar and time, then reposts itself every 1000 ms while the service
			// is playing; it stops when playback stops or onStop clears seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
	    			} else {
	    				seekBar.setProgress(position);
	    				setCurrentTime("0:00");
	    			}
    			} else {
    				return;
    			}
    			
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private void refreshPlayerUi() {
		// The seek bar is looked up again on every call, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Without a service playing this playlist, every control is reset to the idle state with
		// the no_track title.
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisibility(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		} else {
			seekBar.setEnabled(true);
		}

		if (audioService.hasTrack()) {
			// The seek bar's maximum is the track duration, so progress and position use the same
			// unit.
			seekBar.setMax(audioService.getDuration());

			// The title is only overwritten when no view is cached, no text was set, or it shows
			// no_track, so an error message or a cleared title is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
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
				seekBar.postDelayed(progressUpdater, 1000);
	        }
		} else {
			seekBar.setProgress(0);
		}
		
		// The listener is replaced on every refresh; only user drags seek, and only while the
		// service plays this playlist.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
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
		  
		setPlayPauseVisibility(audioService.isPlaying());
	}

	private void setPlayPauseVisibility(boolean playerIsRunning) {
		// Pause shows only while the player runs this playlist; otherwise play shows.
		boolean show = playerIsRunning && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			// Shuffle on keeps the current drawable and uses the primary tint; every other mode
			// resets the icon and uses the secondary tint.
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(toolbarSecondaryColor, Mode.SRC_IN);
				break;
			case SHUFFLE:
                button.setColorFilter(toolbarColor, Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(toolbarSecondaryColor, Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
			// ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary
			// tint, OFF the secondary tint.
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(toolbarSecondaryColor, Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(toolbarColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(toolbarColor, Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(toolbarSecondaryColor, Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text == null || text.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private void setTotalTime(String text) {
		// The time views are looked up lazily and cached; currentTimeView is also what the blinker
		// and stopBlinking act on.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the saved state and later
		// comparisons still see the new text.
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void stopBlinking() {
		// Stopping the blinker forces the time visible, so it does not stay hidden mid-blink.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override 
		public void run() {                                     
			// Each tick shows or hides the current-time text according to blinkVisible and then
			// flips it.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void showRefreshAction() {
		// An expanded action view acts as the progress indicator; with no menu yet the request is
		// kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		    startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears the flag even when there was no item to collapse, so a later menu build does not
		// start the spinner.
		startProgressWhenReady = false;
	}	
	
	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the playlist and both services through this activity
		 * while it runs.
		 */
		Audio213781 activity;
		
		@Override 
		protected final void onPostExecute(Object result) {
			// The result is a Boolean saying whether any entry changed; the list is redrawn only
			// then, and not after a cancel.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override 
        protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Nothing is checked unless both a playlist and a cache service exist; with the player
			// service present, playback state is also written, otherwise only file presence is
			// checked.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = PlaybackPrefs.isCacheEnabled();
				boolean autoDownloadEnabled = PlaybackPrefs.isAutoDownloadEnabled();
			
				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist an empty item is used; isCurrentItem
					// is then only read together with isPlaylist, which is false.
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int countItems = activity.playlist.size(); 
					for (int i = 0; i < countItems && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
	    		
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameTrack(currentItem);
	    		
						// A flagged entry whose file is missing is unflagged; an unflagged
						// DOWNLOADED entry is flagged if its file exists and reset to NONE if not.
						if (activity.audioCacheService.isInCache(uri)) {
							CacheItem dbInfo = activity.audioCacheService.getCacheItem(uri);
							if (dbInfo.flagged) {
								// A file counts as present only with caching enabled and a stored file
								// name. Otherwise downloaded entries are reset.
								boolean fileExists = (cacheEnabled && activity.audioCacheService != null
										&& dbInfo.path != null && dbInfo.path.length() > 0) ? 
									new File(activity.audioCacheService.getPath(dbInfo.path)).exists() : false;
					    
								if (!fileExists) {
									activity.audioCacheService.setFlagged(uri, false);
									changed = true;
								}
							} else if (dbInfo.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = (cacheEnabled && activity.audioCacheService != null
										&& dbInfo.path != null && dbInfo.path.length() > 0) ? 
									new File(activity.audioCacheService.getPath(dbInfo.path)).exists() : false;
					    
								if (fileExists) {
									activity.audioCacheService.setFlagged(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
	    		
							CacheItem.CacheState state = dbInfo.state;
					
							// Queued entries are downloaded again only when auto-download is enabled,
							// and only for cacheable items that are not live streams.
							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(audioItem.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!isPlaylist || !isCurrentItem) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
				
						// Only the current track of this playlist goes on to take its state from
						// the service.
						if (!isPlaylist || !isCurrentItem) {
							continue;
						}

						// A playing track is marked STREAMING or PLAYING by how the service plays
						// it, a paused one PAUSED; a stopped player leaves the entry unchanged.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}				
				} else {
					// Without the player service only file presence is checked; entries not in the
					// cache, or needing no change, are skipped and do not count as changed.
					int countItems = activity.playlist.size(); 
					for (int i = 0; i < countItems && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
	    		
						String uri = audioItem.uri;
	    		
						if (!activity.audioCacheService.isInCache(uri)) {
							continue;
						}
	    			    
						CacheItem dbInfo = activity.audioCacheService.getCacheItem(uri);
						if (dbInfo.flagged) {
							boolean fileExists = (cacheEnabled && activity.audioCacheService != null
									&& dbInfo.path != null && dbInfo.path.length() > 0) ? 
								new File(activity.audioCacheService.getPath(dbInfo.path)).exists() : false;
				    
							// A flagged entry whose file still exists needs nothing and is
							// skipped.
							if (!fileExists) {
								activity.audioCacheService.setFlagged(uri, false);
							} else {
								continue;
							}
						} else if (dbInfo.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = (cacheEnabled && activity.audioCacheService != null
									&& dbInfo.path != null && dbInfo.path.length() > 0) ? 
								new File(activity.audioCacheService.getPath(dbInfo.path)).exists() : false;
				    
							if (fileExists) {
								activity.audioCacheService.setFlagged(uri, true);
							} else {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
						} else {
							continue;
						}
						
						changed = true;
					}				
				}
			}
			
			return Boolean.valueOf(changed);
		}

		@Override 
		protected final void onCancelled() {
		}
	}
}

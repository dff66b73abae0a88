/*
 * Shows one audio playlist in a list and controls playback through a bound AudioService. The
 * screen sends the service intents (play, pause, stop, next, previous) and redraws the seek bar,
 * times, title and buttons from the service's local broadcasts. A second bound service,
 * AudioCacheService, records downloaded copies, and CacheSyncTask brings each item's cache state
 * in line with the files and the player on a background thread. An expandable playlist is loaded,
 * expanded and saved by a playlist manager service, and the result comes back as
 * PlaylistManagerReceiver broadcasts. Services are bound and receivers registered in onStart and
 * released in onStop, and a per-track context menu sets sounds behind permission dialogs, shares,
 * downloads and shows track info.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.app.AlarmManager;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio213924 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Shared by every instance and created once in the static block; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ReachabilityChecker reachability;
	private static boolean enabled;
	
	static 
	{
		enabled = true;
		// Runs once when the class loads, so all screens of this type share the same checker.
		reachability = new AndromoActivity.ReachabilityChecker();
	}
	
	/**
	 * Background colour from onToolbarSwatchReady; it is only replaced when the swatch value is
	 * not -1.
	 */
	private int toolbarBackground;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText", and refreshPlaybackUi and the receivers compare it with the no_track
	 * string to decide whether the title needs replacing.
	 */
	private String statusText;
	/**
	 * Taken from the binder in playerConnection and set to null again in onDestroy; code that uses
	 * it checks it directly or through isOwnPlaylistActive.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return in onStart, so it is true once binding is accepted, before
	 * onServiceConnected runs. onStop unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only the newest sync task matters: startCacheSync cancels a running one before starting
	 * another, and onStop cancels and drops it.
	 */
	private Audio213924.CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private android.view.View trackInfoView;
	
	/**
	 * Vertical scroll of the track info text, saved while the dialog is showing and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the sections of the info dialog. fillTrackInfo sets them,
	 * onSaveInstanceState saves them, and an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null a lookup is pending, and it is
	 * parcelled so a recreated screen restarts the lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata lookup; cancelling the progress dialog or destroying the screen cancels
	 * it, and onTrackInfoResolved clears it.
	 */
	MetadataTask metadataTask;
	
	/**
	 * Read by isNewTrackInfo from the dialog code: a live stream whose URI equals this value gets
	 * an empty result instead of a network lookup. It is volatile and survives recreation through
	 * the saved state.
	 */
	volatile String lastBadUri;
	
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once the service and playlist are both ready; onCreate sets it
	 * false and it is cleared after use.
	 */
	private boolean playFirstTrack;
	/**
	 * Set true when the screen is being kept for a configuration change and reset in onPause.
	 */
	private boolean configChanging;
	protected android.support.v7.widget.RecyclerView recyclerView;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	private android.view.MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu's refresh item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; OK or cancel clears it so a recreated screen does
	 * not reopen it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private StatusDialog cacheObserver;
	private android.widget.SeekBar seekBar;
	private android.widget.TextView timeCurrent;
	private android.widget.TextView timeTotal;
	private android.widget.TextView trackTitle;
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves the app name id, which is used for the fallback share text.
	 */
	int appIconRes = -1;
	/**
	 * Action (1 ringtone, 2 notification, 3 alarm) and track index carried across the permission
	 * dialogs and the settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one showing instead of queueing behind it.
	 */
	private android.widget.Toast toast = null;
	/**
	 * Starting colours; applyTheme replaces them in onCreate and again when the toolbar swatch
	 * arrives.
	 */
	private int toolbarColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is issued and serviceBound when the connection
	 * arrives; onStart checks both so a pending bind is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu entries and whether the share toolbar action appear.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean allowShareAction = true;
	/**
	 * Flipped by the blink runnable on each tick to alternate the time label's visibility.
	 */
	private boolean blinkOn = false;
	private final android.os.Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is used once,
	 * when the service connects or the adapter is refreshed, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connect, the screen picks up the service, redraws, resumes blinking if our playlist is
	 * paused, and reconciles its playlist with the service's.
	 */
	private android.content.ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service object comes from the binder's serviceReference.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused track of our own playlist resumes the blinking time label after the screen
			// returns.
			if(audioService != null && isOwnPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				blinkWhilePaused(Audio213924.this);
			}
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist that matches ours keeps it, and the screen
				// adopts the service's instance so both share one selection and state. Otherwise
				// the service is given our playlist.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// startTrackIndex is reset to 0 each time the service is given or keeps a
						// playlist here, and autoplay follows shouldAutoPlay, which returns false.
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(shouldAutoPlay());
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(shouldAutoPlay());
				}
				// A track from the launch intent wins over playFirstTrack. Both are cleared so
				// playback is started only once per launch.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else
				if(playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}
			// Shuffle and repeat icons are redrawn from the stored preferences.
			updateModeIndicators(Audio213924.this);
		}
		
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, the shared cache file is selected first and this screen's own cache file is then
	 * merged into it. The sync starts next because the cache has only just become available.
	 */
	private android.content.ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeCache("Audio213924_cache.dat");
			startCacheSync();
		}
		
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// A lost cache connection also drops the status observer.
			cacheObserver = null;
		}
	};
	
	// Toggles the current time label to make it blink while playback is paused
	private final BlinkController blinker = new BlinkController(new Runnable()
	{
		// Each call flips the label, so the timer's period sets the blink rate; a null label skips
		// the tick.
		public final void run()
		{
			if(timeCurrent != null)
			{
				if(blinkOn)
				{
					timeCurrent.setVisibility(android.view.View.VISIBLE);
				} else
				{
					timeCurrent.setVisibility(android.view.View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Updates the seek bar and time label from the service position, then posts itself again after
	 * 1000 ms only while the service is playing. Playback stopping or pausing therefore ends the
	 * loop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int i = audioService.getPosition();
					if(i != -1)
					{
						seekBar.setProgress(i);
						setTimeCurrent(TimeFormatter.format(i));
					} else
					{
						seekBar.setProgress(i);
						setTimeCurrent("0:00");
					}
					
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(Audio213924.this.progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};
	
	protected boolean isParentReachable()
	{
		return reachability.isReachable(this, "material");
	}
	
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio213924_activity_title);
	}
	
	protected void setContentView()
	{
		// Base class hook that picks the screen layout.
		setContentView(R.layout.audio_main);
	}
	
	public void onCreate(android.os.Bundle savedState)
	{
		super.onCreate(savedState);
		// Local broadcasts are used for all three receivers registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio213924_activity_title);
		android.view.ViewStub controlsStub = (android.view.ViewStub)findViewById(R.id.music_controls);
		 
		// The stub inflates the music controls; setInflatedId(-1) lets the inflated root keep the
		// id from its own layout. If inflation gives no view, the stub is hidden.
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);		
			android.view.View controlsView = controlsStub.inflate();
			
			if(controlsView == null)
			{
				controlsStub.setVisibility(android.view.View.GONE);
			}
		}
		
		// The buttons may already be cached, so they are looked up only when missing; each control
		// that exists gets this screen as its click listener.
		if(playButton == null)
		{
			playButton = (android.widget.ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null)
		{
			pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		android.widget.ImageButton prevButton;
		 
		prevButton = (android.widget.ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		android.widget.ImageButton nextButton;
		
		nextButton = (android.widget.ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		android.widget.ImageButton shuffleButton;
		 
		shuffleButton = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		android.widget.ImageButton repeatButton;
		
		repeatButton = (android.widget.ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// The list has a fixed size so item changes do not relayout the RecyclerView itself; the
		// LinearLayoutManager is kept because savePosition and refreshAdapter read and set its
		// scroll position.
		recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appIconRes == -1)
		{
			appIconRes = ResourceUtils.getAppNameId(this);
		}
		
		boolean trackInfoPending;
		
		if(savedState != null)
		{
			// trackInfoPending becomes true if the info dialog was open or a lookup was in flight.
			// It makes the playlist load below use a max age of 0.
			trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUri = savedState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			// The saved status text goes straight back into the title label so the screen does not
			// flash the no_track text.
			statusText = savedState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else
		{
			trackInfoPending = false;
		}
		android.content.Intent intent = getIntent();
		// A screen recreated from its saved state has already taken the launch's track request.
		if(intent != null && savedState == null)
		{
			// autoPlayTrack is -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Playing the first track is never requested at launch; only an explicit AutoPlayTrack
		// index starts playback.
		playFirstTrack = false;
		
		// While the manager is idle, the screen decides how to get its playlist: expandable
		// playlists are loaded through the manager service, and fixed ones are built here from
		// resource arrays. While the manager is busy, its broadcast will deliver the playlist, so
		// only flags and progress are restored.
		if(!Audio213924_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio213924_track_types, R.array.Audio213924_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// AlarmManager.INTERVAL_DAY is 86,400,000 ms, that is 24 hours. A saved playlist older than
				// this is not reused. While track info is involved, max age 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0L);
			} else
			{
				// Fixed playlist: the builder takes path, track resources, the saved shuffle and
				// repeat modes and this class as owner. refreshAdapter then shows it and starts
				// the cache sync.
				Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
				playlistbuilder.path = "Audio213924/playlist_690757_495624_213924";
				playlistbuilder.withResources(this, R.array.Audio213924_track_files, R.array.Audio213924_track_titles, R.array.Audio213924_track_descriptions, R.array.Audio213924_track_types);
				playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistbuilder.shuffleMode = getPlayMode();
				playlistbuilder.repeatMode = getRepeatMode();
				playlistbuilder.ownerClass = getClass().getName();
				playlist = playlistbuilder.build();
				refreshAdapter();
			}
		} else
		{
			if(savedState == null)
			{
				// On a fresh start there are no saved flags, so they are recomputed from the track
				// resources.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio213924_track_types, R.array.Audio213924_track_files);
			}
			if(Audio213924_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
		// The current rotation is stored for later comparison.
		android.view.Display display = ((android.view.WindowManager)getSystemService("window")).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 tells applyTheme to take its colours from the toolbar theme.
		applyTheme(-1);
	}
	
	/**
	 * A value of -1 means "derive the toolbar colour from the toolbar_theme attribute"; any other
	 * value is used as the colour. The accent starts equal to it and becomes the theme's tint
	 * colour when the attribute resolves. Play, pause, prev, next and the labels use the toolbar
	 * colour; shuffle and repeat use the accent.
	 */
	private void applyTheme(int i)
	{
		if(i == -1)
		{
			int j = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(j != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, j));
			}
		} else
		{
			toolbarColor = i;
		}
		accentColor = toolbarColor;
		int k = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(k != 0)
		{
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, k), toolbarColor);
		}
		android.widget.ImageView imageview;
		
		imageview = (android.widget.ImageView)findViewById(R.id.play);
		if(imageview != null)
		{
			imageview.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		android.widget.ImageView imageview1;
		
		imageview1 = (android.widget.ImageView)findViewById(R.id.pause);
		if(imageview1 != null)
		{
			imageview1.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		android.widget.TextView trackTitleText;
		
		trackTitleText = (android.widget.TextView)findViewById(R.id.track_title);
		if(trackTitleText != null)
		{
			trackTitleText.setTextColor(toolbarColor);
		}
		
		android.widget.TextView timeCurrentText;
		
		timeCurrentText = (android.widget.TextView)findViewById(R.id.time_current);
		if(timeCurrentText != null)
		{
			timeCurrentText.setTextColor(toolbarColor);
		}
		
		android.widget.ImageView imageview2;
		 
		imageview2 = (android.widget.ImageView)findViewById(R.id.prev);
		if(imageview2 != null)
		{
			imageview2.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		android.widget.ImageView imageview3;
		
		imageview3 = (android.widget.ImageView)findViewById(R.id.next);
		if(imageview3 != null)
		{
			imageview3.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		android.widget.ImageView imageview4;
		
		imageview4 = (android.widget.ImageView)findViewById(R.id.indicator_shuffle);
		if(imageview4 != null)
		{
			imageview4.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		android.widget.ImageView imageview5;
		
		imageview5 = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
		if(imageview5 != null)
		{
			imageview5.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		android.widget.TextView timeTotalText;
		
		timeTotalText = (android.widget.TextView)findViewById(R.id.time_total);
		if(timeTotalText != null)
		{
			timeTotalText.setTextColor(toolbarColor);
		}
	}
	
	protected void onToolbarSwatchReady(int i, int j)
	{
		// i is the background swatch and j the foreground colour; a j of -1 falls back to theme
		// colours inside applyTheme.
		if(i != -1)
		{
			toolbarBackground = i;
			android.widget.LinearLayout linearlayout = (android.widget.LinearLayout)findViewById(R.id.music_controls);
			if(linearlayout != null)
			{
				linearlayout.setBackgroundColor(toolbarBackground);
			}
		}
		applyTheme(j);
	}
	
	protected void onStart()
	{
		super.onStart();
		// The player type is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both services are bound once per start. The guard stops a second bind while a connection
		// is still pending.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			android.content.Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.START", null, this, com.ixtaren.qiroatalquranlengkap.AudioService.class);
			intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when missing; onStop unregisters and nulls
		// them so the next start registers fresh ones.
		if(audioReceiver == null) 
		{
			IntentFilter intentFilter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixtaren.qiroatalquranlengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter2 = new IntentFilter("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR");
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter2);
			}
		}
		
		if(playlistReceiver == null)
		{
			IntentFilter intentFilter3 = new IntentFilter("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter3);
			}
		}
		// Draws the current state right away; the service may not be connected yet, and
		// playerConnection redraws when it is.
		refreshPlaybackUi();
	}
	
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable playlist, the manager's last status is checked: EXPANDED
		// reruns the expansion, SAVED reloads the saved file if it is at most a day old.
		if(playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playliststatus = Audio213924_PlaylistManager.getStatus(this);
			if(playliststatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else
			if(playliststatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}
	
	protected void onResume()
	{
		super.onResume();
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	protected void onPause()
	{
		super.onPause();
		// The list scroll position and the playlist's state and index are stored on every pause so
		// refreshAdapter can restore the scroll.
		savePosition();
		configChanging = false;
	}
	
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved when leaving, unless the manager is already saving or expanding.
		if(playlistExpandable && !Audio213924_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistAsync();
		}
		
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding is tied to serviceBinding, which stays true after connecting, so both a
		// connected and a pending bind are released.
		if(serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so the next refresh looks them up again in the current layout.
		trackTitle = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	protected void onDestroy()
	{
		// A running metadata lookup is cancelled and its item dropped so no result arrives for a
		// destroyed screen.
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change before the base class keeps its retained object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	public void onSaveInstanceState(android.os.Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// The keys here match the reads in onCreate. The scroll of the info text is saved only
		// while the dialog is showing.
		if(trackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadUri);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			android.view.View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if(scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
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
	
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The manager gets a playlist with path, modes and owner but no tracks, plus the resource ids
	 * of the tracks. It expands them and saves the result to the JSON file, and PLAYLIST_EXPANDED
	 * then hands the filled playlist back. The progress shows until that or an expansion error
	 * arrives.
	 */
	private void expandPlaylist()
	{
		android.content.Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio213924_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
		playlistbuilder.path = "Audio213924/playlist_690757_495624_213924";
		playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistbuilder.shuffleMode = getPlayMode();
		playlistbuilder.repeatMode = getRepeatMode();
		playlistbuilder.ownerClass = getClass().getName();
		Audio213924_PlaylistManager.setLoadedPlaylist(playlistbuilder.build());
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213924_track_files);
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213924_track_titles);
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213924_track_descriptions);
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213924_track_types);
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", "Audio213924_playlist.json");
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	// Brings the cache entries in line with the playlist, once both are there.
	private void startCacheSync()
	{
		// The sync needs both the cache service and a playlist. Both the cache connection and
		// refreshAdapter call this, so whichever becomes ready last starts it.
		if(cacheService != null && playlist != null)
		{
			if(cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	
	private void refreshAdapter()
	{
		// The adapter is created once and later only given the new playlist; the scroll index
		// saved by savePosition is then restored.
		if(recyclerView == null)
		{
			return;
		}
		startCacheSync();
		
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213924));
		} 
		else
		{
			PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistadapter != null)
			{
				playlistadapter.setPlaylist(playlist);
			}
		}
		android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
		boolean samePlaylist;
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so the track plays if the service is stopped, or
				// paused on another playlist. Example: paused on this same playlist gives false,
				// so the pending track is dropped, because autoPlayTrack is reset either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} 
			else
			if(playFirstTrack)
			{
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			} else
			{
				// With no pending request nothing is started and playFirstTrack stays as it is.
				return;
			}
			playFirstTrack = false;
		}
	}
	
	public final void onItemClick(int i)
	{
		// Negative positions are ignored.
		if(i < 0)
		{
			return;
		} 
		else
		{
			playTrack(i);
			return;
		}
	}
	
	/**
	 * Selects index i locally, gives the service this playlist with autoplay off, and asks it to
	 * play that index.
	 */
	private void playTrack(int i)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(i);
		}
		
		AudioItem audioitem = null;
		PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(playlistadapter != null)
		{
			// The item comes from the adapter, so without an adapter or item nothing is sent to
			// the service.
			audioitem = (AudioItem)playlistadapter.getItem(i);
		}
		
		if (audioitem != null && audioService != null)
		{
			 audioService.setPlaylist(playlist);
			 audioService.startTrackIndex = 0;
			 audioService.setAutoPlay(false);
			 Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			 intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", i);
			 startService(intent);
			 // Clearing the cached title view makes refreshPlaybackUi treat the title as missing
			 // and show the new track's text.
			 trackTitle = null;
			 // If the service is not bound yet, binding with the same intent makes
			 // onServiceConnected redraw; otherwise the screen redraws now.
			 if(!serviceBound)
			 {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			 } 
			 else
			 {
				refreshPlaybackUi();
			 }
		}
	}
	
	private android.content.SharedPreferences getPrefs()
	{
		// A named preferences file holds the repeat and shuffle modes; getPreferences keeps the
		// list scroll and player state apart from it.
		return getSharedPreferences("com.ixtaren.qiroatalquranlengkap.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores its name with
	 * a synchronous commit. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		android.content.SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			// Turning shuffle on reorders the local playlist at once.
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist localPlaylist = null;
		boolean orderDiffers;
		if(audioService != null)
		{
			localPlaylist = audioService.getPlaylist();
		}
		if(localPlaylist != null)
		{
			localPlaylist.shuffleMode = mode;
			 if(mode == Playlist.ShuffleMode.SHUFFLE)
			 {
				 // The service's playlist is shuffled only if its order differs from ours or we
				 // have none. If it already holds the same order, it is left as is.
				 orderDiffers = playlist != null ? !localPlaylist.hasSameOrder(playlist) : true;
				 if(orderDiffers)
				 {
					localPlaylist.shuffle();
				 }
			}
		}
		updateShuffleIndicator(mode);
		android.content.SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * The stored name is turned back into a mode, with OFF when nothing is stored. valueOf throws
	 * rather than return null, so the fallback chain below is reached only when there are no
	 * preferences.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		android.content.SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if(prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else
		{
			mode = null;
		}
		
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			} else
			if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			} else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		} 
		return mode;
	}
	
	/**
	 * Same as getRepeatMode, for the shuffle mode with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlayMode()
	{
		android.content.SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if(prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else
		{
			mode = null;
		} 
		
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			} else
			if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private void savePosition()
	{
		if(layoutManager != null)
		{
			// -1 means no item is fully visible, for example an empty list, and is stored as 0.
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if(i == -1)
			{
				i = 0;
			}
			
			android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if(prefs != null)
			{
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", i);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		android.view.MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share appears as an always-visible toolbar icon when allowed; otherwise it is removed
		// from the menu.
		if(allowShareAction)
		{
			android.view.MenuItem menuitem = menu.findItem(R.id.share);
			if(menuitem != null)
			{
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuitem != null)
				{
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept and stored only for expandable playlists, and any progress
		// requested before the menu existed is shown now.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				showRefreshProgress();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}
	
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		boolean isSequential;
		android.view.MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			android.view.SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null)
			{
				// The shuffle submenu checks "off" for SEQUENTIAL and "on" for any other mode.
				int i = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
				isSequential = false;
				if(shuffleMode == sequential)
				{
					isSequential = true;
				}
				
				if(isSequential)
				{
					i = R.id.shuffle_mode_off;
				}
				
				android.view.MenuItem checkedItem = shuffleMenu.findItem(i);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		android.view.MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			android.view.SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null)
			{
				Playlist.RepeatMode e = getRepeatMode();
				int l = R.id.repeat_mode_off;
				
				// The default branch covers OFF.
				switch(e)
				{
				default:
					l = R.id.repeat_mode_off;
					break;
				
				case ALL_TRACKS:
					l = R.id.repeat_mode_all;
					break;
					
				case ONE_TRACK:
					l = R.id.repeat_mode_single;
					break;
				}
				
				android.view.MenuItem checkedRepeatItem = repeatMenu.findItem(l);
				if(checkedRepeatItem != null)
				{
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(android.view.MenuItem menuitem)
	{
		boolean handled;
		handled = false;
		
		switch(menuitem.getItemId())
		{
		case R.id.goto_current_track:
			// This entry only shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		// The shuffle entries leave handled false, so the base class also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		// The repeat entries do nothing without a playlist and then also fall through to the base
		// class.
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			
			break;
			
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			
			break;
			
		// The scroll position is saved first, because expansion replaces the adapter's playlist
		// and refreshAdapter then restores it.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		
		case R.id.stop:
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		case R.id.share:
			{
				String shareText = "";
				
				// A track in the service is shared as listening_to with its now-playing text, plus
				// the URI for web items. Otherwise the selected item of our playlist is used, and
				// finally the app name. Example: text "Al-Fatiha" on a web item gives the
				// listening_to text followed by a space and the URI.
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem audioitem = audioService.getCurrentItem();
					
					if(audioitem != null && audioitem.showsUrl())
					{
						if(shareText.length() > 0)
						{
							shareText = (new StringBuilder()).append(shareText).append(" ").toString();
						}
						
						shareText = (new StringBuilder()).append(shareText).append(audioitem.uri).toString();
					}
				} 
				else
				if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildShareText(playlist.getCurrentItem());
				}
				
				if(shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, appIconRes));
				}
				
				Intent intent = new android.content.Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				
				startActivity(intent);
				handled = true;
			}
			break;

		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(menuitem);
	}
	
	/**
	 * False when the service or the playlist is missing; otherwise true only if the service's
	 * playlist matches ours.
	 */
	private boolean isOwnPlaylistActive()
	{
		boolean active = true;
		
		if(audioService != null && playlist != null)
		{
			active = playlist.isSameAs(audioService.getPlaylist());
		}
		else
		{
			active = false;
		}
		
		return active;
	}
	
	public final void onCreateItemContextMenu(android.view.ContextMenu contextmenu, int i)
	{
		// Each entry's group id names the action and its item id is the track index, which
		// onContextItemSelected reads back. The track info entry appears only when the item
		// exists.
		if(playlist != null && playlist.isValidIndex(i))
		{
			AudioItem audioitem = playlist.getItem(i);
			if(audioitem != null)
			{
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else
			{
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry is left out on devices without a phone.
			if(allowRingtone && hasTelephony())
			{
				contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			
			if(allowNotification)
			{
				contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if(allowAlarm)
			{
				contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if(allowShare)
			{
				contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	public boolean onContextItemSelected(android.view.MenuItem menuitem)
	{
		int i = menuitem.getItemId();
		
		// An item id of -1 has no track index, so it goes to the base class.
		if(i != -1)
		{
			int j = menuitem.getGroupId();
			
			// The group ID selects the action, the item ID is the track index in the playlist
			switch(j)
			{
			case 1:
				if(allowRingtone)
				{
					// Setting a sound first needs the write-settings grant. Without it the
					// settings screen flow runs, and onActivityResult continues into the storage
					// permission step.
					if(canWriteSettings())
					{
						requestPermissionAndSet(1, i);
					} else
					{
						requestWriteSettingsAndSet(1, i);
					}
				}
				break;
			
			case 2:
				if(allowNotification)
				{
					if(canWriteSettings())
					{
						requestPermissionAndSet(2, i);
					} else
					{
						requestWriteSettingsAndSet(2, i);
					}
				}
				break;
			
			case 3:
				if(allowAlarm)
				{
					if(canWriteSettings())
					{
						requestPermissionAndSet(3, i);
					}
					else
					{
						requestWriteSettingsAndSet(3, i);
					}
				}
				break;
			
			case 4:
				if(allowShare)
				{
					android.content.Intent intent = null;
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String shareText = buildShareText(item);
							if(shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, appIconRes));
							}
							
							intent = new android.content.Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;

				// Groups 11 to 19 act on the track at the item id: cancel, play, pause, stop,
				// restart, delete and download.
				case 13:
					if(playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
	
				case 14:
					playTrack(i);
					break;
				
				case 15:
					playTrack(i);
					break;
				
				// Pause is sent only if the chosen track is the current one of the service's
				// playlist; a pause for another track is ignored.
				case 16:
				{
					if(audioService != null && playlist != null)
					{
						boolean isCurrent;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
						{
							isCurrent = true;
						} 
						else
						{
							isCurrent = false;
						}
						
						if(isCurrent)
						{
							audioService.startTrackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17:
				{
					if(audioService != null && playlist != null)
					{
						boolean isCurrent;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
						{
							isCurrent = true;
						} else
						{
							isCurrent = false;
						}
						
						if(isCurrent)
						{
							audioService.startTrackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					
					break;
				}
					
				case 18:
				{
					// The current track is rewound to 0 and its count reset; any other track only
					// gets its count reset. The list is redrawn if anything changed.
					if(audioService != null && playlist != null)
					{
						boolean changed = false;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
						{
							audioService.startTrackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null)
							{
								cacheService.setCount(playlist.getTrackUri(i), 0);
							}
							changed = true;
						}
						else
						if(cacheService != null)
						{
							cacheService.setCount(playlist.getTrackUri(i), 0);
							changed = true;
						}
						
						if(changed)
						{
							android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				
				// The bound cache service deletes the file directly; without it an intent starts
				// the cache service to do it.
				case 19:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteCachedFile(item.uri);
							} else
							{
								android.content.Intent deleteIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DELETE", null, getApplicationContext(), com.ixtaren.qiroatalquranlengkap.AudioCacheService.class);
								deleteIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
					
				// Queues a download that starts playback when done. The PLAY intent carries index,
				// playlist id, manager prefix, title and a pending load intent so the service can
				// reload the playlist. Each PendingIntent gets its own request code so the two are
				// not merged by the system.
				case 11:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							int playRequestCode = RequestCodes.next();
							String title = item.title;
							android.content.Intent playIntent = new Intent("com.ixtaren.qiroatalquranlengkap.audio.action.PLAY", null, this, com.ixtaren.qiroatalquranlengkap.AudioService.class);
							playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", i);
							playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
							if(playlist != null)
							{
								playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_ID", playlist.id);
							}
							
							playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio213924_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TITLE", title);
							}
							
							Intent loadIntent = Audio213924_PlaylistManager.createLoadIntent(this, "Audio213924_playlist.json");
							playIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
							if(autoplayIntent != null)
							{
								if(cacheService != null)
								{
									cacheService.startDownload(item.uri, false, true, autoplayIntent);
								} 
								else
								{
									android.content.Intent downloadIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.ixtaren.qiroatalquranlengkap.AudioCacheService.class);
									downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
	
				// Same download without playback; live streams and items that cannot be cached are
				// skipped.
				case 12:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.requestDownload(item.uri);
							} 
							else
							{
								android.content.Intent downloadIntent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.ixtaren.qiroatalquranlengkap.AudioCacheService.class);
								downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
	
				// The item is stored first, because onPrepareDialog for dialog 3 reads
				// trackInfoItem to start the lookup.
				case 6:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							item.type.isLiveStream();
							trackInfoItem = item;
							showDialog(3);
						}
					}
					break;
	
				default:
					return super.onContextItemSelected(menuitem);
				}
			
			return true;
		} 
		else
		{
			return super.onContextItemSelected(menuitem);
		}
	}
	
	private void requestPermissionAndSet(int actionCode, int itemIndex)
	{
		// Pending values are stored before any dialog so the listeners and the result callback can
		// finish the action.
		pendingRequestCode = actionCode;
		pendingItemIndex = itemIndex;
		
		// Without the grant, the storage permission request
		// flow runs before the ringtone can be set.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showRationaleDialog(getString(R.string.file_save_permission_request),
				new android.content.DialogInterface.OnClickListener()
				{
					// Only OK goes on to the system request, using the pending action as request
					// code; Cancel and other buttons clear the pending action.
					public final void onClick(DialogInterface dialoginterface, int which)
					{
						switch(which)
						{
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							return;

						case DialogInterface.BUTTON_NEGATIVE: 
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							return;

						case DialogInterface.BUTTON_POSITIVE: 
							ActivityCompat.requestPermissions(Audio213924.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							return;
						}
					}
				}
				, new android.content.DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialoginterface)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// Without a rationale the permission is requested at once, with the action code as
			// request code so onRequestPermissionsResult can map it back.
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, actionCode);
			return;
		}
		
		// Actions map to setRingtone types: 1 to 1, 2 to 2, and 3 to 4.
		switch(actionCode)
		{
		case 1:
			setRingtone(itemIndex, 1);
			break;
			
		case 2:
			setRingtone(itemIndex, 2);
			break;
			
		case 3:
			setRingtone(itemIndex, 4);
			break;
			
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	private void showRationaleDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
	{
		// Both buttons share one listener, which tells them apart by the button value.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onclicklistener)
		.setNegativeButton(android.R.string.cancel, onclicklistener)
		.setOnCancelListener(oncancellistener)
		.create()
		.show();
	}
	
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
	{
		// Request codes 1 to 3 are the action codes from requestPermissionAndSet, mapped to the
		// same types as there. An empty or denied result sets nothing, and the pending action is
		// cleared for every code.
		switch(requestCode)
		{
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemIndex, 1);
			}
			break;
			
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemIndex, 2);
			}
			break;
			
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemIndex, 4);
			}
			break;
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Same pending and cancel handling as the storage rationale. OK opens the system
	 * write-settings screen for this package with request code 50.
	 */
	private void requestWriteSettingsAndSet(int actionCode, int itemIndex)
	{
		pendingRequestCode = actionCode;
		pendingItemIndex = itemIndex;
		showRationaleDialog(getString(R.string.write_settings_permission_request),
		new android.content.DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialoginterface, int which)
			{
				switch(which)
				{
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					return;

				case DialogInterface.BUTTON_NEGATIVE: 
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					return;

				case DialogInterface.BUTTON_POSITIVE: 
					android.content.Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.ixtaren.qiroatalquranlengkap"));
					startActivityForResult(intent, 50);
					return;
				}
			}
		}
		, new android.content.DialogInterface.OnCancelListener()
		{
			public final void onCancel(DialogInterface dialoginterface)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
		return;
	}
	
	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime write-settings grant, so this returns true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}
	
	void onTrackInfoResolved(final AudioItem item, final ResolvedTrack track)
	{
		// Task and item are cleared at once so a recreated screen does not restart the lookup. The
		// dialog work is posted to the main thread's handler: close progress dialog 3, fill the
		// fields, reset the scroll, show dialog 2.
		metadataTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(Audio213924.this, item, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
		return;
	}
	
	/**
	 * A null URI is never new, and neither is one equal to the URI stored in lastBadUri.
	 */
	private boolean isNewTrackInfo(String s)
	{
		return s != null && !s.equals(lastBadUri);
	}

	protected Dialog onCreateDialog(int i)
	{
		// Dialog 2 is the track info view and dialog 3 the progress shown during the lookup; other
		// ids go to the base class.
		Dialog dialog = null;
		switch(i)
		{
		
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener( ) 
			{
				public final void onClick(DialogInterface dialoginterface, int j) 
				{
					showingTrackInfo = false;	 
				}
			}
			).setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialoginterface)
				{
					showingTrackInfo = false;	 
				}
			}
			).create();
			break;
		
		case 3:
			android.app.ProgressDialog progressdialog = new android.app.ProgressDialog(this);
			dialog = progressdialog;
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			// Cancelling stops the lookup, clears the pending item and removes the dialog so it is
			// not restored later.
			progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialoginterface)
				{
					if(metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			}
			);
			break;
		
		default:
			dialog = super.onCreateDialog(i);
			break;
		}
		
		return dialog;
	}
	
	protected void onPrepareDialog(int i, Dialog dialog)
	{
		super.onPrepareDialog(i, dialog);
		// For dialog 2, each section shows heading, line and text only when its string is
		// non-empty; for dialog 3 the lookup for trackInfoItem starts here.
		if(i == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				android.widget.TextView titleText;
				
				titleText = (android.widget.TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					// An empty or missing title shows the track_has_no_title text instead of
					// hiding the section.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
				android.widget.TextView artistText = (android.widget.TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(android.view.View.VISIBLE);
					}
					
					if(artistLine != null)
					{
						artistLine.setVisibility(android.view.View.VISIBLE);
					}
					
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(android.view.View.VISIBLE);
					}
				} else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(android.view.View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(android.view.View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(android.view.View.GONE);
					}
				}
				
				android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
				android.widget.TextView albumText = (android.widget.TextView)trackInfoView.findViewById(R.id.album_text);
				
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(android.view.View.VISIBLE);
					}
					
					if(albumLine != null)
					{
						albumLine.setVisibility(android.view.View.VISIBLE);
					}
					
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(android.view.View.VISIBLE);
					}
				} 
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				android.view.View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
				android.widget.TextView yearText = (android.widget.TextView)trackInfoView.findViewById(R.id.year_text);
				
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} 
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				android.view.View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				android.widget.TextView shoutcastText = (android.widget.TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} 
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				android.view.View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				android.widget.TextView descriptionText = (android.widget.TextView)trackInfoView.findViewById(R.id.description_text);
				
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the dialog lays out, and
						// it happens only when a description is shown.
						final android.widget.ScrollView scrollview = (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null)
						{
							scrollview.post(new Runnable()
							{
								public final void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} 
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else
		if(i == 3)
		{
			final AudioItem itemToResolve = trackInfoItem;
			if(itemToResolve != null)
			{
				// Live streams are resolved over the network. A URI equal to lastBadUri skips the
				// lookup and shows an empty result instead.
				if(itemToResolve.type.isLiveStream())
				{
					if(isNewTrackInfo(itemToResolve.uri))
					{
						trackInfoItem = itemToResolve;
						TrackResolveListener resolverhandler = new TrackResolveListener(this, itemToResolve);
						MediaResolver mediaresolver = new MediaResolver(resolverhandler);
						metadataTask = mediaresolver;
						mediaresolver.execute(new String [] {
							itemToResolve.uri
						});
						return;
					}
					// The URI equals lastBadUri, so the dialog gets an empty result at once.
					onTrackInfoResolved(itemToResolve, ResolvedTrack.empty());
					return;
				}
				
				// Local items are read on a background task: assets through a file descriptor,
				// anything else through its URI string.
				trackInfoItem = itemToResolve;
				TrackInfoLoadedListener resulthandler = new TrackInfoLoadedListener(this, itemToResolve);
				
				if(itemToResolve.isAsset())
				{
					AssetMetadataTask assetmetadatatask = new AssetMetadataTask(resulthandler);
					metadataTask = assetmetadatatask;
					try
					{
						String s1 = itemToResolve.uri;
						// Restored after a rotation, this dialog comes before the playlist;
						// the manager's copy has the same folder.
						Playlist assetPlaylist = playlist != null ? playlist : Audio213924_PlaylistManager.getLoadedPlaylist();
						String folder = assetPlaylist != null ? assetPlaylist.folder : null;
						// Example: folder "surah" and URI "1.mp3" give "surah/1.mp3"; a null or
						// empty folder uses the URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + s1 : s1;
						assetmetadatatask.execute(new android.content.res.AssetFileDescriptor[] {
							getAssets().openFd(path)
						});
						return;
					}
					catch(IOException ioexception)
					{
						// If the asset cannot be opened, the pending lookup is cleared and a
						// fallback is posted for this item.
						ioexception.printStackTrace();
						metadataTask = null;
						trackInfoItem = null;
						if(handler != null)
						{
							handler.post(new TrackInfoFallback(this, itemToResolve));
						}
						return;
					}
				}
				
				FileMetadataTask filemetadatatask = new FileMetadataTask(resulthandler);
				metadataTask = filemetadatatask;
				filemetadatatask.execute(new String[] {
					itemToResolve.uri
				});
				return;
			}
			
			// With no item to look up, an error toast is posted.
			if(handler != null)
			{
				handler.post(new TrackInfoErrorToast(this));
			}
		}
	}
	
	protected void onActivityResult(int i, int j, android.content.Intent intent)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If the grant
		// now exists and an action is pending, the storage permission step follows; otherwise the
		// pending action is cleared.
		if(i == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					requestPermissionAndSet(pendingRequestCode, pendingItemIndex);
				}
			} else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(i, j, intent);
	}
	
	private boolean hasTelephony()
	{
		android.telephony.TelephonyManager telephonymanager = (android.telephony.TelephonyManager)getSystemService("phone");
		// Only a phone type of NONE counts as no telephony, so a missing TelephonyManager is
		// treated as a phone.
		if(telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		} else
		{
			return false;
		}
	}
	
	/**
	 * Each failure (no mounted storage, no playlist, invalid index, live stream, or a ringtone
	 * without telephony) ends in a toast and no service call. The type must be 1, 2 or 4, or
	 * getTypeName throws.
	 */
	private void setRingtone(int itemIndex, int type)
	{
		if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioitem;
				if(playlist.isValidIndex(itemIndex))
				{
					audioitem = playlist.getItem(itemIndex);
				} else
				{
					audioitem = null;
				}
				
				if(audioitem != null)
				{
					if(audioitem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
							getTypeName(type)
						}), Toast.LENGTH_LONG).show();
					} else
					if(!hasTelephony() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						// The service gets the item, the playlist folder and the type; success or
						// failure comes back through SetRingtoneReceiver.
						android.content.Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} 
				else		
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
				getTypeName(type)
			}), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getTypeName(int type)
	{
		// Types 1, 2 and 4 are the values setRingtone receives from the action mapping; any other
		// value throws.
		switch(type)
		{
		default:
			throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());

		case 1:
			return getString(R.string.ringtone);

		case 2:
			return getString(R.string.notification_sound);

		case 4:
			return getString(R.string.alarm_sound);
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then appends the URI for web
	 * items. An item with no title shares only its URI. A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			String title = item.title;
			String artist;
			String album;
			String year;
			if(title != null && title.length() > 0)
			{
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				
				title = item.title;
				hasArtist = false;
				artist = item.artist;
				hasAlbum = false;
				album = item.album;
				hasYear = false;
				year = item.year;
				
				if(artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}
				
				if(album != null && album.length() > 0)
				{
					hasAlbum = true;
				}
				
				if(year != null && year.length() > 0)
				{
					hasYear = true;
				}
				
				// Example: title "A", no artist, album "B", year "1999" gives "A (B, 1999)"; with
				// only an artist "X" it gives "A (X)".
				if(hasArtist || hasAlbum || hasYear)
				{
					title = (new StringBuilder()).append(title).append(" (").toString();
					if(hasArtist)
					{
						title = (new StringBuilder()).append(title).append(artist).toString();
						if(hasAlbum)
						{
							title = (new StringBuilder()).append(title).append(", ").append(album).toString();
						}
						
						if(hasYear)
						{
							title = (new StringBuilder()).append(title).append(", ").append(year).toString();
						}
					} 
					else
					if(hasAlbum)
					{
						title = (new StringBuilder()).append(title).append(album).toString();
						if(hasYear)
						{
							title = (new StringBuilder()).append(title).append(", ").append(year).toString();
						}
					} 
					else
					if(hasYear)
					{
						title = (new StringBuilder()).append(title).append(year).toString();
					}
					title = (new StringBuilder()).append(title).append(")").toString();
				}
				if(item.showsUrl())
				{
					if(title.length() > 0)
					{
						title = (new StringBuilder()).append(title).append(" ").toString();
					}
					
					title = (new StringBuilder()).append(title).append(item.uri).toString();
				}
				text = title;
			} else
			{
				title = item.uri;
				if(title != null && title.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// An empty result is returned as is so callers can choose their own fallback.
		return text.length() == 0 ? text : getString(R.string.listening_to, new Object[] {
			text
		});
	}
	  
	public void onClick(android.view.View view)
	{
		if(view != null)
		{
			int i = view.getId();
			// Play hands the service our playlist and asks for the playlist's current index, or 0
			// without a playlist.
			if(i == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					android.content.Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int j;
					if(playlist != null)
					{
						j = playlist.getCurrentIndex();
					} else
					{
						j = 0;
					}
					
					intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TRACK_INDEX", j);
					intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} 
			else
			{
				    if(i == R.id.pause)
					{
						if(audioService != null)
						{
							android.content.Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					else
					if(i == R.id.stop)
					{
						if(audioService != null)
						{
							android.content.Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					else
					if(i == R.id.prev)
					{
						// If the service plays our playlist, it moves to the previous or next
						// track; otherwise only the local selection moves and the list redraws.
						if(isOwnPlaylistActive())
						{
							android.content.Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
							startService(intent);
						} 
						else
						if(playlist != null)
						{
							playlist.previous();
							android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						} 
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					} 
					else
					if(i == R.id.next)
					{
						if(isOwnPlaylistActive())
						{
							android.content.Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
							startService(intent);
						} 
						else
						if(playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						} 
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					} 
					else
					if(i == R.id.indicator_shuffle)
					{
						// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
						// the new state.
						if(getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
						{
							setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						} 
						else
						{
							setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						}
					}
					else
					if(i == R.id.indicator_repeat)
					{
						// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
						Playlist.RepeatMode e = getRepeatMode();
						switch(e)
						{
						default:
							break;
	
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
	
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
	
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
			}
		}
	}
	
	private void showRefreshProgress()
	{
		// With no refresh item yet, the request is kept so onCreateOptionsMenu can show it later.
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		} else
		{
			startProgressWhenReady = true;
			return;
		}
	}
	
	private void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again each time because onStop drops it.
		seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
		
		if(seekBar != null)
		{
			// The bar is live only while the service plays our playlist; otherwise everything
			// resets to "0:00", the no_track title and a stopped blink.
			if(audioService != null && isOwnPlaylistActive())
			{
				seekBar.setEnabled(true);
				
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is unknown or still the no_track text, so
					// a message shown by a receiver is kept.
					if(trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int i = audioService.getPosition();
					if(i != -1)
					{
						seekBar.setProgress(i);
						setTimeCurrent(TimeFormatter.format(i));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				
					int j = audioService.getDuration();
					if(j != -1)
					{
						setTimeTotal(TimeFormatter.format(j));
					}
					else
					{
						setTimeTotal("0:00");
					}
					
					if(audioService.isPlaying())
					{
						// The 1000 ms update loop starts only while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
				{
					public final void onProgressChanged(android.widget.SeekBar seekbar, int progress, boolean fromUser)
					{
						// Only user drags act: the service seeks only when it plays our playlist,
						// but the label follows the drag either way.
						if(fromUser && audioService != null)
						{
							if(isOwnPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(android.widget.SeekBar seekbar)
					{
					}

					public final void onStopTrackingTouch(android.widget.SeekBar seekbar)
					{
					}
				}
				);
				
				updatePlayPauseButtons(audioService.isPlaying());
			} 
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();											   
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void loadPlaylist(long maxAge)
	{
		// maxAge is in milliseconds; a saved file older than that is not used. The manager answers
		// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		android.content.Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.action.LOAD", null, this, com.ixtaren.qiroatalquranlengkap.Audio213924_PlaylistManager.class);
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", "Audio213924_playlist.json");
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void savePlaylistAsync()
	{
		android.content.Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.action.SAVE", null, this, com.ixtaren.qiroatalquranlengkap.Audio213924_PlaylistManager.class);
		intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", "Audio213924_playlist.json");
		// The manager saves whatever playlist it holds, so ours is handed to it before the SAVE
		// intent.
		Audio213924_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of the two buttons is visible: pause only when playing and our playlist is
		// active.
		boolean showPause = playing && isOwnPlaylistActive();
		
		if(playButton == null)
		{
			playButton = (android.widget.ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(android.view.View.GONE);
			}
			else
			{
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}
		
		if(pauseButton == null)
		{
			pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode d)
	{
		android.widget.ImageButton imagebutton = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
		
		if(imagebutton != null)
		{
			// Shuffle on uses the toolbar colour to stand out; any other mode uses the accent
			// colour.
			switch(d)
			{
			default:
				imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			
			case SEQUENTIAL:
				imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			
			case SHUFFLE:
				imagebutton.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode e)
	{
		android.widget.ImageView imageview = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
		if(imageview != null)
		{
			// Repeat-one uses its own icon; repeat-all and repeat-one use the toolbar colour, and
			// OFF uses the accent.
			switch(e)
			{
			
			default:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			
			case OFF: 
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			
			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageview.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			
			case ALL_TRACKS:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageview.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void showToast(String s)
	{
		// Empty or null text shows nothing.
		if(s != null && s.length() > 0)
		{
			if(toast == null)
			{
				toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if(toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	private void setTimeTotal(String s)
	{
		// These setters find their label once and reuse it; onStop nulls trackTitle but not the
		// time labels.
		if(timeTotal == null)
		{
			timeTotal = (android.widget.TextView)findViewById(R.id.time_total);
		}
		
		if(timeTotal != null)
		{
			timeTotal.setText(s);
		}
	}
	
	private void setTimeCurrent(String s)
	{
		if(timeCurrent == null)
		{
			timeCurrent = (android.widget.TextView)findViewById(R.id.time_current);
		}
		
		if(timeCurrent != null)
		{
			timeCurrent.setText(s);
		}
	}
	
	private void setTrackTitle(String s)
	{
		statusText = s;
		
		if(trackTitle == null)
		{
			trackTitle = (android.widget.TextView)findViewById(R.id.track_title);
		}
		
		if(trackTitle != null)
		{
			trackTitle.setText(s);
		}
	}
	
	// Stops the blinking and leaves the current time label visible
	private void stopBlink()
	{
		if(blinker != null && timeCurrent != null)
		{
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	static boolean isCachedFileAvailable(Audio213924 audio, String s)
	{
		// True only with a bound cache service, a non-empty path, and a file at the path the cache
		// service maps it to. CacheSyncTask calls this from its background thread.
		return audio.cacheService != null && s != null && s.length() > 0 && new File(audio.cacheService.getPath(s)).exists();
	}
	
	static void fillTrackInfo(Audio213924 audio, AudioItem item, ResolvedTrack track)
	{
		// With resolved metadata, the title becomes the item title, a blank line and the song
		// title, and the stream section lists online status, listeners, peak, max and bitrate.
		// Without it only the item title is used. A status of 0 shows offline, any other value
		// online.
		if(track != null && track != ResolvedTrack.empty())
		{
			String newline = System.getProperty("line.separator");
			if(track.getSongTitle().length() > 0)
			{
				audio.trackInfoTitle = (new StringBuilder()).append(item.title).append(newline).append(newline).append(track.getSongTitle()).toString();
			}
			else
			{
				audio.trackInfoTitle = item.title;
			}
			
			audio.trackInfoShoutcast = (new StringBuilder()).append(audio.getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
				Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners) })).append(newline).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
				Integer.valueOf(track.peakListeners) })).append(newline).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
				Integer.valueOf(track.maxListeners) })).append(newline).append(audio.getString(R.string.metadata_bitrate, new Object[] {
				Integer.valueOf(track.bitrate) })).toString();
		}
		else
		{
			audio.trackInfoTitle = item.title;
			audio.trackInfoShoutcast = "";
		}
		
		// Artist, album and year are cleared each time, so those sections are hidden; the
		// description comes from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.description;
	}
	
	static void resetSeekBar(Audio213924 audio)
	{
		// Rewinds the bar and label to 0 after a stop, finding the bar again if onStop dropped it.
		if(audio.seekBar == null)
		{
			audio.seekBar = (android.widget.SeekBar)audio.findViewById(R.id.seekbar);
		}
		if(audio.seekBar != null)
		{
			audio.seekBar.setProgress(0);
		}
		audio.setTimeCurrent("0:00");
	}
	
	static void blinkWhilePaused(Audio213924 audio)
	{
		if(audio.blinker != null)
		{
			audio.blinker.start();
		}
	}
	
	// Hands the loaded playlist to the service, keeping the currently playing track selected
	static void syncServicePlaylist(Audio213924 audio, Playlist loaded)
	{
		// If the service plays something other than both our playlist and the loaded one, it is
		// left alone. If it plays an older copy of the loaded one, the loaded copy's index is set
		// to the service's current track. That index is found by the service's index when its item
		// matches, else by item, else by URI.
		if(audio.audioService != null && loaded != null)
		{
			Playlist current = audio.audioService.getPlaylist();
			if(current != null)
			{
				Playlist.prepareMerge();
				if(!current.isEqualTo((Object)audio.playlist))
				{
					if(!current.isSameAs(loaded))
					{
						return;
					}
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audio.audioService.getCurrentItem()))
					{
						AudioItem audioitem = audio.audioService.getCurrentItem();
						if(audioitem != null)
						{
							index = loaded.indexOf(audioitem);
							if(index == -1)
							{
								index = loaded.indexOfUri(audioitem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied to the loaded playlist before it replaces
				// the service's; a service without a playlist simply gets the loaded one.
				loaded.playbackState = audio.audioService.getPlaybackState();
			}
			audio.audioService.setPlaylist(loaded);
			audio.audioService.startTrackIndex = 0;
		}
	}
	
	static void updateModeIndicators(Audio213924 audio)
	{
		// Both icons follow the stored preferences, not the service.
		audio.updateShuffleIndicator(audio.getPlayMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}
	
	static boolean shouldAutoPlay()
	{
		// Returns false, so setAutoPlay(shouldAutoPlay()) turns autoplay off.
		return false;
	}
	
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	protected void onUserLeaveHint()
	{
	}
	
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{ 
		}
		
		/**
		 * Success shows the sound_set toast, an error shows the service's message, and other
		 * actions are ignored.
		 */
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			String action = intent.getAction();
			if(!"com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				if("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR".equals(action))
				{
					showToast(intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR_MESSAGE"));
				}
			} else
			{
				showToast(getString(R.string.sound_set));
			}
		}
	}

	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		/**
		 * Handles manager results; LOADED and EXPANDED replace the screen's playlist with the
		 * manager's copy and keep the user's shuffle and repeat modes.
		 */
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			String action = intent.getAction();
			boolean serviceIdleOrOnThis = true;
			if("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This check runs before the playlist is replaced, because isSameAs compares with
				// the old one. It is false when there is no service or it plays another playlist,
				// so the service keeps its own in that case.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					serviceIdleOrOnThis = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist loaded = Audio213924_PlaylistManager.getLoadedPlaylist();
				if(loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio213924.this, playlist);
					refreshAdapter();
					updateModeIndicators(Audio213924.this);
					// A loaded playlist is saved back through the manager, while an expanded one
					// was already saved by the manager.
					savePlaylistAsync();
					if(serviceIdleOrOnThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					refreshPlaybackUi();
					// Blinking resumes when our playlist is the one paused in the service.
					if(audioService != null && isOwnPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						blinkWhilePaused(Audio213924.this);
					}
				}
				return;
			} 
			
			if("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist usable, the tracks are expanded from resources instead.
				expandPlaylist();
				return;
			}
			
			if("com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					serviceIdleOrOnThis = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist loaded = Audio213924_PlaylistManager.getLoadedPlaylist();
				if(loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio213924.this, playlist);
					refreshAdapter();
					updateModeIndicators(Audio213924.this);
					if(serviceIdleOrOnThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				// The progress is hidden even if the manager returned no playlist.
				hideRefreshProgress();
				return;
			}
			
			// This condition is true only for ERROR; PLAYLIST_SAVED needs no action.
			if(!"com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixtaren.qiroatalquranlengkap.Audio213924.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					// Save and load errors are ignored here; an expansion error only hides the
					// progress.
					switch(playlistStatus)
					{
					default:
						break;
		
					case ERROR_SAVING:
						return;
		
					case ERROR_LOADING:
						return;
		
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}
		
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored so they cannot overwrite this screen's
			// controls.
			if(!isOwnPlaylistActive())
			{
				return;
			}

			if("com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.STATE");
				intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.PLAYER_TYPE", 0);
				  
				AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(s);
				switch(playbackstate)
				{
				default:
				break;
				
				// Preparing shows the new title and the pause button and rewinds the display;
				// Playing redraws fully; Paused shows play and blinks; Stopped rewinds and clears
				// a real title.
				case Preparing:
					if(audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					stopBlink();
					
					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				
				case Paused:
					updatePlayPauseButtons(false);
					blinkWhilePaused(Audio213924.this);
					break;
					
				case Stopped:
					resetSeekBar(Audio213924.this);
					updatePlayPauseButtons(false);
					stopBlink();
					
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					
					break;
				}
				
				// The list is redrawn after each state change so row states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			} 
			
			if("com.ixtaren.qiroatalquranlengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// A missing position extra moves the bar to 0.
					int i = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(i);
					setTimeCurrent(TimeFormatter.format(i));
					return;
				}
				return;
			} 
			
			if("com.ixtaren.qiroatalquranlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no_track string. While stopped with a real title shown,
				// new text is replaced by "" so the cleared title stays clear.
				if(s != null && s.length() != 0)
				{
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						s = "";
					}
				}
				else
				{
					s = getString(R.string.no_track);
				}
				
				setTrackTitle(s);
				return;
			} 
			
			// This condition is true only for ERROR, so TRACK_CHANGED gets no handling here; a
			// non-null error message replaces the title.
			if(!"com.ixtaren.qiroatalquranlengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixtaren.qiroatalquranlengkap.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.ERROR_MESSAGE");
				
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}
		
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
		}
	}
	
	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio213924 activity;
		
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			
			// The list redraws only if the pass changed something and was not cancelled.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		protected final Object doInBackground(Object aobj[])
		{
			// For each item known to the cache, the downloaded flag is reconciled with the file on
			// disk and the caching setting. With a player bound, queued downloads are also
			// started, stale play states reset and the current track marked. The loop stops early
			// when cancelled.
			boolean changed = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				boolean cachingEnabled = PlaybackPrefs.isCacheEnabled();
				boolean autoDownload = PlaybackPrefs.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is active, isCurrent is only tested together with
					// isActive, so it has no effect.
					AudioItem current = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(current);
							if(activity.cacheService.isInCache(uri))
							{
								CacheItem cacheitem = activity.cacheService.getCacheItem(uri);
								if(cacheitem.flagged)
								{
									// A flagged item loses its flag when caching is off or its
									// file is gone.
									if(!(cachingEnabled && isCachedFileAvailable(activity, cacheitem.path)))
									{
										activity.cacheService.setFlagged(uri, false);
										changed = true;
									}
								} 
								else
								if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded but unflagged item is flagged if its file
									// exists with caching on; otherwise its state is reset to
									// NONE.
									if(cachingEnabled && isCachedFileAvailable(activity, cacheitem.path))
									{
										activity.cacheService.setFlagged(uri, true);
									} else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cachestate = cacheitem.state;
								// Queued items are requested only when auto download is on and the
								// item can be cached and is not a live stream.
								if(autoDownload && cachestate == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.requestDownload(item.uri);
									}
								} else
								if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent))
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The player's current track is marked STREAMING or PLAYING while
							// playing, or PAUSED when paused; any other player state leaves it
							// unchanged.
							if(isActive && isCurrent)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else
								{
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else
				{
					// Without a player only the flags are reconciled, with the same rules as
					// above.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							if(activity.cacheService.isInCache(uri))
							{
								CacheItem cacheitem = activity.cacheService.getCacheItem(uri);
								if(cacheitem.flagged)
								{
									if(cachingEnabled && isCachedFileAvailable(activity, cacheitem.path))
									{
										continue;
									}
									activity.cacheService.setFlagged(uri, false);
								} 
								else
								{
									if(cacheitem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(cachingEnabled && isCachedFileAvailable(activity, cacheitem.path))
									{
										activity.cacheService.setFlagged(uri, true);
									} else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else
			if(activity.playlist != null)
			{
				AudioCacheService audiocacheservice2 = activity.cacheService;
			}
			return new Boolean(changed); 
		}

		protected final void onCancelled()
		{
		}
 
		CacheSyncTask()
		{
		}
	}
}

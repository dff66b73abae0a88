package com.ixtaren.qiroatalquranlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * If instructed, loads a playlist from a file. On request expands the playlist
 * so that all metadata are up-to-date. Optionally saves the expanded playlist
 * after expansion. Notifies the listening activity when it is done. Playlist is
 * made available to AudioService.
 */
public class Audio213931_PlaylistManager extends IntentService {

	/**
	 * Prefix of the actions and broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager.";

	/**
	 * Prefix of the extras.
	 */
	private static final String EXTRA_PREFIX = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.";

	/**
	 * Name of the preferences that hold the status.
	 */
	private static final String PREFERENCES_NAME = "com.ixtaren.qiroatalquranlengkap.Audio213931.PlaylistManager";

	/**
	 * "ERROR"
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * "LOAD"
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * "CANCEL"
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * "PLAYLIST_LOADED"
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * "PLAYLIST_NOT_LOADED"
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * "EXPAND"
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * "PLAYLIST_EXPANDED"
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * "SAVE"
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * "PLAYLIST_SAVED"
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * "STATUS"
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * "PLAYLIST_ID"
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * "FILENAME"
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * "MAX_AGE_MILLISECS"
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * "FILES_RES_ID"
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * "TITLES_RES_ID"
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * "DESCRIPTIONS_RES_ID"
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * "TRACK_TYPES_RES_ID"
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * "SAVE_AFTER_EXPANDING"
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Just call the superclass constructor.
	 */
	public Audio213931_PlaylistManager() {
		// The name only labels the worker thread; IntentService handles one intent at a time on
		// it, in arrival order.
		super("Audio213931_PlaylistManager");
	}

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on every EXPAND; onStartCommand and onDestroy cancel whichever instance is current.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Holds the loader during LOAD and the writer during SAVE, so cancelling also reaches a save
	 * in progress.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * Playlist shared through the static accessors of this class.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Kept in memory for broadcast extras; setStatus also persists it so other components can read
	 * it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Sets {@link #sharedPlaylist}.
	 * 
	 * @see #sharedPlaylist
	 */
	static void setSharedPlaylist(Playlist newPlaylist) {
		sharedPlaylist = newPlaylist;
	}

	/**
	 * Gets {@link #sharedPlaylist}.
	 * 
	 * @see #sharedPlaylist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Initializes {@link #broadcastManager}.
	 * 
	 * @see #broadcastManager
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels loading/expanding if appropriate.
	 */
	@Override
	public void onDestroy() {
		// A save is not interrupted when the service is destroyed; only a load that is running or
		// pending is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Cancels loading/expanding if appropriate.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here rather than in onHandleIntent because that queue is serial and
		// would only reach it after the current job ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf lets onDestroy run, but the CANCEL intent is still queued by the call below
			// and becomes a no-op in onHandleIntent.
			this.stopSelf();
		}
		// A null intent (a restarted service) is passed on as well; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the playlist and/or expands it and optionally saves it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;
				// An empty or missing filename is an error before any file access, and the
				// broadcast then carries no filename extra when it is null.
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// Checked after loading because a cancel can arrive while load() is running; a
				// completed result is then discarded.
				if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// Stale, not found or failed loads all end here; EXTRA_STATUS tells receivers
				// which one.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so receivers reading
					// getSharedPlaylist see the new one.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD left shared; with none there is nothing to expand.
				final Playlist oldPlaylist = sharedPlaylist;
				Playlist newPlaylist = null;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Missing resource ids default to 0; getStringArray then throws
				// Resources.NotFoundException, which is not caught here.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An explicitly empty filename disables saving; a missing one (null) does not, but
				// savePlaylist then reports ERROR_SAVING.
				final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel before building ends the expansion with CANCELLED_EXPANDING alone.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						if (this.expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The playback state of the old playlist carries over so expanding
							// does not move the current track or position.
							this.expander.currentTrack = oldPlaylist.currentTrack;
							this.expander.repeatMode = oldPlaylist.repeatMode;
							this.expander.currentPosition = oldPlaylist.currentPosition;
							this.expander.shuffleMode = oldPlaylist.shuffleMode;
							newPlaylist = this.expander.addTracks(filenames, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, oldPlaylistId);
					return;
				}
				if (newPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					com.ixtaren.qiroatalquranlengkap.AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (save) {
						this.savePlaylist(newPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, oldPlaylistId);
					return;
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null shared playlist or blank filename makes savePlaylist broadcast
				// ERROR_SAVING.
				this.savePlaylist(sharedPlaylist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Create a PlaylistFile, let it load the file and set the status to FRESH
	 * or STALE depending on the age of the file.
	 * 
	 * @param filename
	 *            The file to load
	 * @param maxAgeMillisecs
	 *            Maximum age of the file; 0 or less accepts any age
	 * @return The loaded playlist or null if it is stale or an error occurred
	 * @see Playlist.PlaylistFile
	 * @see #EXTRA_FILENAME
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Stored in the field so onStartCommand and onDestroy can cancel it while load() blocks.
		this.loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long ageInMilliseconds = now - this.loader.timestamp;
					// A non-positive max age accepts any file; otherwise the age must be within
					// 0..max, e.g. max 86400000 and a file written 2 hours ago (age 7200000) is
					// FRESH. A timestamp in the future gives a negative age and counts as STALE.
					if (maxAgeMillisecs <= 0 || ageInMilliseconds >= 0
							&& ageInMilliseconds <= maxAgeMillisecs) {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation and broadcasts.
						com.ixtaren.qiroatalquranlengkap.AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or
				// NOT_FOUND would never be set.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the playlist to a file.
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename
	 *            The file to save it to (if blank, an error message will be
	 *            broadcast)
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field so a CANCEL during the save sets this writer's state.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				// Returning skips the error path below, which any other outcome reaches.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist is null, the filename is blank, or saving threw.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Sets the status and stores it in the preferences.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so another component reading the status right after
				// sees this value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status from the preferences.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		return preferences != null && preferences.contains("STATUS")
				? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
				: defaultStatus;
	}

	/**
	 * Whether the stored status is EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @param playlistFileName
	 * @return An Intent suitable for sending to this PlaylistManager to load a
	 *         playlist. maxAge is set to 0 to ensure the playlist file is read
	 *         in regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio213931_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcast an ERROR message, including the filename and/or playlist id in
	 * the Intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is the value set just before this call, e.g. ERROR_LOADING or
		// CANCELLED_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return {@link #ACTION_PREFIX}.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to listeners in the same process through LocalBroadcastManager. A load
 * reads a file through Playlist.PlaylistFile, checks its age and stores the result in the static
 * playlist field. An expand rebuilds that static playlist with tracks from four string-array
 * resources and can chain a save. A save wraps the static playlist in a PlaylistFile and writes
 * it. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * which the static getStatus helpers read back. A CANCEL intent acts in onStartCommand before it
 * is queued, flagging the running loader and builder so the worker notices once its current call
 * returns.
 */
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

public class Audio213926_PlaylistManager extends IntentService {
	/**
	 * Actions this service accepts; onHandleIntent does the work for each one except CANCEL, which
	 * is acted on in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.action.CANCEL";
	/**
	 * Local broadcasts sent back to callers; ERROR carries EXTRA_STATUS plus the filename or
	 * playlist id when one is known.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
	 * match them.
	 */
	static final String EXTRA_FILENAME = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 86400000 ms is 24 hours; a load intent without a max-age extra uses this limit.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Preferences file holding the last status under the STATUS key; setStatus writes it and
	 * getStatus reads it from any ContextWrapper.
	 */
	static final String PREFS_NAME = "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager";
	static final String STATUS = "STATUS";

	// Playlist shared between the service and its callers
	private static Playlist playlist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields, not locals, so onStartCommand and onDestroy can flag them on the main thread
	 * while the worker is still using them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion builds
	 * anything.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist is shared with code outside the service and outlives a single
	 * service instance within the process.
	 */
	static void setPlaylist(Playlist playlist) {
		Audio213926_PlaylistManager.playlist = playlist;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	private LocalBroadcastManager broadcaster;

	public Audio213926_PlaylistManager() {
		super("Audio213926_PlaylistManager");
	}

	/**
	 * Shared start of every ACTION_ and BROADCAST_ constant, e.g. for building a receiver filter.
	 */
	public static String getActionPrefix() {
		return "com.ixtaren.qiroatalquranlengkap.Audio213926.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every send on the worker thread has a
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Flags an in-flight loader or builder as cancelled so the worker's post-call checks report a
	 * cancelled status instead of a result.
	 */
	@Override
	public void onDestroy() {
		// Let a save in progress finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before super.onStartCommand queues the intent, so a CANCEL takes
	 * effect while a load or expand is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the whole service, not just this request, and
				// onDestroy then repeats the cancellation flags.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so every early return below overwrites it with a
				// terminal status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, which turns the age check off; an absent extra
				// falls back to the one-day default.
				final long maxAgeMs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist stores its own outcome status and returns null for everything
				// except a fresh load.
				Playlist playlist = loadPlaylist(filename, maxAgeMs);
				// Cancellation only flags the helpers, so it is noticed here after loadPlaylist
				// returns; a playlist loaded meanwhile is discarded.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast that the playlist was loaded
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so
						// receivers can call getPlaylist and get the new one.
						Audio213926_PlaylistManager.playlist = playlist;
						// Tell the caller which file was loaded
						localIntent
								.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// Playlist load failed, so broadcast what the status was
					// and which file was being processed when failure occurred
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Example: a file two days old with the default max age gives status STALE
					// here, which receivers can tell apart from NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent
							.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the static playlist, so a successful load or a setPlaylist
				// call must come first in this process.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Playlist being expanded
				final Playlist sourcePlaylist = playlist;
				// ID of the playlist being expanded, used when broadcasting
				// errors
				String savedPlaylistId = playlist.id;
				// Track filenames
				String[] filenames;
				// Titles
				String[] titles;
				// Descriptions
				String[] descriptions;
				// Track types
				String[] trackTypes;
				// Whether to save the expanded playlist right away
				boolean save = false;
				// Any resource id extra that is missing stays 0.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save after expansion needs EXTRA_SAVE_AFTER_EXPANDING set; an empty filename
				// forces it off, and savePlaylist rejects a null one with ERROR_SAVING.
				save = !"".equals(filename)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false) : false;
				// Expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder takes the old playlist's id and title and copies its current
						// track, modes and position, so the rebuilt playlist keeps playback where
						// it was.
						expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.title);
						if (expander != null) {
							// All four arrays are read before addTracks runs and are passed to it
							// together.
							filenames = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							expander.currentTrack = playlist.currentTrack;
							expander.repeatMode = playlist.repeatMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.currentPosition = playlist.currentPosition;
							playlist = expander
									.addTracks(filenames, titles, descriptions,
											trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// A cancel that arrived during addTracks or build shows up on the builder here;
				// the rebuilt playlist is dropped and the static field keeps the old one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the new playlist before the static field is replaced
					// and the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast that the playlist expanded successfully
						// and provide ID of expanded playlist
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						Audio213926_PlaylistManager.playlist = playlist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					// The save runs in the same worker call, after the EXPANDED broadcast, so the
					// stored status moves on to SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, savedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds; when it is null, savePlaylist stores
				// ERROR_SAVING and broadcasts the error.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getPlaylist();
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}

		}
	}

	/**
	 * Returns a playlist only when the file reads without error and is fresh enough; every other
	 * outcome returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		// Stored in the field before load runs so a cancel or onDestroy can flag it in the middle
		// of the read.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long thenTime;
				thenTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Age runs from the file's stored timestamp to a time taken just before the read
				// began.
				long ageMillisecs = thenTime - loader.timestamp;
				// A positive max age marks older playlists as stale
				if (maxAgeMs > 0
						&& (ageMillisecs < 0
								|| ageMillisecs > maxAgeMs)) {
					// Example: with maxAgeMs 86400000, a timestamp 90000000 ms before the read
					// gives age 90000000, over the limit, so STALE. A timestamp later than the
					// read time gives a negative age and is also STALE.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh loads; stale files never reach it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass, giving a
				// missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Playlist will be null
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Checks its inputs, wraps the playlist in a new PlaylistFile held in loader, writes it and
	 * broadcasts SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because ACTION_EXPAND reaches this method with the status still at
		// EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Wrap the playlist in a loader to save it
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is stored only when save returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			// Broadcast that the playlist was successfully saved
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(localIntent);
		} catch (IOException e) {
			e.printStackTrace();
			// Reset to error state and broadcast it
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored name goes back through
	 * valueOf, so it has to match a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks see only the latest stored step, since each setStatus overwrites the one
	 * before.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit LOAD intent for this service that loads the file however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio213926_PlaylistManager.ACTION_LOAD,
				null,
				context, Audio213926_PlaylistManager.class);
		// Insert filename of playlist to load
		loadIntent.putExtra(
				Audio213926_PlaylistManager.EXTRA_FILENAME,
				filename);
		// A max age of 0 disables the staleness check
		loadIntent
				.putExtra(Audio213926_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Sends the current status field, so callers set the failing status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// File being loaded or saved, if any
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// Playlist being expanded, if any
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

}

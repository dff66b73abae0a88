/*
 * Runs playlist work one request at a time on a background worker thread: loading a saved playlist
 * file, expanding the current playlist with tracks listed in string-array resources, and saving it
 * back to a file. Each request is an intent whose action is one of the names under
 * getActionPrefix(), and each outcome goes out as a local broadcast under the same prefix, with
 * extras under EXTRA_PREFIX. Progress is kept in status and also written to shared preferences by
 * setStatus, so the static query methods can read it through any context. A CANCEL intent is acted
 * on at once in onStartCommand, which flags the running PlaylistFile or PlaylistBuilder, while
 * onHandleIntent checks those flags after each step. The static currentPlaylist is the playlist
 * that expand and save work on, and each successful load or expand replaces it.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtaren.qiroatalquranlengkap.Playlist.PlaylistBuilder;
import com.ixtaren.qiroatalquranlengkap.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213781_PlaylistManager extends IntentService {

	// Extras use a different prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.";
	
	/**
	 * Holds the PlaylistFile of the latest load or save, so a cancel request or onDestroy on the
	 * main thread can mark it cancelled while it runs on the worker thread; volatile because of
	 * those two threads.
	 */
	private volatile PlaylistFile loader;
	/**
	 * Builder of the latest expand, cancelled from onStartCommand or onDestroy in the same way as
	 * loader.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread;
	 * it is only ever set to true, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status given to setStatus; onDestroy checks it, and every error
	 * or not-loaded broadcast sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public Audio213781_PlaylistManager() {
		super("Audio213781_PlaylistManager");
	}
	/**
	 * Shared by all instances of the service: EXPAND and SAVE read it, and the loaded and expanded
	 * broadcasts replace it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio213781_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	static Playlist getCurrentPlaylist() {
		return Audio213781_PlaylistManager.currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone so the file can still be written; a
		// pending or running expand is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = PlaylistFile.State.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * CANCEL can reach a load or expand that is still running on the worker thread; stopSelf then
	 * asks the service to stop, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio213781_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistFile.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The intent is still passed on, so a CANCEL is also queued and reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	

	/**
	 * Handles one queued intent at a time on the worker thread; a null intent or an unknown action
	 * is ignored.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((Audio213781_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Without this extra a file older than one day counts as stale; createLoadIntent
				// passes 0, which accepts a file of any age.
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						Audio213781_PlaylistManager.getDefaultPlaylistAge());

				Playlist playlist = null;

				// A missing or empty filename fails at once with ERROR_LOADING, before any file is
				// opened.
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAge);
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after the load, so a playlist that did load is dropped
				// if a cancel arrived in the meantime.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);

				}
				else {
					if (playlist != null) {
						this.broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// Reached when nothing was cancelled but no playlist came back; the STATUS
						// extra tells receivers why, as loadPlaylist left it at NOT_FOUND, STALE
						// or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio213781_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			else if ((Audio213781_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Use playlist managed by this playlist manager.                                                
				final Playlist sourcePlaylist = Audio213781_PlaylistManager.getCurrentPlaylist();
				Playlist playlist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionResId = 0;
				int trackTypeResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				// Expanding needs a current playlist; without one the request fails with
				// ERROR_EXPANDING and the error broadcast carries neither filename nor playlist
				// id.
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;

					// Each resource id defaults to 0 when its extra is missing.
					filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					descriptionResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					trackTypeResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

					// A missing filename also passes this test; savePlaylist then turns it into
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					}
				}
				else {
					// Error.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					final Resources r = this.getResources();
					if (r != null) {
						this.expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (this.expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionResId);
							final String[] trackTypes = r.getStringArray(trackTypeResId);
							// The new playlist keeps the source's current track, position, repeat
							// mode and shuffle mode, so playback state carries over while the four
							// arrays supply the tracks.
							this.expander.currentTrack = sourcePlaylist.currentTrack;
							this.expander.repeatMode = sourcePlaylist.repeatMode;
							this.expander.shuffleMode = sourcePlaylist.shuffleMode;
							this.expander.currentPosition = sourcePlaylist.currentPosition;
							playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}

				// A cancel that reached the builder during addTracks is reported here, and the
				// built playlist is neither handed to AudioService nor broadcast.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the new playlist before the expanded broadcast
					// goes out.
					AudioService.onPlaylistExpanded(playlist);

					this.broadcastPlaylistExpanded(playlist);

					// Saving comes after the expanded broadcast, so receivers see EXPANDED first
					// and then PLAYLIST_SAVED or an ERROR_SAVING broadcast.
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}

			else if ((Audio213781_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Use playlist managed by this playlist manager.                                                
				final Playlist playlist = Audio213781_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whatever playlist is current; a null playlist or a missing or empty
				// filename ends in ERROR_SAVING.
				this.savePlaylist(playlist, filename);
			}

			else if ((Audio213781_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Do nothing. Actual work is done in onStartCommand().
			}
		}
	}

	/**
	 * Returns the file's playlist only when it loaded and is fresh enough; every other outcome
	 * returns null and is told apart by the status set here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		Playlist playlist = null;        
		long filetime;
		long now;
		long age;

		this.loader = new PlaylistFile();
        
		if (this.loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not add to the
				// playlist's age.
				now = System.currentTimeMillis();
               
				this.loader.load(this, filename);
                            
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Loader was cancelled (onHandleIntent reports that) or the file was no playlist.
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Loader was not cancelled.

					// Check file modification time against now.
					filetime = this.loader.timestamp;
					// Example: with the default one-day limit of 86400000 ms, a file stamped two
					// hours ago has age 7200000 and is FRESH; one stamped two days ago is STALE,
					// and so is a timestamp later than now, whose age is negative.
					age = now - filetime;

					// A limit of zero or less turns the age check off entirely.
					if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e) {
				// A missing file gets its own status; it is caught ahead of the wider IOException,
				// which becomes ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The new PlaylistFile replaces loader, so a later CANCEL flags this save, while
			// onDestroy leaves it running because status is SAVING.
			this.loader = new PlaylistFile(playlist);

			if (this.loader == null) {
				// Should never get here.                                                                                        
				return;
			}
			else {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio213781_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);

					return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	/**
	 * Uses commit rather than apply, so the stored value is written before this returns and
	 * getStatus from any context sees it right away.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = this.getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored; the stored value is the enum name written by
	 * setStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains("STATUS")) {
				String value = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}


		return status;
	}

	/**
	 * These checks read the stored status, so they report the last step the service recorded, not
	 * whether the service is still running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	

	

	/**
	 * Builds a LOAD intent with a max age of 0, so the file is accepted however old it is; the
	 * caller still has to start the service with it.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(context, Audio213781_PlaylistManager.class);
		intent.setAction(Audio213781_PlaylistManager.getActionPrefix() + "action.LOAD");
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	

	/**
	 * One day in milliseconds.
	 */
	private static long getDefaultPlaylistAge() {
		return AlarmManager.INTERVAL_DAY;
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio213781_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist becomes the one managed by this playlist manager.
		Audio213781_PlaylistManager.currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio213781_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist becomes the one managed by this playlist manager.
		Audio213781_PlaylistManager.currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status together with whichever of filename and playlist id is non-null, so
	 * receivers can tell which request failed and how.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio213781_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Public so senders and receivers can build the same action and broadcast names as this
	 * service.
	 */
	public static String getActionPrefix() {
		return "com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.";
	}
}

/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. A playlist that is loaded or expanded
 * successfully is stored in a static field that other classes read through the static getter, and
 * it is also passed to AudioService. Each step's PlaylistStatus is kept in the instance and also
 * written to private SharedPreferences, so the static query methods can read it from any
 * ContextWrapper without a reference to the service. Cancel intents are caught on the main thread
 * in onStartCommand, which marks the running file task or builder as cancelled; the worker checks
 * for this after each long step.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtaren.qiroatalquranlengkap.Playlist.PlaylistBuilder;
import com.ixtaren.qiroatalquranlengkap.Playlist.PlaylistFile;
import com.ixtaren.qiroatalquranlengkap.Playlist.PlaylistFile.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213933_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with the string returned by getActionPrefix.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
	 * match them.
	 */
	public static final String EXTRA_FILENAME = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISEC = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS";

	/**
	 * These are sent through LocalBroadcastManager, so they stay inside this process, and each one
	 * carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * with callers of the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread creates these tasks, while onStartCommand and onDestroy
	 * cancel them on the main thread.
	 */
	private volatile PlaylistFile fileTask;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so every later load or
	 * expansion handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio213933_PlaylistManager()
	{
		super("Audio213933_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every handler branch may broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the file task is not marked cancelled, so a save in progress runs to
		// completion; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
			{
				// cancel loading task
				fileTask.state = State.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			// cancel expander task
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches the task
		// while the worker is still busy with an earlier intent.
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (fileTask != null)
				{
					fileTask.state = State.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// The cancel intent still goes to super and is queued, but onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms; createLoadIntent passes 0 instead, which switches
				// the age check off.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 24 * 60 * 60 * 1000); // 24 hours

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING),
				// and the not-loaded broadcast below reports that value.
				Playlist playlist = loadPlaylist(filename, maxAgeMs);

				// Make sure this operation hasn't been cancelled while the playlist was loading
				if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					// The check comes after the load, so a playlist read while a cancel was
					// pending is never published or stored.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					/*
					 * Loaded playlist from file
					 */

					if (playlist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast goes out, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					/*
					 * Unable to load the file
					 */

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Tells receivers why nothing was loaded; for example, STALE means the file
					// was readable but older than the max age.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the whole expansion works on one snapshot even if another thread
				// replaces the static field.
				Playlist inputPlaylist = currentPlaylist;

				// Let's not continue if we don't have a playlist in hand
				if (inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String inputPlaylistId = inputPlaylist.id;

				// A missing extra gives resource id 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With filename "", no save happens whatever the extra says; with filename null,
				// the extra decides, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist outputPlaylist = null;

				// Check if this operation has been cancelled
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}
				else if (inputPlaylist != null)
				{
					final Resources resources = getResources();

					if (resources != null)
					{
						// Stored in the field before addTracks and build run, so a cancel from the
						// main thread can reach the builder mid-build.
						expander = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);

						if (expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copying the playback state means the expanded playlist resumes at
							// the same track and position, with the same repeat and shuffle modes.
							expander.currentTrack = inputPlaylist.currentTrack;
							expander.repeatMode = inputPlaylist.repeatMode;
							expander.shuffleMode = inputPlaylist.shuffleMode;
							expander.currentPosition = inputPlaylist.currentPosition;
							outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Make sure we weren't cancelled 
				if (expander != null && expander.isCancelled())
				{
					// A cancel during addTracks or build ends here even if a playlist was built,
					// and nothing is published.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}

				if (outputPlaylist != null)
				{
					// The order is: status EXPANDED, AudioService, static field, broadcast, then
					// the optional save; SAVED or ERROR_SAVING then overwrites EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);

					// Hand the expanded playlist to AudioService
					AudioService.onPlaylistExpanded(outputPlaylist);

					if (outputPlaylist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = outputPlaylist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}

					if (saveAfterExpanding)
					{
						savePlaylist(outputPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if none has been loaded or expanded, this
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path; for stale, missing, failed or cancelled reads it
	 * returns null, and a cancelled read leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs)
	{
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can set it to CANCELLED while load
		// runs.
		fileTask = new PlaylistFile();

		if (fileTask != null)
		{
			try
			{
				final long now = System.currentTimeMillis();

				fileTask.load(this, filename);

				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					// Time is read before load() so the file's own read time does not count toward
					// its age.
					final long ageMs = now - fileTask.timestamp;

					// With maxAgeMs 86,400,000 and a timestamp 90,000,000 ms before now, the age
					// is over the limit, so the file is STALE. A timestamp later than now also
					// counts as stale, and a maxAgeMs of 0 or less skips the check.
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Build Playlist
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (fileTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass; this
				// gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the field, so a cancel now targets the save task, which onDestroy leaves alone
		// while the status is SAVING.
		fileTask = new PlaylistFile(playlist);

		if (fileTask == null)
		{
			return;
		}

		try
		{
			fileTask.save(this, filename);

			// Set before the broadcast, so a receiver that calls getStatus reads SAVED.
			setStatus(PlaylistStatus.SAVED);

			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);

			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the broadcast extras; the preferences copy serves the static queries.
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager", MODE_PRIVATE);

		if (preferences != null)
		{
			final Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast this method's caller sends next.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager", MODE_PRIVATE);

		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// If the key was never written, the status stays UNKNOWN.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Helper to create a load intent

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio213933_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio213933_PlaylistManager.class);
		intent.putExtra(Audio213933_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check, so any readable file loads whatever its age.
		intent.putExtra(Audio213933_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, (long) 0);
		return intent;
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// All failures share one broadcast action, so the current status tells receivers which
		// phase failed.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	public static String getActionPrefix()
	{
		// The same string without the trailing dot is also the name of the preferences file that
		// holds the status.
		return "com.ixtaren.qiroatalquranlengkap.Audio213933.PlaylistManager.";
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. CANCEL is caught in onStartCommand on the calling
 * thread: it sets a flag and cancels the running loader or expander, while onHandleIntent handles
 * the other actions. setStatus keeps the status in a volatile field and copies it to shared
 * preferences under "STATUS", so the static getStatus helpers can read it from other components.
 * The static currentPlaylist is shared state: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it, so these actions fail with an error status when nothing has been set yet.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>A helper service that asynchronously loads, expands and saves playlists.</p>
 *
 */
public class Audio213922_PlaylistManager extends IntentService {

	// @formatter:off
	//+public static defines
	public static String getActionPrefix() { return "com.ixtaren.qiroatalquranlengkap.Audio213922.PlaylistManager."; }
	/**
	 * Each action and broadcast name is the shared prefix plus a suffix. LOAD, EXPAND and SAVE go
	 * through the onHandleIntent queue, while CANCEL takes effect in onStartCommand.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * LOADED carries the filename and playlist id. NOT_LOADED carries the status name and
     * filename. ERROR carries the status plus whichever of filename and playlist id is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist. If the extra is
	 * missing, onHandleIntent uses the 24-hour default.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras name string-array resources that EXPAND reads and passes to addTracks in
	 * this order: files, titles, descriptions, track types.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS";

	//+static fields
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;  //24hr * 60min * 60sec * 1000milsec -> default maximum age of a loaded playlist file

	//+static methods
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    /**
     * Static, so every instance and caller in the process sees the same playlist. Access is not
     * synchronized.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * <p>A convenience method that returns an Intent needed to start the service with the
     * ACTION_LOAD action and a given filename. The maximum age is set to 0, which disables
     * the age check when loading.</p>
     *
     * @param context Context object used for creating the return Intent.
     * @param filename Name of the playlist file to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio213922_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // Zero skips the age test, because loadPlaylist only compares ages when maxAge > 0.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }



	/**
	 * <p>Convenience method that returns the current Status of PlaylistManager service by
     * querying the app's shared preferences that hold the service status.</p>
     *
     * @param context A context object to be used for getting the app's shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the preferences are unavailable or no status has been stored
		// yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This file name must match the one used in setStatus, or the reader never sees the stored
        // status.
        SharedPreferences sp = context.getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213922.PlaylistManager", MODE_PRIVATE);
		if ( sp != null ) {
            if ( sp.contains("STATUS") ) { playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
		}
		return playlistStatus;
	}



	/**
	 * <p>Convenience method that returns <code>true</code> if the stored status of the
     * PlaylistManager service is EXPANDING, or <code>false</code> otherwise.</p>
     *
     * @param context A context object to be used. See <code>getStatus(ContextWrapper)</code>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}



   /**
    * Reads the preferences once and checks the single result against both states.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }



    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



	// @formatter:on
	//---------------------------

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * It is never set back to false in this instance, so once set, any later LOAD or EXPAND here
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * The same field holds the file object for both loading and saving. CANCEL and onDestroy mark
	 * it CANCELLED through its state field.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

    private static Playlist currentPlaylist = null;



    /**
     * <p>Sole constructor.</p>
     */
    public Audio213922_PlaylistManager() { super("Audio213922_PlaylistManager"); }



    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, so it already exists before the first queued intent broadcasts anything.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }



    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left unmarked. Otherwise a pending or running
        // loader is set to CANCELLED.
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null && (loader.isRunning() || loader.isPending()) ) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }



	/**
	 * <p>Handles the CANCEL action immediately, before it reaches the queue of
     * <code>onHandleIntent(Intent)</code>.</p>
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so cancellation reaches work already in progress.
		// The CANCEL intent is still handed to super and later hits the empty branch in
		// onHandleIntent.
		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * <p>Processes the LOAD, EXPAND and SAVE actions.
     * See <code>onStartCommand(Intent, int, int)</code> for handling of the
     * CANCEL action.</p>
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
            PlaylistStatus statusToSet;
			String action = intent.getAction();

			// LOADING is stored before the file is read, so isLoadingOrExpanding is true for the
			// whole load.
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent, maxAge is 86,400,000 ms. createLoadIntent passes 0
				// instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name skips the loader and goes straight to ERROR_LOADING.
                if ( filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from three places: the flag, the loader's state, or
                    // the expander's state. An expander left from an earlier EXPAND in this
                    // instance is also checked.
                    if ( !cancelled &&
                    	 (loader == null || !loader.isCancelled()) &&
                         (expander == null || !expander.isCancelled()) ) {
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before sending, so receivers that call
                                // getCurrentPlaylist get the new one.
                                Audio213922_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is whatever loadPlaylist left, such as NOT_FOUND, STALE
                            // or ERROR_LOADING, which lets receivers tell why nothing was loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        statusToSet = PlaylistStatus.CANCELLED_LOADING;
						setStatus(statusToSet);
                        broadcastError(filename, null);
                    }
                }
				else {
                    statusToSet = PlaylistStatus.ERROR_LOADING;
	    			setStatus(statusToSet);
                    broadcastError(filename, null);
                }
            }
            else if ( ACTION_EXPAND.equals(action) ) {
                // EXPAND builds a new playlist under the current playlist's id and title, adds the
                // tracks named by the resource arrays, and copies the playback state across.
                setStatus(PlaylistStatus.EXPANDING);
                statusToSet = PlaylistStatus.UNKNOWN;

                Playlist playlist = null;
                Playlist currentPl = Audio213922_PlaylistManager.getCurrentPlaylist();
                if ( currentPl == null ) {
                    statusToSet = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(statusToSet);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPl.id;
                // A missing extra gives 0 as the resource id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The flag needs the extra set to true and a non-empty filename. A null filename
                // still passes this test, so savePlaylist(playlist, null) runs and ends in
                // ERROR_SAVING with an error broadcast.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                //+try to expand
	            if ( cancelled ) {
                    statusToSet = PlaylistStatus.CANCELLED_EXPANDING;
	    			setStatus(statusToSet);
                    broadcastError(null, currentPl.id);
                    return;
                }
                else if ( currentPl != null ) {
                    Resources res = getResources();
                    if ( res != null ) {
                        expander = new Playlist.PlaylistBuilder(currentPl.id, currentPl.title);
                        if ( expander != null ) {
                            //+resolve title, artist, album, etc descriptions
                            String[] filesToResolve = res.getStringArray(filesResId);
                            String[] titlesToResolve = res.getStringArray(titlesResId);
                            String[] descsToResolve = res.getStringArray(descriptionsResId);
                            String[] typesToResolve = res.getStringArray(trackTypesResId);

                            // Current track, repeat mode, shuffle mode and position are copied
                            // from the current playlist into the builder before the tracks are
                            // added.
                            expander.currentTrack = currentPl.currentTrack;
                            expander.repeatMode = currentPl.repeatMode;
                            expander.shuffleMode = currentPl.shuffleMode;
                            expander.currentPosition = currentPl.currentPosition;
                           	playlist = expander.addTracks(filesToResolve, titlesToResolve, descsToResolve, typesToResolve)
                                                .build();
                        }
                    }
                }
                //+----------------------------
                if ( expander != null && expander.isCancelled() ) {
                    statusToSet = PlaylistStatus.CANCELLED_EXPANDING;
	    			setStatus(statusToSet);
                    broadcastError(null, currentPlaylistId);
                }
                else if ( playlist != null ) {
                    statusToSet = PlaylistStatus.EXPANDED;
					setStatus(statusToSet);
                    // AudioService is told before the broadcast, and before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio213922_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, moving the status to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if ( saveAfterExpanding ) {
                        savePlaylist(playlist, filename);
                    }
				}
                else {
                    statusToSet = PlaylistStatus.ERROR_EXPANDING;
					setStatus(statusToSet);
                    broadcastError(null, currentPlaylistId);
                }
			}
			else if ( ACTION_SAVE.equals(action) ) {
				// SAVE writes whatever currentPlaylist holds at that moment. If it is null, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio213922_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ( ACTION_CANCEL.equals(action) ) {
                // already handled in onStartCommand()
			}
		}
	}



    /**
     * <p>Loads a playlist from the given file. A positive maximum age marks an older file as stale.</p>
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus statusToSet;
		Playlist playlist = null;

		// A new loader replaces the field on every call, so CANCEL and onDestroy reach the one
		// doing the current load.
		loader = new Playlist.PlaylistFile();
		if ( loader != null ) {
			try {
                // now is taken before reading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that is cancelled or has failed yields null here, a failed one with
                // ERROR_LOADING; only the other case goes on to the age check and conversion.
                if ( loader.isCancelled() || loader.hasFailed() ) {
                    if ( loader.hasFailed() ) {
                        statusToSet = PlaylistStatus.ERROR_LOADING;
                        setStatus(statusToSet);
                    }
				}
				else {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // fileAge is 90,000,000, which is greater than maxAge, so the status becomes
                    // STALE and null is returned. A negative age, meaning a timestamp after now,
                    // is also treated as stale.
                    long fileAge = now - loader.timestamp;
					if ( maxAge > 0 && (fileAge < 0L || fileAge > maxAge) ) {
						statusToSet = PlaylistStatus.STALE;
						setStatus(statusToSet);
					}
					else {
                        // Only this branch returns a playlist, and only here is AudioService told
                        // of a load.
                        playlist = loader.getPlaylist(this);
                        statusToSet = PlaylistStatus.FRESH;
						setStatus(statusToSet);
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
                // This handler must come before IOException because FileNotFoundException is a
                // subclass of it. It yields NOT_FOUND instead of ERROR_LOADING.
                statusToSet = PlaylistStatus.NOT_FOUND;
				setStatus(statusToSet);
			} catch (IOException e) {
				e.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
				setStatus(statusToSet);
			}
		}
		return playlist;
	}



	/**
	 * A null playlist or a null or empty filename skips the write. Success returns early after the
	 * SAVED broadcast, and an IOException falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the saving object, which is the one that onDestroy's
			// SAVING check leaves alone.
			loader = new Playlist.PlaylistFile(playlist);
			if ( loader != null ) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}



	/**
	 * Updates the field and the preferences together. commit() writes synchronously, so once this
	 * returns, getStatus in other components sees the new value.
	 */
	private void setStatus ( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213922.PlaylistManager", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}



    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers set it before calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) { broadcast.putExtra(EXTRA_FILENAME, filename); }
        if ( playlistId != null ) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcaster.sendBroadcast(broadcast);
    }
}

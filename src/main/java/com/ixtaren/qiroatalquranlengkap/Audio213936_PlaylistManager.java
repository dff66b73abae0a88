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

public class Audio213936_PlaylistManager extends IntentService {

    /**
     * Action strings for starting the service.
     */
    private static final String ACTION_LOAD = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.action.CANCEL";

    /**
     * Action strings for broadcasting that the requested operation has finished.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys to specify relevant info for loading and saving playlists to file.
     */
    public static final String EXTRA_PLAYLIST_FILENAME = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME";		// used for load, save, and error
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";	// used for load
    public static final String EXTRA_TRACK_FILES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID";			// used for expand
    public static final String EXTRA_TRACK_TITLES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID";		// used for expand
    public static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	// used for expand
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";	// used for expand
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	// used for expand
    public static final String EXTRA_PLAYLIST_ID = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID";		// used for loaded, expanded, and error
    private static final String EXTRA_STATUS = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS";		// used for not loaded and error

    /**
     * Current file load, expand or save state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREF_FILE = "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Objects used for loading and expanding.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Variables used for broadcasting when operation completes.
     */
    private LocalBroadcastManager broadcastManager;
  
    /**
     * Most recently loaded or expanded Playlist object.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist list){
        loadedPlaylist = list;
    }

    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    public Audio213936_PlaylistManager() {
        super("Audio213936_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If list is still loading, stop loading it.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.State.CANCELLED;

        // If list is still expanding, stop expanding it.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this request is to cancel any processes...
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is checked by both the load and expand branches, so it also stops work
            // that has not started yet, not only the current loader or expander.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // If this request is to load a playlist...
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get needed parameters from the Intent.
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // 86400000 ms is 24 hours. createLoadIntent passes 0 instead, and a maxAge of 0 or
                // less turns off the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra(Audio213936_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);  // default maxAge is 24 hours

                // If Intent filename is empty...
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Attempt to load the list. Returns null if not found, stale, cancelled or on error.
                final Playlist list = loadPlaylist(filename, maxAge);

                // If neither the request, the loader nor the expander was cancelled...
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (list != null) {
                    /* If list is fresh, send broadcast to notify. */
                        if (list != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast is sent, so
                            // receivers that call getLoadedPlaylist see the new list.
                            loadedPlaylist = list;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                    /* If playlist was not loaded but not cancelled either (i.e. stale, not found or error),
                       notify the current status. */
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status was set by loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING,
                        // so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            // If this request is to expand a playlist...
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the most recently loaded or expanded list held in the
                // static field, never on a list named in the intent, so a load must come first.
                final Playlist listToExpand = loadedPlaylist;

                /* Need to have something to expand so if not ready, return error status. */
                if (listToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                /* Otherwise, it is ready to expand so get needed parameters from the Intent. */
                final String playlistID = listToExpand.id;
                // All four resource IDs must be provided: the default of 0 is not a valid
                // resource, and getStringArray throws Resources.NotFoundException for it.
                final int trackFilesResID = intent.getIntExtra(EXTRA_TRACK_FILES_RES_ID, 0);
                final int trackTitlesResID = intent.getIntExtra(EXTRA_TRACK_TITLES_RES_ID, 0);
                final int trackDescriptionsResID = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                // Save afterwards only if requested and the filename is not empty.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedList = null;

                // If the request was cancelled, report it; otherwise expand the playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (listToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(listToExpand.id, listToExpand.title);
                        // If expander was constructed properly...
                        if (expander != null) {
                            String[] trackFiles = resources.getStringArray(trackFilesResID);
                            String[] trackTitles = resources.getStringArray(trackTitlesResID);
                            String[] trackDescriptions = resources.getStringArray(trackDescriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            // Set expander's preferences.
                            expander.shuffleMode = listToExpand.shuffleMode;
                            expander.currentPosition = listToExpand.currentPosition;
                            expander.repeatMode = listToExpand.repeatMode;
                            expander.currentTrack = listToExpand.currentTrack;
                            expandedList = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // If playlist was cancelled...
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                // Otherwise, it didn't get cancelled, but was it successful?
                if (expandedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedList);
                    if (expandedList != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded list replaces the static playlist before the broadcast, for
                        // the same reason as in the load branch.
                        loadedPlaylist = expandedList;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    /* Save the newly-expanded playlist. */
                    if (save)
                        savePlaylist(expandedList, filename);

                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
            // If this request is to save a playlist...
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                // If nothing has been loaded or expanded yet, the static playlist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }

            // If this request is to cancel any processes...
            if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

    /**
     * Attempt to load the requested playlist file. Returns null if not found, stale, cancelled or
     * on error. If successful, status is set to FRESH. If stale, status is set to STALE. If not
     * found, status is set to NOT_FOUND.
     *
     * @return              The loaded Playlist object, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist list = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Check file age; a stale file yields no Playlist.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Don't want to return an object if cancelled.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: now = 10000, timestamp = 3000, so fileAge = 7000. With maxAge =
                        // 5000 the file is STALE; with maxAge = 0 it is loaded regardless. A
                        // timestamp later than now gives a negative age, which is also treated as
                        // stale.
                        final long fileAge = now - loader.timestamp;
                        if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))   // negative ages also count as stale
                            setStatus(PlaylistStatus.STALE);
                        else {   // if file is fresh...
                            list = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(list);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return list;
    }

    /**
     * Attempt to save the requested playlist file. If successful, status is set to SAVED.
     * Otherwise status is set to ERROR_SAVING and an error is broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {
        // If playlist or filename is null or empty...
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Otherwise, attempt to save it as a file.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a later cancel or onDestroy acts on this save loader, not
        // on the previous load.
        loader = new Playlist.PlaylistFile(list);

        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the current status in SharedPreferences so other classes can access it.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;

        // Store new status in shared preferences.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, st.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // runs. This method is called from the worker thread, so the wait does not block
                // the UI.
                editor.commit();
            }
        }
    }

    /**
     * Recalls the given PlaylistStatus from SharedPreferences so other classes can access it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read status from shared preferences.
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Returns true if the current status of this class indicates it is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy because expansion works on the loaded list and replaces it.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here too because an expand request may save the list once it is done.
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Produces an Intent which can be used to start an action to load a playlist from file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio213936_PlaylistManager.ACTION_LOAD, null,
                context, Audio213936_PlaylistManager.class);
        loadIntent.putExtra(Audio213936_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
        loadIntent.putExtra(Audio213936_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);  // 0 means always load, no matter how stale
        return loadIntent;
    }

    /**
     * Broadcasts an ACTION_BROADCAST_ERROR message with the current status, and with the given
     * filename and playlistID Strings as extras if they aren't null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
    }

    /**
     * Returns the constant string which prefixes this service's action names.
     *
     * @return              A string representing the prefix for actions
     */
    public static String getActionPrefix() {
        // This matches the start of the ACTION_ and broadcast action strings only. The EXTRA_ keys
        // use a different prefix, so this prefix does not match them.
        return "com.ixtaren.qiroatalquranlengkap.Audio213936.PlaylistManager.";
    }

}

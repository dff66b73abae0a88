/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a full playlist from string-array resources on top of the current
 * one. SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a field
 * and in private shared preferences, so other components can read it through the static helpers,
 * and results go out as local broadcasts. A CANCEL start command cancels the running loader or
 * builder from the main thread.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213917_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread. It holds the file object of the latest load or save.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the latest expansion. It is cancelled from the main thread on CANCEL or on
     * destroy.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL, and nothing here resets it, so any later intent handled by the same
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest status. setStatus also copies it into shared preferences, and error broadcasts carry
     * its name.
     */
    private volatile PlaylistStatus status;

    public Audio213917_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio213917_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // While the status is SAVING, the loader is left alone, so a save in progress continues.
        // Otherwise a pending or running load is marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here, on the main thread, because queued intents only reach
        // onHandleIntent after the current one finishes. It flags cancellation, cancels the loader
        // and builder, and stops the service.
        if(intent != null && "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day. createLoadIntent passes 0, which turns the age
            // check in loadPlaylist off.
            long maxAge = intent.getLongExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
            // A missing or empty filename fails at once. The error broadcast carries the filename
            // only when it is not null.
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so even a playlist loaded before
                // CANCEL is dropped and reported as CANCELLED_LOADING.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist == null)
                {
                    // The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // travels with this broadcast so receivers can tell why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is replaced only on success and before the broadcast, so
                    // receivers calling getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else
        if("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist kept by an earlier LOAD or EXPAND, or one set
            // through setCurrentPlaylist.
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            int filesResId = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // An empty filename turns saving off. A null filename does not, and savePlaylist then
            // rejects it and reports ERROR_SAVING.
            if(!"".equals(filename))
                saveAfterExpanding = intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if(expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // Current track, modes and position are copied from the source playlist,
                        // so the expanded playlist keeps the playback state.
                        expander.currentTrack = sourcePlaylist.currentTrack;
                        expander.repeatMode = sourcePlaylist.repeatMode;
                        expander.shuffleMode = sourcePlaylist.shuffleMode;
                        expander.currentPosition = sourcePlaylist.currentPosition;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
            }
            // The builder's cancellation is checked before its result, so a cancelled build is
            // reported as cancelled even when it produced a playlist.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if(expandedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the broadcast and before any
                // save.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and then to SAVED or ERROR_SAVING.
                if(saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
        } else
        if("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. With none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME"));
        } else
        if("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.CANCEL".equals(action))
            ;
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                // The time is taken before the file is read, so a slow load does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less turns the check off. A timestamp in the future gives a
                    // negative age and counts as stale. For example, with a one-day limit, a file
                    // saved 25 hours ago has an age above maxAge, so the playlist stays null and
                    // the status becomes STALE.
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else
                if(loader.hasFailed())
                {
                    // Only a failed load reaches this. A load that is cancelled without failing
                    // sets no status here, so LOADING stays until onHandleIntent reports
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // error report below.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error report. An IOException falls through to it.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // The stored status is what getStatus reads from other components. commit writes
        // synchronously, so the value is stored by the time setStatus returns.
        SharedPreferences preferences = getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status stored by setStatus. With nothing stored, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as loading too, so callers wait for either step.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // Both steps write or rebuild the current playlist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.LOAD", null, context, Audio213917_PlaylistManager.class);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes the load accept a file of any age.
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Error broadcasts always carry the current status name. The filename and playlist ID are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of every action and broadcast name used here, but not the extra keys,
     * which use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.";
    }
}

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
 * Loads, expands and saves playlists on the IntentService worker thread, reporting results as
 * local broadcasts and mirroring the status into shared preferences.
 */
public class Audio213917_PlaylistManager extends IntentService
{

    /**
     * Static so that activities and other components read the same playlist as the service.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;

    public Audio213917_PlaylistManager()
    {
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
        // A pending save is left running; only a load or expansion in progress is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int i, int j)
    {
        // CANCEL is handled here instead of in onHandleIntent, because queued intents would only
        // be reached after the running one finishes.
        if(intent != null && "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, i, j);
    }

    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String s = intent.getAction();
        if("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            String s1 = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME");
            // Defaults to 86,400,000 ms, which is 24 hours; createLoadIntent passes 0, which turns
            // the age check off.
            long l = intent.getLongExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            // A missing or empty filename is reported as a load error without touching storage.
            if(s1 == null || "".equals(s1))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s1, null);
            } else
            {
                Playlist playlist = loadPlaylist(s1, l);
                // Cancellation is checked after the load, since loadPlaylist returns null whether
                // it was cancelled or failed.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s1, null);
                } else
                if(playlist == null)
                {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", s1);
                    broadcastManager.sendBroadcast(intent2);
                } else
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // The current playlist is replaced only after a successful load.
                    currentPlaylist = playlist;
                    intent1.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", s1);
                    intent1.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
            }
        } else
        if("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist1 = currentPlaylist;
            if(playlist1 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String s2 = playlist1.id;
            int j = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
            int k = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
            int i1 = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int j1 = intent.getIntExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s4 = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME");
            boolean flag1 = false;
            // Saving after expansion requires a non-empty filename; a null filename still lets the
            // flag be read.
            if(!"".equals(s4))
                flag1 = intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist3;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist1.id);
                return;
            } else
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.title);
                    if(expander != null)
                    {
                        // Resource IDs default to 0, and getStringArray throws on an ID that does
                        // not exist.
                        String as[] = resources.getStringArray(j);
                        String as1[] = resources.getStringArray(k);
                        String as2[] = resources.getStringArray(i1);
                        String as3[] = resources.getStringArray(j1);
                        expander.currentTrack = playlist1.currentTrack;
                        expander.repeatMode = playlist1.repeatMode;
                        expander.shuffleMode = playlist1.shuffleMode;
                        expander.currentPosition = playlist1.currentPosition;
                        playlist3 = expander.addTracks(as, as1, as2, as3).build();
                    } else
                    {
                        playlist3 = null;
                    }
                } else
                {
                    playlist3 = null;
                }
            }
            // The expander's own cancel flag is checked as well, because a cancel can arrive
            // during addTracks.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s2);
            } else
            if(playlist3 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s2);
            } else
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist3);
                if(playlist3 != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist3;
                    intent1.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                // Saving runs after the EXPANDED broadcast, so receivers may see EXPANDED before
                // SAVING.
                if(flag1)
                    savePlaylist(playlist3, s4);
            }
        } else
        if("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.SAVE".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME"));
        } else
        if("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.CANCEL".equals(s))
            ;
    }

    /**
     * Returns null on failure, cancellation or staleness; the reason is left in status.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // The age is measured from just before the load; a timestamp in the future,
                    // which gives a negative age, also counts as stale.
                    long l2 = l1 - loader.timestamp;
                    // For example, with a limit of 86,400,000 a file saved 25 hours earlier is
                    // stale.
                    if(l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else
                if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or an empty filename falls through to ERROR_SAVING together with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if(playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy's check skips cancelling while status is
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * commit() writes synchronously, so other components reading through getStatus see the new
     * value right away.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status that was saved; it stays in place after the service stops, so a value like
     * LOADING may be out of date.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // An expansion also counts as loading.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.action.LOAD", null, context, com.ixtaren.qiroatalquranlengkap.Audio213917_PlaylistManager.class);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The filename and playlist ID are added only when they are non-null; the status is always
     * included.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        return "com.ixtaren.qiroatalquranlengkap.Audio213917.PlaylistManager.";
    }
}

/*
 * Keeps a map of cached audio items for one named cache file at a time. It drives background
 * services that download audio files, save and load that map, and record downloads in other files'
 * maps, and it relays their local broadcasts as its own. Requests arrive as start intents in
 * onStartCommand or as direct calls through the binder, and each changes item state in cacheMap,
 * whose status listener rebroadcasts the change and stamps lastChangeTime. Each queued download
 * raises activeDownloads and keeps the service in the foreground; result broadcasts lower the
 * count, and at zero pending changes are saved and the notification removed. savingFileName and
 * loadingFileName stop a second saver or loader from starting for a name already in progress.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusDialog {
    /**
     * Name of the private preferences file that holds one "notfound_<name>" flag per cache file;
     * markNotFound writes the flags and mergeCache reads them.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Keys (source URIs) of downloads this service started or saw reported as downloading. The set
     * is created lazily and set back to null whenever a removal leaves it empty, so every reader
     * must allow for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each download queued in startDownload and lowered by the downloader and
     * updater result receivers. It is clamped at 0, and each drop to 0 saves pending changes and
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Name a saver is running for, or "" when none is. startSaver refuses to start a second saver
     * for the same name until a SAVED, CANCELLED or ERROR reply for it clears this field.
     */
    private String savingFileName;
    /**
     * Name a loader is running for, or "" when none is. startLoader refuses a second load of the
     * same name until a loader reply clears it; merge loads from mergeCache never set it.
     */
    private String loadingFileName;
    /**
     * Name of the cache file that cacheMap belongs to. It starts as "", which changeCache treats
     * as having no current file.
     */
    private String currentFileName = "";
    /**
     * Name whose load waits for the running save to finish. Any saver reply starts its loader and
     * clears it, and startLoader clears it when that name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Compared with lastSaveTime by hasUnsavedChanges; for example, a status change at 5000 ms
     * after a save reply at 4000 ms counts as unsaved. Both start at 0, so nothing counts as
     * unsaved before the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so only
     * receivers in this process see them.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Reports file deletions made by the map: success becomes a DELETED broadcast with the key and
     * path, failure an ERROR broadcast carrying the key and a message that names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success)
                AudioCacheService.this.broadcastDeleted(key, path);
            else
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created by this field initializer before onCreate runs. It is replaced by onCreate when it
     * is null or EMPTY, replaced by switchTo and the merge-load reply, and set to null in
     * onDestroy, which is why each public accessor checks it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private StatusDialog.StatusListener externalListener;
    /**
     * Attached to every map that becomes current. For each item change it stamps lastChangeTime,
     * broadcasts STATUS_CHANGE with the state name and the item key, and then passes the change on
     * to externalListener when one is set.
     */
    private StatusDialog.StatusListener statusListener = new StatusDialog.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState state) {
            // Stamping here is what makes any item change count as unsaved work for
            // hasUnsavedChanges and saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.STATUS", state.name());
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);

            if (externalListener != null)
                externalListener.onStatusChanged(fileName, state);
        }
    };

    /**
     * Static registry of maps keyed by cache file name, shared by all instances of the service and
     * created on the first registration. findMap reads it, and the merge-load reply removes merged
     * names from it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Ignores a null or empty name. Otherwise a null map removes that name's entry and a non-null
     * map replaces it; for example, registerMap("a", null) drops "a" from the registry.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap findMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Asks AudioCacheLoader to load fileName with MERGE_AND_DELETE, and the loader receiver merges
     * the result into the current map. The request is skipped when the name is flagged "notfound_"
     * in preferences or is the current file. fileName must not be null, since its length is read
     * first.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            // Skip cache files already known to be missing
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            // The current file's map is already cacheMap, so that name is never loaded for
            // merging.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME", fileName);
                intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Flags the name so that later mergeCache calls skip it. apply() writes the change to disk
     * asynchronously, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes fileName current. If no map is registered under it, a fresh map is built, optionally
     * merged with the old one, registered and then filled by starting a loader. Otherwise the
     * registered map is reused, its listeners are set again because onDestroy clears them, and the
     * current map is optionally merged into it. currentFileName changes last in both cases.
     */
    private void switchTo(String fileName, boolean mergeCurrent) {
        AudioCacheMap newMap = findMap(fileName);
        if (newMap == null) {
            AudioCacheMap oldMap = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (mergeCurrent && oldMap != null)
                cacheMap.merge(oldMap);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);
            // The map is registered before the loader starts. When the LOADED reply calls switchTo
            // again, findMap returns this same map, so it is kept and not merged with itself.
            startLoader(fileName);
        } else {
            newMap.mapListener = mapListener;
            newMap.statusListener = statusListener;
            if (mergeCurrent && cacheMap != null && newMap != cacheMap)
                newMap.merge(cacheMap);
            cacheMap = newMap;
        }
        currentFileName = fileName;
    }

    /**
     * Does nothing for an empty name or the current name. When no file is current yet, it switches
     * with merging, so items gathered before any file was chosen carry over. Otherwise, for
     * example when moving from "a" to "b", the map is registered and saved under "a", and then "b"
     * is switched to without merging.
     */
    public final void changeCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchTo(fileName, true);
                    return;
                }
                // Registering first keeps the old map reachable through findMap under its own name
                // after cacheMap moves to the new file.
                registerMap(currentFileName, cacheMap);
                save(currentFileName);
            }
            // Also reached when cacheMap is null, in which case nothing is registered or saved
            // under the old name.
            switchTo(fileName, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the static directory that every AudioCacheMap uses, which is "audio" under the
        // app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. "audio_cache" is the channel id
        // that getNotificationBuilder uses; it is created quiet, hidden on the lock screen and
        // without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally made a map already; this only replaces a null map or
        // the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);

        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null, so a second
        // onCreate cannot register it twice. onDestroy unregisters each one and sets its field
        // back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with "" means no saver is treated as running, so the first startSaver
                // call is not blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtaren.qiroatalquranlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixtaren.qiroatalquranlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Expects a non-null intent that carries an action. START and SET_ITEM only have the effect of
     * starting the service. START_NOT_STICKY tells the system not to recreate the service after
     * killing it while no start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.ixtaren.qiroatalquranlengkap.AudioCache.action.START")) {}
        else if (action.equals("com.ixtaren.qiroatalquranlengkap.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME");
            // A missing FILENAME falls back to the current file. If both are empty, startSaver
            // rejects the empty name and nothing is saved.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last saver reply.
            if (!onlyIfChanged || hasUnsavedChanges())
                save(fileName);
        } else if (action.equals("com.ixtaren.qiroatalquranlengkap.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoader(fileName);
        } else if (action.equals("com.ixtaren.qiroatalquranlengkap.AudioCache.action.SET_ITEM")) {}
        else if (action.equals("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DOWNLOAD")) {
            String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", false);
            // This PendingIntent is sent once the file is known to be available, either at once
            // when it is already cached or when the download reply arrives.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT");
            startDownload(fromPath, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.ixtaren.qiroatalquranlengkap.AudioCache.action.DELETE")) {
            String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI");
            deleteCachedFile(fromPath);
        }
        return START_NOT_STICKY;
    }


    /**
     * True only when an item change is newer than the last SAVED reply; with both times at 0 it is
     * false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Saves under the current file name; while that name is "", startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }
    private void save(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The saver intent carries only the name, so the map is registered under that name first,
     * where findMap can return it. A second save of the name already being saved is dropped.
     * ContextCompat uses startForegroundService on API 26 and later.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME", fileName);

            savingFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Refuses null, empty, or the name already loading. Loading the name that was waiting for a
     * save also clears the wait, so the saver reply does not start it a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME", fileName);

            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * The set ignores duplicates, so recording the same key from startDownload and again from the
     * DOWNLOADING broadcast keeps a single entry.
     */
    private void addPending(String path) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(path);
    }
    final boolean isPending(String path) {
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }
    /**
     * Downloads without overwrite, autoplay or a PendingIntent, with the same return value as
     * startDownload.
     */
    public final boolean requestDownload(String path) {
        return startDownload(path, false, false, null);
    }

    /**
     * Built once and reused, so the foreground notification and later progress updates share one
     * builder. It is ongoing and only alerts once, on the "audio_cache" channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already cached or newly queued, and false for
     * a null map, a null or empty key, or caching disabled. A cached file is set READY, announced
     * with ALREADY_IN_CACHE and its PendingIntent sent without downloading. A queued download
     * raises activeDownloads, enters the foreground, sets QUEUED, stores a generated path and
     * starts FileDownloader.
     */
    public final boolean startDownload(String fromPath, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(fromPath))
            return true;

        if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
                // A file counts as cached only when the key is registered and the file exists at
                // its stored path; a registered key whose file is missing falls through and is
                // downloaded again.
                if (!overwrite && cacheMap.isRegistered(fromPath)) {
                    // File already cached
                    String path = cacheMap.getPath(fromPath);
                    if (new File(path).exists()) {
                        cacheMap.setState(fromPath, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", fromPath);
                        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        if (autoplay && pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent can no longer be sent, and autoplay is
                                // then silently skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        return true;
                    }
                }
                // When caching is disabled nothing is queued and the call returns false.
                if (PlaybackPrefs.isCacheEnabled()) {
                    // Only a queued download raises the active count and enters the foreground;
                    // the downloader and updater result broadcasts lower the count again.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    // Every queued download uses the same notification id, so there is only ever
                    // one download notification, which PROGRESS broadcasts update.
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setState(fromPath, CacheItem.CacheState.QUEUED);

                    File to = new File(cacheMap.getDirectory());
                    // mkdirs creates the cache directory and any missing parents, and does nothing
                    // when it already exists.
                    to.mkdirs();

                    String toPath = cacheMap.generatePath(fromPath);
                    // The generated path is stored in the map before the downloader starts, and
                    // TO_PATH is then read back from the map.
                    cacheMap.setPath(fromPath, toPath);

                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", fromPath);
                    downloader.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TO_PATH", cacheMap.getPath(fromPath));
                    downloader.putExtra("com.ixtaren.qiroatalquranlengkap.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file, so the result receiver can
                    // tell whether it still belongs to cacheMap after a file switch.
                    downloader.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloader.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null)
                        downloader.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT", pendingIntent);

                    downloader.putExtra("com.ixtaren.qiroatalquranlengkap.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloader.putStringArrayListExtra("com.ixtaren.qiroatalquranlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloader);

                    // Recording the key after the service starts makes repeated requests for it
                    // return true early through isPending.
                    addPending(fromPath);
                    return true;
                }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by sending CANCEL to FileDownloader. Nothing
     * is changed here; the CANCELLED broadcast that follows sets the state and lowers
     * activeDownloads.
     */
    public final void cancelDownload(String fromPath) {
        if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromPath);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.ixtaren.qiroatalquranlengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", fromPath);
                cancel.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true when caching is enabled and the key is registered, even when its path is empty
     * or the later deletion fails. An existing file is deleted in the background by
     * FileDeleteTask, whose callback clears the flag, sets READY and broadcasts DELETED, or
     * broadcasts ERROR. A missing file only has its flag cleared and READY set, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromPath) {
        if (cacheMap != null && fromPath != null && fromPath.length() > 0 && PlaybackPrefs.isCacheEnabled() && cacheMap.isRegistered(fromPath)) {
            final String path = cacheMap.getPath(fromPath);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setFlagged(fromPath, false);
                                cacheMap.setState(fromPath, CacheItem.CacheState.READY);

                                broadcastDeleted(fromPath, path);
                            } else {
                                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cacheMap.setFlagged(fromPath, false);
                    cacheMap.setState(fromPath, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(key);
        else
            return CacheItem.empty();
    }
    /**
     * Like the other pass-throughs below, this gives false or does nothing once onDestroy has set
     * cacheMap to null.
     */
    public final boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.isInCache(key);
        return false;
    }
    public final boolean isRegistered(String key) {
        if (cacheMap != null)
            return cacheMap.isRegistered(key);
        return false;
    }
    public final void setFlagged(String key, boolean flagged) {
        if (cacheMap != null)
            cacheMap.setFlagged(key, flagged);
    }
    public final void setCount(String key, int count) {
        if (cacheMap != null)
            cacheMap.setCount(key, count);
    }
    public final void setState(String key, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }
    /**
     * A key gives its item's file, a stored item path (CacheItem.path) its file in the cache
     * directory. Without a map an empty path is returned instead of null.
     */
    public final String getPath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    /**
     * Unregisters the receivers, saves pending changes, and only then detaches and drops cacheMap,
     * because saveIfChanged reads cacheMap. Clearing savingFileName lets this last save start. Its
     * SAVED reply is no longer received, since the saver receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map still held in the static registry from calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Downloader results are tagged with the cache file they were started for. A result updates
     * cacheMap when that tag is the current file or when cacheMap reports the key as in cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            // DOWNLOADING is tested with a plain if before the else-if chain begins, but an intent
            // carries only one action, so at most one branch runs.
            if ("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || cacheMap.isInCache(fromPath)) {
                        String toPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.TO_PATH");
                        cacheMap.setState(fromPath, CacheItem.CacheState.DOWNLOADING);
                        // Recording the key here means its later result will lower
                        // activeDownloads, even for a download started before a file switch.
                        addPending(fromPath);
                        broadcastDownloading(fromPath, toPath);
                    }
                }
            }
            if ("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || cacheMap.isInCache(fromPath)) {
                        String toPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.TO_PATH");
                        cacheMap.setFlagged(fromPath, true);
                        cacheMap.setState(fromPath, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be worked out before the key is removed from pendingDownloads,
                        // because isPending is false once the key is gone.
                        boolean decrement = isCurrentFile || isPending(fromPath);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromPath, toPath);
                        if (decrement) {
                            activeDownloads--;
                            // Clamping at 0 absorbs extra decrements. The last download to finish
                            // saves pending changes and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download tagged with another cache file, AudioCacheUpdater is asked to
                    // record it in that file's map. The forwarded intent carries all the original
                    // extras plus the file name, KEY and PATH. This also runs when cacheMap
                    // handled the key above.
                    if (!isCurrentFile) {
                        // Download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromPath != null && !fromPath.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent intentToForward = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intentToForward.putExtras(intent.getExtras());
                            intentToForward.putExtra("com.ixtaren.qiroatalquranlengkap.extra.AUDIO_CACHE_FILENAME", fileName);
                            intentToForward.putExtra("com.ixtaren.qiroatalquranlengkap.extra.KEY", fromPath);
                            intentToForward.putExtra("com.ixtaren.qiroatalquranlengkap.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentToForward);
                        }
                    }
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || cacheMap.isInCache(fromPath)) {
                        // Both sizes default to 0 and are narrowed to int for setProgress.
                        long progressBytes = intent.getLongExtra("com.ixtaren.qiroatalquranlengkap.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixtaren.qiroatalquranlengkap.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.TO_PATH");

                        // Keeps the text after the last '/', otherwise after the last '\\',
                        // otherwise the whole path. For example, "/data/audio/001.mp3" gives
                        // "001.mp3" and "a\\b.mp3" gives "b.mp3".
                        String toFile = "";
                        if (toPath != null) {
                            int pos;
                            if ((pos = toPath.lastIndexOf('/')) >= 0
                                    || (pos = toPath.lastIndexOf('\\')) >= 0)
                                toFile = toPath.substring(pos + 1);
                            else
                                toFile = toPath;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(toFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Using the id passed to startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || cacheMap.isInCache(fromPath)) {
                        // The state is set to CANCELLED for any matching key, but the count is
                        // lowered only for the current file or a pending key, as in the DOWNLOADED
                        // branch.
                        cacheMap.setState(fromPath, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromPath)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromPath);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentFile || cacheMap.isInCache(fromPath)) {
                        // An error is recorded in the item's state before any broadcast goes out,
                        // so STATUS_CHANGE precedes the ERROR broadcast.
                        cacheMap.setState(fromPath, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.ERROR_MESSAGE");
                        // A message from the downloader is sent with the key in the file extra;
                        // without one a generic error with an empty file is sent.
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(fromPath, errorMessage);
                        else
                            broadcastError();
                        if (isCurrentFile || isPending(fromPath)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromPath);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a reply for the name in savingFileName counts; replies for other names are ignored.
     * Each of the three outcomes clears savingFileName and then starts the load that was waiting
     * for this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtaren.qiroatalquranlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the reply time makes hasUnsavedChanges false until the next item
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for both normal loads from startLoader and merge loads from mergeCache, told
     * apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtaren.qiroatalquranlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge reply: a map registered under another name has its listeners set,
                    // takes the current map merged into it, becomes cacheMap and is registered
                    // under the current name. The source file is then deleted from private
                    // storage, flagged not found, and removed from the registry, and LOADED is
                    // broadcast. Nothing happens when no map is registered under the name.
                    if (intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.extra.MERGE_AND_DELETE", false)) {
                        boolean broadcastLoaded = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap newMap = findMap(fileName);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.mapListener = mapListener;
                                    newMap.statusListener = statusListener;

                                    if (newMap != cacheMap && cacheMap != null)
                                        newMap.merge(cacheMap);

                                    cacheMap = newMap;
                                    registerMap(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion result is ignored.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // The flag stops later mergeCache calls from loading this file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);
                                broadcastLoaded = true;
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null)
                                        cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (broadcastLoaded) {
                            // Stamping a change makes the merged content count as unsaved, so the
                            // next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Only the current file's reply switches maps. switchTo finds the
                        // registered map, which is cacheMap itself after a load started by
                        // switchTo, so no merge takes place.
                        if (fileName.equals(currentFileName)) {
                            switchTo(fileName, true);

                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // Its load is over all the same, so that name can be loaded again.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME");
                // Cancellations of merge loads never match loadingFileName, so they are ignored
                // here.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME");
                // A missing merge source is flagged so mergeCache does not request it again; no
                // broadcast is sent for it.
                if (intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME");
                // Merge-load errors are ignored. Because merge loads never set loadingFileName,
                // leaving the field untouched is consistent.
                if (!intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater are keyed by the KEY extra. Only keys still pending lower
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtaren.qiroatalquranlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    String path = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixtaren.qiroatalquranlengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // The same autoplay handling as in the downloader's DOWNLOADED
                                // branch, applied to downloads recorded in another file's map.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(fromPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast whether or not the key is pending; only the
                        // counting differs between the two branches.
                        broadcastDownloaded(fromPath, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not one of this service's pending downloads
                        broadcastDownloaded(fromPath, path);
                    }
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast and only release the key's share
                // of activeDownloads.
                String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isPending(fromPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixtaren.qiroatalquranlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isPending(fromPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Like every helper below, this sends a local broadcast with CATEGORY_DEFAULT, carrying the
     * source key in FROM_URI and the local file in TO_PATH.
     */
    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", from);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", from);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both saver and loader cancellations, which share one action, so receivers can only
     * tell them apart by FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FROM_URI", key);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE and no message, so receivers cannot tell which item or cache file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * FILE holds whatever the caller passes: the item key for deletions and download errors.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixtaren.qiroatalquranlengkap.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
}

package com.ixtaren.qiroatalquranlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache index file other than the current one: SET_DOWNLOADED
 * marks KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's), writes that file, and reports SAVED or ERROR by local broadcast with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.ixtaren.qiroatalquranlengkap.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Any other action is ignored and nothing is broadcast.
		if (!"com.ixtaren.qiroatalquranlengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
			return;
		String key = request.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.findMap(fileName);
			// Without a registered map the file's entries are read first, so the write keeps them;
			// a missing file starts empty.
			if (map == null) {
				map = new AudioCacheMap(null);
				if (file.exists())
					map.read(file);
			}
			// Setting a different path deletes the file recorded for the key before.
			map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
			map.setFlagged(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// Written even when no value changed.
			map.write(file);
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied back, so receivers get KEY, PATH and the autoplay extras
		// whatever the result.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

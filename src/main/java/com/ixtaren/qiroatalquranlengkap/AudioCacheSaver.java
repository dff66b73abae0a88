package com.ixtaren.qiroatalquranlengkap;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache index file in the
 * app's files, in the foreground, and reports SAVED, CANCELLED (no such map) or ERROR by local
 * broadcast with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA = "com.ixtaren.qiroatalquranlengkap.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Enters the foreground, as a service started with startForegroundService must, on the cache's channel. */
	static void startForeground(Service service, int id) {
		// From Android O a builder needs a channel id; older builders take none.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(service, "audio_cache") : new Notification.Builder(service);
		service.startForeground(id, builder.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Entered on creation, before any intent is handled.
		startForeground(this, R.id.audio_cache_saver_notification);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String fileName = request.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(fileName);
		// With no registered map there is nothing to save: the file is left as it is, and this is
		// reported as CANCELLED, not as an error.
		String result = map == null ? "CANCELLED" : "SAVED";
		try {
			if (map != null)
				map.write(getFileStreamPath(fileName));
		} catch (Exception e) {
			// A failed write is reported, not thrown, so every request still gets a broadcast.
			result = "ERROR";
		}
		Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is passed on.
		intent.putExtra(EXTRA + "FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

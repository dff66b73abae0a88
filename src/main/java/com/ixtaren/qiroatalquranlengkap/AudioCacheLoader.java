package com.ixtaren.qiroatalquranlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache index file FILENAME from the app's files into a new map, registers it with
 * AudioCacheService under that name, and reports LOADED, FILE_NOT_FOUND or ERROR by local
 * broadcast with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = "com.ixtaren.qiroatalquranlengkap.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String fileName = request.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		try {
			// A fresh map with no listener: reading fires no delete callbacks, and a failed read
			// registers nothing.
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(getFileStreamPath(fileName));
			AudioCacheService.registerMap(fileName, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			result = "ERROR";
		}
		// The result is the action's last segment, e.g. ".broadcast.LOADED".
		Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		// Only passed through; when absent it is sent as false.
		intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

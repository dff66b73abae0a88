package com.ixtaren.qiroatalquranlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: adds it to the media store in
 * the shared folder for that kind of sound, copies the track there (a bundled asset, or a remote
 * file downloaded over HTTP) and makes it the default. Reports RINGTONE_SET, or ERROR with the message
 * to show (ERROR_MESSAGE), by local broadcast. A live stream can't be set.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.ixtaren.qiroatalquranlengkap.SetRingtoneService.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra, the track is set as the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// The shared folder, the media store's flag and the name of each kind of sound
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.Media.IS_RINGTONE;
		String typeName = getString(R.string.ringtone);
		// Any type other than notification or alarm is treated as a ringtone.
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
			typeName = getString(R.string.notification_sound);
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
			typeName = getString(R.string.alarm_sound);
		}

		if (item.type.isLiveStream()) {
			sendError(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}
		// MEDIA_MOUNTED excludes read-only mounts, so the store is writable past this point.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
			return;
		}
		// The track's stream is closed on every path, including failures.
		try (InputStream track = open(item, folder)) {
			// The uri's last segment names the new file and supplies the extension that the MIME
			// type comes from.
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// An unknown extension is stored as audio/mpeg.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(flag, true);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			File file = null;
			// Before Q, the app writes the file itself at the path recorded in DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the shared folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The result is ignored: if the folder can't be made, FileOutputStream throws and
				// the error is broadcast.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			ContentResolver resolver = getContentResolver();
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert returns null when it refuses the row; nothing has been copied at that point.
			if (uri == null) {
				throw new IOException("The media store did not take " + name);
			}
			// copy closes this output stream but leaves the track stream to the try above.
			copy(track, file == null ? resolver.openOutputStream(uri) : new FileOutputStream(file));
			// Changing the default needs permission to write settings. Without it this throws a
			// SecurityException, which the catch below reports.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// The track could not be had, or the media store or the settings refused it.
			sendError(getString(R.string.unable_to_set_sound, typeName));
			// Returning here ensures RINGTONE_SET is sent only when every step succeeded.
			return;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
	}

	/** The track's content: an asset in the playlist's folder (as the screens open it), or a remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Without a folder, the asset is looked up at the root of the assets.
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		int code = connection.getResponseCode();
		// Only 200 counts as success.
		if (code != HttpURLConnection.HTTP_OK) {
			// No stream is handed out, so the connection is released here.
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		// The caller closes this stream, which ends the connection.
		return connection.getInputStream();
	}

	private static void copy(InputStream from, OutputStream out) throws IOException {
		try (OutputStream to = out) {
			byte[] buffer = new byte[8192];
			// read blocks until it has at least one byte or returns -1 at the end, so the loop
			// stops only at the end.
			for (int n; (n = from.read(buffer)) > 0; ) {
				to.write(buffer, 0, n);
			}
		}
	}

	private void sendError(String message) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}
}

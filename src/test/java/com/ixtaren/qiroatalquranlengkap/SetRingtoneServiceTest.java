/*
 * Runs SetRingtoneService on the test thread with the intent the screens send and checks the
 * broadcast it ends with. For each of ringtone, notification and alarm, a file served by a local
 * server has to become the default sound of that kind: its bytes copied into a MediaStore row in
 * the matching folder, with the track's title and the kind's flag set. The error cases check the
 * message text for a live stream, a 404 download and removed external storage.
 */
package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService: a track becomes the default sound of each kind; what it can't set gives ERROR. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		// Set before every test because reportsWhatItCannotSet switches the storage state to
		// removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Runs the service on the intent the screens send and returns what it broadcast. */
	private Intent set(AudioItem item, int type) {
		// The empty folder extra is passed because the screens always send one.
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// handleIntent runs the service's work on the test thread, so its broadcasts are queued
		// once this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest broadcast is taken off the list; if the service sent none, removing index -1
		// throws IndexOutOfBoundsException.
		return broadcasts.remove(broadcasts.size() - 1);
	}

	@Test
	public void setsEachKindOfSound() throws Exception {
		// Six bytes served as the track, compared byte for byte with the stored copy.
		byte[] audio = {'I', 'D', '3', 1, 2, 3};
		// These three arrays are parallel: index i gives the sound type, its expected folder and
		// its MediaStore flag column.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		try (LocalServer server = new LocalServer()) {
			server.serve("/adhan.mp3", "audio/mpeg", audio);
			AudioItem item = new AudioItem(server.url("/adhan.mp3"), "Adhan", "", AudioItem.Type.FILE);
			for (int i = 0; i < types.length; i++) {
				assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(item, types[i]).getAction());

				// The default sound for this type after the set, which points at the new
				// MediaStore row.
				Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
				try (InputStream copy = context.getContentResolver().openInputStream(sound);
						Cursor row = context.getContentResolver().query(sound,
								new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, flags[i]}, null, null, null)) {
					assertArrayEquals(audio, copy.readAllBytes());
					assertTrue(row.moveToFirst());
					// RELATIVE_PATH must begin with the type's folder, for example the ringtones
					// folder for TYPE_RINGTONE.
					assertTrue(row.getString(0).startsWith(folders[i]));
					assertEquals("Adhan", row.getString(1));
					assertEquals(1, row.getInt(2));
				}
			}
		}
	}

	@Test
	public void reportsWhatItCannotSet() throws Exception {
		// The kind's label is substituted into each error message, so the expected texts are built
		// from the same resources.
		String ringtone = context.getString(R.string.ringtone);
		String alarm = context.getString(R.string.alarm_sound);
		AudioItem stream = new AudioItem("http://localhost/live", "Live", "", AudioItem.Type.STREAM);
		assertEquals(context.getString(R.string.unable_to_set_live_stream, ringtone), error(set(stream, RingtoneManager.TYPE_RINGTONE)));
		try (LocalServer server = new LocalServer()) {
			// The server serves nothing, so this download gets a 404 and the message is the
			// generic one for an alarm.
			AudioItem missing = new AudioItem(server.url("/missing.mp3"), "Missing", "", AudioItem.Type.FILE);
			assertEquals(context.getString(R.string.unable_to_set_sound, alarm), error(set(missing, RingtoneManager.TYPE_ALARM)));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			// The same missing item now gives the no-storage message instead, so removed storage
			// is reported ahead of the failed download.
			assertEquals(context.getString(R.string.unable_to_set_no_external_storage, alarm), error(set(missing, RingtoneManager.TYPE_ALARM)));
		}
	}

	private static String error(Intent broadcast) {
		assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcast.getAction());
		return broadcast.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
	}
}

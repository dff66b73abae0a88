/*
 * Drives each audio screen through user flows under Robolectric, looking up its resources by the
 * name built from the row's number. Before each test a LocalServer answers on port 8080 with an
 * RSS channel for every "feed" entry and with the status page, a local receiver records every
 * broadcast state, and the screen is built and polled until the feed's "Episode 1" row appears.
 * The row, click and menu helpers read views from the current activity field and follow each
 * action with host.settle(), so assertions see what the action set off. The service is reached
 * through DeviceHost. After each test the server closes and DataSource is reset.
 */
package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * An audio screen's jobs, as a user runs them from the home screen: each through the real screen,
 * AudioService, playlist manager and adapter, with DeviceHost as the device. Every screen runs
 * through the same tests: it is one row of {@link #screens()}, the class and its number, which
 * names its arrays (AudioNNNNNN_track_*) and its title (AudioNNNNNN_activity_title).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

	/**
	 * {1} names each run by its second column, so a row shows as "Audio213781".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{1}")
	public static List<Object[]> screens() {
		// The number must match the suffix of the screen's resources: getIdentifier returns 0 for
		// an unknown name, and the lookups that follow then throw Resources.NotFoundException.
		return Arrays.asList(new Object[][] {
				{Audio213781.class, "213781"},
				{Audio213917.class, "213917"},
				{Audio213922.class, "213922"},
				{Audio213924.class, "213924"},
				{Audio213926.class, "213926"},
				{Audio213931.class, "213931"},
				{Audio213933.class, "213933"},
				{Audio213936.class, "213936"},
		});
	}

	/** A live stream's status page: 12 listeners (9 unique), online, peak 40, max 500, 128 kbps. */
	private static final String STATUS_PAGE = "<html><body>12,1,40,500,9,128,Surah Yasin</body></html>";

	private final Class<? extends Activity> screen;
	private final String name;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every STATE extra of a STATE_CHANGED broadcast, in arrival order, filled by the receiver
	 * registered in openScreen.
	 */
	private final List<String> states = new ArrayList<>();
	private LocalServer server;
	private DeviceHost host;
	/**
	 * Kept so tests can recreate, pause and stop the screen; tests that rebuild or recreate it
	 * must also reassign activity.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * All view helpers read from this field, so after controller.recreate() it has to point at the
	 * new instance or they would search the destroyed one.
	 */
	private Activity activity;

	public AudioScreenTest(Class<? extends Activity> screen, String number) {
		this.screen = screen;
		// Prefix for every resource lookup: "213781" gives "Audio213781_track_files" and
		// "Audio213781_activity_title".
		this.name = "Audio" + number;
	}

	/** Stands in for the media server that the screen's arrays name (localhost:8080): each feed entry's feed, and the status page. */
	@Before
	public void openScreen() throws Exception {
		server = new LocalServer().standInFor(8080);
		// Served before the screen is built, because the wait at the end of this method can only
		// succeed once a feed response has become rows.
		serveFeeds("Episode 1");
		// Stays served for the whole test; failedStreamIsNotAskedAgain swaps in a bad body and
		// later puts this one back.
		server.serve("/7.html", "text/html", STATUS_PAGE);
		host = new DeviceHost();
		// Registered before the screen is built, so states broadcast while it starts up are
		// recorded too.
		IntentFilter stateChanged = new IntentFilter("com.ixtaren.qiroatalquranlengkap.broadcast.STATE_CHANGED");
		stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.ixtaren.qiroatalquranlengkap.extra.STATE"));
			}
		}, stateChanged);
		// setup() runs create, start, resume and makes the window visible; rows come later, hence
		// the await.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		// assertTrue fails the setup here if await reports false, rather than letting each test
		// fail later on a missing row.
		assertTrue(host.await(() -> rows().contains("Episode 1")));
	}

	@After
	public void closeServer() {
		server.close();
		// Clears the data sources registered with Robolectric, so tags added in trackInfoShowsTags
		// don't carry over to the next screen's run.
		DataSource.reset();
	}

	private void serveFeeds(String... episodes) {
		StringBuilder items = new StringBuilder();
		for (String episode : episodes) {
			items.append("<item><title>").append(episode).append("</title><enclosure url=\"http://localhost:8080/")
					.append(episode.replace(' ', '_')).append(".wav\" type=\"audio/wav\"/></item>");
		}
		// Parallel arrays: index i of each describes the same entry.
		String[] files = array("files"), types = array("types");
		for (int i = 0; i < files.length; i++) {
			if ("feed".equals(types[i])) {
				server.serve(URI.create(files[i]).getPath(), "application/rss+xml",
						"<rss version=\"2.0\"><channel><title>Podcast</title>" + items + "</channel></rss>");
			}
		}
	}

	/** One of the screen's four arrays: files, titles, descriptions or types. */
	private String[] array(String kind) {
		return app.getResources().getStringArray(
				app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
	}

	/** The entry of the screen's arrays of that type: {file, title}. */
	private String[] entry(String type) {
		// indexOf takes the first entry of that type; if there is none, i is -1 and indexing
		// throws ArrayIndexOutOfBoundsException.
		int i = Arrays.asList(array("types")).indexOf(type);
		return new String[] {array("files")[i], array("titles")[i]};
	}

	private ViewGroup list() {
		// The recycler's first child is taken as the view whose children are the rows; rows() and
		// row() both depend on that layout.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
	}

	/** The titles that the list's rows show. */
	private List<String> rows() {
		List<String> titles = new ArrayList<>();
		// list() is fetched again on each step, so after a refresh or recreate the current views
		// are read.
		for (int i = 0; i < list().getChildCount(); i++) {
			titles.add(text(list().getChildAt(i), R.id.row_title));
		}
		return titles;
	}

	private View row(String title) {
		// A missing title gives index -1, getChildAt(-1) returns null, and the caller then fails
		// with a NullPointerException.
		return list().getChildAt(rows().indexOf(title));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		// Searches from the decor view, so ids anywhere in the window are found, not only those in
		// the content layout.
		return text(activity.getWindow().getDecorView(), id);
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Settling after each click lets assertions see the result of the work the click set off.
		host.settle();
	}

	private void menu(int id) {
		// The shadow calls the options-menu handler for that id without opening the menu.
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	/** Long-presses the row and picks the context-menu item. */
	private void contextMenu(String title, int item) {
		pick(title, item);
		host.settle();
	}

	/** Long-presses the row and picks the context-menu item, leaving what it starts to run later. */
	private void pick(String title, int item) {
		row(title).performLongClick();
		// The long press must have shown an AlertDialog whose list items are MenuItems; any other
		// dialog makes the cast throw.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Matches by title text, so the string resource has to equal the menu title exactly;
			// every matching position is clicked, so a duplicated title is clicked once per copy.
			if (app.getString(item).contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
				shadowOf(items).performItemClick(i);
			}
		}
	}

	/** What the track-info dialog shows, once it shows. */
	private String trackInfo() {
		// The dialog can appear after a background read, so this waits until the latest dialog
		// carries the track-info title before reading it.
		assertTrue(host.await(() -> activity.getString(R.string.track_info_dialog_title)
				.equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString())));
		StringBuilder texts = new StringBuilder();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		return texts.toString();
	}

	/**
	 * Static so AudioScreenTrackInfoTest can reuse it.
	 */
	static void collect(View view, StringBuilder texts) {
		// Only visible views are read, and a hidden group hides all its children. Buttons extend
		// TextView, so their labels are collected as well; each text ends with a newline.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		} else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private AudioService player() {
		// The service comes from DeviceHost, not from a binding made here.
		return host.service(AudioService.class);
	}

	private SharedPreferences modes() {
		// The preferences file where the screen's playlist and repeat modes are stored;
		// shuffleAndRepeat reads them back after each change.
		return app.getSharedPreferences("com.ixtaren.qiroatalquranlengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	private void play(String title) {
		row(title).performClick();
		// Tapping starts playback asynchronously: await until the service plays, then settle so
		// the title, times and buttons have updated.
		assertTrue(host.await(() -> player().isPlaying()));
		host.settle();
	}

	@Test
	public void homeListsAndOpensScreen() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView titles = (ListView) home.findViewById(R.id.list);
		// Stays -1 if no item matches the title; when several match, the last one wins.
		int at = -1;
		for (int i = 0; i < titles.getCount(); i++) {
			at = home.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
					app.getPackageName())).equals(titles.getItemAtPosition(i)) ? i : at;
		}
		shadowOf(titles).performItemClick(at);
		// The home screen must have started exactly this row's screen class.
		assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listShowsPlaceholderTracks() {
		List<String> expected = new ArrayList<>();
		// One entry each of asset, file and stream, plus the feed's episode; containsAll ignores
		// order and any extra rows.
		for (String type : new String[] {"asset", "file", "stream"}) {
			expected.add(entry(type)[1]);
		}
		expected.add("Episode 1");
		assertTrue(rows().toString(), rows().containsAll(expected));
	}

	@Test
	public void tapPlaysRow() {
		String title = entry("asset")[1];
		play(title);
		assertTrue(states.contains("Playing"));
		assertEquals(player().getNowPlayingText(), shown(R.id.track_title));
		assertTrue(shown(R.id.track_title).contains(title));
		assertEquals("0:00", shown(R.id.time_current));
		assertEquals("1:00", shown(R.id.time_total));
		// While playing, only the pause button shows.
		assertTrue(visible(R.id.pause) && !visible(R.id.play));
		assertTrue(row(title).isActivated());
	}

	@Test
	public void pauseNextPrevious() {
		// Next is expected to move from the first row to the one below it, and previous to move
		// back.
		String first = rows().get(0), second = rows().get(1);
		play(first);
		click(R.id.pause);
		assertTrue(player().isPaused() && visible(R.id.play));
		click(R.id.next);
		assertEquals(second, player().getCurrentItem().title);
		// Next from the paused state plays again and activates the new row.
		assertTrue(player().isPlaying() && row(second).isActivated());
		click(R.id.prev);
		assertEquals(first, player().getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeat() {
		// The shuffle indicator toasts and stores "SHUFFLE"; the menu item then sets the mode back
		// to "SEQUENTIAL".
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

		// Repeat is changed while a track plays so that both the stored value and the service's
		// own mode are checked.
		play(rows().get(0));
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	@Test
	public void seekMovesPlayer() {
		play(rows().get(0));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Progress is in milliseconds and marked as from the user: 30000 moves the player to 30000
		// ms, getPosition()/1000 gives 30, and the label shows "0:30".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		host.settle();
		assertEquals(30, player().getPosition() / 1000);
		assertEquals("0:30", shown(R.id.time_current));
	}

	/** A screen launched to play a track, then stopped by the user, stays stopped when rotated. */
	@Test
	public void rotationDoesNotReplayTheLaunchTrack() {
		// AutoPlayTrack 0 asks the new screen to play entry 0 at launch; this controller and
		// activity replace the ones built in openScreen.
		controller = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("AutoPlayTrack", 0)).setup();
		activity = controller.get();
		host.settle();
		menu(R.id.stop);
		// recreate() destroys the screen and builds it again from the same intent, so the launch
		// extra is still there after the user's stop.
		activity = controller.recreate().get();
		host.settle();
		assertTrue(player().isStopped());
	}

	@Test
	public void stopEndsPlaying() {
		play(rows().get(0));
		menu(R.id.stop);
		assertTrue(player().isStopped());
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		// Stopping also resets the shown time to 0:00.
		assertEquals("0:00", shown(R.id.time_current));
	}

	@Test
	public void shareSendsNowPlaying() {
		play(rows().get(0));
		menu(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is the listening_to string filled with the now-playing text.
		assertEquals(app.getString(R.string.listening_to, player().getNowPlayingText()),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTags() throws Exception {
		String[] asset = entry("asset");
		// The DataSource for the bundled file at name + "/" + file; the tags added to it are the
		// ones the dialog has to show.
		DataSource source = host.asset(name + "/" + asset[0]);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		contextMenu(asset[1], R.string.audio_context_menu_track_info);
		String info = trackInfo();
		assertTrue(info, info.contains(asset[1]) && info.contains("Reciter") && info.contains("Juz Amma")
				&& info.contains("2019"));
	}

	/** A rotation while a bundled track's tags are read: the restored screen reads them on. */
	@Test
	public void trackInfoGoesOnAcrossRotation() {
		// pick() does not settle, so the tag read is still pending when the screen is recreated.
		pick(entry("asset")[1], R.string.audio_context_menu_track_info);
		activity = controller.recreate().get();
		// A device restores the progress dialog, which prepares it again before the playlist is back
		activity.showDialog(3);
		String info = trackInfo();
		assertTrue(info, info.contains(entry("asset")[1]) && info.contains(app.getString(R.string.track_info_artist)));
	}

	@Test
	public void trackInfoShowsStreamStatus() {
		// The values come from STATUS_PAGE: 12 current and 9 unique listeners, 128 kbps, and
		// "Surah Yasin" as the title.
		contextMenu(entry("stream")[1], R.string.audio_context_menu_track_info);
		String info = trackInfo();
		assertTrue(info, info.contains(app.getString(R.string.metadata_current_listeners, 12, 9))
				&& info.contains(app.getString(R.string.metadata_bitrate, 128)) && info.contains("Surah Yasin"));
	}

	/** A stream whose status page failed shows its info without asking its server again. */
	@Test
	public void failedStreamIsNotAskedAgain() {
		String stream = entry("stream")[1];
		// serve() replaces the body at the same path, so the stream's status page now fails to
		// parse.
		server.serve("/7.html", "text/html", "not a status page");
		contextMenu(stream, R.string.audio_context_menu_track_info);
		assertTrue(trackInfo().contains(stream));
		// Showing track info is no playlist refresh
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		// Robolectric prepares a managed dialog only when it creates it
		activity.removeDialog(2);
		// The good page is back, so "Surah Yasin" appearing below would mean the server had been
		// asked again.
		server.serve("/7.html", "text/html", STATUS_PAGE);
		contextMenu(stream, R.string.audio_context_menu_track_info);
		String info = trackInfo();
		assertTrue(info, info.contains(stream) && !info.contains("Surah Yasin"));
	}

	@Test
	public void trackInfoWithoutItemToasts() {
		// A freshly opened screen has no item picked for track info, so the screen toasts instead
		// of showing the dialog.
		activity.showDialog(3);
		host.settle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneAfterPermissionSteps() {
		// External storage is mounted and the write-settings op is refused, so the ringtone
		// request must first go through the settings step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(entry("asset")[1], R.string.audio_context_menu_ringtone);

		// The write-settings step: the screen explains, then opens the system's page
		Dialog ask = ShadowDialog.getLatestDialog();
		((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowed before the result comes back, as if the user had turned it on in the system
		// page.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		// The storage step: the framework asks the user, who grants it
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The grant has to be in place before the result is delivered, because the screen goes on
		// to write the ringtone.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});

		// The ringtone is set in the background; once the sound_set toast shows, a default
		// ringtone URI must exist.
		assertTrue(host.await(() -> app.getString(R.string.sound_set).equals(ShadowToast.getTextOfLatestToast())));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refreshExpandsPlaylist() {
		serveFeeds("Episode 1", "Episode 2");
		menu(R.id.refresh);
		assertTrue(host.await(() -> rows().contains("Episode 2")));

		play("Episode 2");
		serveFeeds("Episode 1", "Episode 2", "Episode 3");
		// No settle here: the screen is paused and stopped before the refresh lands, so the
		// service alone must take the new list and keep "Episode 2" current.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		controller.pause().stop();
		assertTrue("the service takes the refreshed list while the screen is away", host.await(
				() -> player().getPlaylist().indexOfUri("http://localhost:8080/Episode_3.wav") != -1));
		assertEquals("Episode 2", player().getPlaylist().getCurrentItem().title);
	}
}

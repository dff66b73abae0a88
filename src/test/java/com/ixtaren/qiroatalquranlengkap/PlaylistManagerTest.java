/*
 * Drives Audio213781_PlaylistManager with its LOAD, EXPAND and CANCEL intents and checks what it
 * broadcasts, what it keeps as the current playlist and status, and what it writes to the app's
 * files. Each test calls onHandleIntent on the test thread, or onStartCommand where the handling
 * has to overlap with the test's own steps. A receiver on the local broadcast manager records
 * every broadcast of the eight screens' managers, and received() turns each one into its action's
 * last word and its status or playlist id. The expand tests point the JVM's HTTP proxy properties
 * at a local port, and tearDown clears them after each test.
 */
package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers through their intents, on Audio213781's arrays, whose remote entries name
 * the media server at localhost:8080: the test's own server stands in for it as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action prefix of this screen's manager; replacing the screen id in it gives another screen's
	 * prefix, as the loading-error test does for all eight.
	 */
	private static final String PREFIX = "com.ixtaren.qiroatalquranlengkap.Audio213781.PlaylistManager.";
	/**
	 * Screen ids whose managers the receiver listens to; the loading-error test also builds each
	 * one's manager class from its id by reflection.
	 */
	private static final String[] SCREENS = {"213781", "213917", "213922", "213924", "213926", "213931", "213933", "213936"};
	/**
	 * Extra-name prefix, with no screen id in it: the loading-error test sends this same prefix to
	 * every screen's manager.
	 */
	private static final String EXTRA = "com.ixtaren.qiroatalquranlengkap.PlaylistManager.extra.";
	private static final String FILE = "Audio213781_playlist.json";
	/**
	 * Both the template's path and the id that every loaded or expanded playlist is expected to
	 * carry.
	 */
	private static final String ID = "Audio213781/playlist_690757_495624_213781";
	/**
	 * Two items with an enclosure and a third without one; the expand test expects just two
	 * episode tracks from it, and keeps the CDATA description as the raw markup "<b>Second</b>".
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://localhost:8080/episode1.wav\" type=\"audio/wav\"/></item>"
			+ "<item><title>Episode 2</title><description><![CDATA[<b>Second</b>]]></description>"
			+ "<enclosure url=\"http://localhost:8080/episode2.wav\" type=\"audio/wav\"/></item>"
			+ "<item><title>No audio</title></item></channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver, so it holds nothing new until that looper has
	 * been idled.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Audio213781_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// Five broadcast names for each of eight screens: forty actions in one filter.
		for (String screen : SCREENS) {
			String prefix = "com.ixtaren.qiroatalquranlengkap.Audio" + screen + ".PlaylistManager.";
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Built through Robolectric so that the service's create step runs before the tests send
		// it intents.
		manager = Robolectric.buildService(Audio213781_PlaylistManager.class).create().get();
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		template.path = ID;
		template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The template's repeat mode ALL_TRACKS is what the expand test later finds on the
		// expanded playlist.
		Audio213781_PlaylistManager.setCurrentPlaylist(template.build());
	}

	@After
	public void tearDown() {
		// Clearing these lets a later test connect directly again, since mediaServerAt sets them
		// as system-wide properties.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	/** Sends the app's plain HTTP, localhost included, to this port. */
	private static void mediaServerAt(int port) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// The JVM's default list of hosts that skip the proxy contains localhost, so it is emptied
		// here for the media server's localhost URLs to reach the test's port.
		System.setProperty("http.nonProxyHosts", "");
	}

	private static Intent expandIntent() {
		// SAVE_AFTER_EXPANDING true is why a successful expand is followed by a PLAYLIST_SAVED
		// broadcast.
		return new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio213781_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio213781_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio213781_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio213781_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Intent loadIntent(String file, long maxAge) {
		// maxAge is in milliseconds: 86400000 is one day, which the tests set against files
		// backdated by zero or two days.
		return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** The broadcasts that handling the intent sends: each one's action name and status or playlist id. */
	private List<String> handle(Intent intent) {
		// Clearing first leaves only the broadcasts of this one intent.
		broadcasts.clear();
		manager.onHandleIntent(intent);
		return received();
	}

	private List<String> received() {
		// Delivers the broadcasts that the manager queued for the main looper before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// A broadcast with neither extra yields "null", as in "PLAYLIST_SAVED null".
			String extra = broadcast.hasExtra(EXTRA + "STATUS") ? EXTRA + "STATUS" : EXTRA + "PLAYLIST_ID";
			// The action's text after its last dot: "...PlaylistManager.broadcast.PLAYLIST_LOADED"
			// gives "PLAYLIST_LOADED".
			names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + " " + broadcast.getStringExtra(extra));
		}
		return names;
	}

	private void savePlaylist(long age) throws Exception {
		Playlist playlist = new Playlist.PlaylistBuilder(ID, "Saved").addTracks(new String[] {"recitation.wav"},
				new String[] {"Bundled"}, new String[] {""}, new String[] {"asset"}).build();
		new Playlist.PlaylistFile(playlist).save(app, FILE);
		// Backdates the file by age milliseconds, which the LOAD handling compares with its
		// maximum age; the assert makes sure the backdating took effect.
		assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - age));
	}

	@Test
	public void expandTurnsTheFeedIntoTracksSavesThemAndLoadsThemBackWhileFresh() throws Exception {
		// The feed is served at /feed.xml because the arrays' remote entry on localhost:8080
		// reaches this server through the proxy with its path unchanged.
		try (LocalServer server = new LocalServer().serve("/feed.xml", "application/rss+xml", FEED)) {
			mediaServerAt(new URL(server.url("/")).getPort());
			assertEquals(List.of("PLAYLIST_EXPANDED " + ID, "PLAYLIST_SAVED null"), handle(expandIntent()));
		}
		Playlist expanded = Audio213781_PlaylistManager.getCurrentPlaylist();
		// Three array entries plus the feed's two enclosures: the item without audio adds nothing.
		assertEquals("the asset, file and stream, then the feed's two episodes", 5, expanded.size());
		assertEquals(AudioItem.Type.STREAM, expanded.getItem(2).type);
		AudioItem episode = expanded.getItem(4);
		assertEquals("http://localhost:8080/episode2.wav", episode.uri);
		assertEquals("Episode 2", episode.title);
		assertEquals("<b>Second</b>", episode.description);
		assertEquals(AudioItem.Type.FILE, episode.type);
		assertEquals("the template's repeat mode", Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		assertEquals(PlaylistStatus.SAVED, Audio213781_PlaylistManager.getStatus(app));

		// With the current playlist cleared, the LOAD below must read the saved file.
		Audio213781_PlaylistManager.setCurrentPlaylist(null);
		// The file was just written, well within the one-day limit, so it loads and the status
		// becomes FRESH.
		assertEquals(List.of("PLAYLIST_LOADED " + ID), handle(loadIntent(FILE, 86400000L)));
		assertEquals(PlaylistStatus.FRESH, Audio213781_PlaylistManager.getStatus(app));
		assertTrue(expanded.isEqualTo(Audio213781_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void loadTellsAStaleFileUnlessAnyAgeWillDoAndAMissingOne() throws Exception {
		savePlaylist(2 * 86400000L);
		// Two days old against a one-day limit: nothing loads and the status is STALE.
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(loadIntent(FILE, 86400000L)));
		// The same two-day-old file loads through the manager's own load intent.
		assertEquals(List.of("PLAYLIST_LOADED " + ID), handle(Audio213781_PlaylistManager.createLoadIntent(app, FILE)));
		// A file that doesn't exist is NOT_FOUND, even with a maximum age of zero.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(loadIntent("missing.json", 0)));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio213781_PlaylistManager.getStatus(app));
	}

	/** A saved file that is no playlist: each screen's manager tells a loading error, and no load is left going on. */
	@Test
	public void aFileThatIsNoPlaylistIsALoadingError() throws Exception {
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("no playlist".getBytes(StandardCharsets.UTF_8));
		}
		for (String screen : SCREENS) {
			// Each screen's manager class is looked up by name from the package and the screen id.
			Service other = Robolectric.buildService(Class.forName(getClass().getPackage().getName() + ".Audio" + screen
					+ "_PlaylistManager").asSubclass(Service.class)).create().get();
			broadcasts.clear();
			// Started rather than handled directly, so the result is waited for below.
			other.onStartCommand(new Intent(PREFIX.replace("213781", screen) + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE), 0, 1);
			// Up to 500 rounds of 10 ms, about five seconds, idling the main looper each time and
			// stopping at the first broadcast.
			for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(screen, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), received());
		}
		// The status left by the failed loads reads as neither loading nor expanding.
		assertFalse(Audio213781_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void aFeedThatCannotBeFetchedIsAnExpandingError() throws Exception {
		// No answers are registered, so the feed request gets a 404.
		try (LocalServer server = new LocalServer()) {
			mediaServerAt(new URL(server.url("/")).getPort());
			assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expandIntent()));
		}
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio213781_PlaylistManager.getStatus(app));
		// A failed expand writes no playlist file even though the intent asks to save.
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void cancelAbandonsTheFeedAndEndsTheExpandsItReaches() throws Exception {
		Intent cancel = new Intent(PREFIX + "action.CANCEL");
		// A loopback socket with a backlog of one that accepts the connection and never answers,
		// so the feed fetch blocks waiting for its response.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			mediaServerAt(silent.getLocalPort());
			broadcasts.clear();
			// The expand runs on its own thread so that the test thread can accept its request and
			// then cancel it.
			Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
			worker.start();
			try (Socket feedRequest = silent.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(feedRequest.getInputStream()));
				while (!request.readLine().isEmpty()) {
					// the whole request has come: the fetch waits for the answer
				}
				// The cancel arrives while the fetch is blocked; the join below gives the worker
				// up to ten seconds to return.
				manager.onStartCommand(cancel, 0, 2);
				worker.join(10000);
			}
			// Still alive would mean the cancel did not end the blocked expand.
			assertFalse(worker.isAlive());
		}
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received());

		// A new manager, so the cancel below comes before any expand has started.
		manager = Robolectric.buildService(Audio213781_PlaylistManager.class).create().get();
		manager.onStartCommand(cancel, 0, 1);
		// An expand handled after a cancel reports CANCELLED_EXPANDING rather than fetching the
		// feed.
		assertEquals("a cancel before the expand starts", List.of("ERROR CANCELLED_EXPANDING"), handle(expandIntent()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio213781_PlaylistManager.getStatus(app));
	}

	@Test
	public void audio213922LoadsAFreshFile() throws Exception {
		// Age 0 leaves the file fresh.
		savePlaylist(0);
		Audio213922_PlaylistManager other = Robolectric.buildService(Audio213922_PlaylistManager.class).create().get();
		broadcasts.clear();
		// Another screen's manager reads the same file name and gives back the playlist id stored
		// in it.
		other.onHandleIntent(Audio213922_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(List.of("PLAYLIST_LOADED " + ID), received());
		assertEquals(ID, Audio213922_PlaylistManager.getCurrentPlaylist().id);
	}
}

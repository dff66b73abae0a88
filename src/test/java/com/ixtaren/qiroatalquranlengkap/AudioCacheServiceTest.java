/*
 * Drives AudioCacheService through its intents. Actions are sent to the service with
 * onStartCommand, and the services it starts in turn (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) are run one at a time by run, in the order they were
 * started. Every local broadcast is collected into broadcasts and found again by action name. A
 * LocalServer serves the tracks over HTTP. The index maps are registered statically under file
 * names, so tearDown unregisters both names to keep one test's index out of the next.
 */
package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefixes of the service's action, broadcast and extra names; full names are built by
	 * appending, for example ACTION + "DOWNLOAD".
	 */
	private static final String ACTION = "com.ixtaren.qiroatalquranlengkap.AudioCache.action.";
	private static final String BROADCAST = "com.ixtaren.qiroatalquranlengkap.AudioCache.broadcast.";
	private static final String EXTRA = "com.ixtaren.qiroatalquranlengkap.extra.";
	private static final String PLAY = "com.ixtaren.qiroatalquranlengkap.audio.action.PLAY";
	/**
	 * File names of the shared index and of one screen's own index; SCREEN is read back from the
	 * app's files directory.
	 */
	private static final String SHARED = "audio_cache.dat", SCREEN = "Audio213781_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private LocalServer server;

	@Before
	public void setUp() throws IOException {
		server = new LocalServer();
		IntentFilter filter = new IntentFilter();
		// Adding DEFAULT lets broadcasts that carry that category match too; broadcasts with no
		// category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"})
			filter.addAction(BROADCAST + name);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.close();
		// Both maps are held in static state, which would otherwise carry over into the next test.
		AudioCacheService.registerMap(SHARED, null);
		AudioCacheService.registerMap(SCREEN, null);
	}

	private static AudioCacheService start() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static Intent action(String name) {
		return new Intent(ACTION + name);
	}

	private Intent download(String url) {
		// The intent the service fires to start playback once the track is in the cache. It is an
		// explicit PLAY intent for this package, which is how later checks see auto-play.
		PendingIntent play = PendingIntent.getService(app, 0, new Intent(PLAY).setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);
	}

	/** Runs the next service that the app started, as the system would, and checks its class. */
	private void run(Class<? extends Service> type) {
		// Takes the oldest queued service start, so runs must follow the order the service started
		// them. The class check fails as soon as that order differs.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Does by hand what the system would do for a started service, since the queued start does
		// not run on its own.
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Lets the background threads and the main looper work until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, before the final assert fails. Each round
		// idles the main looper so that results posted back from background threads get delivered.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private Intent broadcast(String name) {
		// Returns the first broadcast with that action, so a loop that repeats an action clears
		// broadcasts before each round.
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(BROADCAST + name))
				return intent;
		return null;
	}

	@Test
	public void downloadsPlaysAndDeletesATrack() throws Exception {
		// 20000 zero bytes; after the download only the file's length is compared.
		byte[] audio = new byte[20000];
		String url = server.serve("/track.mp3", "audio/mpeg", audio).url("/track.mp3");
		AudioCacheService service = start();
		service.onStartCommand(download(url), 0, 1);
		run(FileDownloader.class);
		await(() -> broadcast("DOWNLOADED") != null);

		CacheItem item = service.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.flagged);
		File file = new File(service.getPath(item.path));
		assertEquals(file.getPath(), broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(audio.length, file.length());
		// Auto-play means the PLAY intent has started its service.
		assertEquals(PLAY, shadowOf(app).getNextStartedService().getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Already in the cache: nothing is fetched again, the track still plays, the foreground is left alone.
		service.onStartCommand(download(url), 0, 2);
		// No service is run here. The cache hit is answered on the main looper, so idling it is
		// enough to get the broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(PLAY, shadowOf(app).getNextStartedService().getAction());
		// Only the one PLAY start was queued, so no FileDownloader was started for the cached
		// track.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 3);
		await(() -> broadcast("DELETED") != null);
		assertFalse(file.exists());
		// Deleting removes the file and clears the flag, but the item is still found.
		assertFalse(service.getCacheItem(url).flagged);
	}

	@Test
	public void aMissingTrackOrAnHtmlPageIsAnError() throws Exception {
		// Served with an HTML content type, this page must be rejected just as the missing path's
		// error is.
		server.serve("/page.mp3", "text/html; charset=utf-8", "<html><body>Not here</body></html>");
		AudioCacheService service = start();
		for (String url : new String[] {server.url("/missing.mp3"), server.url("/page.mp3")}) {
			broadcasts.clear();
			service.onStartCommand(download(url), 0, 1);
			run(FileDownloader.class);
			await(() -> broadcast("ERROR") != null);
			assertEquals(url, broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
			assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
			// No partial or empty file is left in the cache folder.
			assertArrayEquals(new String[0], new File(service.getPath(url)).getParentFile().list());
			// On an error, nothing is started, not even the PLAY intent.
			assertNull(shadowOf(app).getNextStartedService());
		}
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDownloadForAnotherIndexIsRecordedThere() throws Exception {
		String url = server.serve("/track.mp3", "audio/mpeg", new byte[100]).url("/track.mp3");
		AudioCacheService service = start();
		// The download is requested while the screen's index is current, and the shared index
		// becomes current before it runs. The finished download must therefore be written to the
		// screen's index file, not to the current one.
		service.changeCache(SCREEN);
		service.onStartCommand(download(url), 0, 1);
		service.changeCache(SHARED);
		run(AudioCacheLoader.class);
		run(FileDownloader.class);
		run(AudioCacheSaver.class);
		run(AudioCacheLoader.class);
		// peekNextStartedService looks without taking, so the next run still receives the
		// AudioCacheUpdater start.
		await(() -> broadcast("SAVED") != null && shadowOf(app).peekNextStartedService() != null);
		run(AudioCacheUpdater.class);
		await(() -> broadcast("DOWNLOADED") != null);

		assertEquals(PLAY, shadowOf(app).getNextStartedService().getAction());
		// The current, shared index does not list the track, but the screen's index read back from
		// its file does, and its file exists.
		assertFalse(service.isInCache(url));
		AudioCacheMap screenIndex = new AudioCacheMap(null);
		screenIndex.read(app.getFileStreamPath(SCREEN));
		assertEquals(CacheItem.CacheState.DOWNLOADED, screenIndex.getCacheItem(url).state);
		assertTrue(new File(screenIndex.getPath(url)).exists());
	}

	/** A screen's index file, written by SAVE_CACHE; then the service and the map in memory are gone, as in a new process. */
	private void saveScreenIndex(String key) throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService screen = controller.get();
		// A flag and a count of 3 give the later loads values to check.
		screen.setFlagged(key, true);
		screen.setCount(key, 3);
		screen.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", SCREEN), 0, 1);
		run(AudioCacheSaver.class);
		await(() -> broadcast("SAVED") != null);
		assertTrue(app.getFileStreamPath(SCREEN).exists());
		// Destroying the service and unregistering the map leaves only the file, so a later load
		// has to read it from disk.
		controller.destroy();
		AudioCacheService.registerMap(SCREEN, null);
	}

	@Test
	public void savedIndexLoadsBack() throws Exception {
		saveScreenIndex("http://localhost/old.mp3");
		AudioCacheService service = start();
		service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", SCREEN), 0, 1);
		run(AudioCacheLoader.class);
		// The map is registered once the loader has read the file.
		await(() -> AudioCacheService.findMap(SCREEN) != null);
		service.changeCache(SCREEN);
		CacheItem item = service.getCacheItem("http://localhost/old.mp3");
		assertTrue(item.flagged);
		assertEquals(3, item.count);
	}

	@Test
	public void mergeCacheFoldsAScreenIndexIntoTheSharedOneAndDeletesIt() throws Exception {
		saveScreenIndex("http://localhost/old.mp3");
		AudioCacheService service = start();
		// Set before the shared index is loaded; it must survive both that load and the merge.
		service.setFlagged("http://localhost/before.mp3", true);
		service.changeCache(SHARED);
		run(AudioCacheLoader.class);
		service.setFlagged("http://localhost/new.mp3", true);
		// Folds the screen's saved index into the current shared one; the screen's index file is
		// deleted afterwards.
		service.mergeCache(SCREEN);
		run(AudioCacheLoader.class);
		await(() -> !app.getFileStreamPath(SCREEN).exists());

		for (String key : new String[] {"http://localhost/old.mp3", "http://localhost/before.mp3", "http://localhost/new.mp3"})
			assertTrue(key, service.getCacheItem(key).flagged);
		// The count of 3 comes across from the screen's index.
		assertEquals(3, service.getCacheItem("http://localhost/old.mp3").count);
		assertTrue(AudioCacheService.findMap(SHARED).isInCache("http://localhost/old.mp3"));
		// After the merge the screen's map is no longer registered.
		assertNull(AudioCacheService.findMap(SCREEN));
	}
}

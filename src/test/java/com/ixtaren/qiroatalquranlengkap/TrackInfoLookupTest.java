/*
 * Runs MediaResolver, AssetMetadataTask and FileMetadataTask as AsyncTasks and records every
 * callback they make in one list, in order. finish waits for each task's background part and then
 * idles the main looper, so its callback has run before the next task starts. The resolver tests
 * serve a stream host's status page from a local server, and the tag test registers a file
 * descriptor's tags and a broken URI's exception with the metadata retriever shadow.
 */
package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The track-info lookups: a live stream's status page, and a track's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

	/**
	 * Callbacks in arrival order: a ResolvedTrack, "uri code" from onError, or a TrackInfo that
	 * may be null.
	 */
	private final List<Object> heard = new ArrayList<>();

	/** Waits for the running task's end and hands its result to the callback on the main thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get blocks until the background work ends and rethrows its exception, after which idling
		// the main looper runs the result callback.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void resolve(String streamUri) throws Exception {
		finish(new MediaResolver(new MediaResolver.ResolveCallback() {
			@Override
			public void onResolved(ResolvedTrack track) {
				heard.add(track);
			}

			@Override
			public void onError(String failedUri, int code) {
				// Stored as one string so that the failed URI and the code are compared together.
				heard.add(failedUri + " " + code);
			}
		}).execute(streamUri));
	}

	@Test
	public void resolvesStatusPage() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// The stream URI is /stream but the page served is /7.html, so that is the page the
			// resolver fetches from the stream's host; the body's six numbers come first, then the
			// title, which keeps its own comma.
			server.serve("/7.html", "text/html", "<html><body>12,1,40,500,9,128,Surah Yasin, verse 1</body></html>");
			resolve(server.url("/stream"));
		}
		ResolvedTrack track = (ResolvedTrack) heard.get(0);
		assertEquals(1, heard.size());
		assertEquals(12, track.currentListeners);
		assertEquals(1, track.status);
		assertEquals(40, track.peakListeners);
		assertEquals(500, track.maxListeners);
		assertEquals(9, track.uniqueListeners);
		assertEquals(128, track.bitrate);
		assertEquals("Surah Yasin, verse 1", track.getSongTitle());
	}

	@Test
	public void reportsStreamWithoutStatusPage() throws Exception {
		String notStatus, unreachable;
		try (LocalServer server = new LocalServer()) {
			// A page without the listener numbers: onError with code -3.
			server.serve("/7.html", "text/html", "<html><body>Welcome</body></html>");
			notStatus = server.url("/stream");
			resolve(notStatus);
		}
		try (LocalServer server = new LocalServer()) {
			unreachable = server.url("/live");
			resolve(unreachable); // no page: 404
		}
		// onError with the stream's uri, then onResolved(empty) so that the screen closes its dialog
		assertEquals(notStatus + " -3", heard.get(0));
		assertSame(ResolvedTrack.empty(), heard.get(1));
		// A 404 for the page gives code -1 instead.
		assertEquals(unreachable + " -1", heard.get(2));
		assertSame(ResolvedTrack.empty(), heard.get(3));
	}

	@Test
	public void readsTagsOrNull() throws Exception {
		TrackInfoCallback callback = new TrackInfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				heard.add(info);
			}
		};
		// A real 64-byte file gives the asset descriptor an open file descriptor to wrap.
		File file = File.createTempFile("tagged", ".mp3");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// Keyed on the same descriptor, offset 0 and length 64 as the asset, which is how the
		// task's source must match to find these tags.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// Reading the broken URI throws, which the task must turn into a null result.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost/broken.mp3"),
				new IllegalArgumentException("unreadable"));

		finish(new AssetMetadataTask(callback).execute(asset));
		// Closed only after the task has finished reading it.
		asset.close();
		// Nothing is registered for this URI, so the task reports null rather than empty tags.
		finish(new FileMetadataTask(callback).execute("http://localhost/untagged.mp3"));
		finish(new FileMetadataTask(callback).execute("http://localhost/broken.mp3"));

		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals("Reciter", info.artist);
		assertEquals("Juz Amma", info.album);
		assertEquals("2019", info.year);
		assertNull(heard.get(1));
		assertNull(heard.get(2));
	}
}

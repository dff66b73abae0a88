/*
 * Saves a Playlist through PlaylistFile to the app's private files and loads it back, checking
 * that id, tracks, order, modes, folder, owner class and current track survive. Also covers
 * loading a file that is missing, which throws FileNotFoundException, loading one that is not a
 * whole playlist, which marks the file as failed with no playlist, and a builder cancelled before
 * build, which returns null.
 */
package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist.PlaylistBuilder expander() {
		// Four tracks, one for each of the types asset, file, stream and file, with the id's first
		// path part naming the Audio213931 folder.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio213931/playlist_1", "Test");
		return builder.addTracks(new String[] {"a.mp3", "http://localhost/b.mp3", "http://localhost/live", "http://localhost/c.mp3"},
				new String[] {"A", "B", "Live", "C"}, new String[] {"a", "b", "live", "c"},
				new String[] {"asset", "file", "stream", "file"});
	}

	@Test
	public void expandedPlaylistSavedThenLoadedKeepsItsScreenTracksModesAndCurrentTrack() throws Exception {
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		template.path = "Audio213931/playlist_1";
		template.ownerClass = "com.ixtaren.qiroatalquranlengkap.Audio213931";
		// The template supplies the path and owner class that the loaded playlist's folder and
		// ownerClass are checked against at the end.
		template.build();
		Playlist.PlaylistBuilder builder = expander();
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Index 2 is the live stream entry, the one checked after loading.
		builder.currentTrack = 2;
		Playlist saved = builder.build();
		new Playlist.PlaylistFile(saved).save(app, "test_playlist.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "test_playlist.json");
		Playlist loaded = file.getPlaylist(app);
		assertFalse(file.hasFailed());
		// The file's timestamp must be within a minute of now.
		assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
		assertTrue("same id, tracks, play order and current track", loaded.isEqualTo(saved));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("Audio213931", loaded.folder);
		assertEquals(template.ownerClass, loaded.ownerClass);
		assertEquals("live", loaded.getItem(2).description);
		assertTrue(loaded.getItem(2).type.isLiveStream());
	}

	@Test
	public void aMissingFileIsNotFoundABrokenOneFailsACancelledExpanderBuildsNothing() throws Exception {
		try {
			// A missing file throws instead of being recorded as a failed load.
			new Playlist.PlaylistFile().load(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
			// Truncated JSON: loading returns normally, but hasFailed is set and getPlaylist gives
			// null.
			out.write("{\"tracks\":".getBytes());
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "broken.json");
		assertTrue(file.hasFailed());
		assertNull(file.getPlaylist(app));

		Playlist.PlaylistBuilder expander = expander();
		// Cancelled before building, the builder yields null instead of a playlist.
		expander.cancel();
		assertNull(expander.build());
	}
}

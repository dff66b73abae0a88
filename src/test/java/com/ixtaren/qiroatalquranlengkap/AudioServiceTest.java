/*
 * Tests AudioService on its own. Each test builds a playlist of remote file tracks whose length is
 * registered with ShadowMediaPlayer, gives it to the service, and sends play, pause, stop, next
 * and previous as start commands. After each command the main looper runs its queued work, and
 * idling it for a set time plays tracks forward to a known position or to their end. A local
 * receiver puts broadcasts into a states list and an errors list, which tests compare in order.
 * The service instance comes from the binder that onBind returns, so tests call it directly
 * alongside the intents.
 */
package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Every action and extra name used here starts with this.
	 */
	private static final String PREFIX = "com.ixtaren.qiroatalquranlengkap.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast carrying the STATE extra is a state change; any other matching
				// broadcast is counted as an error and its message recorded.
				if (intent.hasExtra(PREFIX + "extra.STATE")) {
					states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
				} else {
					errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
				}
			}
		}, filter);
		// Only create() runs here; onStartCommand runs later, through send().
		controller = Robolectric.buildService(AudioService.class).create();
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) controller.get()
				.onBind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
		// serviceReference gives the same service instance that the controller started, so direct
		// calls and sent intents act on one object.
		service = binder.serviceReference.get();
	}

	/** A playlist of n remote tracks, each registered with the decoder as 1 s long. */
	private Playlist playlist(String id, int n) {
		String[] files = new String[n];
		String[] titles = new String[n];
		String[] types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "http://localhost/" + id + "/" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = "file";
			// MediaInfo(1000, 0) means a 1000 ms track that finishes preparing without delay, so
			// idling 1000 ms plays it to its end.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio213931/" + id, "Test");
		// The owner class is the screen the notification opens, checked in the first test.
		builder.ownerClass = HomeActivity.class.getName();
		return builder.addTracks(files, titles, new String[n], types).build();
	}

	private void send(String action, int index) {
		controller.withIntent(new Intent(action, null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index))
				.startCommand(0, 1);
		// Runs the posted prepare and state work, so assertions see the settled state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int current() {
		return service.getPlaylist().getCurrentIndex();
	}

	@Test
	public void playOfATrackPreparesThenPlaysItWithANotificationThatOpensTheScreen() {
		service.setPlaylist(playlist("a", 3));
		send(service.getPlayAction(), 1);

		// One play gives exactly two states, in this order.
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseResumesAtThePlayOfTheSameTrackAndStopEndsTheTrack() {
		service.setPlaylist(playlist("a", 3));
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);

		// Play of the paused track 0 resumes it: no second "Preparing" is broadcast.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aKeptPositionResumesOnlyItsOwnTrack() {
		Playlist playlist = playlist("a", 3);
		playlist.setCurrentIndex(1);
		// A restored position: track 1 starts at 300 ms, and after 200 ms of playback, pausing and
		// playing index 1 again resumes at 300 + 200 = 500.
		playlist.currentPosition = 300;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), -1);
		assertEquals("a restored track resumes", 300, service.getPosition());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		send(service.getPauseAction(), -1);
		send(service.getPlayAction(), 1);
		assertEquals("a paused track resumes", 500, service.getPosition());
		send(service.getNextAction(), -1);
		// Next starts track 2 at 0 even though track 1 had a kept position.
		assertEquals("the next track after a resume", 0, service.getPosition());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		send(service.getPauseAction(), -1);
		// Track 2 is paused at 400 ms; previous goes to track 1 and starts it at 0, not at any
		// kept position.
		send(service.getPreviousAction(), -1);
		assertEquals(1, current());
		assertEquals("another track after a pause", 0, service.getPosition());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		service.setPlaylist(playlist("a", 3));
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		// Repeat is off by default here: next from index 2, the last, stops instead of wrapping.
		assertTrue("past the last track without repeat", service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		// With ALL_TRACKS, next wraps from 2 to 0 and previous wraps from 0 back to 2.
		assertEquals(0, current());
		send(service.getPreviousAction(), -1);
		assertEquals(2, current());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 0);
		send(service.getPreviousAction(), -1);
		assertEquals("the first track restarts", 0, current());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK repeats only on completion; a pressed next still moves from 0 to 1.
		send(service.getNextAction(), -1);
		assertEquals("a manual next moves on", 1, current());
		states.clear();
		// 1000 ms is the track's full length, so it completes and is prepared and played again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("the ended track plays again", 1, current());
		assertEquals(Arrays.asList("Preparing", "Playing"), states);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue("the last track ended", service.isStopped());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = playlist("a", 5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The current index is set before shuffle(), so the shuffled order starts at track 3.
		playlist.setCurrentIndex(3);
		playlist.shuffle();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 3);

		List<Integer> played = new ArrayList<>();
		// Next is pressed until the service stops past the last shuffled track; five plays with
		// five distinct indices means each track played once.
		while (service.isPlaying()) {
			played.add(current());
			send(service.getNextAction(), -1);
		}
		assertEquals(3, (int) played.get(0));
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(played));
		assertEquals(5, played.size());
	}

	@Test
	public void aTrackThatFailsToPrepareGivesAnError() {
		Playlist playlist = playlist("a", 2);
		// A negative preparation delay means the player never finishes preparing on its own, so
		// the error can be raised by hand while it is still preparing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getTrackUri(1)), new ShadowMediaPlayer.MediaInfo(1000, -1));
		service.setPlaylist(playlist);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of each MediaPlayer the service creates; the first one is the player
		// preparing track 1.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		send(service.getPlayAction(), 1);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("Unable to play Track 1"), errors);
		// After the error the service broadcasts "Stopped", and "Playing" never appears.
		assertEquals(Arrays.asList("Preparing", "Stopped"), states);
	}

	@Test
	public void playOfAnotherPlaylistLoadsItThenPlaysTheTrack() {
		service.setPlaylist(playlist("a", 2));
		Playlist other = playlist("b", 3);
		Intent load = new Intent("LOAD", null, app, AudioService.class);
		// The playlist id differs from the loaded one, so the service starts the load intent
		// rather than playing; start id 2 follows the earlier command.
		controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 2).putExtra(PREFIX + "extra.PLAYLIST_ID", other.id)
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)))
				.startCommand(0, 2);
		assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());

		// Simulates the loader's callback; after idling, the service holds that same object and
		// plays index 2 from the intent.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other == service.getPlaylist());
		assertEquals(2, current());
		assertTrue(service.isPlaying());
	}
}

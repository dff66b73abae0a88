package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * A screen's track-info path that AudioScreenTest doesn't reach: a bundled track that can't be
 * opened (the screen's fallback runnable: Audio213922TrackPreparer, AudioTrackInfoRunnable). Each
 * row: the screen, and how it is given the pending item.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTrackInfoTest {

	/**
	 * Rows are numbered, since the lambdas have no readable name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{index}")
	public static List<Object[]> screens() {
		// Only screens with a pendingItem field. The item is set there directly instead of being
		// picked through the context menu.
		return Arrays.asList(new Object[][] {
				{Audio213922.class, (BiConsumer<Activity, AudioItem>) (screen, item) -> ((Audio213922) screen).pendingItem = item},
				{Audio213926.class, (BiConsumer<Activity, AudioItem>) (screen, item) -> ((Audio213926) screen).pendingItem = item},
		});
	}

	private final Class<? extends Activity> screen;
	private final BiConsumer<Activity, AudioItem> pending;
	private LocalServer server;
	private DeviceHost host;
	private Activity activity;

	public AudioScreenTrackInfoTest(Class<? extends Activity> screen, BiConsumer<Activity, AudioItem> pending) {
		this.screen = screen;
		this.pending = pending;
	}

	@Before
	public void openScreen() throws Exception {
		server = new LocalServer().standInFor(8080);
		server.serve("/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Podcast</title><item>"
				+ "<title>Episode 1</title><enclosure url=\"http://localhost:8080/e1.wav\" type=\"audio/wav\"/></item></channel></rss>");
		host = new DeviceHost();
		activity = Robolectric.buildActivity(screen).setup().get();
		// Waits until the playlist shows at least one row.
		assertTrue(host.await(() -> ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildCount() > 0));
	}

	@After
	public void closeServer() {
		server.close();
	}

	/** Asks for the item's track info and returns what the info dialog shows. */
	private String trackInfo(AudioItem item) {
		pending.accept(activity, item);
		activity.showDialog(3);
		// Waits for the info dialog's own view, not just any showing dialog.
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder texts = new StringBuilder();
		AudioScreenTest.collect(dialog.getWindow().getDecorView(), texts);
		// Robolectric prepares a kept dialog only when it creates it; a device prepares it at each show
		activity.removeDialog(2);
		return texts.toString();
	}

	@Test
	public void unreadableAssetShowsItemAlone() {
		// Not bundled, so it cannot be opened. The dialog falls back to the item's own title and
		// description, with no artist row.
		String info = trackInfo(new AudioItem("missing.wav", "Missing track", "Not bundled", AudioItem.Type.ASSET));
		assertTrue(info, info.contains("Missing track") && info.contains("Not bundled"));
		assertFalse(info, info.contains(activity.getString(R.string.track_info_artist)));
	}
}

package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio213924's own path, which the shared screen tests don't take: a live stream whose status page
 * can't be had is remembered (TrackResolveListener.onError), so its track info is then shown at once,
 * without asking its server again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213924Test {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void failedStreamIsNotAskedAgain() throws Exception {
		try (LocalServer server = new LocalServer().standInFor(8080)) {
			server.serve("/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Podcast</title>"
					+ "<item><title>Episode 1</title><enclosure url=\"http://localhost:8080/Episode_1.wav\"/></item></channel></rss>");
			DeviceHost host = new DeviceHost();
			Audio213924 activity = Robolectric.buildActivity(Audio213924.class).setup().get();
			assertTrue(host.await(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() == 4));
			AudioItem stream = ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(2);

			// No status page (404): the dialog shows the stream without its server's data
			String info = trackInfo(activity, host, stream);
			assertTrue(info, info.contains(stream.title));
			assertFalse(info, info.contains(app.getString(R.string.metadata_status_online)));

			// Now the server answers, but the stream's address is known to fail
			server.serve("/7.html", "text/html", "<html><body>12,1,40,500,9,128,Surah Yasin</body></html>");
			info = trackInfo(activity, host, stream);
			assertFalse(info, info.contains(app.getString(R.string.metadata_status_online)));
		}
	}

	/** Asks for the item's track info as its context menu does; the texts that the info dialog shows. */
	private String trackInfo(Audio213924 activity, DeviceHost host, AudioItem item) {
		activity.trackInfoItem = item;
		activity.showDialog(3);
		assertTrue(host.await(() -> activity.showingTrackInfo));
		StringBuilder texts = new StringBuilder();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		// Robolectric prepares a dialog only when it creates it: dialog 2 is made anew each time
		ShadowDialog.getLatestDialog().cancel();
		activity.removeDialog(2);
		host.settle();
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		} else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

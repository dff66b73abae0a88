package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio213931's own track-info path that the shared screen tests don't reach: a failed stream lookup. */
@RunWith(RobolectricTestRunner.class)
public class Audio213931Test {

	/** The stream's URL is remembered: its next track info shows at once, unresolved, without a lookup or the refresh spinner. */
	@Test
	public void failedStreamLookupIsRemembered() throws Exception {
		try (LocalServer server = new LocalServer().standInFor(8080)) {
			DeviceHost host = new DeviceHost();
			Audio213931 screen = Robolectric.buildActivity(Audio213931.class).setup().get();
			host.settle();
			AudioItem stream = new AudioItem("http://localhost:8080/stream", "Live stream", "On air", AudioItem.Type.STREAM);
			screen.pendingItem = stream;
			screen.showDialog(3);
			assertTrue(host.await(() -> screen.showingTrackInfo));
			assertEquals(stream.uri, screen.lastBadHtml);
			assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

			server.serve("/7.html", "text/html", "<html><body>12,1,40,500,9,128,Surah Yasin</body></html>");
			screen.showingTrackInfo = false;
			screen.pendingItem = stream;
			screen.showDialog(3);
			assertTrue(host.await(() -> screen.showingTrackInfo));
			assertEquals("", screen.trackInfoShoutcast);
			assertEquals("On air", screen.trackInfoDescription);
		}
	}
}

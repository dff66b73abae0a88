package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio213917's own path, which the shared screen tests don't take: track info for a track without tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio213917Test {

	/** The dialog shows the playlist's details, and the lookup is over: no task, nothing pending to restore. */
	@Test
	public void untaggedTrackInfoEndsLookup() {
		DeviceHost host = new DeviceHost();
		Audio213917 activity = Robolectric.buildActivity(Audio213917.class).setup().get();
		// A file item whose source has no tags set, so the lookup can end only on the playlist's
		// own title and description.
		activity.gettingTrackInfo = new AudioItem("http://localhost:8080/track.wav", "Remote track",
				"A track on the media server", AudioItem.Type.FILE);
		// Dialog 3 starts the lookup for gettingTrackInfo; the wait ends once the info dialog is
		// up.
		activity.showDialog(3);
		assertTrue(host.await(() -> activity.showingTrackInfo));
		assertEquals("A track on the media server", activity.trackInfoDescription);
		Bundle saved = new Bundle();
		// Once the lookup is over, saving must not put the item in the bundle, or a restored
		// screen would look it up again.
		activity.onSaveInstanceState(saved);
		assertNull(saved.getParcelable("GettingTrackInfo"));
		assertNull(activity.metadataTask);
	}
}

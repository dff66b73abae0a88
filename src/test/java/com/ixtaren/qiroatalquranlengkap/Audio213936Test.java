package com.ixtaren.qiroatalquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Audio213936's own path: a live stream whose status page can't be had is remembered and not asked again. */
@RunWith(RobolectricTestRunner.class)
public class Audio213936Test {

	private static final String STREAM = "http://localhost:8080/stream";

	private final DeviceHost host = new DeviceHost();
	private Audio213936 screen;

	@Test
	public void failedStatusPageIsNotAskedAgain() throws Exception {
		try (LocalServer server = new LocalServer().standInFor(8080)) {
			server.serve("/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Podcast</title>"
					+ "<item><title>Episode 1</title><enclosure url=\"http://localhost:8080/e1.wav\"/></item></channel></rss>");
			screen = Robolectric.buildActivity(Audio213936.class).setup().get();
			assertTrue(host.await(() -> row("Live stream") != null));

			// No status page: the info shows without the stream's data, and the stream is remembered
			String info = trackInfo("Live stream");
			assertEquals(STREAM, screen.lastFailedUrl);
			assertFalse(info, info.contains(screen.getString(R.string.metadata_status_online)));

			// Its server now answers, but the remembered stream is not asked again
			server.serve("/7.html", "text/html", "<html><body>12,1,40,500,9,128,Surah Yasin</body></html>");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.settle();
			info = trackInfo("Live stream");
			assertTrue(info, info.contains("Live stream") && !info.contains("Surah Yasin"));
		}
	}

	private View row(String title) {
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/** Picks Track info in the row's context menu; what the info dialog shows. */
	private String trackInfo(String title) {
		row(title).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (screen.getString(R.string.audio_context_menu_track_info).contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
				shadowOf(items).performItemClick(i);
			}
		}
		assertTrue(host.await(() -> screen.getString(R.string.track_info_dialog_title)
				.equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()))));
		StringBuilder texts = new StringBuilder();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

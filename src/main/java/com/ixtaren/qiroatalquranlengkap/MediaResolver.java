package com.ixtaren.qiroatalquranlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's data on its server's status page, the Shoutcast-style /7.html at the
 * server's root (scheme://host:port/7.html). The callback hears, on the main thread, onError when
 * the page can't be had, then always onResolved, with ResolvedTrack.empty() after an error, so
 * that the screen closes its progress dialog either way.
 */
public class MediaResolver extends MetadataTask<String, ResolvedTrack> {

	/** The server can't be reached, or answers the status page with an HTTP error. */
	static final int ERROR_UNREACHABLE = -1;
	/** The server's answer is not a status page. */
	static final int ERROR_NOT_STATUS_PAGE = -3;
	/** A status page is a line; more than this is the stream itself or some other page. */
	private static final int MAX_PAGE_BYTES = 8192;

	/** Hears a lookup's result; failedUri is the stream's uri as given to execute. */
	public interface ResolveCallback {
		void onResolved(ResolvedTrack track);

		void onError(String failedUri, int code);
	}

	private final ResolveCallback callback;
	private String uri;
	/**
	 * 0 means no error. It is set on the worker thread and read in onPostExecute, which AsyncTask
	 * runs afterwards.
	 */
	private int errorCode;

	public MediaResolver(ResolveCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ResolvedTrack doInBackground(String... uris) {
		uri = uris[0];
		String page;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			// A Shoutcast server sends the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// 15 seconds each for connecting and reading, so a silent server ends the lookup with
			// ERROR_UNREACHABLE.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_UNREACHABLE;
					return ResolvedTrack.empty();
				}
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_UNREACHABLE;
			return ResolvedTrack.empty();
		}
		ResolvedTrack track = ResolvedTrack.parse(page);
		// null means the text is not a status page.
		if (track == null) {
			errorCode = ERROR_NOT_STATUS_PAGE;
			return ResolvedTrack.empty();
		}
		return track;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// The cap is checked only before each read, so the page can reach 8192 + 1023 bytes:
			// at 8000 bytes, one more read makes 9024.
			for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0; ) {
				page.write(buffer, 0, n);
			}
			// A multibyte character cut off at the cap decodes as a replacement character.
			return page.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(ResolvedTrack track) {
		// onError comes first. onResolved always follows, with the empty track after an error.
		if (errorCode != 0) {
			callback.onError(uri, errorCode);
		}
		callback.onResolved(track);
	}
}

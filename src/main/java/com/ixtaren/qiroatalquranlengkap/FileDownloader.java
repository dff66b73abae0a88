/*
 * Runs each download request in turn on the service's worker thread, while onStartCommand, on the
 * main thread, records cancels in cancelTimes as they arrive, before any queued request is
 * handled. That shared map lets the worker drop a request before it connects, or between chunks of
 * the copy. Bytes go to TO_PATH plus ".part" and are renamed to TO_PATH only after the whole body
 * is read, so the target appears only when complete.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports by local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each carrying the request's extras. An
 * answer of a type in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action drops the downloads of
 * FROM_URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.ixtaren.qiroatalquranlengkap.extra.";
	private static final String CANCEL = "com.ixtaren.qiroatalquranlengkap.FileDownloader.action.CANCEL";

	/**
	 * Holds the latest cancel timestamp per FROM_URI. Written on the main thread and read on the
	 * worker thread. A later cancel replaces an earlier one, and entries are never removed.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel takes effect at once, even on the download under way.
		if (intent != null && CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null)
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Cancel intents still reach the queue, and their work was already done in onStartCommand.
		if (request == null || CANCEL.equals(request.getAction()))
			return;
		String to = request.getStringExtra(EXTRA + "TO_PATH");
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			if (isCancelled(request)) {
				send(request, "CANCELLED");
				return;
			}
			// Without OVERWRITE, an existing target fails the request before any connection is
			// made.
			if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && new File(to).exists())
				throw new IOException("File exists: " + to);
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			// Keeps only the lowercased media type. For example, "Audio/MPEG; charset=x" becomes
			// "audio/mpeg". A missing type becomes "".
			String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type))
				throw new IOException("Unacceptable content type: " + type);

			send(request, "DOWNLOADING");
			// An unknown length (-1) is reported as TOTAL_BYTES 0. Because shown starts at 0, the
			// first chunk always sends a progress broadcast.
			long total = Math.max(connection.getContentLength(), 0), done = 0, shown = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) >= 0; ) {
					if (isCancelled(request)) {
						// The stream is closed before the delete so that the partial file can be
						// removed.
						out.close();
						part.delete();
						send(request, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// Progress at most twice a second.
					if (System.currentTimeMillis() - shown >= 500) {
						shown = System.currentTimeMillis();
						// Progress extras go on a fresh copy, so the request's own extras stay
						// unchanged for the later broadcasts.
						send(new Intent().putExtras(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
					}
				}
			}
			if (!part.renameTo(new File(to)))
				throw new IOException("Unable to write " + to);
			send(request, "DOWNLOADED");
		} catch (IOException | RuntimeException e) {
			// Any failure removes the partial file, and the error text falls back to the
			// exception's description.
			part.delete();
			send(new Intent().putExtras(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()), "ERROR");
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// A request stamped at or before the cancel is dropped. With a cancel at 100, a request
		// stamped 90 is dropped and one stamped 110 runs. A request without TIMESTAMP counts as 0,
		// and a cancel without one counts as Long.MAX_VALUE.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	private void send(Intent extras, String broadcast) {
		// The action is this prefix plus the status, such as "...broadcast.DOWNLOADED".
		Intent intent = new Intent("com.ixtaren.qiroatalquranlengkap.FileDownloader.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

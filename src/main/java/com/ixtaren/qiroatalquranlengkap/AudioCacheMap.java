package com.ixtaren.qiroatalquranlengkap;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache index file: each track's source URI (its key) to its CacheItem, whose
 * file lies in the cache directory. Every change of an entry is told to the status listener. The
 * file is JSON: an object of key to {state, flagged, path, count}.
 */
public class AudioCacheMap {

	/** Tells of a file that the map deleted itself, when a new file replaced it. */
	public interface MapListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/** A shared empty map, never to be changed. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Where the cached files go; the cache service sets it. */
	static String directory = "";

	StatusDialog.StatusListener statusListener;
	MapListener mapListener;
	/**
	 * Insertion order is kept, so the index file lists entries in the order they were added; a
	 * replaced key keeps its place.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	/** Takes in the other map's entries; where both hold a key, the other's entry wins. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// The other map is copied under its own lock, which is let go before this one is taken, so
		// two maps merging into each other never hold both locks.
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// The CacheItem objects are shared, not copied, so later changes through either map
			// show in both; merging reports nothing to the listener.
			items.putAll(entries);
		}
	}

	/** The key has an entry. */
	public synchronized boolean isInCache(String key) {
		return items.containsKey(key);
	}

	/** The key has an entry with a file recorded for it. */
	public synchronized boolean isRegistered(String key) {
		CacheItem item = items.get(key);
		return item != null && item.path != null && item.path.length() > 0;
	}

	/** The live entry for the key, or an empty one. */
	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		// The empty item is not put in the map, so changing it adds no entry; use the setters.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		return getCacheItem(key).state;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * The absolute file of a key's entry; anything that is not a key is taken as a stored path or
	 * file name (CacheItem.path) and resolved the same way. "" when there is none.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// A key with an entry but no path gives "", not the key resolved as a path.
		return resolve(item != null ? item.path : key);
	}

	private static String resolve(String path) {
		if (path == null || path.length() == 0)
			return "";
		// Relative paths are resolved against the static directory at call time, e.g. "/data/c"
		// and "ab_x.mp3" give "/data/c/ab_x.mp3".
		return new File(path).isAbsolute() ? path : new File(directory, path).getPath();
	}

	/** A file name in the cache directory for the key, one that no file has yet. */
	public String generatePath(String key) {
		String segment = Uri.parse(key).getLastPathSegment();
		// E.g. a key ending "b(1).mp3" gives the key's hash in hex, "_", then "b_1_.mp3". A
		// negative hash gives 8 hex digits with no sign. A key with no path segment ends in "_".
		String name = Integer.toHexString(key.hashCode()) + "_" + (segment == null ? "" : segment.replaceAll("[^\\w.-]", "_"));
		String path = name;
		// Taken names get a counter: name, then 1_name, 2_name, and so on, until no file exists
		// there.
		for (int i = 1; new File(directory, path).exists(); i++)
			path = i + "_" + name;
		return path;
	}

	/** Records the key's file; a different file recorded before is deleted. */
	public synchronized void setPath(String key, String path) {
		CacheItem item = item(key);
		String old = resolve(item.path);
		// Compared in resolved form, so a relative name and its absolute path count as the same
		// file; nothing changes or is deleted.
		if (old.equals(resolve(path)))
			return;
		// The new path is recorded and reported before the old file goes.
		item.path = path;
		changed(key, item);
		File oldFile = new File(old);
		// The listener hears of a deletion, success or not, only when the old file existed.
		if (old.length() > 0 && oldFile.exists()) {
			boolean success = oldFile.delete();
			if (mapListener != null)
				mapListener.onFileDeleted(key, old, success);
		}
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = item(key);
		// A missing key is first added as an empty entry, even when the value matches and nothing
		// is reported.
		if (item.state != state) {
			item.state = state;
			changed(key, item);
		}
	}

	public synchronized void setFlagged(String key, boolean flagged) {
		CacheItem item = item(key);
		if (item.flagged != flagged) {
			item.flagged = flagged;
			changed(key, item);
		}
	}

	public synchronized void setCount(String key, int count) {
		CacheItem item = item(key);
		if (item.count != count) {
			item.count = count;
			changed(key, item);
		}
	}

	/**
	 * Callers hold the map's lock; a missing key is added here.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null)
			items.put(key, item = CacheItem.empty());
		return item;
	}

	private void changed(String key, CacheItem item) {
		if (statusListener != null)
			statusListener.onStatusChanged(key, item.state);
	}

	/** Adds the entries of an index file; FileNotFoundException when there is none. */
	synchronized void read(File file) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) >= 0; )
				bytes.write(buffer, 0, n);
		}
		// The whole file is decoded as UTF-8 before parsing.
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// A missing field or an unknown state name throws; entries put before then stay in the
			// map.
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = CacheItem.empty();
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.flagged = entry.getBoolean("flagged");
			item.path = entry.getString("path");
			item.count = entry.getInt("count");
			// A key already in the map is replaced.
			items.put(key, item);
		}
	}

	/** Writes the entries to an index file, through a temporary file so that a failed write leaves the old one. */
	void write(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			// Only the copy into JSON holds the lock; the file is written outside it.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("flagged", item.flagged)
							.put("path", item.path).put("count", item.count));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// The temporary file sits beside the target, e.g. "x.json" and "x.json.tmp", so the rename
		// stays in one directory.
		File temporary = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(temporary)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		if (!temporary.renameTo(file))
			throw new IOException("Unable to write " + file);
	}
}

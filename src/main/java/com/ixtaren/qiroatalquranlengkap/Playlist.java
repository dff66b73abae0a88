package com.ixtaren.qiroatalquranlengkap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A screen's tracks with a current track, repeat and shuffle modes and the player's state. Its id is
 * the screen's playlist path ("AudioNNNNNN/playlist_..."), whose folder holds the screen's assets.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why the playlist moves on: the user asked (MANUAL) or the current track ended. */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/** The screen class of each playlist id, noted by its template so that the expanded playlist keeps it. */
	private static final Map<String, String> OWNERS = new ConcurrentHashMap<String, String>();

	public final String id;
	public final String title;
	/** The asset folder of the playlist's ASSET tracks: the id up to its last '/'. */
	public final String folder;
	/** The class name of the screen that shows this playlist. */
	public final String ownerClass;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The current track's index, -1 for none. */
	public int currentTrack = -1;
	/** Where the current track was paused, in milliseconds. */
	public int currentPosition;

	private final List<AudioItem> items;
	/** The play order in SHUFFLE mode: track indices. */
	private List<Integer> order;

	Playlist(String id, String title, String ownerClass, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		// "Audio000001/playlist_x" gives the folder "Audio000001"; an id without '/' gives "".
		this.folder = id.lastIndexOf('/') < 0 ? "" : id.substring(0, id.lastIndexOf('/'));
		this.ownerClass = ownerClass;
		this.items = items;
		// The order starts as 0..n-1, so SHUFFLE mode before any shuffle() plays in sequence.
		this.order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/** Whether an entry of the screen's arrays is a feed, which the playlist manager must expand first. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Only rows present in both arrays are checked; the shorter array ends the loop.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.of(types[i]) == AudioItem.Type.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen merges a loaded playlist into the service's. Playlists hold no state
	 * shared between them, so there is nothing to prepare.
	 */
	public static void prepareMerge() {
	}

	/** The same playlist (the same id), whatever its tracks; null-safe. */
	public boolean isSameAs(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			// Compares tracks position by position in play order, so the same tracks shuffled
			// differently do not match.
			if (!AudioItem.areSame(items.get(trackAt(i)), other.items.get(other.trackAt(i)))) {
				return false;
			}
		}
		return true;
	}

	/** The same playlist, tracks, order and current track. */
	public boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		// Compares the current track by index, which only means the same track once the tracks and
		// order match.
		return isSameAs(playlist) && hasSameOrder(playlist) && currentTrack == playlist.currentTrack;
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentTrack;
	}

	/** Makes the track current; an invalid index leaves none current. */
	public void setCurrentIndex(int index) {
		// An out-of-range index leaves no current track, and on an empty playlist that covers
		// every index.
		currentTrack = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	/** The track at the index, or null. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentTrack;
	}

	/** The track's uri (its cache key), or null. */
	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** A new random play order for SHUFFLE mode, starting with the current track. */
	public void shuffle() {
		// The current track is then moved to the front, so the new order starts with it.
		Collections.shuffle(order);
		if (isValidIndex(currentTrack)) {
			// Integer.valueOf removes the value; remove(int) would remove by position.
			order.remove(Integer.valueOf(currentTrack));
			order.add(0, currentTrack);
		}
	}

	/** Goes back one track in play order; at the first, to the last only when repeating all. */
	public void previous() {
		int track = step(-1);
		// At either end, unless repeating all, step gives -1 and the current track stays.
		if (track != -1) {
			currentTrack = track;
		}
	}

	/**
	 * Goes on to the next track in play order. A track that ended under ONE_TRACK stays current; past
	 * the last, the first follows only when repeating all.
	 *
	 * @return whether there is a track to play now
	 */
	public boolean advance(AdvanceReason reason) {
		// Only a track that ended repeats under ONE_TRACK; a MANUAL advance still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
			return true;
		}
		int track = step(1);
		if (track == -1) {
			// Past the last track the current track stays as it was.
			return false;
		}
		currentTrack = track;
		return true;
	}

	/** The track one place before or after the current in play order, or -1. */
	private int step(int delta) {
		if (items.isEmpty()) {
			return -1;
		}
		int at = positionOf(currentTrack);
		if (at == -1) {
			// With no current track, both directions start at the first track in play order.
			return trackAt(0);
		}
		int position = at + delta;
		if (position < 0 || position >= size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			// Wraps around: with 5 tracks, position -1 becomes 4 and position 5 becomes 0.
			position = (position + size()) % size();
		}
		return trackAt(position);
	}

	private int trackAt(int position) {
		// In SHUFFLE mode, order must hold each track index exactly once.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private int positionOf(int track) {
		if (!isValidIndex(track)) {
			return -1;
		}
		// Gives -1 when the track is missing from order.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(track) : track;
	}

	/** The index of the same track (same type and uri), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item || items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first track with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks with a null uri are skipped, and a null argument matches none.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a playlist. A screen builds its template with (Context): path, source, modes and
	 * ownerClass, and its tracks from the screen's four arrays (withResources) when none needs
	 * expanding. The playlist manager builds the full playlist with (id, title): the template's
	 * current track, position and modes, addTracks from the four arrays, and build(), which expands
	 * each FEED entry on the manager's worker thread and can be cancelled from another.
	 */
	public static class PlaylistBuilder {

		/** The playlist's id. */
		public String path;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		public int currentTrack = -1;
		public int currentPosition;

		private final String title;
		private String[] files = {};
		private String[] titles = {};
		private String[] descriptions = {};
		private String[] types = {};
		/**
		 * volatile, so a cancel() from another thread is seen by build()'s loop.
		 */
		private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
		/** The feed being fetched, which cancel() abandons. */
		private volatile Future<List<AudioItem>> feedFetch;

		/** A screen's template; its title is the screen's. */
		public PlaylistBuilder(Context context) {
			// Any other context gives the template an empty title.
			this.title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "";
		}

		/** The manager's expander of the playlist with this id. */
		public PlaylistBuilder(String id, String title) {
			this.path = id;
			this.title = title;
		}

		/** Takes the tracks from the screen's four string arrays. */
		public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** Takes the entries, one per file: its title, description and type (asset, file, stream or feed). */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The arrays are kept as given, not copied.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * The playlist; null when cancelled (isCancelled()) or when a feed could not be fetched or
		 * read (the state is then FAILED).
		 */
		public Playlist build() {
			// A build cancelled before it starts does nothing.
			if (isCancelled()) {
				return null;
			}
			// moveTo rather than an assignment, so a cancel already made stays.
			moveTo(PlaylistFile.State.RUNNING);
			String id = path != null ? path : "";
			if (ownerClass != null) {
				// Noted under the id for the whole process, so a later build of the same id
				// without an ownerClass takes it from OWNERS. The map is concurrent because builds
				// may run on different threads.
				OWNERS.put(id, ownerClass);
			}
			List<AudioItem> items = new ArrayList<AudioItem>();
			// files sets the count: a missing title or description becomes "", and a missing type
			// becomes FILE.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem entry = new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						i < types.length ? AudioItem.Type.of(types[i]) : AudioItem.Type.FILE);
				if (entry.type == AudioItem.Type.FEED) {
					try {
						// A feed's tracks take its place, so the indices of later entries shift by
						// the feed's length.
						items.addAll(expandFeed(entry));
					} catch (IOException e) {
						// One feed that fails drops the whole build, including the tracks gathered
						// so far.
						moveTo(PlaylistFile.State.FAILED);
						return null;
					}
				} else {
					items.add(entry);
				}
			}
			// A cancel during the loop ends it early, and the partial list is never returned.
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(id, title, ownerClass != null ? ownerClass : OWNERS.get(id), items);
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// Set once the tracks are known, so an index past the expanded list becomes -1. It
			// must come before shuffle(), which puts the current track first.
			playlist.setCurrentIndex(currentTrack);
			playlist.currentPosition = currentPosition;
			// No order is carried over; each build shuffles afresh.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			moveTo(PlaylistFile.State.DONE);
			return playlist;
		}

		/**
		 * The tracks that a FEED entry stands for: its uri is a podcast's RSS 2.0 feed, fetched over
		 * HTTP, and each item with an enclosure is a FILE track with the item's title and description.
		 *
		 * The fetch runs on a thread of its own, which cancel() leaves to end by itself.
		 *
		 * @throws IOException when the feed cannot be fetched or read, or when cancel() abandons it
		 */
		private List<AudioItem> expandFeed(final AudioItem feed) throws IOException {
			FutureTask<List<AudioItem>> fetch = new FutureTask<List<AudioItem>>(new Callable<List<AudioItem>>() {
				@Override
				public List<AudioItem> call() throws IOException {
					return fetchFeed(feed.uri);
				}
			});
			// Published before the cancel check: a cancel() made before the check is caught here,
			// and one made after finds feedFetch and cancels the fetch.
			feedFetch = fetch;
			if (isCancelled()) {
				throw new InterruptedIOException("cancelled");
			}
			// cancel(true) makes get() throw at once, while this thread can run on until its own
			// read ends or times out.
			new Thread(fetch, "feed " + feed.uri).start();
			try {
				return fetch.get();
			} catch (CancellationException | InterruptedException e) {
				// The caller treats this as a failure, but moveTo keeps CANCELLED, so the state
				// still reads cancelled.
				throw new InterruptedIOException("cancelled");
			} catch (ExecutionException e) {
				// IOExceptions pass through unchanged; any other cause is wrapped, so build()
				// fails on it as well.
				throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
			} finally {
				// Cleared, so cancel() reaches only a fetch still under way.
				feedFetch = null;
			}
		}

		private static List<AudioItem> fetchFeed(String uri) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			// Timeouts bound how long an abandoned fetch thread lives.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(uri + ": HTTP " + connection.getResponseCode());
				}
				try (InputStream in = connection.getInputStream()) {
					return readFeed(in);
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The tracks of an RSS 2.0 document: its items' enclosures. */
		private static List<AudioItem> readFeed(InputStream in) throws IOException {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				String title = "";
				String description = "";
				String url = null;
				boolean inItem = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String name = parser.getName();
					// Any root element other than rss rejects the whole document.
					if (event == XmlPullParser.START_TAG && parser.getDepth() == 1 && !"rss".equals(name)) {
						throw new IOException("not an RSS feed: <" + name + ">");
					} else if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						// Reset for each item, so no field carries over from the previous one.
						// Titles outside items, such as the channel's, are ignored.
						inItem = true;
						title = "";
						description = "";
						url = null;
					} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
						title = parser.nextText().trim();
					} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
						description = parser.nextText().trim();
					} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
						// With several enclosures the last one counts; an item with no url adds no
						// track.
						url = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						if (url != null) {
							tracks.add(new AudioItem(url, title, description, AudioItem.Type.FILE));
						}
					}
				}
			} catch (XmlPullParserException e) {
				// Parse errors become IOException, the one failure that build() handles.
				throw new IOException(e);
			}
			return tracks;
		}

		/** Moves on to the state unless cancelled, so that a cancel from another thread is never lost. */
		private synchronized void moveTo(PlaylistFile.State next) {
			if (state != PlaylistFile.State.CANCELLED) {
				state = next;
			}
		}

		private static String entry(String[] values, int index) {
			// A missing row reads as "".
			return index < values.length ? values[index] : "";
		}

		/** Cancels the build, abandoning a feed being fetched. */
		public void cancel() {
			synchronized (this) {
				// Under the same lock as moveTo, so no state can be written between moveTo's check
				// and its set.
				state = PlaylistFile.State.CANCELLED;
			}
			// Read once, since expandFeed may clear the field at any moment.
			Future<List<AudioItem>> fetch = feedFetch;
			if (fetch != null) {
				fetch.cancel(true);
			}
		}

		public boolean isCancelled() {
			return state == PlaylistFile.State.CANCELLED;
		}

		/** Not built yet. */
		public boolean isPending() {
			return state == PlaylistFile.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.State.RUNNING;
		}
	}

	/**
	 * A playlist's JSON file in the app's files directory: load(), then getPlaylist(); or save().
	 * Another thread may cancel a load by setting state to CANCELLED.
	 */
	public static class PlaylistFile {

		public enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile, because another thread sets CANCELLED.
		 */
		public volatile State state = State.PENDING;
		/** When the file was last written (System.currentTimeMillis()). */
		public long timestamp;

		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a file that is not a playlist leaves the state FAILED.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String name) throws IOException {
			// A load cancelled before it starts leaves getPlaylist() null.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(name)) {
				byte[] buffer = new byte[8192];
				// Cancel is checked after each read; the reading stops, and the check below
				// returns.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				timestamp = context.getFileStreamPath(name).lastModified();
			} catch (IOException e) {
				state = State.FAILED;
				// Read errors, including a missing file, leave FAILED and are rethrown.
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
			}
		}

		public void save(Context context, String name) throws IOException {
			state = State.RUNNING;
			try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
				// The timestamp is set only after the write succeeds.
				timestamp = System.currentTimeMillis();
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/** Created, not started. */
		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** The loaded playlist; null unless the load succeeded. */
		public Playlist getPlaylist(Context context) {
			// null while loading, and after a failure or a cancel.
			return state == State.DONE ? playlist : null;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			// The order is saved in SEQUENTIAL mode too. JSONObject.put with a null value drops
			// the key, so a null ownerClass is written as no key.
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("ownerClass", playlist.ownerClass).put("repeatMode", playlist.repeatMode.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("currentTrack", playlist.currentTrack)
					.put("currentPosition", playlist.currentPosition).put("order", new JSONArray(playlist.order))
					.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
						track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
				item.artist = track.getString("artist");
				item.album = track.getString("album");
				item.year = track.getString("year");
				items.add(item);
			}
			// optString with a null fallback gives a missing ownerClass back as null.
			Playlist playlist = new Playlist(json.getString("id"), json.getString("title"),
					json.optString("ownerClass", null), items);
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			// An index out of range for the loaded tracks leaves no current track.
			playlist.setCurrentIndex(json.getInt("currentTrack"));
			playlist.currentPosition = json.getInt("currentPosition");
			JSONArray order = json.getJSONArray("order");
			// A stored order of the wrong length is ignored and 0..n-1 kept; the values themselves
			// are not checked.
			if (order.length() == items.size()) {
				playlist.order.clear();
				for (int i = 0; i < order.length(); i++) {
					playlist.order.add(order.getInt(i));
				}
			}
			return playlist;
		}
	}
}

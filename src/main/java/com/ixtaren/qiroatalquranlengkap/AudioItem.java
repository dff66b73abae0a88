package com.ixtaren.qiroatalquranlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what kind it is, and what is known of it. */
public class AudioItem implements Parcelable {

	/** A track's kind, as a screen's track_types array names it (lower case). */
	public enum Type {
		/** A file bundled under the app's assets, in the playlist's folder. */
		ASSET,
		/** A remote file, fetched over HTTP. */
		FILE,
		/** A live stream; its server answers a status page. */
		STREAM,
		/** A podcast feed (RSS) that the playlist manager expands into its tracks. */
		FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Type of(String name) {
			// The root locale keeps the upper-casing the same whatever the device language; an
			// unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}

	/**
	 * Shared by every empty() call; its fields are public, so a change to it shows in all of them.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String uri;
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** Whether the track has a web address to share with it. */
	public boolean showsUrl() {
		// Assets never count, even with an http URI; the scheme check is case-sensitive.
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Whether the track can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == Type.FILE && showsUrl();
	}

	public boolean isSameTrack(AudioItem other) {
		// Only type and uri are compared. A null uri is never the same track, not even as itself.
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Also true for the same object and for two nulls.
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The order must match createFromParcel's reads. The type goes as its name, so a null type
		// throws here.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the reads follow the written order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

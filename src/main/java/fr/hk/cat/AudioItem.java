package fr.hk.cat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kinds of track, as named in the Audio47788_track_types array.
	 */
	public enum TrackType {
		ASSET,
		REMOTE_FILE,
		LIVE_STREAM;

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String title, description, uri, album, artist, year;
	public TrackType trackType = TrackType.ASSET;

	public AudioItem() {}

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * A bundled track, opened from the playlist's asset folder.
	 */
	boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * @return the asset path of a bundled track, relative to the playlist's folder when it has one.
	 */
	String assetPath(String folder) {
		// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
		// leaves the uri as is.
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	boolean isRemote() {
		return !isAsset();
	}

	boolean isDownloadable() {
		return trackType == TrackType.REMOTE_FILE;
	}

	/**
	 * An item with no uri, which matches no track.
	 */
	static AudioItem empty() {
		return new AudioItem();
	}

	static boolean areEqual(AudioItem a, AudioItem b) {
		return ValueEquality.equal(a, b);
	}

	/**
	 * @return the last segment of the uri's path, for example "b.mp3" for "http://a/b.mp3?x=1".
	 */
	static String fileNameOf(String uri) {
		if (uri == null) {
			return "";
		}
		// The query is cut off first, so a '/' inside it is not taken for a path separator.
		int end = uri.indexOf('?');
		String path = end >= 0 ? uri.substring(0, end) : uri;
		// With no slash, lastIndexOf gives -1 and the whole path is returned; a uri ending in '/'
		// gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		return trackType == other.trackType && ValueEquality.equal(uri, other.uri) && ValueEquality.equal(title, other.title)
				&& ValueEquality.equal(description, other.description) && ValueEquality.equal(album, other.album)
				&& ValueEquality.equal(artist, other.artist) && ValueEquality.equal(year, other.year);
	}

	@Override
	public int hashCode() {
		// Only the uri is hashed. Equal items have equal uris, so this agrees with equals.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// The type is written by name and last; createFromParcel must read the fields in exactly
		// this order.
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so title is read before description; uri is
			// read next, matching the write order.
			AudioItem item = new AudioItem(null, in.readString(), in.readString(), null);
			item.uri = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			// valueOf throws on a name that is not a TrackType constant.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

package fr.hk.cat;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, play order and repeat mode.
 */
public class Playlist {

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Why the playlist moves on: the user asked, or the current track ended.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	public String id, name, title, description, subtitle, category, type, label, options, extras;
	/**
	 * Asset folder of the bundled tracks.
	 */
	public String folder;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means there is no current track.
	 */
	private int currentIndex = -1;

	Playlist() {}

	/**
	 * The playlist read by {@link PlaylistFile#load}.
	 */
	Playlist(PlaylistFile file, Context context) throws IOException {
		try {
			JSONObject json = file.json;
			// JSONObject.put with a null value removes the key, so null fields are saved as absent
			// and come back null here.
			id = json.optString("id", null);
			name = json.optString("name", null);
			title = json.optString("title", null);
			description = json.optString("description", null);
			subtitle = json.optString("subtitle", null);
			category = json.optString("category", null);
			type = json.optString("type", null);
			label = json.optString("label", null);
			options = json.optString("options", null);
			extras = json.optString("extras", null);
			folder = json.optString("folder", null);
			// Unknown enum names throw IllegalArgumentException, which is turned into an
			// IOException below.
			playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null), o.optString("description", null),
						AudioItem.TrackType.valueOf(o.getString("trackType")));
				item.album = o.optString("album", null);
				item.artist = o.optString("artist", null);
				item.year = o.optString("year", null);
				items.add(item);
			}
			array = json.optJSONArray("shuffleOrder");
			if (array != null) {
				shuffleOrder = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					shuffleOrder.add(array.getInt(i));
				}
			}
			// Set directly, past setCurrentIndex's range check. getItem still answers null for an
			// out-of-range index.
			currentIndex = json.getInt("currentIndex");
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable playlist", e);
		}
	}

	/**
	 * Whether the app's playlist is built by the playlist manager rather than by the activity.
	 */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Playlists are handed between the activity and the services on the main thread only.
	 */
	static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlist handed over off the main thread");
		}
	}

	int size() {
		// items is a public field and may be set to null, which counts as empty.
		return items != null ? items.size() : 0;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// Any other value is ignored and the current index stays.
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts as the current index, even when currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Another copy of the same playlist, or this one.
	 */
	boolean isSameAs(Playlist other) {
		// Compared by id only; the items may differ.
		return other != null && ValueEquality.equal(id, other.id);
	}

	void shuffle() {
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * Moves to the next track in play order. A track that ends is repeated in ONE_TRACK mode; past
	 * the last track the list starts again unless repeat is off.
	 * @return false if there is no next track.
	 */
	boolean next(AdvanceReason reason) {
		if (size() == 0) {
			return false;
		}
		// ONE_TRACK repeats only when a track ends. A manual next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With no current track, the position is -1 + 1 = 0: the first track in play order. In
		// shuffle, indexOf(-1) is also -1.
		int position = orderPosition() + 1;
		// With 3 tracks at position 2, the position becomes 3 and wraps to 0 unless repeat is OFF.
		if (position >= size()) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order, to the last one from the first unless repeat is off.
	 * @return false if there is no previous track.
	 */
	boolean previous() {
		if (size() == 0) {
			return false;
		}
		// With no current track, the previous one is the last in play order.
		int position = currentIndex == -1 ? size() : orderPosition();
		if (position <= 0) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = size();
		}
		currentIndex = indexAt(position - 1);
		return true;
	}

	private boolean isShuffled() {
		// The shuffle order is used only if its length matches the items. Otherwise the play order
		// is sequential.
		return playlistMode == PlaylistMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
	}

	private int orderPosition() {
		return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
	}

	private int indexAt(int position) {
		return isShuffled() ? shuffleOrder.get(position) : position;
	}

	/**
	 * Builds a playlist from the track arrays of the app's resources.
	 */
	public static class PlaylistBuilder {

		public enum ExpansionState { NOT_EXPANDABLE, PENDING, RUNNING, DONE, CANCELLED }

		public String path, activityClassName, title, description, subtitle, category;
		public PlaylistSource source;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Volatile so that a cancel from another thread is seen by addTracks' loop and by build.
		 */
		public volatile ExpansionState state = ExpansionState.PENDING;
		private final String id, name;
		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * A builder of the app's own playlist, named after the app.
		 */
		public PlaylistBuilder(Context context) {
			this(context.getPackageName(), context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// NOT_EXPANDABLE and CANCELLED are kept as they are.
			if (state == ExpansionState.PENDING) {
				state = ExpansionState.RUNNING;
			}
			// types needs an entry for every file. Shorter titles or descriptions give null for
			// the rest. A cancel stops between tracks.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
						i < descriptions.length ? descriptions[i] : null,
						AudioItem.TrackType.valueOf(types[i])));
			}
			return this;
		}

		/**
		 * @return the playlist, or null if the build was cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// NOT_EXPANDABLE stays, so a non-expandable build never reports DONE.
			if (state != ExpansionState.NOT_EXPANDABLE) {
				state = ExpansionState.DONE;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.title = title != null ? title : name;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.category = category;
			playlist.folder = path;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			// Copied so that later addTracks calls leave the built playlist unchanged.
			playlist.items = new ArrayList<>(items);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// A shuffled build gets its shuffle order at once, and each build gets a new one.
				playlist.shuffle();
			}
			return playlist;
		}

		void cancel() {
			state = ExpansionState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpansionState.CANCELLED;
		}
	}

	/**
	 * The JSON file a playlist is saved to and loaded from.
	 */
	public static class PlaylistFile {

		public enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

		volatile FileState state;
		/**
		 * When the file was written, in milliseconds.
		 */
		long timestamp;
		private JSONObject json;

		PlaylistFile() {}

		PlaylistFile(Playlist playlist) {
			json = new JSONObject();
			try {
				// Null fields drop their key here. The constructor reading them uses optString
				// with a null default, so they come back null.
				json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
						.put("description", playlist.description).put("subtitle", playlist.subtitle)
						.put("category", playlist.category).put("type", playlist.type).put("label", playlist.label)
						.put("options", playlist.options).put("extras", playlist.extras).put("folder", playlist.folder)
						.put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("album", item.album).put("artist", item.artist).put("year", item.year)
							.put("trackType", item.trackType.name()));
				}
				json.put("items", array);
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Reads the app's private file.
		 * @throws java.io.FileNotFoundException when there is no such file.
		 */
		void load(Context context, String fileName) throws IOException {
			state = FileState.READING;
			StringBuilder text = new StringBuilder();
			// openFileInput throws FileNotFoundException when the file does not exist.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
			try {
				String line;
				// Line breaks are dropped. JSON needs none outside strings and cannot hold them
				// raw inside one.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					text.append(line);
				}
			} finally {
				reader.close();
			}
			// A cancelled load returns without an exception and leaves json as it was.
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(text.toString());
				// A file without "timestamp" counts as FAILED.
				timestamp = json.getLong("timestamp");
				state = FileState.DONE;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Unreadable playlist file " + fileName, e);
			}
		}

		void write(DataOutputStream out) throws IOException {
			// The time is put into json itself, so the object keeps it after writing.
			timestamp = System.currentTimeMillis();
			try {
				json.put("timestamp", timestamp);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// The stream is not closed here; the caller owns it.
			out.write(json.toString().getBytes("UTF-8"));
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}
	}
}

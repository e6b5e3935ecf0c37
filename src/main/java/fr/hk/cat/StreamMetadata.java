package fr.hk.cat;

/**
 * Listener figures and current song title of a Shoutcast stream, as its status page reports them.
 */
public class StreamMetadata {

	/**
	 * One shared instance, so its public fields must never be written; empty() callers compare it
	 * by identity.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String songTitle = "";

	/**
	 * The shared instance meaning "no stream data"; callers compare it by reference.
	 */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		// songTitle is public and can be set to null; readers get an empty string instead.
		return songTitle != null ? songTitle : "";
	}
}

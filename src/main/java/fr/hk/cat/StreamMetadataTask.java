package fr.hk.cat;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Opens a remote track with MediaMetadataRetriever in the background, then calls back with no
 * metadata.
 */
public class StreamMetadataTask extends AsyncLoadTask<String> {

	public StreamMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A RuntimeException from an unreachable or unreadable source is printed and
			// swallowed, so the method still returns normally.
			retriever.setDataSource(url, new HashMap<String, String>());
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// Runs on both the success and the failure path.
			release(retriever);
		}
		return null;
	}
}

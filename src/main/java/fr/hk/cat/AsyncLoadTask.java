package fr.hk.cat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Background load of a track or stream; reports to its {@link Callback} on the main thread.
 *
 * @param <P> what execute is given: a URL string or an asset file descriptor
 */
public abstract class AsyncLoadTask<P> extends AsyncTask<P, Void, StreamMetadata> {

	public interface Callback {
		void onLoadTaskFinished(String url, InputStream inputStream, StreamMetadata metadata, String caller);
		void onLoadTaskCanceled(String url, InputStream inputStream, String caller);
	}

	private final Callback callback;
	/**
	 * The URL being loaded, set by doInBackground; null for an asset.
	 */
	protected volatile String url;

	protected AsyncLoadTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Releases the retriever a subclass probed its source with.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			// release declares IOException, so it must be caught here; a failure is only logged.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// Runs on the main thread; no stream or caller is passed, and url stays null for assets.
		callback.onLoadTaskFinished(url, null, metadata, null);
	}

	@Override
	protected void onCancelled(StreamMetadata metadata) {
		// Runs instead of onPostExecute after a cancel; any metadata is dropped.
		callback.onLoadTaskCanceled(url, null, null);
	}
}

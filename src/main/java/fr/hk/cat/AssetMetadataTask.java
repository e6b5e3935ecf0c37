package fr.hk.cat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens a bundled track with MediaMetadataRetriever in the background, then calls back with no
 * metadata; the descriptor is closed when done.
 */
public class AssetMetadataTask extends AsyncLoadTask<AssetFileDescriptor> {

	public AssetMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An unreadable or unsupported file shows up as a RuntimeException, which is only
			// logged.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// The retriever is released and the descriptor closed on every path; the result is
			// null either way.
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}

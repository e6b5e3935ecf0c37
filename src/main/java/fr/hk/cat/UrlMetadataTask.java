package fr.hk.cat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page ("/7.html" on the stream's host and port) into a
 * {@link StreamMetadata}; the metadata is null when the server gives none.
 */
public class UrlMetadataTask extends AsyncLoadTask<String> {

	private static final int TIMEOUT_MILLIS = 5000;

	public UrlMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			URL streamUrl = new URL(url);
			// Only protocol, host and port are kept; the stream's path and query are dropped. A
			// port of -1 means the URL gave none, so the protocol's default is used.
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// Shoutcast servers answer only browsers on this page.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Any status other than 200 yields null.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return parse(readText(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// A malformed URL, a timeout and a failed read all end here, since each is an
			// IOException.
			return null;
		}
	}

	/**
	 * Parses the page text "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,
	 * bitrate,songtitle" once its tags are stripped; the song title may itself hold commas.
	 */
	static StreamMetadata parse(String html) {
		// Limit 7 leaves any commas of the title in the last field. Example: "12,1,40,100,9,128,A,
		// B" gives the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas in the page text.
		if (fields.length < 7) {
			return null;
		}
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title is set only after all six numbers parsed.
		metadata.songTitle = fields[6].trim();
		return metadata;
	}

	private static String readText(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The body is decoded as UTF-8 whatever charset the response declares.
		Reader reader = new InputStreamReader(in, "UTF-8");
		try {
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, count);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}
}

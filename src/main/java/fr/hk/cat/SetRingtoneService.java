/*
 * onHandleIntent reads the item, asset folder and sound type, then hands them to setSound.
 * setSound chooses where the copy lives by Android version: on Q and later MediaStore creates the
 * entry and copyTrack writes into it, and before Q copyTrack writes a file in the public folder
 * that is then registered. copyTrack takes the bytes from the app's assets or over HTTP and closes
 * the stream it is given. Any IOException or RuntimeException along the way becomes the ERROR
 * broadcast.
 */
package fr.hk.cat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, registers it with
 * MediaStore and makes it the default sound of that type. Answers with the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "fr.hk.cat.SetRingtoneService.";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// An intent without a type is treated as a ringtone request.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			Uri ringtoneUri = setSound(item, folder, type);
			result.setAction(PREFIX + "RINGTONE_SET");
			result.putExtra(PREFIX + "RINGTONE_TYPE", type);
			result.putExtra(PREFIX + "RINGTONE_URI", ringtoneUri.toString());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result.setAction(PREFIX + "ERROR");
			// The message may be null when the exception carries none.
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		if (item.trackType.isLiveStream()) {
			throw new IOException("A live stream cannot be set as a sound: " + item.title);
		}
		String fileName = AudioItem.fileNameOf(item.uri);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the file name's extension.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
		// Exactly one flag is true for the ringtone, notification and alarm types; for any other
		// type value all three are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri ringtoneUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Scoped storage: MediaStore creates the file in the type's shared folder, and the track is written through it.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			// The shared folder comes from directoryOf, so a notification lands in the
			// notifications folder.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
			ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (ringtoneUri == null) {
				throw new IOException("MediaStore did not register " + fileName);
			}
			try {
				copyTrack(item, folder, getContentResolver().openOutputStream(ringtoneUri));
			} catch (IOException e) {
				// The MediaStore row is removed if the copy fails, so no entry is left pointing at
				// an empty or partial file.
				getContentResolver().delete(ringtoneUri, null, null);
				throw e;
			}
		} else {
			// Before Q the file is written straight into the public folder, which is created when
			// missing.
			File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("Unable to create " + directory);
			}
			File file = new File(directory, fileName);
			try {
				copyTrack(item, folder, new FileOutputStream(file));
			} catch (IOException e) {
				// A partly written file is removed before the error goes on.
				file.delete();
				throw e;
			}
			String path = file.getAbsolutePath();
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			values.put(MediaStore.MediaColumns.DATA, path);
			// A copy set before is registered again rather than twice.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			ringtoneUri = getContentResolver().insert(contentUri, values);
			if (ringtoneUri == null) {
				// No media provider took the file: a file uri still works as a default sound on older Android.
				ringtoneUri = Uri.fromFile(file);
			}
		}
		// Runs after either branch, with the MediaStore uri or the file uri as the new default for
		// the type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		return ringtoneUri;
	}

	private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			// Asset tracks are read from the app's assets under the given folder; any other track
			// is fetched from its uri.
			if (item.isAsset()) {
				in = getAssets().open(item.assetPath(folder));
			} else {
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				int responseCode = connection.getResponseCode();
				// Only status 200 is accepted, so a 204 or 206 answer is an error.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + responseCode + " for " + item.uri);
				}
				in = connection.getInputStream();
			}
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// The given stream is always closed here, on success or failure, so callers must not
			// reuse it.
			out.close();
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String directoryOf(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				// Any type other than notification or alarm is stored with the ringtones.
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static String mimeTypeOf(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// The text after the last dot is lower-cased: "Song.MP3" looks up "mp3", and a name
		// without a dot looks up an empty extension.
		String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}

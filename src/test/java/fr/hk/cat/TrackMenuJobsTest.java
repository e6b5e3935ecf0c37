/*
 * Tests the long-press menu of each track row: track info lookups, setting a track as ringtone,
 * notification or alarm sound, and sharing. Before each test a local HTTP server on a free port
 * serves pages from the pages map, with 404 for all others, and counts requests for /7.html; rows
 * 3 and 4 of the playlist are then pointed at it, so the remote track and the stream are fetched
 * locally. The receiver records every RINGTONE_SET and ERROR broadcast of SetRingtoneService in
 * order of arrival. A menu choice goes through longPress, which reads the labels of the latest
 * dialog's list; click picks a label by its text and choose then settles.
 */
package fr.hk.cat;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuJobsTest {

	private static final String PREFIX = "fr.hk.cat.SetRingtoneService.";
	/**
	 * The info texts separate their lines with the platform line separator, so expected texts are
	 * joined with it.
	 */
	private static final String NL = System.lineSeparator();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A concurrent map because the server's handler reads it on the server's own thread while
	 * tests fill it.
	 */
	private final Map<String, String> pages = new ConcurrentHashMap<>();
	private final AtomicInteger statusHits = new AtomicInteger();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private ActivityController<Audio47788> controller;
	private Audio47788 activity;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which pointAtServer reads back from the
		// server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/7.html")) {
				statusHits.incrementAndGet();
			}
			String page = pages.get(path);
			// A missing page answers 404 with length -1, meaning no body; a found page's length is
			// its character count, which matches the UTF-8 byte count only for ASCII pages like
			// those here.
			exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? page.length() : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page != null ? page.getBytes("UTF-8") : new byte[0]);
			}
		});
		server.start();
		controller = Host.launch();
		activity = controller.get();
		// Has to follow launch because it edits the launched screen's playlist.
		pointAtServer();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	/**
	 * A bundled track's info: the wait dialog, then title and description, empty headings
	 * hidden; a rotation while the list still loads ends the wait with a message.
	 */
	@Test
	public void trackInfoOfBundledTrack() {
		Dialog info = trackInfo(0, AssetMetadataTask.class);
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals("A 440 Hz tone, bundled", text(info, R.id.description_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_heading).getVisibility());
		for (int id : new int[]{R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading}) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
		press(AlertDialog.BUTTON_POSITIVE);
		click(0, "Track info");
		// With the manager's stored STATUS set to LOADING before recreate, the restored wait
		// dialog finds the list still loading and the lookup ends with a toast of the asset's file
		// name.
		app.getSharedPreferences("fr.hk.cat.Audio47788.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		controller.recreate();
		// Android restores the open wait dialog (id 3), which Robolectric's showDialog doesn't record.
		controller.get().onPrepareDialog(3, controller.get().onCreateDialog(3));
		Host.settle();
		assertEquals("tone_a.wav", ShadowToast.getTextOfLatestToast());
	}

	/** Info of a remote file, read through StreamMetadataTask. */
	@Test
	public void trackInfoOfRemoteFile() {
		Dialog info = trackInfo(3, StreamMetadataTask.class);
		assertEquals("Remote tone", text(info, R.id.title_text));
		assertEquals("A tone downloaded from the web", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
	}

	/** A live stream's info adds the 7.html figures, and the song under the title. */
	@Test
	public void trackInfoOfLiveStream() {
		// The body holds seven comma fields; the seventh, the song, keeps its own commas, and the
		// other six map as the assertion below shows: 12 listeners, online 1, peak 30, max 100, 25
		// unique, 128 kbps.
		pages.put("/7.html", "<html><body>12,1,30,100,25,128,Band - Song, Part 2</body></html>");
		Dialog info = trackInfo(4, UrlMetadataTask.class);
		assertEquals("Live stream" + NL + NL + "Band - Song, Part 2", text(info, R.id.title_text));
		assertEquals("Online" + NL + "Listeners: 12 (25 unique)" + NL + "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals("A live radio stream", text(info, R.id.description_text));
	}

	/** Without 7.html: title and description, and the page isn't asked for again, even after a rotation. */
	@Test
	public void streamWithoutStatusPageIsRemembered() {
		Dialog info = trackInfo(4, UrlMetadataTask.class);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals("A live radio stream", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		press(AlertDialog.BUTTON_POSITIVE);
		choose(4, "Track info");
		// A second lookup without the status page still ends in a showing info dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		press(AlertDialog.BUTTON_POSITIVE);
		controller.recreate();
		activity = controller.get();
		Host.settle();
		// The recreated screen has its own playlist, so rows 3 and 4 are pointed at the server
		// again.
		pointAtServer();
		choose(4, "Track info");
		assertEquals("A live radio stream", text(ShadowDialog.getLatestDialog(), R.id.description_text));
		// Three lookups across a recreate asked for /7.html once: after the first 404 the page is
		// not requested again.
		assertEquals(1, statusHits.get());
	}

	/** The status line's rules: offline, an empty song title; a body that isn't the status line, or lacks fields, gives none. */
	@Test
	public void statusPageRules() {
		// A second field of 0 shows Offline, and an empty seventh field puts no song under the
		// title.
		pages.put("/7.html", "<body>7,0,9,50,6,96,</body>");
		Dialog info = trackInfo(4, UrlMetadataTask.class);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Offline" + NL + "Listeners: 7 (6 unique)"));
		// parse returns null for a body with no comma list, for only six fields, and for fields
		// that are not numbers.
		assertNull(UrlMetadataTask.parse("<html><body>Server busy</body></html>"));
		assertNull(UrlMetadataTask.parse("1,1,1,1,1,1"));
		assertNull(UrlMetadataTask.parse("a,b,c,d,e,f,g"));
	}

	/** Cancelling the wait dialog cancels the lookup; no info dialog follows. */
	@Test
	public void cancellingTheWaitCancelsTheLookup() {
		pages.put("/7.html", "3,1,5,10,4,64,Song");
		click(4, "Track info");
		Dialog wait = ShadowDialog.getLatestDialog();
		wait.cancel();
		Host.settle();
		// No request reached /7.html, so the lookup ended before it was sent, and no info dialog
		// replaced the wait dialog.
		assertEquals(0, statusHits.get());
		assertSame(wait, ShadowDialog.getLatestDialog());
		assertFalse(wait.isShowing());
	}

	/** Each sound is copied to its type's shared folder, registered with MediaStore and made the default. */
	@Test
	public void setsRingtoneNotificationAndAlarmSounds() throws IOException {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// These 17 characters are the remote track's body, the length expected of the alarm copy
		// below.
		pages.put("/remote_tone.wav", "RIFF remote bytes");
		choose(0, "Set as ringtone");
		assertSound(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a", assetLength("tone_a.wav"));
		choose(1, "Set as notification sound");
		assertSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_c", assetLength("tone_c.wav"));
		choose(3, "Set as alarm sound");
		assertSound(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "remote_tone", 17);
	}

	/** Without write access the confirm dialog opens the system settings; the request resumes once access is granted. */
	@Test
	public void writeSettingsAccessIsAskedFirst() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The first pass keeps write-settings access denied, so its result leaves the request
		// waiting; the second grants it, and only then is one broadcast sent, for the notification
		// type.
		writeSettings(AppOpsManager.MODE_ERRORED);
		for (int mode : new int[]{AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED}) {
			choose(0, "Set as notification sound");
			assertEquals("Permission to change system settings is needed to set the sound.", text(ShadowDialog.getLatestDialog(), android.R.id.message));
			press(AlertDialog.BUTTON_POSITIVE);
			ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
			assertEquals("package:fr.hk.cat", request.intent.getDataString());
			writeSettings(mode);
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
			Host.settle();
		}
		assertEquals(1, broadcasts.size());
		assertEquals(TYPE_NOTIFICATION, broadcasts.get(0).getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
	}

	/** Storage permission is asked, after the rationale when Android wants one; a grant resumes the request, a denial or Cancel drops it. */
	@Test
	public void storagePermissionIsAsked() {
		// Without storage permission the alarm choice starts a permission request with code 3, and
		// the denial drops it.
		choose(0, "Set as alarm sound");
		answerPermission(3, PackageManager.PERMISSION_DENIED);
		// Once a rationale is wanted, its dialog appears first, and pressing Negative starts no
		// permission request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(1, "Set as notification sound");
		assertEquals("Storage access is needed to save the sound.", text(ShadowDialog.getLatestDialog(), android.R.id.message));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Positive on the rationale starts the request with code 1 for the ringtone, and granting
		// it resumes the request and broadcasts once.
		choose(0, "Set as ringtone");
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerPermission(1, PackageManager.PERMISSION_GRANTED);
		assertEquals(1, broadcasts.size());
		assertEquals(TYPE_RINGTONE, broadcasts.get(0).getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
	}

	/** A live stream, a ringtone without telephony (not offered then) and no external storage are refused. */
	@Test
	public void refusals() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(4, "Set as ringtone");
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(longPress(0).contains("Set as ringtone"));
		ShadowDialog.getLatestDialog().dismiss();
		// The ringtone choice is not listed without telephony, so it is fed in directly as group 1
		// with item id 0 for row 0; it is refused with a toast and nothing is broadcast.
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		activity.onContextItemSelected(ringtone);
		Host.settle();
		assertEquals("This device has no telephony: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
		assertTrue(broadcasts.isEmpty());
		// The notification sound is still allowed without telephony.
		choose(0, "Set as notification sound");
		assertEquals(PREFIX + "RINGTONE_SET", broadcasts.remove(0).getAction());

		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// With storage unmounted every type is refused with its own toast and no broadcast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		for (String type : new String[]{"ringtone", "notification sound", "alarm sound"}) {
			choose(1, "Set as " + type);
			assertEquals("No external storage: unable to set the " + type, ShadowToast.getTextOfLatestToast());
		}
		assertTrue(broadcasts.isEmpty());
	}

	/** A copy that fails broadcasts ERROR and sets no default. */
	@Test
	public void failedCopyBroadcastsError() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// In this test the server has no page for /remote_tone.wav and answers 404, so the copy of
		// row 3 fails.
		choose(3, "Set as ringtone");
		assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
	}

	/** Sharing sends "listening to" the title, album, artist and year, and a remote track's URL. */
	@Test
	public void shareTrack() {
		AudioItem tone = playlist().getItem(0);
		tone.album = "Album";
		tone.artist = "Band";
		tone.year = "1999";
		// Album, artist and year go in parentheses in that order, comma-separated; with only the
		// artist set, only it appears, and a remote track adds its URL after the title.
		assertEquals("Listening to Tone A (Album, Band, 1999)", shared(0));
		playlist().getItem(1).artist = "Band";
		assertEquals("Listening to Tone C (Band)", shared(1));
		assertEquals("Listening to Remote tone " + playlist().getItem(3).uri, shared(3));
	}

	private Playlist playlist() {
		return ((TrackListAdapter)activity.recyclerView.getAdapter()).playlist;
	}

	private void pointAtServer() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Rows 3 and 4 take the server's base address with the server's port.
		playlist().getItem(3).uri = base + "/remote_tone.wav";
		playlist().getItem(4).uri = base + "/stream";
	}

	private List<String> longPress(int row) {
		// The long press must be handled; the menu shows as the platform AlertDialog, while info
		// and permission dialogs are androidx AlertDialogs, as the casts in press and trackInfo
		// show.
		assertTrue(activity.layoutManager.findViewByPosition(row).performLongClick());
		ListView list = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(list.getAdapter().getItem(i).toString());
		}
		return labels;
	}

	private void click(int row, String label) {
		// A missing label fails the assertion with the label as its message, instead of clicking
		// index -1.
		int index = longPress(row).indexOf(label);
		assertTrue(label, index >= 0);
		shadowOf((android.app.AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(index);
	}

	private void choose(int row, String label) {
		click(row, label);
		Host.settle();
	}

	private void press(int button) {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Host.settle();
	}

	/**
	 * A lookup runs in two steps: first a showing ProgressDialog while the screen's trackInfoTask
	 * is an instance of the given class, then after settle a showing AlertDialog with the results.
	 */
	private Dialog trackInfo(int row, Class<?> taskClass) {
		click(row, "Track info");
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		assertTrue(taskClass.isInstance(activity.trackInfoTask));
		Host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		return info;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	private long assetLength(String name) throws IOException {
		// The asset path joins the playlist's folder and the file name; a copy made from the asset
		// must have this length.
		try (AssetFileDescriptor descriptor = activity.getAssets().openFd(playlist().folder + "/" + name)) {
			return descriptor.getLength();
		}
	}

	/**
	 * Takes the oldest broadcast; its URI must be the system default for the type, and the
	 * MediaStore row must place a file starting with the track's base name and ending in .wav in
	 * the type's folder under the external storage root, with only the matching IS_ flag set, e.g.
	 * TYPE_ALARM sets IS_ALARM only.
	 */
	private void assertSound(int type, String folder, String name, long length) {
		Intent set = broadcasts.remove(0);
		assertEquals(PREFIX + "RINGTONE_SET", set.getAction());
		Uri uri = Uri.parse(set.getStringExtra(PREFIX + "RINGTONE_URI"));
		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
		String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		try (Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			File file = new File(cursor.getString(0));
			assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
			assertTrue(file.getName(), file.getName().startsWith(name) && file.getName().endsWith(".wav"));
			assertEquals(length, file.length());
			int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
			for (int i = 0; i < types.length; i++) {
				assertEquals(types[i] == type, cursor.getInt(i + 1) != 0);
			}
		}
	}

	/**
	 * The permission request shows here as an activity started for result; it is answered with the
	 * given result for WRITE_EXTERNAL_STORAGE, after checking the request code and the asked
	 * permission.
	 */
	private void answerPermission(int requestCode, int result) {
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		assertArrayEquals(storage, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
		Host.settle();
	}

	private void writeSettings(int mode) {
		// Sets the write-settings app op for this process's uid and package to the given mode.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private String shared(int row) {
		choose(row, "Share");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}

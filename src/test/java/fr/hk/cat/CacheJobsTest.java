/*
 * Drives Audio47788 and AudioCacheService through Host against a local HttpServer, whose handler
 * counts requests and answers with audio bytes, an HTML page or a 404 depending on the path. Each
 * test launches the screen and registers a receiver that records status, error and progress
 * broadcasts, each with the download notification's text at that moment. It then points playlist
 * item 3 at the server, acts through context-menu selections or service intents, and checks the
 * cache map in memory and on disk. Paths starting with /held block the response until release
 * opens, so a test can catch a download while it runs.
 */
package fr.hk.cat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import fr.hk.cat.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache jobs of the player screen, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {

	/**
	 * Prefixes for the cache service's action and extra names; each use appends the action or
	 * extra suffix.
	 */
	private static final String ACTION = "fr.hk.cat.AudioCache.action.";
	private static final String EXTRA = "fr.hk.cat.extra.";
	/**
	 * 100 KiB of zeros served as every audio body and compared byte for byte with the stored file.
	 */
	private static final byte[] AUDIO = new byte[100 * 1024];
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Requests seen during one test, used to prove that a download did or did not reach the
	 * server.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Opens at the first request; later countDown calls change nothing.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds /held responses for up to 10 seconds, until a test or stopServer counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private ActivityController<Audio47788> controller;
	private Audio47788 activity;
	private AudioCacheService cache;
	/**
	 * Recorded broadcasts in arrival order, each given an extra SHOWN with the notification text
	 * seen on arrival.
	 */
	private final List<Intent> events = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// The sandbox keeps LocalBroadcastManager's instance between tests, with the receivers of
		// earlier tests' services, which would answer this test's broadcasts too.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// With the static field cleared, getInstance builds a fresh manager with no receivers.
		instance.set(null, null);
		// Port 0 lets the system choose a free port, which setRemote reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			requested.countDown();
			String path = exchange.getRequestURI().getPath();
			try {
				// A zero wait returns at once, so only /held paths pause, and once release opens
				// every wait returns immediately.
				release.await(path.startsWith("/held") ? 10 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			boolean html = path.endsWith(".html");
			byte[] body = html ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/wav");
			// Paths starting with /missing get status 404 but still carry a full body of the
			// declared length.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Opened before stopping, so a handler still held on /held returns and does not keep the
		// request open.
		release.countDown();
		server.stop(0);
	}

	private String launch(String path) {
		controller = Host.launch();
		activity = controller.get();
		// Host keeps one instance per service class, so this is the same AudioCacheService the
		// screen bound to.
		cache = Host.service(new Intent(app, AudioCacheService.class));
		IntentFilter filter = new IntentFilter("fr.hk.cat.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("fr.hk.cat.AudioCache.broadcast.ERROR");
		filter.addAction("fr.hk.cat.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The notification is read inside the receiver, so each event records what was on
				// show when it arrived; the value is null when none is posted.
				Notification shown = shadowOf(nm).getNotification(R.id.audio_download_notification);
				events.add(intent.putExtra(EXTRA + "SHOWN", shown != null ? shown.extras.getCharSequence(Notification.EXTRA_TEXT) : null));
			}
		}, filter);
		// Returns the server URI now set on playlist item 3.
		return setRemote(path);
	}

	private String setRemote(String path) {
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		((TrackListAdapter)activity.recyclerView.getAdapter()).playlist.getItem(3).uri = uri;
		return uri;
	}

	private boolean select(int group) {
		// A fake menu item with id 3 and the given group, handed straight to the activity's
		// context-menu handler; the result says whether the handler took it.
		RoboMenuItem item = new RoboMenuItem(3);
		item.setGroupId(group);
		return activity.onContextItemSelected(item);
	}

	private void startCache(String action, String extra, String value) {
		// Each call is a fresh startService with one string extra, and all that it triggers then
		// runs to the end.
		app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value));
		Host.settle();
	}

	private List<String> extras(String action, String extra) {
		List<String> res = new ArrayList<>();
		for (Intent event : events) {
			// Matched by suffix, so STATUS_CHANGE, ERROR or PROGRESS picks one kind of broadcast;
			// String.valueOf turns a missing extra into "null".
			if (event.getAction().endsWith(action)) {
				res.add(String.valueOf(event.getExtras().get(EXTRA + extra)));
			}
		}
		return res;
	}

	private AudioCacheMap saved(String filename) throws Exception {
		return AudioCacheLoader.readMapFile(app, filename);
	}

	private void write(String filename, AudioCacheMap map) throws Exception {
		AudioCacheSaver.writeMapFile(app, filename, map, new AtomicBoolean());
	}

	/** Starts the next started service without waiting for its work, which Host.settle would. */
	private void startNext() {
		// Only this one start command runs, and the background work it queues is left for the test
		// to release.
		Intent intent = shadowOf(app).getNextStartedService();
		Host.service(intent).onStartCommand(intent, 0, 0);
	}

	private void reopen() {
		// Takes the screen through pause, stop, restart and resume, as leaving and returning
		// would, then runs what that started.
		controller.pause().stop().restart().resume();
		Host.settle();
	}

	/** The screen opens audio_cache.dat and merges the old per-screen file once. */
	@Test
	public void openingScreenLoadsSharedCacheAndMergesOldFileOnce() throws Exception {
		// The shared file holds a position for a, and the old per-screen file holds b as
		// downloaded.
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setPosition("http://a/a.wav", 1234);
		write("audio_cache.dat", shared);
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("http://b/b.wav", CacheState.DOWNLOADED);
		write("Audio47788_cache.dat", old);
		launch("/a.wav");
		assertEquals("audio_cache.dat", cache.currentFileName);
		assertEquals(1234, cache.cacheMap.getPosition("http://a/a.wav"));
		assertTrue(cache.hasCacheEntry("http://b/b.wav"));
		// The old file is deleted once it has been merged.
		assertFalse(app.getFileStreamPath("Audio47788_cache.dat").exists());

		// A second old file written after the merge is neither merged nor deleted, so the merge
		// happens only once.
		old.setStatus("http://c/c.wav", CacheState.DOWNLOADED);
		write("Audio47788_cache.dat", old);
		launch("/a.wav");
		assertFalse(cache.hasCacheEntry("http://c/c.wav"));
		assertTrue(app.getFileStreamPath("Audio47788_cache.dat").exists());
	}

	/** A download fills the cache folder, shows its progress and saves the map; a refused request holds no slot. */
	@Test
	public void downloadStoresFileAndSavesMap() throws Exception {
		String uri = launch("/tone.wav");
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty FROM_URI starts nothing, so no notification appears.
		startCache("DOWNLOAD", "FROM_URI", "");
		assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
		assertTrue(select(12));
		Host.settle();
		// The whole download runs within one settle, and the broadcasts arrive in the order
		// queued, downloading, downloaded.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras("STATUS_CHANGE", "STATUS"));
		File file = new File(cache.getCachePath(uri));
		assertEquals(cache.cacheMap.getCacheDirectory(), file.getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		// During the first PROGRESS event the notification text is the cached file's name.
		assertEquals(file.getName(), extras("PROGRESS", "SHOWN").get(0));
		assertTrue(saved("audio_cache.dat").isCached(uri));
		assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
	}

	/** An HTML answer or an HTTP error ends in ERROR with a message; no network, no download. */
	@Test
	public void refusedDownloadsEndInError() {
		String page = launch("/page.html");
		select(12);
		Host.settle();
		// The server answers text/html for .html paths, and the download refuses that MIME type.
		assertEquals(CacheState.ERROR, cache.cacheMap.getState(page));
		String missing = setRemote("/missing.wav");
		startCache("DOWNLOAD", "FROM_URI", missing);
		assertEquals(CacheState.ERROR, cache.cacheMap.getState(missing));
		// Two errors arrive in order: the MIME-type message for the page, then the HTTP 404
		// message.
		assertEquals(List.of(app.getString(R.string.download_error_mime_type, "text/html"), app.getString(R.string.download_error_http, 404)),
				extras("ERROR", "ERROR_MESSAGE"));

		// With no active network the select makes no request: hits stays at the two earlier ones
		// and no entry is made.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String offline = setRemote("/offline.wav");
		select(12);
		Host.settle();
		assertEquals(2, hits.get());
		assertFalse(cache.hasCacheEntry(offline));
	}

	/** Download then play plays the downloaded copy, not the URL. */
	@Test
	public void downloadThenPlayPlaysCachedCopy() {
		String uri = launch("/tone.wav");
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer shadow, so the last one created can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		assertTrue(select(11));
		Host.settle();
		AudioService audio = Host.service(new Intent(app, AudioService.class));
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());
		// The player's source is the cache path, not the http URI.
		assertEquals(DataSource.toDataSource(cache.getCachePath(uri)), players.get(players.size() - 1).getDataSource());
	}

	/** Stop downloading cancels the running download and frees its slot. */
	@Test
	public void stopDownloadingCancelsRunningDownload() throws Exception {
		// /held keeps the response open; the latch shows the request arrived, and idling the main
		// looper delivers the DOWNLOADING status.
		String uri = launch("/held.wav");
		select(12);
		startNext();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheState.DOWNLOADING, cache.cacheMap.getState(uri));
		assertTrue(select(13));
		// The stop command runs while the server still holds the response; release then lets the
		// held request end, and settle finishes the cancelled job.
		startNext();
		release.countDown();
		Host.settle();
		assertEquals(CacheState.CANCELLED, cache.cacheMap.getState(uri));
		// The cache folder is empty, so no part of the download is kept.
		assertArrayEquals(new String[0], new File(cache.cacheMap.getCacheDirectory()).list());
		assertEquals(CacheState.CANCELLED, saved("audio_cache.dat").getState(uri));
	}

	/** Delete (menu and DELETE intent) removes the cached file. */
	@Test
	public void deleteRemovesCachedFile() {
		String uri = launch("/tone.wav");
		// Round 0 deletes through the context menu and round 1 through a DELETE intent, and each
		// round downloads the track again first.
		for (int round = 0; round < 2; round++) {
			startCache("DOWNLOAD", "FROM_URI", uri);
			File file = new File(cache.getCachePath(uri));
			assertTrue(file.exists());
			if (round == 0) {
				assertTrue(select(19));
				Host.settle();
			} else {
				startCache("DELETE", "FROM_URI", uri);
			}
			assertFalse(file.exists());
			assertFalse(cache.isCached(uri));
		}
	}

	/** Forget position on a track that isn't playing resets its saved position. */
	@Test
	public void forgetPositionResetsSavedPosition() {
		String uri = launch("/tone.wav");
		cache.setPosition(uri, 1500);
		assertTrue(select(18));
		// No settle is needed, because the reset happens within the selection itself.
		assertEquals(0, cache.cacheMap.getPosition(uri));
	}

	/** SAVE_CACHE and LOAD_CACHE write and read the named file, again when it changed; a missing one is an error. */
	@Test
	public void saveAndLoadCacheIntents() throws Exception {
		String uri = launch("/tone.wav");
		cache.setPosition(uri, 1500);
		startCache("SAVE_CACHE", "FILENAME", "backup.dat");
		assertEquals(1500, saved("backup.dat").getPosition(uri));
		startCache("LOAD_CACHE", "FILENAME", "backup.dat");
		AudioCacheMap loaded = AudioCacheService.getRegisteredMap("backup.dat");
		// LOAD_CACHE registers a map under the file name that is a different object from the
		// screen's current map.
		assertNotSame(cache.cacheMap, loaded);
		assertEquals(1500, loaded.getPosition(uri));
		AudioCacheMap changed = new AudioCacheMap(null);
		changed.setPosition(uri, 2500);
		write("backup.dat", changed);
		startCache("LOAD_CACHE", "FILENAME", "backup.dat");
		// After the file is rewritten, loading it again yields the new position, so a changed file
		// is read again.
		assertEquals(2500, AudioCacheService.getRegisteredMap("backup.dat").getPosition(uri));
		startCache("LOAD_CACHE", "FILENAME", "missing.dat");
		// A missing file gives exactly one ERROR broadcast.
		assertEquals(List.of(""), extras("ERROR", "FILE"));
	}

	/** A download made for another cache file is recorded in that file. */
	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String uri = launch("/tone.wav");
		// The file is switched before the select, so the queued download belongs to
		// Other_cache.dat.
		cache.setCurrentFile("Other_cache.dat", false);
		select(12);
		reopen();
		// Reopening brings the screen back to audio_cache.dat, which gets no entry, while
		// Other_cache.dat records the track with its file present.
		assertEquals("audio_cache.dat", cache.currentFileName);
		assertFalse(cache.hasCacheEntry(uri));
		AudioCacheMap other = saved("Other_cache.dat");
		assertTrue(other.isCached(uri));
		assertTrue(new File(other.getPath(uri)).exists());
	}

	/** The sync task clears a downloaded entry whose file is gone, and the list redraws. */
	@Test
	public void syncClearsEntryWhoseFileIsGone() {
		String uri = launch("/tone.wav");
		select(12);
		Host.settle();
		AtomicInteger redraws = new AtomicInteger();
		activity.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				redraws.incrementAndGet();
			}
		});
		reopen();
		// The first reopen counts the redraws of a plain reopen; the second, after the file is
		// deleted, must add exactly one from the sync.
		int plain = redraws.getAndSet(0);
		assertTrue(new File(cache.getCachePath(uri)).delete());
		reopen();
		assertFalse(cache.isCached(uri));
		assertEquals(plain + 1, redraws.get());
	}

	/** Rules: a repeated request while pending takes no second slot; a cached track is not fetched again. */
	@Test
	public void repeatedAndCachedRequestsStartNoNewDownload() throws Exception {
		String uri = launch("/tone.wav");
		select(12);
		// A second select while the first is pending makes no second request.
		select(12);
		Host.settle();
		assertEquals(1, hits.get());
		assertTrue(saved("audio_cache.dat").isCached(uri));
		// A select on a track already cached makes no request and leaves its state READY.
		select(12);
		Host.settle();
		assertEquals(1, hits.get());
		assertEquals(CacheState.READY, cache.cacheMap.getState(uri));
	}

	/** Rules: events for another cache file need an entry here; the current file is never merged and deleted. */
	@Test
	public void foreignEventsAndMergeOfCurrentFileAreIgnored() {
		launch("/tone.wav");
		// Downloader broadcasts that name another cache file for a track with no entry here add
		// nothing.
		for (String result : new String[]{"DOWNLOADING", "ERROR", "CANCELLED"}) {
			Intent event = new Intent("fr.hk.cat.FileDownloader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
			event.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "Other_cache.dat");
			event.putExtra(EXTRA + "FROM_URI", "http://x/none.wav");
			LocalBroadcastManager.getInstance(app).sendBroadcast(event);
		}
		Host.settle();
		assertFalse(cache.hasCacheEntry("http://x/none.wav"));

		startCache("SAVE_CACHE", "FILENAME", "");
		AudioCacheMap current = cache.cacheMap;
		// A merge-and-delete of the current file is ignored: the map object stays the same, the
		// file stays on disk, and it is not marked as not found.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		Host.settle();
		assertSame(current, cache.cacheMap);
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
		assertFalse(AudioCacheService.isNotFound(app, "audio_cache.dat"));
	}
}

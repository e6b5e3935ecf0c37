/*
 * Tests the playlist side of the player screen: how Audio47788_PlaylistManager builds, loads,
 * saves, refreshes and cancels the playlist file, how shuffle and repeat modes are shown and kept,
 * and Playlist's own next and previous rules. Before each test a local-broadcast receiver records
 * every manager broadcast as a short report string, so tests compare the whole sequence, such as
 * NOT_LOADED, EXPANDED, SAVED, against an expected list. Screens open through launch so leaveAll
 * can close any still alive; reopen closes a screen and clears the reports before the next one
 * starts. walk drives a bare Playlist with no screen.
 */
package fr.hk.cat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import fr.hk.cat.Playlist.PlaylistMode;
import fr.hk.cat.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist jobs of the player screen and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

	/**
	 * The receiver strips this prefix and the PLAYLIST_ part from each action; for example
	 * PLAYLIST_NOT_LOADED with status NOT_FOUND becomes "NOT_LOADED NOT_FOUND".
	 */
	private static final String BROADCAST = "fr.hk.cat.Audio47788.PlaylistManager.broadcast.";

	/** The manager's broadcasts and status, "progress" if progress showed as an expansion ended. */
	private final List<String> reports = new ArrayList<>();
	/**
	 * Every controller opened in the test, so leaveAll can destroy those the test left open.
	 */
	private final List<ActivityController<Audio47788>> screens = new ArrayList<>();
	private final BroadcastReceiver reporter = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra("fr.hk.cat.PlaylistManager.extra.STATUS");
			String report = intent.getAction().substring(BROADCAST.length()).replace("PLAYLIST_", "") + (status != null ? " " + status : "");
			// Each resumed screen is checked at the moment EXPANDED arrives; with two resumed
			// screens both showing progress, " progress" would be appended twice.
			for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
				report += report.equals("EXPANDED") && refresh(screen).isActionViewExpanded() ? " progress" : "";
			}
			reports.add(report);
		}
	};

	@Before
	public void listen() {
		// ERROR has no PLAYLIST_ part in its action name, so it seeds the filter and the other
		// four are added with it.
		IntentFilter filter = new IntentFilter(BROADCAST + "ERROR");
		for (String name : "LOADED NOT_LOADED EXPANDED SAVED".split(" ")) {
			filter.addAction(BROADCAST + "PLAYLIST_" + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(reporter, filter);
	}

	@After
	public void leaveAll() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(reporter);
		for (ActivityController<Audio47788> screen : screens) {
			// Screens already closed through leave are destroyed and are skipped.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
	}

	/** With no saved file the shipped playlist is built, listed and saved, with progress meanwhile. */
	@Test
	public void openingBuildsListsAndSavesTheShippedPlaylist() throws Exception {
		Audio47788 screen = launch().get();
		// A test starts with no saved file, so loading reports NOT_FOUND, the build shows
		// progress, and the result is saved.
		assertEquals(asList("NOT_LOADED NOT_FOUND", "EXPANDED progress", "SAVED"), reports);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list(screen).getChildCount(); i++) {
			titles.add(((TextView)list(screen).getChildAt(i)).getText().toString());
		}
		assertEquals(asList("Tone A", "Tone C", "Tone E", "Remote tone", "Live stream"), titles);
		assertFalse(refresh(screen).isActionViewExpanded());
		// The saved JSON holds all five listed tracks under "items".
		assertEquals(5, saved().getJSONArray("items").length());
	}

	/** Reopening loads the fresh saved playlist, with its current track and play state. */
	@Test
	public void reopeningLoadsTheSavedPlaylistWithItsTrackAndState() {
		ActivityController<Audio47788> controller = launch();
		// Tapping row 1 makes it current and playing, and reopening then shows both came back with
		// the saved playlist.
		row(controller.get(), 1).performClick();
		Host.settle();
		Audio47788 screen = reopen(controller).get();
		// After reopen only LOADED then SAVED are reported: no build and no progress.
		assertEquals(asList("LOADED", "SAVED"), reports);
		assertEquals(1, marked(screen));
		assertEquals(AudioService.PlaybackState.Playing, playlist(screen).playerState);
	}

	/** A saved playlist over a day old, from the future, or unreadable is reported and built again. */
	@Test
	public void staleOrUnreadableSaveIsBuiltAgain() throws Exception {
		ActivityController<Audio47788> controller = launch();
		// Each case adds an offset to the saved timestamp: minus 25 hours makes it over a day old,
		// plus one hour puts it in the future; a null offset writes "{" instead, which fails to
		// parse.
		Object[][] cases = {{-25 * 3600000L, "STALE"}, {3600000L, "STALE"}, {null, "ERROR_LOADING"}};
		for (Object[] c : cases) {
			leave(controller);
			// currentIndex 2 is written first, so a load would mark row 2; marked returning -1
			// shows the playlist was built again instead.
			JSONObject json = saved().put("currentIndex", 2);
			String text = c[0] == null ? "{" : json.put("timestamp", json.getLong("timestamp") + (Long)c[0]).toString();
			Files.write(file().toPath(), text.getBytes("UTF-8"));
			reports.clear();
			controller = launch();
			assertEquals(asList("NOT_LOADED " + c[1], "EXPANDED progress", "SAVED"), reports);
			assertEquals(-1, marked(controller.get()));
		}
	}

	/** Refresh builds the playlist again and saves it, showing progress meanwhile. */
	@Test
	public void refreshBuildsAndSavesAgainWithProgress() {
		Audio47788 screen = launch().get();
		Playlist before = playlist(screen);
		assertTrue(file().delete());
		reports.clear();
		// onOptionsItemSelected returns true and expands the refresh action view before anything
		// settles.
		assertTrue(screen.onOptionsItemSelected(refresh(screen)));
		assertTrue(refresh(screen).isActionViewExpanded());
		Host.settle();
		assertEquals(asList("EXPANDED progress", "SAVED"), reports);
		assertFalse(refresh(screen).isActionViewExpanded());
		assertNotSame(before, playlist(screen));
		assertTrue(file().exists());
	}

	/** A cancel sent while an expansion waits is reported, ends the progress, and leaves list and file. */
	@Test
	public void cancelledExpansionLeavesListAndFile() {
		Audio47788 screen = launch().get();
		Playlist before = playlist(screen);
		assertTrue(file().delete());
		reports.clear();
		screen.onOptionsItemSelected(refresh(screen));
		// The cancel is sent before settle, while the expansion started by refresh is still
		// waiting.
		screen.startService(new Intent("fr.hk.cat.Audio47788.PlaylistManager.action.CANCEL", null, screen, Audio47788_PlaylistManager.class));
		Host.settle();
		assertEquals("ERROR CANCELLED_EXPANDING", reports.get(0));
		assertFalse(refresh(screen).isActionViewExpanded());
		// The same playlist object stays in the adapter, and the deleted file is not written
		// again.
		assertSame(before, playlist(screen));
		assertFalse(file().exists());
	}

	/** Shuffle and repeat buttons and menus set the mode and show it; a later screen reads it. */
	@Test
	public void shuffleAndRepeatModesAreShownAndSaved() {
		ActivityController<Audio47788> controller = launch();
		Audio47788 screen = controller.get();
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		// The shuffle indicator's color filter while off is the baseline for both indicators' off
		// state.
		ColorFilter off = shuffle.getColorFilter();
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		assertTrue(checked(screen, R.id.shuffle_mode_on));
		screen.onOptionsItemSelected(item(screen, R.id.shuffle_mode_off));
		assertEquals(off, shuffle.getColorFilter());
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		// Each repeat click steps OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast; ONE_TRACK is shown
		// by its own icon, ALL_TRACKS by a filter other than the off one.
		repeat.performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, repeat.getColorFilter());
		assertTrue(checked(screen, R.id.repeat_mode_all));
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, repeat.getColorFilter());
		// Menu choices change the modes without any toast, unlike the indicator clicks.
		int toasts = ShadowToast.shownToastCount();
		screen.onOptionsItemSelected(item(screen, R.id.shuffle_mode_on));
		screen.onOptionsItemSelected(item(screen, R.id.repeat_mode_all));
		assertEquals(toasts, ShadowToast.shownToastCount());
		// The new screen reads both modes back through the saved playlist.
		Audio47788 later = reopen(controller).get();
		assertTrue(checked(later, R.id.shuffle_mode_on) && checked(later, R.id.repeat_mode_all));
		assertEquals(PlaylistMode.SHUFFLE, playlist(later).playlistMode);
		assertEquals(RepeatMode.ALL_TRACKS, playlist(later).repeatMode);
	}

	/** While another list plays, Prev and Next move the marked row by play order and repeat mode. */
	@Test
	public void prevAndNextMoveTheMarkedRow() {
		Audio47788 screen = launch().get();
		AudioService service = Host.service(new Intent(screen, AudioService.class));
		Playlist other = new Playlist();
		other.id = "other";
		// Because the service holds another playlist, Prev and Next on this screen only move the
		// marked row; the service stays stopped with its own playlist.
		service.setPlaylist(other);
		// From no marked row, Next marks 0, Next marks 1, Prev marks 0, and Prev at row 0 stays at
		// 0 while repeat is off.
		assertEquals("0 1 0 0", clicks(screen, R.id.next, R.id.next, R.id.prev, R.id.prev));
		// Two repeat clicks reach ALL_TRACKS, so Prev from row 0 wraps to row 4.
		clicks(screen, R.id.indicator_repeat, R.id.indicator_repeat);
		assertEquals("4", clicks(screen, R.id.prev));
		clicks(screen, R.id.indicator_shuffle);
		List<Integer> order = playlist(screen).shuffleOrder;
		// In shuffle, Next from row 4 goes to the entry after 4 in the order, wrapping at five
		// entries.
		assertEquals(String.valueOf(order.get((order.indexOf(4) + 1) % 5)), clicks(screen, R.id.next));
		assertTrue(service.isStopped());
		assertSame(other, service.getPlaylist());
	}

	/** The list is scrolled back to where it was left when the screen is opened again. */
	@Test
	public void listKeepsItsScrollPosition() {
		// The 300dp screen height keeps some rows off screen; scrolling 1000 px leaves row 3 as
		// the first fully visible row.
		RuntimeEnvironment.setQualifiers("+h300dp");
		ActivityController<Audio47788> controller = launch();
		list(controller.get()).scrollBy(0, 1000);
		assertEquals(3, firstRow(controller.get()));
		assertEquals(3, firstRow(reopen(controller).get()));
	}

	/** A bundled track of an expanded, then of a reloaded playlist plays from the assets. */
	@Test
	public void bundledTrackPlaysFromExpandedAndReloadedPlaylist() {
		ActivityController<Audio47788> controller = launch();
		assertPlays(controller.get(), 0, "Tone A");
		Audio47788 screen = reopen(controller).get();
		// The reopened screen loads the saved playlist, so row 2 plays from its assets after a
		// load, not only after a build.
		assertEquals("LOADED", reports.get(0));
		assertPlays(screen, 2, "Tone E");
	}

	/** Next and previous follow the play order and wrap unless repeat is off; ONE_TRACK repeats an ended track. */
	@Test
	public void nextAndPreviousFollowOrderAndRepeatMode() {
		Playlist list = new Playlist();
		for (String uri : "a b c".split(" ")) {
			list.items.add(new AudioItem(uri, uri, null, AudioItem.TrackType.ASSET));
		}
		assertEquals("2", walk(list, "p"));
		list.setCurrentIndex(-1);
		// From -1: n to 0, e to 1 and 2, n at the end fails (x), p to 1 and 0, p at 0 fails; with
		// repeat off neither end wraps.
		assertEquals("0 1 2 x 1 0 x", walk(list, "neenppp"));
		list.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK: each e stays on 0, yet manual moves still go on and wrap: n to 1, p to 0, p
		// wraps to 2, e stays on 2, n wraps to 0.
		assertEquals("0 0 1 0 2 2 0", walk(list, "eenppen"));
		list.repeatMode = RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// ALL_TRACKS from 2: a track end wraps to 0, Previous wraps back to 2, and another end
		// wraps to 0.
		assertEquals("0 2 0", walk(list, "epe"));
		list.repeatMode = RepeatMode.OFF;
		list.playlistMode = PlaylistMode.SHUFFLE;
		list.shuffleOrder = asList(2, 0, 1);
		list.setCurrentIndex(-1);
		// Moves follow shuffleOrder 2, 0, 1 rather than the rows: n gives 2, 0, 1 then fails; p
		// gives 0, 2 then fails at the first entry.
		assertEquals("2 0 1 x 0 2 x", walk(list, "nnnnppp"));
		list.repeatMode = RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, p from 2, the first in order, wraps to 1, the last, and n wraps back to
		// 2.
		assertEquals("1 2", walk(list, "pn"));
	}

	/**
	 * p calls previous, e calls next with TRACK_ENDED, any other character calls next with MANUAL;
	 * each step appends the new index, or x when the call returns false.
	 */
	private static String walk(Playlist list, String moves) {
		StringBuilder out = new StringBuilder();
		for (char move : moves.toCharArray()) {
			boolean moved = move == 'p' ? list.previous() : list.next(move == 'e' ? Playlist.AdvanceReason.TRACK_ENDED : Playlist.AdvanceReason.MANUAL);
			out.append(' ').append(moved ? String.valueOf(list.getCurrentIndex()) : "x");
		}
		return out.toString().trim();
	}

	private static void assertPlays(Audio47788 screen, int row, String title) {
		row(screen, row).performClick();
		Host.settle();
		assertEquals(title, ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	private ActivityController<Audio47788> launch() {
		ActivityController<Audio47788> controller = Host.launch();
		screens.add(controller);
		return controller;
	}

	private static void leave(ActivityController<Audio47788> controller) {
		controller.pause().stop().destroy();
		Host.settle();
	}

	private ActivityController<Audio47788> reopen(ActivityController<Audio47788> controller) {
		leave(controller);
		reports.clear();
		return launch();
	}

	/**
	 * After each click the marked row is recorded, -1 when none, giving a space-separated trace
	 * such as "0 1 0 0".
	 */
	private static String clicks(Audio47788 screen, int... ids) {
		StringBuilder out = new StringBuilder();
		for (int id : ids) {
			screen.findViewById(id).performClick();
			Host.settle();
			out.append(' ').append(marked(screen));
		}
		return out.toString().trim();
	}

	private static RecyclerView list(Activity screen) {
		return screen.findViewById(R.id.recycler);
	}

	private static Playlist playlist(Activity screen) {
		return ((TrackListAdapter)list(screen).getAdapter()).playlist;
	}

	private static View row(Activity screen, int position) {
		return list(screen).getLayoutManager().findViewByPosition(position);
	}

	/**
	 * Returns the child index of the first selected row, which equals the adapter position only
	 * while the list is scrolled to the top.
	 */
	private static int marked(Activity screen) {
		for (int i = 0; i < list(screen).getChildCount(); i++) {
			if (list(screen).getChildAt(i).isSelected()) {
				return i;
			}
		}
		return -1;
	}

	private static int firstRow(Activity screen) {
		return ((LinearLayoutManager)list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	private static MenuItem item(Activity screen, int id) {
		return shadowOf(screen).getOptionsMenu().findItem(id);
	}

	private static MenuItem refresh(Activity screen) {
		return item(screen, R.id.refresh);
	}

	private static boolean checked(Activity screen, int id) {
		// The menu is prepared again first so its checked states reflect the modes at this moment.
		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		return item(screen, id).isChecked();
	}

	private static File file() {
		return RuntimeEnvironment.getApplication().getFileStreamPath("Audio47788_playlist.json");
	}

	private static JSONObject saved() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
	}
}

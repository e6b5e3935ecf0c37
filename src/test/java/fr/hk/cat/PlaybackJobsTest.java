/*
 * Drives the player screen and its bound AudioService under Robolectric through taps, buttons,
 * options-menu items and context choices, then checks what the controls show against the service's
 * state. Each test first calls launch, which opens the screen, fetches the service from Host and
 * counts every MediaPlayer the shadow creates in players, so a test can tell a resume from a fresh
 * open or a retry. Each interaction helper ends with Host.settle() before the test reads anything
 * back. Time moves only through Host.advance, so positions, blinks and track ends are reached by
 * explicit steps.
 */
package fr.hk.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

	/**
	 * Stands as the data source of row 3, the "Remote tone" track:
	 * failingTrackShowsErrorAfterBoundedRetries makes exactly this source unopenable, and
	 * shareText expects it after the title.
	 */
	private static final String REMOTE = "https://example.com/cat/remote_tone.wav";

	private Audio47788 activity;
	private AudioService service;
	/**
	 * Bumped by the shadow's create listener: a resume keeps it unchanged, while a new track, a
	 * ONE_TRACK replay or each retry raises it by one.
	 */
	private int players;

	/**
	 * The create listener is installed only after the screen and service exist, so players created
	 * before this point, such as one started by the AutoPlayTrack extra, are not counted.
	 */
	private void launch(Intent intent) {
		activity = Host.launch(intent).get();
		service = Host.service(new Intent(activity, AudioService.class));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players++);
	}

	private void launch() {
		launch(new Intent(Intent.ACTION_MAIN));
	}

	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE, used by the pause blink, and GONE both read false.
	 */
	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads the playlist held by the list's adapter, which can be a different object from
	 * service.getPlaylist(); playForAnotherPlaylistLoadsItFirst compares the two with isSameAs.
	 */
	private Playlist playlist() {
		return ((TrackListAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	/**
	 * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
	 * must be on screen or this throws NullPointerException.
	 */
	private void tap(int row) {
		((RecyclerView)activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
		Host.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.settle();
	}

	private void menu(int id) {
		// The item comes from the options menu recorded by the Robolectric shadow and goes
		// straight to onOptionsItemSelected, with no menu UI involved.
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
		Host.settle();
	}

	private void context(int group, int row) {
		// The item id carries the row and the group id picks the choice, as
		// contextMenuPlaybackChoices shows: context(14, 1) plays row 1, Tone C.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		Host.settle();
	}

	/** The clock also moves a little while the screen draws, so positions are checked within 100 ms. */
	private static void assertNear(int expected, int actual) {
		// Example: expected 1000 accepts 1000 through 1099 and rejects 999 or 1100, so a position
		// behind the expected one always fails.
		assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
	}

	private String share() {
		menu(R.id.share);
		// getNextStartedActivity consumes the recorded intent, so each call to share sees the
		// intent of its own Share selection.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** A tapped track plays and the controls and the list follow it. */
	@Test
	public void tapPlaysTrack() {
		launch();
		tap(1);
		Host.advance(1000);
		assertEquals("Tone C", text(R.id.track_title));
		// The total time shows Host.TRACK_MILLIS as 0:02, and the seek bar's maximum equals
		// TRACK_MILLIS, so progress is in milliseconds.
		assertEquals("0:02", text(R.id.time_total));
		assertEquals("0:01", text(R.id.time_current));
		SeekBar bar = activity.findViewById(R.id.seekbar);
		assertEquals(Host.TRACK_MILLIS, bar.getMax());
		assertNear(1000, bar.getProgress());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only the playing row is marked selected; row 0 stays unmarked.
		assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
		assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isSelected());
		assertTrue(service.isPlaying());
	}

	/** Pause keeps the position and blinks the time; play resumes from there. */
	@Test
	public void pauseThenPlayResumes() {
		launch();
		tap(0);
		Host.advance(1000);
		click(R.id.pause);
		// Kept so the checks below can prove the pause held the position exactly, not just near
		// it.
		int paused = service.getCurrentPosition();
		assertNear(1000, paused);
		assertTrue(shown(R.id.play));
		// Half a second into the pause the current time is hidden; two seconds in, the service is
		// still paused at the same position.
		Host.advance(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		Host.advance(1500);
		assertTrue(service.isPaused());
		assertEquals(paused, service.getCurrentPosition());
		// Resuming shows the time again and leaves players at 1, so the same MediaPlayer continues
		// rather than a new one opening.
		click(R.id.play);
		assertTrue(shown(R.id.time_current));
		assertTrue(shown(R.id.pause));
		assertEquals("0:01", text(R.id.time_current));
		assertNear(paused, service.getCurrentPosition());
		assertEquals("Tone A", text(R.id.track_title));
		assertEquals(1, players);
		click(R.id.pause);
		// Tapping another row while paused starts that row from 0 and creates a second player.
		tap(2);
		assertEquals("Tone E", text(R.id.track_title));
		assertEquals("Tone E", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertNear(0, service.getCurrentPosition());
		assertEquals(2, players);
	}

	/** Prev and next move by the list order, the shuffle order and the repeat mode. */
	@Test
	public void prevNextFollowOrderAndRepeat() {
		launch();
		tap(1);
		// From row 1, Next reaches row 2 (Tone E); two Prevs reach row 0, and a third Prev at row
		// 0 stays there because repeat is off.
		click(R.id.next);
		assertEquals("Tone E", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));
		click(R.id.indicator_shuffle);
		// The shuffle order lists row indexes in play order; it is read only after the indicator
		// click turns shuffle on.
		List<Integer> order = playlist().shuffleOrder;
		tap(order.get(0));
		click(R.id.next);
		assertEquals(playlist().getItem(order.get(1)).title, text(R.id.track_title));
		// The service's current index is the row itself, not its position in the shuffle order.
		assertEquals((int)order.get(1), service.getPlaylist().getCurrentIndex());
		menu(R.id.repeat_mode_all);
		tap(order.get(0));
		click(R.id.prev);
		// With ALL_TRACKS, Prev from the first shuffled position wraps to the last, order.get(4),
		// which relies on the playlist having five rows.
		assertEquals(playlist().getItem(order.get(4)).title, text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	/** Stop in the options menu ends playback and resets the controls. */
	@Test
	public void stopResetsControls() {
		launch();
		tap(0);
		Host.advance(1000);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// Letting a whole track length pass after stop brings no track end and no new title.
		Host.advance(Host.TRACK_MILLIS);
		assertTrue(service.isStopped());
		assertEquals("No track", text(R.id.track_title));
	}

	/** Touching the seek bar moves playback and the time text. */
	@Test
	public void seekBarMovesPlayback() {
		launch();
		tap(0);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// x lies 80% of the way across the track area between the left and right padding.
		float x = bar.getPaddingLeft() + 0.8f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		Host.settle();
		int progress = bar.getProgress();
		// The touch only has to land at 1500 ms or later; the service position must then follow
		// the bar.
		assertTrue(progress >= 1500);
		assertNear(progress, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
		// Advancing by the rest of the track ends it, and the next row, Tone C, plays.
		Host.advance(Host.TRACK_MILLIS - progress);
		assertEquals("Tone C", text(R.id.track_title));
	}

	/** With repeat off, an ended track starts the next one, and the last one stops. */
	@Test
	public void trackEndStartsNext() {
		launch();
		tap(0);
		Host.advance(Host.TRACK_MILLIS);
		assertEquals("Tone C", text(R.id.track_title));
		assertTrue(service.isPlaying());
		// Row 4 is the last row, so with repeat off its end stops the service and resets the
		// controls.
		tap(4);
		Host.advance(Host.TRACK_MILLIS);
		assertTrue(service.isStopped());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	/** ONE_TRACK repeats, ALL_TRACKS wraps, shuffle follows its order. */
	@Test
	public void trackEndFollowsRepeatAndShuffle() {
		launch();
		menu(R.id.repeat_mode_single);
		tap(1);
		// 300 ms past the end, ONE_TRACK has replayed row 1 from the start: the position is near
		// 300 and a second player exists, so each replay opens a new MediaPlayer.
		Host.advance(Host.TRACK_MILLIS + 300);
		assertEquals("Tone C", text(R.id.track_title));
		assertNear(300, service.getCurrentPosition());
		assertEquals(2, players);
		menu(R.id.repeat_mode_all);
		// ALL_TRACKS wraps from the last row, 4, to row 0 when the track ends.
		tap(4);
		Host.advance(Host.TRACK_MILLIS);
		assertEquals("Tone A", text(R.id.track_title));
		menu(R.id.shuffle_mode_on);
		List<Integer> order = playlist().shuffleOrder;
		// Repeat is still ALL_TRACKS here, so ending the last shuffled track wraps to
		// order.get(0), then to order.get(1).
		tap(order.get(4));
		Host.advance(Host.TRACK_MILLIS);
		assertEquals(playlist().getItem(order.get(0)).title, text(R.id.track_title));
		Host.advance(Host.TRACK_MILLIS);
		assertEquals(playlist().getItem(order.get(1)).title, text(R.id.track_title));
	}

	/** A track that can't be opened is retried MAX_RETRIES times, then its error shows. */
	@Test
	public void failingTrackShowsErrorAfterBoundedRetries() {
		launch();
		// The shadow gets no media info for REMOTE's data source, so opening it fails; every other
		// source reports a track of TRACK_MILLIS.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(REMOTE)) ? null
				: new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0));
		tap(3);
		assertEquals("Unable to play Remote tone", text(R.id.track_title));
		// One attempt plus MAX_RETRIES retries, each a new player; if MAX_RETRIES were 2, that
		// would be 3 players, all created before tap returns.
		assertEquals(1 + AudioService.MAX_RETRIES, players);
		assertTrue(service.isStopped());
		assertTrue(shown(R.id.play));
		Host.advance(Host.TRACK_MILLIS);
		// No further retry happens later, and the error title stays.
		assertEquals(1 + AudioService.MAX_RETRIES, players);
		assertEquals("Unable to play Remote tone", text(R.id.track_title));
		tap(3);
		// Tapping the failing row again runs a whole new round of attempts, doubling the count.
		assertEquals(2 * (1 + AudioService.MAX_RETRIES), players);
		// A failed track does not block others: tapping row 0 still plays.
		tap(0);
		assertEquals("Tone A", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	/** Share tells what plays, else the current track, else the screen's title. */
	@Test
	public void shareText() {
		launch();
		assertEquals("Listening to Audio", share());
		// The artist is set on row 0 before it plays; while it plays the shared text omits the
		// artist, and only after stop does the text of the current track add it in parentheses.
		playlist().getItem(0).artist = "Band";
		tap(3);
		assertEquals("Listening to Remote tone " + REMOTE, share());
		tap(0);
		assertEquals("Listening to Tone A", share());
		menu(R.id.stop);
		assertEquals("Listening to Tone A (Band)", share());
	}

	/** The AutoPlayTrack extra plays that track once the service is bound. */
	@Test
	public void autoPlayTrackExtra() {
		launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
		assertTrue(service.isPlaying());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("Tone E", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
	}

	/** Context choices play (14, 15), pause (16), forget position (18), stop (17). */
	@Test
	public void contextMenuPlaybackChoices() {
		launch();
		context(14, 1);
		assertEquals("Tone C", text(R.id.track_title));
		context(15, 2);
		assertEquals("Tone E", text(R.id.track_title));
		assertTrue(service.isPlaying());
		Host.advance(1000);
		// Pause for a row that is not playing leaves playback running; only row 2, the playing
		// one, pauses.
		context(16, 0);
		assertTrue(service.isPlaying());
		context(16, 2);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		// Forgetting the position of the paused row resets both the service position and the time
		// text to zero.
		context(18, 2);
		assertEquals(0, service.getCurrentPosition());
		assertEquals("0:00", text(R.id.time_current));
		// The cache map registered under "audio_cache.dat" keeps positions keyed by asset file
		// name; forgetting row 0 clears its stored 1200 and leaves the paused row 2 paused.
		AudioCacheMap map = AudioCacheService.getRegisteredMap("audio_cache.dat");
		map.setPosition("tone_a.wav", 1200);
		context(18, 0);
		assertEquals(0, map.getPosition("tone_a.wav"));
		assertTrue(service.isPaused());
		// Stop for a row that is not playing does nothing; stop for the playing row ends playback.
		context(17, 0);
		assertTrue(service.isPaused());
		context(17, 2);
		assertTrue(service.isStopped());
		assertEquals("No track", text(R.id.track_title));
	}

	/** PLAY for a playlist the service doesn't hold loads it, or builds it without a saved file, then plays TRACK_INDEX. */
	@Test
	public void playForAnotherPlaylistLoadsItFirst() {
		launch();
		// With the saved file deleted, the PLAY below has to build the playlist instead of loading
		// it.
		assertTrue(activity.getFileStreamPath("Audio47788_playlist.json").delete());
		Playlist other = new Playlist();
		other.id = "other";
		other.items.add(new AudioItem("tone_a.wav", "Other", null, AudioItem.TrackType.ASSET));
		// The service holds a playlist whose id differs from the screen's, so the PLAYLIST_ID
		// extra below names a playlist the service doesn't hold.
		service.setPlaylist(other);
		Intent load = Audio47788_PlaylistManager.buildLoadIntent(activity, "Audio47788_playlist.json");
		// The PLAY intent carries the manager's load intent for the saved file, wrapped as a
		// service PendingIntent, next to the track index and playlist id.
		Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class)
				.putExtra("fr.hk.cat.extra.TRACK_INDEX", 2)
				.putExtra("fr.hk.cat.extra.PLAYLIST_ID", playlist().id)
				.putExtra("fr.hk.cat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, RequestCodes.next(), load, 0));
		// Called directly with start id 1; the built playlist also gets saved, as the file check
		// below shows.
		service.onStartCommand(play, 0, 1);
		Host.settle();
		assertTrue(service.isPlaying());
		assertEquals("Tone E", service.getCurrentItem().title);
		assertTrue(activity.getFileStreamPath("Audio47788_playlist.json").exists());
		// Stop, then hand the service the other playlist again, so the second PLAY has to load the
		// file written by the first.
		service.onStartCommand(new Intent(service.getStopAction()), 0, 2);
		service.setPlaylist(other);
		service.onStartCommand(play, 0, 3);
		// Right after onStartCommand the service is still stopped; it plays only after settle, so
		// the load completes only after settle.
		assertTrue(service.isStopped());
		Host.settle();
		assertTrue(service.isPlaying());
		assertTrue(playlist().isSameAs(service.getPlaylist()));
		assertEquals("Tone E", service.getCurrentItem().title);
		assertEquals("Tone E", text(R.id.track_title));
	}

	/** Pause/resume rule: a track with a cache entry keeps its position across stop, not past its end. */
	@Test
	public void savedPositionResumes() {
		launch();
		AudioCacheMap map = AudioCacheService.getRegisteredMap("audio_cache.dat");
		// Seeding 1200 for tone_a.wav before the tap makes playback start there rather than at 0.
		map.setPosition("tone_a.wav", 1200);
		tap(0);
		assertNear(1200, service.getCurrentPosition());
		Host.advance(300);
		int stopped = service.getCurrentPosition();
		menu(R.id.stop);
		// Stopping writes the current position back into the cache map under the track's file
		// name.
		assertNear(stopped, map.getPosition("tone_a.wav"));
		stopped = map.getPosition("tone_a.wav");
		tap(0);
		assertNear(stopped, service.getCurrentPosition());
		// The time text shows 0:01 for the restored position of about 1500 ms.
		assertEquals("0:01", text(R.id.time_current));
		Host.advance(Host.TRACK_MILLIS - stopped);
		// Playing to the end resets the stored position to 0 and moves on to Tone C.
		assertEquals(0, map.getPosition("tone_a.wav"));
		assertEquals("Tone C", text(R.id.track_title));
	}
}

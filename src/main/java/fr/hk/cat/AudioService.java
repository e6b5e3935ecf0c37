package fr.hk.cat;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.hk.cat.Playlist.PlaylistMode;
import fr.hk.cat.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the assets, downloaded tracks from the
 * audio cache, other tracks streamed from their URL. Clients bind to it and start it with its
 * actions; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Playing, Preparing, Paused, Stopped }

	/**
	 * Attempts to open a failing track again before the error is reported.
	 */
	static final int MAX_RETRIES = 3;

	/**
	 * The running service, for the playlist manager's worker thread.
	 */
	private static volatile AudioService instance;

	public int retryCount;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared, streaming;
	private AudioItem currentItem;
	/**
	 * Set while a PLAY request waits for its playlist to be loaded.
	 */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Handler on the main looper, so worker-thread callbacks touch the player and fields on the
	 * main thread only.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	String getPlayAction() {
		return "fr.hk.cat.audio.action.PLAY";
	}

	String getPauseAction() {
		return "fr.hk.cat.audio.action.PAUSE";
	}

	String getStopAction() {
		return "fr.hk.cat.audio.action.STOP";
	}

	String getPrevAction() {
		return "fr.hk.cat.audio.action.PREV";
	}

	String getNextAction() {
		return "fr.hk.cat.audio.action.NEXT";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so a handover that arrives after this finds no service.
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			String playlistId = intent.getStringExtra("fr.hk.cat.extra.PLAYLIST_ID");
			// -1 asks for the playlist's current track.
			int index = intent.getIntExtra("fr.hk.cat.extra.TRACK_INDEX", -1);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another playlist: it is loaded first, and played when onPlaylistLoaded hands it over.
				autoPlay = true;
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				// Sending the PendingIntent starts the load. Without one, the request stays
				// pending until that playlist is handed over or setAutoPlay(false) is called.
				PendingIntent loadIntent = intent.getParcelableExtra("fr.hk.cat.extra.PLAYLIST_LOAD_INTENT");
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// Only a playing track can be paused; its position is saved before the pause.
			if (state == PlaybackState.Playing) {
				savePosition();
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		// The service is not restarted after being killed, so onStartCommand never sees a restart
		// with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Called by the playlist manager's worker thread when a playlist has been loaded.
	 */
	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		handOver(loadedPlaylist);
	}

	/**
	 * Called by the playlist manager's worker thread when a playlist has been expanded.
	 */
	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		handOver(expandedPlaylist);
	}

	private static void handOver(final Playlist newPlaylist) {
		final AudioService service = instance;
		if (service != null && newPlaylist != null) {
			// Posted to the main thread, where every other use of these fields happens.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Handovers of other playlists and of empty ones are ignored. The first
					// matching one clears autoPlay, so a later expansion does not restart
					// playback.
					if (service.autoPlay && newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId) && newPlaylist.size() > 0) {
						service.autoPlay = false;
						service.playlist = newPlaylist;
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Plays the track at index, or the current one for -1; the paused track resumes when it is the one asked for.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// A playlist with no current track, that is a negative index, starts at its first
			// track.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// Compared by reference: the item must be the very object now playing.
		if (state == PlaybackState.Paused && prepared && playlist.getItem(index) == currentItem) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// The old player is released before a new one is built, so at most one MediaPlayer exists.
		releasePlayer();
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player needs the descriptor only during setDataSource, so it is closed right
				// away.
				fd.close();
			} else {
				String path = getCachedPath(item.uri);
				// A usable downloaded copy is played from its file; otherwise the URL is streamed.
				streaming = path == null;
				player.setDataSource(streaming ? item.uri : path);
			}
			setState(PlaybackState.Preparing);
			broadcast(new Intent("fr.hk.cat.broadcast.TRACK_CHANGED"));
			broadcastNowPlayingText();
			// Asynchronous: onPrepared or onError follows on the main thread.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// A failure while opening counts against the retries, like a player error.
			onPlaybackError();
		}
	}

	private void stop() {
		savePosition();
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when there is no player, so the position and duration getters return -1.
		prepared = false;
	}

	/**
	 * @return the map of the shared cache file the player screen opens, or null before it is loaded.
	 */
	private static AudioCacheMap cacheMap() {
		return AudioCacheService.getRegisteredMap("audio_cache.dat");
	}

	/**
	 * @return the downloaded copy of the uri in the audio cache, or null.
	 */
	private static String getCachedPath(String uri) {
		AudioCacheMap map = cacheMap();
		// An entry marked downloaded whose file is gone is streamed instead.
		if (map != null && map.isCached(uri) && new File(map.getPath(uri)).exists()) {
			return map.getPath(uri);
		}
		return null;
	}

	/**
	 * Keeps the position of a track that has a cache entry, so it can resume there.
	 */
	private void savePosition() {
		AudioCacheMap map = cacheMap();
		// getCurrentPosition is only asked of a prepared player; a track without a cache entry
		// keeps no position.
		if (prepared && map != null && map.hasEntry(currentItem.uri)) {
			map.setPosition(currentItem.uri, player.getCurrentPosition());
		}
	}

	/**
	 * Opens the track again until MAX_RETRIES attempts failed, then stops and reports the error.
	 */
	private void onPlaybackError() {
		releasePlayer();
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			// Each retry rebuilds the player for the current index; once MAX_RETRIES (3) is
			// reached, the next failure stops playback.
			play(playlist.getCurrentIndex());
			return;
		}
		setState(PlaybackState.Stopped);
		Intent intent = new Intent("fr.hk.cat.broadcast.ERROR");
		intent.putExtra("fr.hk.cat.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title));
		broadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		AudioCacheMap map = cacheMap();
		// A saved position of 0 means starting from the beginning, so no seek is done.
		if (map != null && map.hasEntry(currentItem.uri) && map.getPosition(currentItem.uri) > 0) {
			mp.seekTo(map.getPosition(currentItem.uri));
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// An ended track keeps no resume position.
		prepared = false;
		AudioCacheMap map = cacheMap();
		if (map != null && map.hasEntry(currentItem.uri)) {
			map.setPosition(currentItem.uri, 0);
		}
		// The playlist decides whether there is a next track for TRACK_ENDED; when there is none,
		// playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onPlaybackError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent("fr.hk.cat.broadcast.POSITION_CHANGED");
		intent.putExtra("fr.hk.cat.extra.SEEK_POSITION", mp.getCurrentPosition());
		broadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist mirrors the state, so holders of the playlist can read it without the
			// service.
			playlist.playerState = newState;
		}
		Intent intent = new Intent("fr.hk.cat.broadcast.STATE_CHANGED");
		intent.putExtra("fr.hk.cat.extra.STATE", newState.name());
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent("fr.hk.cat.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("fr.hk.cat.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Cancels a play request that waits for its playlist, when false.
	 */
	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	void seekTo(int millis) {
		if (prepared) {
			// A seek before preparation is ignored.
			player.seekTo(millis);
		}
	}

	boolean isPrepared() {
		return prepared;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isStreaming() {
		return streaming;
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	/**
	 * @return the title of the track being played, or "" when stopped.
	 */
	String getNowPlayingText() {
		return state != PlaybackState.Stopped && currentItem != null ? currentItem.title : "";
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	int getDuration() {
		// -1 before preparation, when the player has no duration yet.
		return prepared ? player.getDuration() : -1;
	}

	int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}
}

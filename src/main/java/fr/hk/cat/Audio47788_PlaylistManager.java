/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each phase
 * through a status that is both kept in a field and written to SharedPreferences, plus local
 * broadcasts. onHandleIntent dispatches on the action: LOAD reads a PlaylistFile, checks its age
 * and stores the resulting Playlist in the static loadedPlaylist. EXPAND rebuilds that playlist
 * through a PlaylistBuilder with tracks from string-array resources, then may save it. SAVE writes
 * loadedPlaylist to a private file. CANCEL is intercepted in onStartCommand on the main thread, so
 * it can flag the cancellation and cancel the file or builder while the worker is still busy.
 */
package fr.hk.cat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.hk.cat.Playlist.PlaylistBuilder;
import fr.hk.cat.Playlist.PlaylistBuilder.ExpansionState;
import fr.hk.cat.Playlist.PlaylistFile;
import fr.hk.cat.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio47788_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE both start from it, so
	 * they need an earlier LOAD or setLoadedPlaylist call, otherwise they report an error.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus keeps this field and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	
	/**
	 * Created in onCreate and used for every broadcast, so no intent can be handled before
	 * onCreate has run.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio47788_PlaylistManager() {
		super(Audio47788_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylistFile; the 24-hour
	 * default applies only when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio47788_PlaylistManager.class);
		intent.putExtra("fr.hk.cat.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("fr.hk.cat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, the file is missing, stale or failed; each case
	 * except cancellation sets its own status, and a cancelled load leaves LOADING in place.
	 * Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms old, the age
	 * exceeds the limit and the result is STALE.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeInMillis) {
		
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before load runs, so the time spent reading does not count toward the
				// playlist's age.
				long timeOfLoadingInMillis = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && playlistFile.state != FileState.FAILED) {
					long ageOfPlaylistInMillis = timeOfLoadingInMillis - playlistFile.timestamp;
					if (maxAgeInMillis > 0) {
						// A negative age, meaning a timestamp later than the load time, is treated
						// as stale too.
						if (ageOfPlaylistInMillis < 0 || ageOfPlaylistInMillis > maxAgeInMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistFile.state == FileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("fr.hk.cat.Audio47788.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "fr.hk.cat.Audio47788.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio47788_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Accepts only a non-null playlist and a non-empty file name; any other input, or an
	 * IOException while opening, writing, flushing or closing, ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				DataOutputStream outStream = null;
				try {
					//Mark the playlist file as being written
					playlistFile.state = FileState.WRITING;
					outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					playlistFile.write(outStream);
					playlistFile.state = FileState.DONE;
				} catch (IOException e) {
					//Mark the playlist file as failed
					playlistFile.state = FileState.FAILED;
					// Rethrown so the outer catch skips SAVED and the success broadcast.
					throw e;
				} finally {
					if (outStream != null) {
						// Nested try/finally makes close run even when flush throws; an exception
						// from either one still reaches the outer catch.
						try {
							outStream.flush();
						} finally {
							outStream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				//Send broadcast success
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("fr.hk.cat.PlaylistManager.extra.FILENAME", fileName);
				localBroadcastManager.sendBroadcast(intent);
				// Returning here keeps the success path from falling through to the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made by another component right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("fr.hk.cat.Audio47788.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	//Broadcast of error code
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.hk.cat.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("fr.hk.cat.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("fr.hk.cat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These checks read the stored preference rather than the field, so they work without an
	 * instance and reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, the file state is left alone; otherwise a read or write in
		// progress is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.state == FileState.READING || playlistFile.state == FileState.WRITING) {
					playlistFile.state = FileState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null &&
				(playlistBuilder.state == ExpansionState.PENDING || playlistBuilder.state == ExpansionState.RUNNING)) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("fr.hk.cat.PlaylistManager.extra.FILENAME");
				// The 24-hour default is used only when the extra is missing.
				long maxAgeInMillis = intent.getLongExtra("fr.hk.cat.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylistFile(fileName, maxAgeInMillis);
					// Even when a playlist was built, any cancellation seen here reports
					// CANCELLED_LOADING, and loadedPlaylist is left unchanged.
					if (!cancelled &&
							(playlistFile == null || !playlistFile.isCancelled()) &&
							(playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("fr.hk.cat.PlaylistManager.extra.FILENAME", fileName);
								broadcastIntent.putExtra("fr.hk.cat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							//No playlist loaded: file missing, stale or unreadable
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("fr.hk.cat.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("fr.hk.cat.PlaylistManager.extra.FILENAME", fileName);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null){
					String playlistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					boolean saveAfterExpanding = false;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("fr.hk.cat.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("fr.hk.cat.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("fr.hk.cat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("fr.hk.cat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("fr.hk.cat.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, so the save flag is still read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("fr.hk.cat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (!cancelled) {
						Resources res = getResources();
						if (res != null) {
							//Build the expanded playlist from the source playlist
							playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistBuilder.title = sourcePlaylist.title;
								playlistBuilder.description = sourcePlaylist.description;
								playlistBuilder.subtitle = sourcePlaylist.subtitle;
								playlistBuilder.category = sourcePlaylist.category;
								playlistBuilder.path = sourcePlaylist.folder;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing loadedPlaylist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("fr.hk.cat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist also sets SAVING, but only after checking its arguments; setting it
				// here first means a rejected save still moves from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("fr.hk.cat.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags below take effect
		// while onHandleIntent is still working on an earlier intent; the CANCEL intent is still
		// handed to super and later reaches the empty branch.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = FileState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

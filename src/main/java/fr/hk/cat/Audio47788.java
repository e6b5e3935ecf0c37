/*
 * Activity that lists one audio playlist with player controls and drives playback through a bound
 * AudioService: it sends the service intents and reads its state directly. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio47788_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver updates the buttons, seek bar and title from
 * service broadcasts, but only while the service holds this activity's playlist. A second bound
 * AudioCacheService backs the per-track download, delete and position actions, and
 * PlaylistCacheSyncTask reconciles its cache entries with the files on storage. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local and the service playlist;
 * services and receivers are bound in onStart and released in onStop.
 */
package fr.hk.cat;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.hk.cat.Playlist.PlaylistMode;
import fr.hk.cat.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Handles button clicks itself, and receives row clicks and context-menu creation from
 * TrackListAdapter, which is built with this activity as both listeners.
 */
public class Audio47788
	extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
	private static boolean logEnabled = true;

	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) instead of
	 * being built from resource arrays; kept across recreation and checked again in onStop and
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Text shown by the track info dialog, filled by showTrackInfo and read by onPrepareDialog.
	 * All of it is saved in onSaveInstanceState so a recreated activity can redraw the dialog
	 * without fetching again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured on save while the dialog is open and reapplied by
	 * a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfoFor until the info dialog is confirmed or cancelled; onPrepareDialog
	 * leaves the dialog unfilled when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose details are being fetched while the wait dialog is up. It is saved as a
	 * parcelable, so a recreated activity restarts the fetch when the wait dialog is prepared
	 * again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Metadata task currently running for the wait dialog; cancelling the wait dialog and
	 * onDestroy both cancel it and drop the reference.
	 */
	AsyncLoadTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata came back null. hasNewMetadata compares against
	 * it, so asking again about that stream skips the network fetch and shows the dialog without
	 * stream details.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * Every receiver here is registered with this local manager, so only broadcasts sent inside
	 * the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	@SuppressWarnings("FieldCanBeLocal")
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean configurationRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * progressPending records a request to show refresh progress made before the options menu
	 * existed; onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item
	 * is kept in the menu at all.
	 */
	private boolean progressPending, needRefreshAction;

	/**
	 * The activity's playlist. It is replaced by the loaded or expanded playlist from the manager,
	 * and by the service's own instance when onServiceConnected finds the service holding the same
	 * playlist.
	 */
	private Playlist playlist;
	private PlaylistCacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheApi cacheApi;
	private AudioCacheService audioCacheService;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, played once the service is bound; -1 if none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When set, track 0 is played once both the playlist and the service are available;
	 * refreshPlaylistAdapter and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;

	/**
	 * Position of this activity in the activity_000_classes array, or -1.
	 */
	int activityIndex = -1;

	/**
	 * Ringtone request (1 ringtone, 2 notification, 3 alarm) and track position carried across the
	 * confirmation dialogs, the settings screen and the permission callbacks; -1 in either means
	 * no request, and every finishing path resets both.
	 */
	private int pendingRequestCode = -1, pendingRequestTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	@SuppressWarnings("FieldCanBeLocal")
	private Toast toast = null;

	/**
	 * themeColor tints the main controls and the active shuffle and repeat indicators;
	 * accentColor, a dimmed form of it, tints inactive indicators. applyThemeColors recomputes
	 * both.
	 */
	private int themeColor = -536870913, toolbarColor, accentColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;

	/**
	 * Feature switches checked both when the context menu is built and again when one of its items
	 * is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;

	/**
	 * Last text given to setTrackTitle. It is saved and restored, and compared with the no_track
	 * string to decide whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * Visibility the blink runnable applies next to the current-time text; flipped on each run.
	 */
	private boolean progressVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; metadata
	 * callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored; any other position is selected and played through
		// playTrackAt.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			// Hands the activity's playlist to the service and asks it to play the playlist's
			// current index, or 0 without a playlist. Nothing happens before the service is
			// connected.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("fr.hk.cat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("fr.hk.cat.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// When the service is playing this playlist the service changes track; otherwise only
			// the local selection moves and the list is redrawn to show it.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Toggles between sequential and shuffle; the new mode is stored and a toast names it.
			case R.id.indicator_shuffle:
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			// Code 50 is the one requestWriteSettingsPermission starts the settings screen with.
			// If the app may now write settings, the stored ringtone request moves on to the
			// storage permission step; otherwise the request is dropped.
			case 50:
				/*
				 * Result of the settings screen opened by requestWriteSettingsPermission()
				 */
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestTrack);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
				}
				break;
		}
		// Called for every request code so results meant for the superclass still reach it.
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Second step of setting a sound. It stores the request for the permission callbacks, then
	 * asks for storage permission, first explaining why when the system suggests it, and returns;
	 * when the permission is already held it sets the sound at once.
	 */
	private void requestStoragePermission(int requestCode, int trackPosition) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@SuppressWarnings("ConstantConditions")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code equals requestCode here, so
										// onRequestPermissionsResult sees 1, 2 or 3 and knows
										// which sound type to set.
										ActivityCompat.requestPermissions(Audio47788.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
							}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// The sound is set later by onRequestPermissionsResult if the user grants the
			// permission.
			return;
		}

		switch (requestCode) {
			case 1:
				setRingtoneFromPlaylist(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromPlaylist(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromPlaylist(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Cleared on the direct path too, so a later settings result cannot replay a request that
		// has already been carried out.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Both buttons share one listener that switches on the button id; the cancel listener covers
	 * back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		// Cancel button, handled by the same listener
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array counts as a denial, so nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared on every path, including request codes handed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Checks storage, playlist and track, then hands the item, the playlist folder and the sound
	 * type to SetRingtoneService; its outcome arrives as a broadcast to SetRingtoneReceiver. An
	 * invalid position gives a null item and the could-not-get-item toast.
	 */
	private void setRingtoneFromPlaylist(int trackPosition, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem ai = null;
				if (playlist.isValidIndex(trackPosition)) {
					ai = playlist.getItem(trackPosition);
				}
				if (ai != null) {
					// A live stream cannot be used for any type. On a device without telephony
					// only the ringtone type is refused. A null reason means go ahead: a file
					// track chosen as alarm on a phone-less tablet yields null and starts the
					// service.
					String reason = ai.trackType.isLiveStream() ?
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)) :
							hasTelephony() ?
									null :
								type == RingtoneManager.TYPE_RINGTONE ?
									getString(R.string.unable_to_set_ringtone_on_wifi) :
									null;
					if (reason != null) {
						Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("fr.hk.cat.SetRingtoneService.AUDIO_ITEM", ai);
						serviceIntent.putExtra("fr.hk.cat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("fr.hk.cat.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * First step on Android M and later when the app may not change system settings. After
	 * confirmation it opens the system screen for this package with code 50, and onActivityResult
	 * continues with the storage step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackPosition) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackPosition;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:fr.hk.cat"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
				}
			}
		);
	}

	/**
	 * Maps the three RingtoneManager types to display names; every caller here passes only those
	 * three, and any other value throws.
	 */
	private String getSoundTypeName(int type) {
		int typeNameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}

	/**
	 * Fills the trackInfo fields that onPrepareDialog reads; showing the dialog is left to
	 * showTrackInfoFor.
	 */
	private void showTrackInfo(final AudioItem audioItem, StreamMetadata metadata) {
		StringBuilder sb;
		String nl = java.lang.System.getProperty("line.separator");

		// The object from StreamMetadata.empty() is compared by reference and treated like null,
		// so only real stream data fills the shoutcast section.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			sb = new StringBuilder();
			// With a song title the dialog title becomes the track title, a blank line, then the
			// song: "Radio" and "Tune" give "Radio", an empty line, "Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + nl + nl + metadata.getSongTitle() : audioItem.title;
			sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(nl).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			sb.append(nl).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			sb.append(nl).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			sb.append(nl).append(getString(R.string.metadata_bitrate, metadata.bitrate));

			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked on both paths, so those sections stay hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfoFor(final AudioItem audioItem, final StreamMetadata metadata) {
		// Clears the fetch state first, so a save that happens before the posted work runs no
		// longer reports a fetch in progress.
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			// Posted so a task callback can call this from any thread; the wait dialog is removed
			// before the info dialog is shown, and the scroll offset is reset for the new content.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_HTML);
					showTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewMetadata(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * different object, then saves it and updates the indicator.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {

		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				// The service's playlist takes a copy of the activity's shuffle order when the
				// sizes agree or the service playlist is empty, so both show the same order. With
				// 10 local orders and 10 service items the order is copied; with 12 service items
				// it shuffles on its own.
				boolean copied = false;
				if (playlist != null && playlist.shuffleOrder != null) {
					if (currentPlaylist.items == null || currentPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == currentPlaylist.items.size()) {
						currentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copied = true;
					}
				}
				if (!copied) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// The stored name is what getPlaylistMode returns from now on, and what a later
				// onCreate or playlist load applies.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; the list position is kept
	 * separately in getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("fr.hk.cat.AudioActivity", Context.MODE_PRIVATE);
	}

	private void updateShuffleIndicator(PlaylistMode mode) {

		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// Shuffle on is shown in themeColor, sequential in the dimmer accentColor with the
			// plain shuffle icon.
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// The service takes the mode through its setter, while the local playlist field is set
		// directly; both are updated so playback and the list agree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// Only ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted
			// with themeColor, OFF with accentColor.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio47788_activity_title);

		// Inflates the player controls into the stub. With NO_ID the inflated layout keeps its own
		// id, so later lookups reach the inflated view rather than the stub.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// their visibility; the other buttons are only given this activity as click listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looks for this class in activity_000_classes by joining the package name and each entry:
		// package fr.hk.cat and entry "Audio47788" give "fr.hk.cat.Audio47788". The index feeds
		// ActivityTitles for share text and stays -1 if the class is not listed.
		if (activityIndex == -1) {
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String myClass = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			String str;
			int len = activityClasses.length;
			for (int i = 0; i < len; i++) {
				str = packagePrefix + activityClasses[i];
				if (myClass.equals(str)) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean trackInfoPending;
		// A saved pending item means a fetch was under way, so it counts as track info pending
		// too; that makes the load below accept a saved playlist of any age.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// A track index from the launching intent, played once playlist and service are both
			// ready; -1 when absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new work is started here; its
		// broadcast delivers the playlist later.
		if (!Audio47788_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, or of any age while track info is being shown.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built at once from the four track resource arrays,
				// with the stored modes, and shown immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio47788/playlist_393085_266178_47788";
				builder.state = Playlist.PlaylistBuilder.ExpansionState.NOT_EXPANDABLE;
				Resources resources = getResources();
				builder.addTracks(
						resources.getStringArray(R.array.Audio47788_track_files),
						resources.getStringArray(R.array.Audio47788_track_titles),
						resources.getStringArray(R.array.Audio47788_track_descriptions),
						resources.getStringArray(R.array.Audio47788_track_types)
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playlistMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On first creation expandability is decided here; after recreation it came from the
			// bundle. Refresh progress is shown only while the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio47788_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Lets the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a measured
		// color.
		applyThemeColors(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked shuffle and repeat entries always match
		// the stored modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				PlaylistMode mode = getPlaylistMode();
				MenuItem shuffleModeItem = subMenu.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
				MenuItem repeatModeItem = subMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Track items carry the track position as item id and the action as group id, as added by
		// onCreateTrackContextMenu; an id of -1 is not a track item and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem ai;
		Intent intent;
		switch (item.getGroupId()) {
			// Ringtone, notification and alarm share one flow: write-settings permission first,
			// then storage permission, each with its own dialog and callback, before
			// SetRingtoneService is started.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					// Shares the buildTrackDescription text as plain text, falling back to the
					// screen title when it is empty; a missing playlist or item shows an error
					// toast instead.
					String shareText = null;
					intent = null;
					if (playlist != null) {
						ai = playlist.getItem(position);
						if (ai != null) {
							shareText = buildTrackDescription(ai);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					ai = playlist.getItem(position);
					if (ai != null) {
						ai.trackType.isLiveStream();
						// Storing the item and showing the wait dialog is enough: onPrepareDialog
						// starts the metadata fetch for it.
						pendingTrackInfoItem = ai;
						showDialog(DIALOG_WAIT_HTML);
					}
				}
				break;
			case 14:
			case 15: // play
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Download then play. It builds a PLAY intent for AudioService carrying the position,
			// this playlist's id, the manager prefix, the title and a pending intent that reloads
			// the saved playlist file, wraps it in a PendingIntent and gives it to the cache
			// service with the download. Without a bound cache service a DOWNLOAD intent carries
			// the same PendingIntent.
			case 11: // download, then play
				if (playlist != null) {
					ai = playlist.getItem(position);
					if (ai != null && ai.isDownloadable() && !ai.trackType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String autoPlayUri = ai.uri;
						Playlist autoPlayList = playlist;
						String title = ai.title;
						Intent serviceIntent = new Intent("fr.hk.cat.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("fr.hk.cat.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("fr.hk.cat.extra.PLAYER_TYPE", 0);
						if (autoPlayList != null) {
							serviceIntent.putExtra("fr.hk.cat.extra.PLAYLIST_ID", autoPlayList.id);
						}
						serviceIntent.putExtra("fr.hk.cat.extra.PLAYLIST_MANAGER_PREFIX", Audio47788_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("fr.hk.cat.extra.TITLE", title);
						}
						Intent loadPlaylist = Audio47788_PlaylistManager.buildLoadIntent(this, "Audio47788_playlist.json");
						// Each PendingIntent gets a fresh code from RequestCodes.next(); with
						// flags 0 an earlier matching PendingIntent would be returned with its old
						// extras.
						PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0);
						serviceIntent.putExtra("fr.hk.cat.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(
									autoPlayUri,
									false,
									true,
									pendingIntent
							);
						} else {
							serviceIntent = new Intent("fr.hk.cat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("fr.hk.cat.extra.FROM_URI", autoPlayUri);
							serviceIntent.putExtra("fr.hk.cat.extra.AUTOPLAY", true);
							serviceIntent.putExtra("fr.hk.cat.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			// Queues a download without autoplay, directly on the bound cache service or through a
			// DOWNLOAD intent when it is not bound.
			case 12: // download without playing
				if (playlist != null) {
					ai = playlist.getItem(position);
					if (ai != null && ai.isDownloadable() && !ai.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadDefault(ai.uri);
						} else {
							intent = new Intent("fr.hk.cat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.hk.cat.extra.FROM_URI", ai.uri);
							intent.putExtra("fr.hk.cat.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13: // stop downloading
				// Needs the bound cache service because its cache map is read directly. Only
				// queued or downloading entries are cancelled; the cancel goes to FileDownloader
				// with the URI, a timestamp and the cache service's current file name.
				if (playlist != null && audioCacheService != null) {
					ai = playlist.getItem(position);
					if (ai != null) {
						AudioCacheService cacheService = audioCacheService;
						String uri = ai.uri;
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.CacheState cacheState = cacheService.cacheMap.getState(uri);
							if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
								Intent cancelIntent = new Intent("fr.hk.cat.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("fr.hk.cat.extra.FROM_URI", uri);
								cancelIntent.putExtra("fr.hk.cat.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("fr.hk.cat.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
								cacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				break;
			// Deletes the cached copy, directly on the bound cache service or through a DELETE
			// intent.
			case 19: // delete
				if (playlist != null) {
					ai = playlist.getItem(position);
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(ai.uri);
						} else {
							intent = new Intent("fr.hk.cat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.hk.cat.extra.FROM_URI", ai.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 16: // pause
				// Pause and stop act only on the row the service is currently playing in this same
				// playlist, and turn autoplay off so playback does not resume by itself.
				if (audioService != null && playlist != null) {
					boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (current) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (current) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 18: // forget position
				// Rewinds the service when this row is the one it is playing, and resets the
				// stored position in the cache either way; the list is redrawn so rows show the
				// reset.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (current) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(position), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			default:
				// Group ids not listed here belong to the superclass.
				return super.onContextItemSelected(item);
		}
		// Cases that found nothing to do still report the item as handled.
		return true;
	}

	private boolean hasNewMetadata(String url) {
		// True unless the URL is null or is the last stream whose metadata fetch failed; only a
		// later failure replaces that URL.
		return url != null && !url.equals(lastBadHtml);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One toast is reused, so rapid messages replace each other instead of queuing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Ids for the managed dialogs shown with showDialog; onCreateDialog and onPrepareDialog switch
	 * on the same values.
	 */
	private static final int DIALOG_WAIT_HTML = 3;

	private static final int DIALOG_TRACK_INFO = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			case DIALOG_WAIT_HTML:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only cleans up while a task exists; removeDialog discards the
						// managed dialog so the next showDialog creates a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_WAIT_HTML);
						}
					}
				});
				return pd;
		}
		return super.onCreateDialog(id);
	}

	/**
	 *
	 * @param dialogId  The ID of the Dialog being prepared.
	 *                  For more information, see {@link #onCreateDialog(int)}.
	 * @param dialog  The Dialog being prepared.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs on each showDialog call and when a managed dialog is restored. For the info dialog
		// it fills the sections; for the wait dialog it starts the fetch for pendingTrackInfoItem.
		super.onPrepareDialog(dialogId, dialog);

		View heading;
		View descriptionLine;
		TextView descriptionText;
		if (dialogId == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView title = trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			// Each optional section (artist, album, year, shoutcast, description) has a heading, a
			// divider line and a text view, shown together when its text is non-empty and hidden
			// together otherwise.
			heading = trackInfoView.findViewById(R.id.artist_heading);
			descriptionLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			descriptionLine = trackInfoView.findViewById(R.id.album_line);
			descriptionText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoAlbum);
					descriptionText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			descriptionLine = trackInfoView.findViewById(R.id.year_line);
			descriptionText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoYear);
					descriptionText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			descriptionLine = trackInfoView.findViewById(R.id.shoutcast_line);
			descriptionText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoShoutcast);
					descriptionText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			descriptionLine = trackInfoView.findViewById(R.id.description_line);
			descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text is laid out, restoring
					// the offset saved before recreation or 0 for a new dialog.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}

		} else if (dialogId == DIALOG_WAIT_HTML) {
			// A restored wait dialog reaches this point too, so a fetch interrupted by recreation
			// starts again from the saved item.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams are queried for stream metadata unless this URL failed last time;
				// then the dialog shows only the title and description.
				if (audioItem.trackType.isLiveStream()) {

					if (hasNewMetadata(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;

						UrlMetadataTask.Callback callback = new UrlMetadataTask.Callback() {

							@Override
							public void onLoadTaskFinished(final String url, final InputStream inputStream, final StreamMetadata metadata, String caller) {
								// A null result marks this URL as failed, but the dialog is still
								// shown with the title and description.
								if (metadata == null) {
									lastBadHtml = url;
								}
								showTrackInfoFor(audioItem, metadata);
							}

							@Override
							public void onLoadTaskCanceled(final String url, final InputStream inputStream, String caller) {
							}
						};

						trackInfoTask = new UrlMetadataTask(callback);
						((UrlMetadataTask) trackInfoTask).execute(audioItem.uri);
					} else {
						// Showing only shoutcast headers
						showTrackInfoFor(audioItem, StreamMetadata.empty());
					}
				} else {
					// Other tracks are read by an asset or stream task whose metadata is ignored:
					// null is passed on, so only the title and description show.
					pendingTrackInfoItem = audioItem;

					AsyncLoadTask.Callback callback = new AsyncLoadTask.Callback() {

						@Override
						public void onLoadTaskFinished(final String url, final InputStream inputStream, final StreamMetadata metadata, String caller) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfoFor(audioItem, null);
								}
							});
						}

						@Override
						public void onLoadTaskCanceled(final String url, final InputStream inputStream, String caller) {
						}

					};

					// Asset tracks are opened as file descriptors from the APK's assets. An
					// IOException drops the fetch state and shows the track URI in a toast once
					// the wait dialog is gone.
					if (audioItem.isAsset()) {
						trackInfoTask = new AssetMetadataTask(callback);
						try {
							// Asset tracks are opened relative to the playlist folder. A dialog
							// restored while the playlist is still loading has no folder yet.
							String fromUri = audioItem.assetPath(playlist != null ? playlist.folder : null);
							((AssetMetadataTask)trackInfoTask).execute(getAssets().openFd(fromUri));
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTrackInfoItem = null;
							trackInfoTask = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_WAIT_HTML);
										showToast(audioItem.uri);
									}
								});
							}
						}
					} else {
						trackInfoTask = new StreamMetadataTask(callback);
						((StreamMetadataTask)trackInfoTask).execute(audioItem.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the wait dialog is closed
				// on a later message instead of during its own preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_WAIT_HTML);
						}
					});
				}
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Shows the share item as an action with its icon, or removes it when sharing is turned
		// off.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when it can be used; a progress request made before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onSaveInstanceState(Bundle bundle) {

		// The scroll offset is saved only while the info dialog is open; otherwise the restore
		// falls back to 0.
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Stores the list scroll position and player state whenever the screen leaves the
		// foreground.
		savePlaylistPosition();

		configurationRetained = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again each time the screen starts, so a preference change made
		// elsewhere takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already binding; BIND_AUTO_CREATE creates the service
		// if needed and playbackConnection receives it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startService = new Intent("fr.hk.cat.audio.action.START", null, this, AudioService.class);
			startService.putExtra("fr.hk.cat.extra.PLAYER_TYPE", 0);
			bindService(startService, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Set from bindService's return value, so it is true once the bind was accepted,
			// before the connection arrives.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so a second onStart never registers it twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("fr.hk.cat.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("fr.hk.cat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("fr.hk.cat.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("fr.hk.cat.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("fr.hk.cat.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneServiceFilter = new IntentFilter("fr.hk.cat.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("fr.hk.cat.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter managerIntentFilter = new IntentFilter("fr.hk.cat.Audio47788.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerIntentFilter.addAction("fr.hk.cat.Audio47788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerIntentFilter.addAction("fr.hk.cat.Audio47788.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerIntentFilter.addAction("fr.hk.cat.Audio47788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerIntentFilter.addAction("fr.hk.cat.Audio47788.PlaylistManager.broadcast.ERROR");
			managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
			}
		}
		// Before the service connects this resets the controls to the no-track state;
		// onServiceConnected calls it again with real state.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {

		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio47788_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync task reads activity fields from a background thread, so it is cancelled before
		// the services go away.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so both views are looked up again; a null trackTitleView also lets
		// refreshPlaybackUi set the title anew.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's recorded status decides the next step: an
		// expanded result is expanded again, a saved one is loaded if no older than a day.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio47788_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A fetch still running is cancelled, and the service reference is dropped, so no callback
		// reaches this destroyed activity's state.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private boolean canWriteSettings() {
		// Before Android M the permission is granted at install, so it counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony, so the ringtone item stays
		// available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		PlaylistMode playlistMode = null;
		boolean changeSort = false;
		RepeatMode repeatMode = null;
		boolean changeRepeatMode = false;
		int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(Audio47788.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					changeRepeatMode = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					changeRepeatMode = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					changeRepeatMode = true;
				} else {
					handled = false;
				}
				break;

			case R.id.shuffle_mode_off:
				playlistMode = PlaylistMode.SEQUENTIAL;
				changeSort = true;
				// The selection is still passed on to the superclass.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				playlistMode = PlaylistMode.SHUFFLE;
				changeSort = true;
				handled = false;
				break;
			// Prefers the prepared service's now-playing text plus the URI of a remote item.
			// Otherwise it describes the playlist's current item, and falls back to the screen
			// title when no text results.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += ai.uri;
					}
				} else if (playlist != null) {
					int position = playlist.getCurrentIndex();
					if (position != -1) {
						AudioItem ai = playlist.getCurrentItem();
						shareText = buildTrackDescription(ai);
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			case R.id.refresh:
				// Saves the scroll position first, then rebuilds the playlist from the resource
				// arrays through the manager.
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}
		// Modes are applied after the switch without a toast, since the menu check marks already
		// show the choice.
		if (changeSort) {
			setShuffleMode(playlistMode, null);
		} else if (changeRepeatMode) {
			setRepeatMode(repeatMode, null);
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor)
	{
		// -1 means no toolbar color was found; the controls keep their background, but the player
		// colors are still applied.
		if (actionBarColor != -1) {
			toolbarColor = actionBarColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	/**
	 * @param statusBarColor  The color for the player controls, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int statusBarColor) {
		// With -1, themeColor becomes the foreground color of the toolbar theme, and keeps its
		// previous value when no such theme is set.
		if (statusBarColor == -1) {
			int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.themedContext(this, toolbarTheme));
			}
		} else {
			themeColor = statusBarColor;
		}
		// accentColor is a dimmed themeColor in the toolbar theme, or equal to themeColor without
		// one; the indicators are tinted with it here, and the mode updaters later switch active
		// ones back to themeColor.
		accentColor = themeColor;
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeAttrs.getDimmedColor(ThemeAttrs.themedContext(this, toolbarTheme), themeColor);
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView trackTime = findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(themeColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(themeColor);
		}
	}

	/**
	 * Selects the track and, when the adapter's playlist has an item there and the service is
	 * known, hands the playlist to the service and sends PLAY with the index; without the service
	 * nothing is sent.
	 */
	private void playTrackAt(int trackPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackPosition);
		}
		TrackListAdapter playlistAdapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem ai = playlistAdapter != null ?
				(playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(trackPosition) : null) :
				null;
		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("fr.hk.cat.extra.TRACK_INDEX", trackPosition);
			startService(serviceIntent);
			// Cleared so the next refreshPlaybackUi looks up the view again and shows the new
			// track's title.
			trackTitleView = null;
			// audioService survives a disconnect, since only serviceBound is cleared then, so the
			// service is bound again with the play intent; otherwise the controls refresh at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio47788_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Creates the adapter the first time and swaps its playlist afterwards, scrolls to the saved
	 * list index, then handles a pending autoplay request.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
		if (activityPrefs != null) {
			int listIndex = activityPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay waits until both the playlist and the service exist; onServiceConnected covers
		// the other order. It plays when the service is stopped, or paused on a different
		// playlist. Example: autoPlayTrack 3 with the service paused on this same playlist plays
		// nothing, but the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if (stopped || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if (stopped || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(0);
				}
			} else {
				// Without a request there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			if ("fr.hk.cat.Audio47788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Decided before the playlist is replaced: the service takes the loaded playlist
				// only if it had none or held the old one.
				boolean isPlaybackPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The stored modes override whatever the loaded file contained.
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio47788_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					mergeLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Saved again right away, so the file carries the current modes.
					savePlaylist();
					if (isPlaybackPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					// A paused service on this playlist makes the current-time text blink, as it
					// does on a Paused broadcast.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null && !progressBlinker.running) {
							progressBlinker.handler.postDelayed(progressBlinker.blinkRunnable, progressBlinker.delayMillis);
							progressBlinker.running = true;
						}
					}
				}
			} else if ("fr.hk.cat.Audio47788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// With no usable saved playlist, it is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if ("fr.hk.cat.Audio47788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean isPlaybackPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio47788_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					mergeLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaybackPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshMenu();
			} else if ("fr.hk.cat.Audio47788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("fr.hk.cat.Audio47788.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The status extra names a PlaylistStatus constant. Expansion failures stop the
				// refresh progress; load and save errors change nothing on screen.
				String status = intent.getStringExtra("fr.hk.cat.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("fr.hk.cat.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

			} else if ("fr.hk.cat.SetRingtoneService.ERROR".equals(intentAction)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Gate for all service-driven UI: true only when the service is known and its playlist
	 * isSameAs this activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so a second player screen does not
			// show this one's state.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("fr.hk.cat.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("fr.hk.cat.extra.STATE");
				intent.getIntExtra("fr.hk.cat.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Playing refreshes everything and shows the pause button; Preparing shows the
					// new title and resets the position to 0:00.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused shows the play button and starts the current-time blink unless it is
					// already running.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null && !progressBlinker.running) {
							progressBlinker.handler.postDelayed(progressBlinker.blinkRunnable, progressBlinker.delayMillis);
							progressBlinker.running = true;
						}
						break;
					// Stopped resets the seek bar and time and blanks the title, unless the title
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopProgressBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after any state change so rows can show the playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.hk.cat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra drives both the seek bar and the time text; nothing
					// changes while the seek bar is not known.
					int progress = intent.getIntExtra("fr.hk.cat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("fr.hk.cat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("fr.hk.cat.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the service is stopped and a title is still
				// shown, the title area is blanked instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("fr.hk.cat.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("fr.hk.cat.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("fr.hk.cat.extra.ERROR_MESSAGE");
				// Errors reuse the title line; a broadcast without a message leaves it unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean visible) {

		boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
		// Pause is shown only when asked to and the service is on this playlist; every other case
		// shows play, so exactly one of the two buttons is visible.
		if ((visible && isPlayingCurrentPlaylist)) {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands a loaded playlist to the audio service. If the service's playlist differs from the
	 * current one but is the same playlist, the track being played is selected in the loaded playlist.
	 * @param playlistFromFile  The playlist loaded by the playlist manager.
	 */
	private void mergeLoadedPlaylist(Playlist playlistFromFile) {
		if (audioService == null || playlistFromFile == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			boolean unchangedPlaylist = true;
			// Callers assign the loaded playlist to playlist first, so this compares the service's
			// playlist with the loaded one; they count as unchanged when they are one object or
			// equal field by field.
			if (playlist != servicePlaylist) {
				if (playlist instanceof Playlist) {
					if (!ValueEquality.equal(servicePlaylist.type, playlist.type)
							|| !ValueEquality.equal(servicePlaylist.id, playlist.id)
							|| !ValueEquality.equal(servicePlaylist.label, playlist.label)
							|| !ValueEquality.equal(servicePlaylist.folder, playlist.folder)
							|| !ValueEquality.equal(servicePlaylist.playlistMode, playlist.playlistMode)
							|| !ValueEquality.equal(servicePlaylist.options, playlist.options)
							|| !ValueEquality.equal(servicePlaylist.repeatMode, playlist.repeatMode)
							|| !ValueEquality.equal(servicePlaylist.extras, playlist.extras)
							|| !ValueEquality.equal(servicePlaylist.items, playlist.items)
							|| !ValueEquality.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
						unchangedPlaylist = false;
					}
				} else {
					unchangedPlaylist = false;
				}
			}
			if (!unchangedPlaylist) {
				// A different playlist altogether leaves the service untouched.
				if (!servicePlaylist.isSameAs(playlistFromFile)) {
					return;
				}
				// The service's current index is kept if it still holds the item the service is
				// playing. Otherwise the loaded items are searched by equals, then by URI ignoring
				// case: a service on a.mp3 that is now at index 2 of the file gets index 2.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					index = -1;
					if (currentItem != null && playlistFromFile.items != null) {
						int size = playlistFromFile.items.size();
						for (int i = 0; i < size; i++) {
							if (currentItem.equals(playlistFromFile.items.get(i))) {
								index = i;
								break;
							}
						}
						// Fall back to matching by URI.
						if (index == -1 && currentItem.uri != null) {
							for (int i = 0; i < size; i++) {
								if (currentItem.uri.equalsIgnoreCase(playlistFromFile.items.get(i).uri)) {
									index = i;
									break;
								}
							}
						}
					}
				}
				// When no match is found, the loaded playlist keeps its own current index.
				if (playlistFromFile.isValidIndex(index)) {
					playlistFromFile.setCurrentIndex(index);
				}
			}
			// Copied so the playlist and its later save record the service's real playback state.
			playlistFromFile.playerState = audioService.getPlaybackState();
		}
		// Also reached when the service had no playlist, which then adopts the loaded one.
		audioService.setPlaylist(playlistFromFile);
		audioService.retryCount = 0;
	}

	private void expandPlaylist() {
		// Seeds the manager with a playlist that holds only the path, source, modes and class,
		// then sends EXPAND with the resource array ids and file name. The manager saves after
		// expanding, and the refresh progress stays until its broadcast hides it.
		Intent managerIntent = new Intent("fr.hk.cat.Audio47788.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio47788_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio47788/playlist_393085_266178_47788";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio47788_PlaylistManager.setLoadedPlaylist(builder.build());
		managerIntent.putExtra("fr.hk.cat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47788_track_files);
		managerIntent.putExtra("fr.hk.cat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47788_track_titles);
		managerIntent.putExtra("fr.hk.cat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47788_track_descriptions);
		managerIntent.putExtra("fr.hk.cat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47788_track_types);
		managerIntent.putExtra("fr.hk.cat.PlaylistManager.extra.FILENAME", "Audio47788_playlist.json");
		managerIntent.putExtra("fr.hk.cat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		showRefreshMenu();

		// Refresh menu item hidden by broadcast receiver.
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMs is passed on
	 * unchanged as the age limit for the saved file.
	 */
	private void loadPlaylist(long maxAgeMs) {

		Intent managerIntent = new Intent("fr.hk.cat.Audio47788.PlaylistManager.action.LOAD", null, this, Audio47788_PlaylistManager.class);
		managerIntent.putExtra("fr.hk.cat.PlaylistManager.extra.FILENAME", "Audio47788_playlist.json");
		managerIntent.putExtra("fr.hk.cat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(managerIntent);
	}

	/**
	 * The playlist travels through the manager's static loaded-playlist slot, the same slot used
	 * by load and expand, not through the intent.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("fr.hk.cat.Audio47788.PlaylistManager.action.SAVE", null, this, Audio47788_PlaylistManager.class);
		managerIntent.putExtra("fr.hk.cat.PlaylistManager.extra.FILENAME", "Audio47788_playlist.json");
		Audio47788_PlaylistManager.setLoadedPlaylist(playlist);
		startService(managerIntent);
	}

	private PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name wins, with SEQUENTIAL as default; the playlist and service fallbacks
			// apply only when no preferences object is returned.
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			mode = playlist != null ?
					playlist.playlistMode :
					audioService != null ?
							audioService.getPlaylistMode() :
							PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same lookup for the repeat mode, with OFF as the default.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			mode = playlist != null ?
					playlist.repeatMode :
					audioService != null ?
							audioService.getRepeatMode() :
							RepeatMode.OFF;
		}
		return mode;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is (-1), so refreshPlaylistAdapter
			// can scroll back to it; the player state and current track are stored with it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
			if (activityPrefs != null) {
				SharedPreferences.Editor activityEditor = activityPrefs.edit();
				if (activityEditor != null) {
					activityEditor.putInt("listIndex", index);
					if (playlist != null) {
						activityEditor.putString("playerState", playlist.playerState.name());
						activityEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					activityEditor.commit();
				}
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts: title "Song", album "A",
	 * artist "B" and no year give "Song (A, B)"; without album, "Song (B, 1999)". Remote items add
	 * a space and the URI, a missing title gives the URI alone, and the result is wrapped in
	 * listening_to.
	 */
	private String buildTrackDescription(AudioItem ai) {
		StringBuilder trackDescription = new StringBuilder();
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				String album = ai.album;
				String artist = ai.artist;
				String year = ai.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					String suffix = ")";
					String separator = ", ";
					trackDescription.append(title).append(" (");
					if (haveAlbum) {
						trackDescription.append(album);
						if (haveArtist) {
							trackDescription.append(separator).append(artist);
						}
						if (haveYear) {
							trackDescription.append(separator).append(year);
						}
					} else {
						if (!haveArtist) {
							if (haveYear) {
								trackDescription.append(year);
							}
						} else {
							trackDescription.append(artist);
							if (haveYear) {
								trackDescription.append(", ").append(year);
							}
						}
					}
					trackDescription.append(suffix);
				} else {
					trackDescription.append(title);
				}
				if (ai.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription.append(" ");
					}
					trackDescription.append(ai.uri);
				}
			} else {
				if (ai.uri != null && ai.uri.length() > 0) {
					trackDescription.append(ai.uri);
				}
			}
		}
		return getString(R.string.listening_to, trackDescription.toString());
	}

	private void showRefreshMenu() {
		// Expands the refresh item's action view when the menu exists; otherwise progressPending
		// makes onCreateOptionsMenu do it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Set play and pause button visibility, current time text, and seek bar (need total time and current progress).
	 * Without a service playing this activity's playlist, the controls are reset.
	 */
	private void refreshPlaybackUi() {
		// Looked up each time because onStop clears the field; without a seek bar in the layout
		// nothing is updated.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service playing this playlist, the controls reset to a disabled seek bar,
			// 0:00 times and the no_track title.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopProgressBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was just looked up or shows nothing
					// or no_track, so status text such as an error message survives a refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String currentPositionText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentPositionText = TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentPositionText = "0:00";
					}
					setCurrentTimeText(currentPositionText);
					int totalTime = audioService.getDuration();
					String totalTimeText = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
					setTotalTimeText(totalTimeText);
					// Starts the once-a-second progress loop while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service is on this
						// playlist; the time text follows the thumb in both cases.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Call only from UI thread.
	 * @param text  The current playback position.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Call only from UI thread.
	 * @param text  The duration of the current track.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Call only from UI thread.
	 * @param text  The title of the current track, or other status message.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder hands over the service object; a null result leaves the UI in its reset
			// state and skips the playlist handover below.
			audioService = (AudioService)((ServiceBinder<?>)service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null && !progressBlinker.running) {
					progressBlinker.handler.postDelayed(progressBlinker.blinkRunnable, progressBlinker.delayMillis);
					progressBlinker.running = true;
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one adopts this activity's. A service
				// holding the same playlist keeps its instance, and the activity and adapter
				// switch to it so both share its current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapt = (TrackListAdapter) recyclerView.getAdapter();
						if (adapt != null) {
							adapt.setPlaylist(servicePlaylist);
						}
					}
				}
				// Autoplay from the launch intent or autoPlayPending runs here when the service
				// arrives after the playlist.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn from the stored modes once playback state is known.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService stays set, which playTrackAt relies on
			// to bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService)((ServiceBinder<?>)service).serviceReference.get();
			cacheServiceBound = true;
			// Switch the service to the shared cache file, saving the one it had open.
			AudioCacheService cacheService = audioCacheService;
			if ("audio_cache.dat".length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.setCurrentFile("audio_cache.dat", true);
						} else {
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.closeCache(cacheService.currentFileName);
							cacheService.setCurrentFile("audio_cache.dat", false);
						}
					}
				} else {
					cacheService.setCurrentFile("audio_cache.dat", false);
				}
			}
			// A per-screen cache file, when present and not already current, is merged into the
			// shared one by AudioCacheLoader and then deleted.
			if ("Audio47788_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio47788_cache.dat")
					&& !"Audio47788_cache.dat".equals(cacheService.currentFileName)) {
				Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
				loaderIntent.putExtra("fr.hk.cat.extra.FILENAME", "Audio47788_cache.dat");
				loaderIntent.putExtra("fr.hk.cat.extra.MERGE_AND_DELETE", true);
				cacheService.startService(loaderIntent);
			}
			// A new sync task runs on each connection so cache entries match storage and the
			// current playback state.
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio47788.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	private void stopProgressBlink() {
		// Does nothing until the time view has been looked up; otherwise cancels the pending blink
		// and makes the text visible again.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.handler.removeCallbacks(progressBlinker.blinkRunnable);
			progressBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run applies the stored visibility to the current-time text and flips it, so successive
	 * runs alternate between visible and invisible.
	 */
	private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while it is playing; onStop clearing
	 * the seek bar also ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
				@Override
				public void run() {
					if (audioService != null) {
						if (seekBar != null) {
							String currentPositionText;
							int currentPosition = audioService.getCurrentPosition();
							if (currentPosition != -1) {
								seekBar.setProgress(currentPosition);
								currentPositionText = TimeFormat.format(currentPosition);
							} else {
								seekBar.setProgress(currentPosition);
								currentPositionText = "0:00";
							}
							setCurrentTimeText(currentPositionText);
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressRunnable, 1000L);
							}
						}
					}
				}
			};

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackPosition) {

		// Only valid positions get a menu. Each entry carries the action as group id and the
		// position as item id, matching onContextItemSelected; the ringtone entry also needs
		// telephony.
		if (playlist != null && playlist.isValidIndex(trackPosition)) {
			AudioItem ai = playlist.getItem(trackPosition);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(6, trackPosition, /* order */ 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackPosition, /* order */ 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, trackPosition, /* order */ 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, trackPosition, /* order */ 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackPosition, /* order */ 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False without a bound cache service or a file name; otherwise checks the file at the
		// path the cache service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reconciles the cache service's entries for this playlist with the files on storage and the
	 * current playback, off the UI thread, and reports whether anything changed so the list is
	 * redrawn.
	 */
	final class PlaylistCacheSyncTask
			extends AsyncTask<Object, Void, Object> {

		Audio47788 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean playlistChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Check playlist against cache
				String state = Environment.getExternalStorageState();
				// A read-only mount counts as available, because only file existence is checked.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean downloadAllowed = NetworkChecker.isAllowed();
				if (activity.audioService != null) {
					boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playListSize = activity.playlist.size();
					for (int i = 0; i < playListSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							// The playing item is matched by file name via AudioItem.fileNameOf,
							// ignoring case, rather than by the full URI.
							boolean equivalentToPlayingItem = currentAudioItem != null && audioItem.uri != null && currentAudioItem.uri != null
									&& AudioItem.fileNameOf(audioItem.uri).equalsIgnoreCase(AudioItem.fileNameOf(currentAudioItem.uri));
							if (activity.audioCacheService.hasCacheEntry(uriString)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
								// A downloaded flag without its file is cleared; a DOWNLOADED
								// state without the flag gets the flag if the file exists and
								// falls back to NONE if not.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uriString, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uriString, true);
									} else {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are restarted when the network checker allows
								// it; playing or streaming states left on items that are no longer
								// playing become STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										activity.audioCacheService.downloadDefault(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingCurrentPlaylist || !equivalentToPlayingItem)) {
									activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							// The playing item is marked STREAMING, PLAYING or PAUSED from the
							// service; in any other service state it is skipped.
							if (isPlayingCurrentPlaylist && equivalentToPlayingItem) {
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									} else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									playingState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setStatus(uriString, playingState);
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run: stale downloaded flags and
					// DOWNLOADED states are corrected the same way.
					int playListSize = activity.playlist.size();
					for (int i = 0; i < playListSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							if (activity.audioCacheService.hasCacheEntry(uriString)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uriString, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uriString, true);
									} else {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(playlistChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * Keeps an audio download cache for Android: one current AudioCacheMap plus a static registry of
 * maps by cache filename, with the work handed to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services. Requests come in through onStartCommand or
 * through the binder's public methods. Results come back as local broadcasts to four inner
 * receivers registered in onCreate, which update the map and rebroadcast them under the AudioCache
 * actions. Shared state ties these together: pendingKeys and activeDownloads track running
 * downloads, pendingLoadName and pendingSaveName each track one load or save in flight, and
 * lastActivityTime against lastSaveTime decides whether a save is due. The service runs in the
 * foreground while downloads are counted; when the count drops to zero it saves if changed and
 * leaves the foreground.
 */
package fr.hk.cat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service managing the audio cache, and maintaining the cache map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Built lazily by getNotificationBuilder and reused, so download start and progress updates
     * all rebuild the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used to create the download channel and to post progress updates under
     * R.id.audio_download_notification.
     */
    private NotificationManager notificationManager;
    /**
     * Global map of registered audio cache maps, by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled again in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of active download processes.
     */
    private int activeDownloads;
    /**
     * Time of last cache activity, in milliseconds.
     */
    private long lastActivityTime;
    /**
     * Time of last cache save, in milliseconds.
     */
    private long lastSaveTime;

    /**
     * Uri strings of the downloads started and not yet finished.
     */
    private Set<String> pendingKeys;
    /**
     * Name of the load started by loadFile and not yet answered. A second loadFile for the same
     * name is refused while it is set. The loader receiver clears it on a matching LOADED
     * (non-merge), CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String pendingLoadName;
    /**
     * Name of the save started by startSaver and not yet answered. Saver broadcasts naming any
     * other file are ignored, so a newer save for a different file supersedes an older one.
     */
    private String pendingSaveName;
    /**
     * Start time of the pending save, in milliseconds.
     */
    private long pendingSaveTime;

    /**
     * Records a "notfound_" flag in the private "AudioCacheService" preferences, e.g. "a.cache"
     * becomes key "notfound_a.cache". A null or empty name is ignored, and apply() writes in the
     * background without reporting failure.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor!=null) {
                    prefsEditor.putBoolean("notfound_"+filename,true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and returns false when it was never set. The name
     * must not be null, since length() is called on it before any check.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean res = false;
        if (filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs!=null) {
                res = prefs.getBoolean("notfound_"+filename,false);
            }
        }
        return res;
    }

    /**
     * Save the current cache map to the current file if there were changes
     * since the last save.
     */
    private void saveIfChanged() {
        // Only the current file and map are saved, and only while hasPendingChanges reports
        // activity newer than the last confirmed save.
        if (hasPendingChanges()) {
            startSaver(currentFileName,cacheMap);
        }
    }

    /**
     * Save the specified map to the specified cache file with an {@link AudioCacheSaver} service.
     * Nothing is done if a save of the same file is already pending.
     *
     * @param cacheFile name of the cache file to save.
     */
    private void startSaver(String cacheFile, AudioCacheMap map) {
        // Skips null or empty names, a null map, and a save of the same name already pending. A
        // save of a different name still starts and replaces pendingSaveName.
        if (cacheFile!=null && cacheFile.length()>0 && map!=null && !cacheFile.equals(pendingSaveName)) {
            Intent intent = new Intent(this,AudioCacheSaver.class);
            // Registers the map under the same name that goes into the FILENAME extra, so the map
            // stays reachable through getRegisteredMap by that name even after cacheMap changes.
            registerMap(cacheFile,map);
            intent.putExtra("fr.hk.cat.extra.FILENAME",cacheFile);
            pendingSaveName = cacheFile;
            // The start time, not the finish time, later becomes lastSaveTime. Activity that
            // happens while the save runs stays newer and still counts as pending.
            pendingSaveTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android O and later the saver must call
            // startForeground soon after starting.
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * An empty string means no current file. Downloads are tagged with this name, and the
     * receivers compare incoming tags against it to tell current-file results from others.
     */
    String currentFileName = "";
    /**
     * Register a map for a filename, or unregister it if the map is null.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // Null or empty filenames are ignored, so nothing is ever registered under an empty key.
        if (filename!=null && filename.length()>0) {
            // The registry is static, created on first registration and shared by every instance
            // of the service in the process; the concurrent map allows access from several
            // threads.
            if (cacheMaps==null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps!=null) {
                if (map!=null) {
                    // put replaces any map already registered under the same name.
                    cacheMaps.put(filename,map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Get the registered map for a specific filename.
     * Return null if there is no map registered with this filename.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        // Returns null when the name is null or empty, when the registry has not been created yet,
        // or when nothing is registered under the name.
        AudioCacheMap res = null;
        if (filename!=null && filename.length()>0) {
            if (cacheMaps!=null) {
                res = cacheMaps.get(filename);
            }
        }
        return res;
    }

    /**
     * Filename to load as soon as the current save operation has finished.
     */
    private String queuedFileName = "";

    /**
     * Receives deletion results from the current map: a success becomes a DELETED broadcast, and a
     * failure becomes an ERROR broadcast whose message is the localized text naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uriString, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uriString, filePath);
            }
            else {
                String msg = getString(R.string.unable_to_delete_file,filePath);
                broadcastErrorMessage(uriString,msg);
            }
        }
    };
    /**
     * Map for the currently active cache.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private StatusListener externalListener;
    /**
     * Each status change of the current map passes through here. It stamps lastActivityTime, which
     * makes hasPendingChanges true, rebroadcasts the change as STATUS_CHANGE carrying the enum
     * name and the uri, and then forwards it to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uriString, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            /* Rebroadcast status changes */
            Intent intent = new Intent();
            intent.setAction("fr.hk.cat.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("fr.hk.cat.extra.STATUS",status.name());
            intent.putExtra("fr.hk.cat.extra.FILE",uriString);
            // Uses broadcastManager, so a status change must not fire before onCreate has set it.
            broadcastManager.sendBroadcast(intent);
            if (externalListener!=null) {
                externalListener.onStatusChanged(uriString,status);
            }
        }
    };


    /**
     * Set an audio item's cache status.
     */
    @Override
    public final void setStatus(String uriString, CacheItem.CacheState status) {
        // This setter and the ones below delegate to the current map and do nothing once onDestroy
        // has cleared it. Status changes go through the map and so reach statusListener.
        if (cacheMap!=null) {
            cacheMap.setStatus(uriString,status);
        }
    }

    /**
     * Set download progress.
     */
    @Override
    public final void setProgress(String uriString, int progressValue) {
        if (cacheMap!=null) {
            cacheMap.setProgress(uriString,progressValue);
        }
    }

    /**
     * Flag an audio item as downloaded or not.
     */
    @Override
    public final void setDownloaded(String uriString, boolean downloaded) {
        if (cacheMap!=null) {
            cacheMap.setDownloaded(uriString,downloaded);
        }
    }

    /**
     * Return an audio item's cache entry, or the empty item if there is no cache map.
     */
    @Override
    public final CacheItem getCacheItem(String uriString) {
        // Starts from CacheItem.emptyItem(), so callers get a non-null item even when there is no
        // map.
        CacheItem res = CacheItem.emptyItem();
        if (cacheMap!=null) {
            res = cacheMap.getCacheItem(uriString);
        }
        return res;
    }


    /**
     * Returns true if the specified uri string is in the cache map, but not necessarily
     * downloaded.
     */
    @Override
    public final boolean hasCacheEntry(String uriString) {
        boolean res = false;
        if (cacheMap!=null) {
            res = cacheMap.hasEntry(uriString);
        }
        return res;
    }

    /**
     * Returns true if the item to which the uri string points is cached.
     */
    public final boolean isCached(String uriString) {
        // Cached means the map flags the entry as downloaded. Whether the file still exists is
        // checked separately, e.g. in download.
        boolean res = false;
        if (cacheMap!=null) {
            res = cacheMap.isCached(uriString);
        }
        return res;
    }

    /**
     * Return the path for the specified uri string, or an empty string if there
     * is no cache map.
     */
    public final String getCachePath(String uriString) {
        // Returns an empty string when there is no map; otherwise returns whatever the map holds,
        // which during a download is the temporary path.
        String res = "";
        if (cacheMap!=null) {
            res = cacheMap.getPath(uriString);
        }
        return res;
    }

    @Override
    public final boolean download(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already being downloaded returns true without starting a second download, so
        // activeDownloads is not counted twice for it.
        if (isPendingKey(uriString)) {
            return true;
        }

        /* In overwrite mode, the file is downloaded even if it is already in the cache. */
        if (cacheMap!=null && uriString!=null && uriString.length()>0) {
            // Without overwrite, a cached entry whose file still exists sets status READY, sends
            // ALREADY_IN_CACHE with the uri and path, and returns true. If the file is gone, it
            // falls through and downloads again.
            if (!overwrite && cacheMap.isCached(uriString)) {
                String path = cacheMap.getPath(uriString);
                File f = new File(path);
                if (f.exists()) {
                    cacheMap.setStatus(uriString, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("fr.hk.cat.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("fr.hk.cat.extra.FROM_URI", uriString);
                    intent.putExtra("fr.hk.cat.extra.TO_PATH",path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When NetworkChecker forbids access, it returns false and leaves the entry untouched.
            // A null map or an empty uri also returns false.
            if (NetworkChecker.isAllowed()) {
                /* Create the cache directory */
                cacheMap.setStatus(uriString, CacheItem.CacheState.QUEUED);
                File cacheDirectory = new File(cacheMap.getCacheDirectory());
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists, and the downloader is started either way.
                cacheDirectory.mkdirs();
                String tempPath = cacheMap.getTempPath(uriString);
                // The entry points at the temporary path while the download runs. The downloader
                // reports the final path in its DOWNLOADED broadcast, which replaces it.
                cacheMap.setPath(uriString, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("fr.hk.cat.extra.FROM_URI", uriString);
                // Reads back the path set just above, so the downloader writes to the temporary
                // path.
                intent.putExtra("fr.hk.cat.extra.TO_PATH", cacheMap.getPath(uriString));
                intent.putExtra("fr.hk.cat.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("fr.hk.cat.extra.AUTOPLAY", autoplay);
                // Tags the request with the file that is current now. If the current file changes
                // before the result arrives, the receiver treats the result as belonging to
                // another file.
                intent.putExtra("fr.hk.cat.extra.AUDIO_CACHE_FILENAME",currentFileName);
                intent.putExtra("fr.hk.cat.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    intent.putExtra("fr.hk.cat.extra.AUTOPLAY_INTENT",autoplayIntent);
                }

                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra("fr.hk.cat.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("fr.hk.cat.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Only a started download counts as one and promotes the service to the foreground.
                NotificationCompat.Builder builder = getNotificationBuilder();
                // Clears the content text, since the shared builder may still show the file name
                // from an earlier download's progress.
                Notification notification = builder.setContentText("").build();
                // Counted before entering the foreground. Each DOWNLOADED, CANCELLED or ERROR
                // result for a counted download takes one off, and the count is clamped at zero.
                activeDownloads++;
                // Uses the same notification id as the progress updates, so they replace this
                // notification instead of adding new ones.
                startForeground(R.id.audio_download_notification,notification);
                startService(intent);
                // The key is added after the service start. DOWNLOADING adds it again, and because
                // pendingKeys is a set, the second add has no effect.
                addPendingKey(uriString);
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadDefault(String uriString) {
        return download(uriString,false,false,null);
    }

    /**
     * Delete the cached file for the specified uri string, and update status.
     * Returns false if there is no cached entry for the uri string, or if network
     * access is not allowed.
     */
    public final boolean delete(String uriString) {
        // Returns false for a null map, a null or empty uri, disallowed network, or an entry not
        // flagged as cached. Otherwise it returns true before any asynchronous delete has
        // finished, and the outcome is reported by broadcast.
        boolean res = false;
        if (cacheMap==null || uriString==null || uriString.length()==0) {
            return res;
        }
        if (NetworkChecker.isAllowed()) {
            if (cacheMap.isCached(uriString)) {
                final String key = uriString;
                final String path = cacheMap.getPath(uriString);
                res = true;
                // A cached entry with no path has nothing to delete; it returns true and leaves
                // the entry as it is.
                if (path == null || path.length() == 0) {
                    res = true;
                }
                else {
                    File f = new File(path);
                    if (f.exists()) {
                        // The deletion runs in a FileDeleteTask. Its callback uses the final
                        // copies key and path: on success it clears the downloaded flag, sets
                        // READY and broadcasts DELETED, and on failure it broadcasts ERROR with
                        // the localized message.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    String msg = getString(R.string.unable_to_delete_file,path);
                                    broadcastErrorMessage(key,msg);
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        /* The file does not exist: only update the status */
                        cacheMap.setDownloaded(uriString,false);
                        cacheMap.setStatus(uriString, CacheItem.CacheState.READY);
                    }
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * The receivers set pendingKeys back to null once it empties, so it is recreated here on
     * demand.
     */
    private void addPendingKey(String key) {
        if (pendingKeys==null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * Null-safe: returns false while the set does not exist or when the key is null.
     */
    final boolean isPendingKey(String key) {
        return pendingKeys!=null && key!=null && pendingKeys.contains(key);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message. It is used for failed loads and
     * saves, and for download errors that arrive without a message.
     */
    final void broadcastError() {
        Intent result = new Intent();
        result.setAction("fr.hk.cat.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("fr.hk.cat.extra.FILE","");
        broadcastManager.sendBroadcast(result);
    }

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them. Each carries CATEGORY_DEFAULT, matching the filters used in onCreate.
     */
    final void broadcastCancelled(String filename) {
        Intent result = new Intent();
        result.setAction("fr.hk.cat.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("fr.hk.cat.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(result);
    }

    final void broadcastLoaded(String filename) {
        Intent result = new Intent();
        result.setAction("fr.hk.cat.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("fr.hk.cat.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * DELETED and DOWNLOADED use the same FROM_URI and TO_PATH extras as the FileDownloader
     * broadcasts, so listeners can read both kinds the same way.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent result = new Intent();
        result.setAction("fr.hk.cat.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("fr.hk.cat.extra.FROM_URI",fromUri);
        result.putExtra("fr.hk.cat.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(result);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent result = new Intent();
        result.setAction("fr.hk.cat.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("fr.hk.cat.extra.FROM_URI",fromUri);
        result.putExtra("fr.hk.cat.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloading(String fromUri, String path) {
        Intent result = new Intent();
        result.setAction("fr.hk.cat.AudioCache.broadcast.DOWNLOADING");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("fr.hk.cat.extra.FROM_URI",fromUri);
        result.putExtra("fr.hk.cat.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Uses the same ERROR action as broadcastError, but fills FILE with the uri and adds
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent result = new Intent();
        result.setAction("fr.hk.cat.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("fr.hk.cat.extra.ERROR_MESSAGE",message);
        result.putExtra("fr.hk.cat.extra.FILE",fromUri);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Path of a file in the cache folder.
     */
    final String getFilePath(String fileName) {
        // Joins the current map's cache directory and the name, e.g. directory "/x/cache" and
        // "a.mp3" give "/x/cache/a.mp3". It needs a non-null cacheMap.
        return new File(cacheMap.getCacheDirectory(), fileName).getPath();
    }

    /**
     * Set the saved playback position of an audio item.
     */
    final void setPosition(String uriString, int positionMillis) {
        // Updates lastActivityTime itself, so a new position counts as a pending change for the
        // next conditional save.
        if (cacheMap!=null) {
            cacheMap.setPosition(uriString,positionMillis);
            lastActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * Stop using the specified file as the current one, so that its late load results are
     * ignored. Its registered map is kept for a save that may be pending.
     */
    final void closeCache(String filename) {
        // Only clears the name when it is the current one. The registered map stays, and a later
        // LOADED for this name no longer matches currentFileName, so it only clears
        // pendingLoadName.
        if (filename!=null && filename.equals(currentFileName)) {
            currentFileName = "";
        }
    }

    /**
     * Save the current cache map to the specified file.
     */
    final void saveCache(String filename) {
        // Saves the current map under the given name, which need not be the current file;
        // startSaver ignores an empty name.
        startSaver(filename,cacheMap);
    }

    /**
     * Loads a file into the cache with an {@link AudioCacheLoader} service, unless
     * a load of the same file is already pending.
     * @param filename Filename to load.
     */
    final void loadFile(String filename) {
        // Only one load name is tracked. Starting a load of a different file replaces
        // pendingLoadName, so CANCELLED or ERROR results for the earlier file are then ignored.
        if (filename!=null && filename.length()>0 && !filename.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("fr.hk.cat.extra.FILENAME", filename);
            pendingLoadName = filename;
            startService(intent);
            // A load started directly for the queued file also clears the queue, so the saver
            // receivers do not start it a second time.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Make the specified filename the current file. If no map is registered for it,
     * a new map is registered and the file is loaded. Otherwise the registered map
     * becomes the current map, and if {@code merge} is true, the previous current map
     * is merged into it.
     */
    final void setCurrentFile(String filename, boolean merge) {
        // An unregistered name gets a fresh map that replaces the current one without any merge,
        // whatever merge says, and a load is started. A registered map gets both listeners and
        // becomes current, absorbing the old current map first only when merge is true and the two
        // are different objects.
        AudioCacheMap map = getRegisteredMap(filename);
        if (map==null) {
            cacheMap = new AudioCacheMap(mapListener);
            // The delete listener was already given to the constructor; the status listener has to
            // be attached separately.
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerMap(filename,cacheMap);
            loadFile(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (merge && cacheMap!=null) {
                if (map!=cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set last, after any load request has been sent. The LOADED reply for this name arrives
        // through the broadcast manager later and then matches the current-file branch of the
        // loader receiver.
        currentFileName = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Adds nothing to the default behaviour; the service keeps running or stops according to its
     * start mode.
     */
    @SuppressWarnings("unused")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @SuppressWarnings("unused")
    @Override
    public void onCreate() {
        /* Initialize broadcast manager */
        super.onCreate();
        // Set first, because the status listener and every receiver registered below send or
        // receive through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up here, before any download or delete request consults NetworkChecker.isAllowed.
        NetworkChecker.init(this);
        /* Initialize notification manager */
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel id "audio_cache" is the
        // one used by getNotificationBuilder, with low importance, hidden on the lock screen, and
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            /* Create the notification channel used to manage notifications for the audio files downloads */
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY_MAP placeholder with a real map before the
        // status listener is attached to it.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        IntentFilter filter = null;
        // Each filter lists the actions of one worker service, and each receiver is registered
        // only when its field is null, which avoids registering the same receiver twice.
        if (downloaderReceiver==null) {
            filter = new IntentFilter("fr.hk.cat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("fr.hk.cat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("fr.hk.cat.FileDownloader.broadcast.PROGRESS");
            filter.addAction("fr.hk.cat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("fr.hk.cat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }
        if (saverReceiver==null) {
            filter = new IntentFilter("fr.hk.cat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("fr.hk.cat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("fr.hk.cat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                // Starts with no save pending. An empty name never matches a saver result, because
                // startSaver refuses to start with an empty name.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver==null) {
            filter = new IntentFilter("fr.hk.cat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("fr.hk.cat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("fr.hk.cat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("fr.hk.cat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver !=null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                // Same reset for loads: loadFile refuses empty names, so an empty pendingLoadName
                // matches no loader result.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver==null) {
            filter = new IntentFilter("fr.hk.cat.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("fr.hk.cat.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("fr.hk.cat.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver !=null) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    /**
     * Local broadcast channel for both directions: worker results in, AudioCache broadcasts out.
     * It is set in onCreate.
     */
    LocalBroadcastManager broadcastManager;
    @SuppressWarnings("unused")
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker result reaches this instance while it is being
        // torn down.
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset before saveIfChanged below, so a save of the current file is not blocked by an
            // earlier save of the same name still marked pending.
            pendingSaveName = "";
        }
        if (loaderReceiver !=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver !=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set. startSaver registers the map in the static registry,
        // so it stays reachable by name after cacheMap is cleared below.
        saveIfChanged();
        if (cacheMap!=null) {
            // The map may stay in the static registry after this instance is gone; detaching both
            // listeners stops it calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Created on first use with the "audio_cache" channel. It is ongoing, alerts only once, and
     * hides the timestamp, so repeated progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Determines whether there are changes in the cache map to be saved to disk.
     * @return true if there are changes to save, false otherwise.
     */
    private boolean hasPendingChanges() {
        // Changes count as pending only while the last activity is newer than the last confirmed
        // save. lastActivityTime is set by status changes and loads, and lastSaveTime only when
        // the saver reports SAVED for the pending file, to the time that save started. A save
        // that is cancelled or fails leaves the changes pending, so the next check starts another
        // save.
        return lastActivityTime>lastSaveTime;
    }

    @SuppressWarnings("unused")
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @SuppressWarnings("unused")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null here, since equals is called on the action
        // directly.
        String action = intent.getAction();
        // START and SET_ITEM only start the service and change nothing else.
        if (action.equals("fr.hk.cat.AudioCache.action.START")) {
        }
        else if (action.equals("fr.hk.cat.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file; with no current file,
            // the empty name makes startSaver do nothing.
            if ((filename==null || filename.length()==0) && (currentFileName!=null && currentFileName.length()>0)) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save starts only when lastActivityTime is newer than
            // lastSaveTime; otherwise it starts unconditionally, unless a save of that name is
            // pending.
            boolean onlyIfChanged = intent.getBooleanExtra("fr.hk.cat.extra.ONLY_IF_CHANGED",false);
            if (onlyIfChanged) {
                /* Save only if there are changes */
                if (hasPendingChanges()) {
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        }
        else if (action.equals("fr.hk.cat.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores an empty name.
            if ((filename==null || filename.length()==0) && (currentFileName!=null && currentFileName.length()>0)) {
                filename = currentFileName;
            }
            loadFile(filename);
        }
        else if (action.equals("fr.hk.cat.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("fr.hk.cat.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("fr.hk.cat.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("fr.hk.cat.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("fr.hk.cat.extra.AUTOPLAY",false);
            // The autoplay intent is optional; a null value is simply not forwarded by download.
            PendingIntent autoplayIntent = intent.getParcelableExtra("fr.hk.cat.extra.AUTOPLAY_INTENT");
            download(fromUri,overwrite,autoplay,autoplayIntent);
        }
        else if (action.equals("fr.hk.cat.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("fr.hk.cat.extra.FROM_URI");
            delete(fromUri);
        }
        /* Set START_NOT_STICKY to prevent service from automatic restart */
        return START_NOT_STICKY;
    }

    /**
     * Applies FileDownloader results to the current map. A result counts as belonging here when
     * its AUDIO_CACHE_FILENAME tag names the current file, or when the current map already has an
     * entry for the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts sent by {@link FileDownloader}.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String caller = intent.getStringExtra("fr.hk.cat.extra.AUDIO_CACHE_FILENAME");
            // For example, if a download starts while "a" is current and the current file then
            // becomes "b", the tag "a" no longer matches and forCurrentFile is false.
            boolean forCurrentFile = caller!=null && caller.equals(currentFileName);
            if ("fr.hk.cat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("fr.hk.cat.extra.FROM_URI");
                // Marks the entry DOWNLOADING and re-adds the key, so the later result is matched
                // through isPendingKey even when the tag no longer matches.
                if (fromUri!=null && fromUri.length()>0 && (forCurrentFile || cacheMap.hasEntry(fromUri))) {
                    String path = intent.getStringExtra("fr.hk.cat.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingKey(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("fr.hk.cat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("fr.hk.cat.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (forCurrentFile || cacheMap.hasEntry(fromUri)) {
                        String path = intent.getStringExtra("fr.hk.cat.extra.TO_PATH");
                        // Replaces the temporary path set in download with the final path reported
                        // by the downloader.
                        cacheMap.setPath(fromUri, path);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("fr.hk.cat.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("fr.hk.cat.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Triggers the caller's autoplay action. A cancelled
                                    // PendingIntent throws CanceledException, which is ignored, so
                                    // the download result still stands.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* Just swallow */
                                }
                            }
                        }
                        // Only downloads of the current file or keys still pending are taken off
                        // the count. For example, with "b" current, a result tagged "a" whose key
                        // is no longer pending changes the map but leaves activeDownloads as it
                        // is.
                        boolean updateActiveDownloads = false;
                        if (forCurrentFile) {
                            updateActiveDownloads = true;
                        }
                        else {
                            if (isPendingKey(fromUri)) {
                                updateActiveDownloads = true;
                            }
                        }
                        // Unlike in CANCELLED and ERROR, the key is removed here whether or not
                        // the count changes.
                        if (pendingKeys!=null) {
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri,path);
                        if (updateActiveDownloads) {
                            activeDownloads--;
                            // The count is clamped at zero. When nothing is left running, the map
                            // is saved if changed, and stopForeground(true) also removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another file is written into that file by AudioCacheUpdater,
                    // even when the current map also had an entry and was updated above. The
                    // caller, the uri and the path must all be non-empty.
                    if (!forCurrentFile) {
                        /* The download belongs to another cache file: update that file
                           with the AudioCacheUpdater service.
                         */
                        String path = intent.getStringExtra("fr.hk.cat.extra.TO_PATH");
                        if (caller!=null && !caller.isEmpty()) {
                            if (fromUri!=null && !fromUri.isEmpty()) {
                                if (path!=null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("fr.hk.cat.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent!=null) {
                                        // Copies every downloader extra, including AUTOPLAY and
                                        // AUTOPLAY_INTENT, into the updater request.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    // These are put after putExtras, so they overwrite any copied
                                    // values under the same keys.
                                    updaterIntent.putExtra("fr.hk.cat.extra.AUDIO_CACHE_FILENAME", caller);
                                    updaterIntent.putExtra("fr.hk.cat.extra.KEY", fromUri);
                                    updaterIntent.putExtra("fr.hk.cat.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("fr.hk.cat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("fr.hk.cat.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (forCurrentFile || cacheMap.hasEntry(fromUri))) {
                    // Byte counts default to 0 when missing and are cast to int for the progress
                    // bar.
                    long progressBytes = intent.getLongExtra("fr.hk.cat.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("fr.hk.cat.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("fr.hk.cat.extra.TO_PATH");
                    String shortName = "";
                    if (filePath!=null) {
                        shortName = filePath;
                        // Keeps the text after the last '/', or after the last '\\' when there is
                        // no '/'. For example, "/data/cache/song.mp3" becomes "song.mp3", and a
                        // path with neither separator is shown whole.
                        int slashPos = shortName.lastIndexOf('/');
                        if (slashPos<0) {
                            slashPos = shortName.lastIndexOf('\\');
                        }
                        if (slashPos>=0) {
                            slashPos++;
                            shortName = shortName.substring(slashPos);
                        }
                    }
                    /* Show the file name and the download progress in the notification */
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText(shortName).setProgress((int)totalBytes,(int)progressBytes,false).build();
                    // Posts under the foreground notification's id, so the progress replaces the
                    // running download notification.
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }
            else if ("fr.hk.cat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("fr.hk.cat.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (forCurrentFile || cacheMap.hasEntry(fromUri))) {
                    // Marks the entry CANCELLED. The key is removed and the count lowered only
                    // when the download is counted here, under the same rule as for DOWNLOADED.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean updateActiveDownloads = false;
                    if (forCurrentFile) {
                        updateActiveDownloads = true;
                    }
                    else {
                        if (isPendingKey(fromUri)) {
                            updateActiveDownloads = true;
                        }
                    }
                    if (updateActiveDownloads) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("fr.hk.cat.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("fr.hk.cat.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (forCurrentFile || cacheMap.hasEntry(fromUri))) {
                    // Marks the entry ERROR and rebroadcasts the downloader's message when there
                    // is one, or a generic ERROR when there is not.
                    cacheMap.setStatus(fromUri,CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("fr.hk.cat.extra.ERROR_MESSAGE");
                    if (errorMessage!=null && errorMessage.length()>0) {
                        broadcastErrorMessage(fromUri,errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    boolean updateActiveDownloads = false;
                    if (forCurrentFile) {
                        updateActiveDownloads = true;
                    }
                    else {
                        if (isPendingKey(fromUri)) {
                            updateActiveDownloads = true;
                        }
                    }
                    if (updateActiveDownloads) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which writes downloads into cache files that are not
     * current. Only keys still in pendingKeys affect the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED sends autoplay and rebroadcasts DOWNLOADED whether or not the key is pending.
            // Only a pending key is also removed and taken off the count.
            if ("fr.hk.cat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("fr.hk.cat.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra("fr.hk.cat.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("fr.hk.cat.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("fr.hk.cat.extra.AUTOPLAY_INTENT");
                        if (pendingIntent!=null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* Just swallow */
                            }
                        }
                    }
                    if (isPendingKey(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key,path);
                    }
                }
            }
            else if ("fr.hk.cat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("fr.hk.cat.extra.KEY");
                // Cancelled or failed updates change nothing unless the key is still pending; then
                // they release it and lower the count, without any broadcast.
                if (key!=null && key.length()>0 && isPendingKey(key)) {
                    if (pendingKeys!=null) {
                        pendingKeys.remove(key);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("fr.hk.cat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("fr.hk.cat.extra.KEY");
                if (key!=null && key.length()>0 && isPendingKey(key)) {
                    if (pendingKeys != null) {
                        pendingKeys.remove(key);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result naming pendingSaveName is used, and every
     * matching outcome clears it and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.hk.cat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                /* Only the save that was started last is taken into account */
                String saverFilename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
                if (saverFilename !=null && saverFilename.equals(pendingSaveName)) {
                    // Example: a save starts at t=1000, a status change happens at t=1500, then
                    // SAVED arrives. lastSaveTime becomes 1000, which is less than 1500, so the
                    // change is still pending.
                    lastSaveTime = pendingSaveTime;
                    Intent result = new Intent();
                    result.setAction("fr.hk.cat.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("fr.hk.cat.extra.FILENAME",saverFilename);
                    broadcastManager.sendBroadcast(result);
                    // Cleared before the queued load starts, so a new save of the same name can
                    // begin right away.
                    pendingSaveName = "";
                    /* Start loading if there is a queued filename */
                    if (queuedFileName !=null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("fr.hk.cat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saverFilename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
                if (saverFilename !=null && saverFilename.equals(pendingSaveName)) {
                    // Leaves lastSaveTime unchanged, so the changes stay pending and the next
                    // conditional save starts again.
                    broadcastCancelled(saverFilename);
                    pendingSaveName = "";
                    /* Start loading if there is a queued filename */
                    if (queuedFileName !=null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("fr.hk.cat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saverFilename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
                if (saverFilename !=null && saverFilename.equals(pendingSaveName)) {
                    // A failed save also leaves lastSaveTime alone; listeners get only a generic
                    // ERROR without the filename.
                    broadcastError();
                    pendingSaveName = "";
                    /* Start loading if there is a queued filename */
                    if (queuedFileName !=null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED applies only to the current file. A LOADED
     * flagged MERGE_AND_DELETE folds another file's map into the current one and removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.hk.cat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                /* Broadcast sent by AudioCacheLoader when loading is complete */
                String loaderFilename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
                if (loaderFilename!=null && loaderFilename.length()>0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("fr.hk.cat.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        /* The current map is merged into the loaded map, which becomes the
                           current map, and the loaded cache file is deleted asynchronously.
                         */
                        boolean deleteSuccessful = false;
                        // Applies only to a non-empty name other than the current file, and only
                        // when a map is registered under that name; otherwise nothing happens and
                        // no broadcast is sent.
                        if (loaderFilename != null && loaderFilename.length() > 0 && !loaderFilename.equals(currentFileName)) {
                            final AudioCacheMap loadedMap = getRegisteredMap(loaderFilename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = mapListener;
                                    loadedMap.statusListener = statusListener;
                                    /* No need to merge if the loaded map is the same as the current one */
                                    if (loadedMap != cacheMap) {
                                        if (cacheMap != null) {
                                            // The current map's entries are merged into the loaded
                                            // map, which then takes over as the current map.
                                            loadedMap.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = loadedMap;
                                    // Registers the merged map under the current name. With no
                                    // current file the name is empty and registerMap does nothing.
                                    registerMap(currentFileName,cacheMap);
                                }
                                /* Asynchronous task to delete the file */
                                File cacheFile = getFileStreamPath(loaderFilename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            /* Ignore callback */
                                        }
                                    });
                                    task.execute(cacheFilePath);
                                }
                                /* In any case, mark the file as not found and remove the loaded
                                   file name from the file name table.
                                 */
                                markNotFound(AudioCacheService.this,loaderFilename);
                                if (loaderFilename!=null && loaderFilename.length()>0) {
                                    if (cacheMaps!=null) {
                                        cacheMaps.remove(loaderFilename);
                                    }
                                }
                                deleteSuccessful = true;
                            }
                        }
                        if (deleteSuccessful) {
                            // Stamps activity so the merged map is saved at the next check, then
                            // reports the merged file as LOADED.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(loaderFilename);
                        }
                    }
                    else {
                        if (loaderFilename.equals(currentFileName)) {
                            // The loaded map was registered when this file became current.
                            // setCurrentFile makes it current and merges the previous current map
                            // into it only when the two are different objects.
                            setCurrentFile(loaderFilename,true);
                            if (loaderFilename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(loaderFilename);
                            pendingLoadName = "";
                        }
                        else if (loaderFilename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                    }
                }
            }
            else if ("fr.hk.cat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
                // Only the pending load's cancellation is reported; stale ones are ignored.
                if (filename!=null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            }
            else if ("fr.hk.cat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("fr.hk.cat.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only recorded as not found. No error is
                // broadcast and pendingLoadName is left unchanged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                }
                else {
                    if (filename!=null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
            else if ("fr.hk.cat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("fr.hk.cat.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored. Other errors are reported only
                // when they concern the pending load.
                if (!mergeAndDelete) {
                    if (filename!=null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

}

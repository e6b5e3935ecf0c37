package fr.hk.cat;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a finished download in a cache file that is not the current one: action SET_DOWNLOADED
 * marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else
 * the file's content, else a new map) and writes that file. Broadcasts SAVED, CANCELLED or ERROR
 * carrying all the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final int NOTIFICATION_ID = 4702;

    private final AtomicBoolean destroyed = new AtomicBoolean();

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID,AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        destroyed.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent==null) {
            return;
        }
        if ("fr.hk.cat.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String key = intent.getStringExtra("fr.hk.cat.extra.KEY");
            String path = intent.getStringExtra("fr.hk.cat.extra.PATH");
            String filename = intent.getStringExtra("fr.hk.cat.extra.AUDIO_CACHE_FILENAME");
            String result = "ERROR";
            // Any missing or empty extra gives ERROR without reading or writing anything.
            if (key!=null && key.length()>0 && path!=null && path.length()>0 && filename!=null && filename.length()>0) {
                try {
                    // A registered map is changed in place, so its users see the download without
                    // a reload.
                    AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
                    if (map==null) {
                        try {
                            map = AudioCacheLoader.readMapFile(this,filename);
                        } catch (FileNotFoundException e) {
                            // A missing file starts a new map; the write below creates the file.
                            map = new AudioCacheMap(null);
                        }
                    }
                    map.setPath(key,path);
                    map.setDownloaded(key,true);
                    // The status is set last, so its listener already sees the path and the
                    // downloaded flag.
                    map.setStatus(key,CacheItem.CacheState.DOWNLOADED);
                    // Shares writeMapFile with the saver; the per-thread temporary name keeps
                    // their writes apart.
                    result = AudioCacheSaver.writeMapFile(this,filename,map,destroyed) ? "SAVED" : "CANCELLED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
            Intent broadcast = new Intent("fr.hk.cat.AudioCacheUpdater.broadcast."+result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent.getExtras()!=null) {
                // All request extras are copied back, so receivers can tell which KEY and which
                // file the result is for.
                broadcast.putExtras(intent.getExtras());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Reached for any action, not only SET_DOWNLOADED.
        stopForeground(true);
    }
}

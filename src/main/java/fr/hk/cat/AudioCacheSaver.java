package fr.hk.cat;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the map registered under FILENAME with {@link AudioCacheService#registerMap} to the
 * app-private file of that name, then broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so the two foreground notifications do not replace each
     * other.
     */
    static final int NOTIFICATION_ID = 4701;

    /**
     * Set by onDestroy on the main thread and checked by writeMapFile on the worker thread.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Notification of the foreground cache services, in the "audio_cache" channel created by
     * {@link AudioCacheService}.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context,"audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Write a map to the app-private file of that name, through a temporary file so a failed
     * write leaves the previous file whole; the temporary name is per thread, so the saver and
     * the updater may write the same file at once. Returns false, leaving the file unchanged, if
     * {@code cancelled} is true once the map is written.
     */
    static boolean writeMapFile(Context context, String filename, AudioCacheMap map, AtomicBoolean cancelled) throws IOException {
        // The thread id goes into the name, for example "audio_cache.dat.12.tmp", so concurrent
        // writers never share a temporary file.
        File temp = new File(context.getFilesDir(),filename+"."+Thread.currentThread().getId()+".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            map.write(out);
        } finally {
            // Closed before the rename, so every buffered byte has been written to the file.
            out.close();
        }
        // Checked only once the whole map has been written; a write already running is not
        // interrupted.
        if (cancelled.get()) {
            temp.delete();
            return false;
        }
        // The rename stays within the files folder and replaces the target in one step. On failure
        // the temporary file is removed and the old file stays.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("Unable to rename "+temp+" to "+filename);
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called on each start, before the intent is queued, because a service
        // started in the foreground must call it promptly.
        startForeground(NOTIFICATION_ID,buildNotification(this));
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        destroyed.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent!=null ? intent.getStringExtra("fr.hk.cat.extra.FILENAME") : null;
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        String result = "ERROR";
        // With no registered map, nothing is written and ERROR is broadcast.
        if (map!=null) {
            try {
                result = writeMapFile(this,filename,map,destroyed) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("fr.hk.cat.AudioCacheSaver.broadcast."+result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.hk.cat.extra.FILENAME",filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Leaves the foreground after every intent; the next start calls startForeground again.
        stopForeground(true);
    }
}

/*
 * Handles each load request on the IntentService worker thread, one at a time, and turns the file
 * read into a result name that is broadcast for every non-null intent, even one without a
 * filename. The destroyed flag, set from onDestroy, lets a read that finishes during shutdown
 * report CANCELLED instead of registering its map.
 */
package fr.hk.cat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new {@link AudioCacheMap}, registers it under
 * that name with {@link AudioCacheService#registerMap}, and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * Read the map stored in an app-private file.
     */
    static AudioCacheMap readMapFile(Context context, String filename) throws IOException {
        // A missing file makes openFileInput throw FileNotFoundException, which onHandleIntent
        // reports as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in,null);
        } finally {
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent==null) {
            return;
        }
        String filename = intent.getStringExtra("fr.hk.cat.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("fr.hk.cat.extra.MERGE_AND_DELETE",false);
        String result = "ERROR";
        // A null or empty filename skips the read, so ERROR is broadcast carrying that filename.
        if (filename!=null && filename.length()>0) {
            try {
                AudioCacheMap map = readMapFile(this,filename);
                // Checked after the read, so a map read during shutdown is never registered.
                if (destroyed) {
                    result = "CANCELLED";
                }
                else {
                    AudioCacheService.registerMap(filename,map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = destroyed ? "CANCELLED" : "ERROR";
            }
        }
        // For example, a successful read sends the action
        // "fr.hk.cat.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("fr.hk.cat.AudioCacheLoader.broadcast."+result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.hk.cat.extra.FILENAME",filename);
        broadcast.putExtra("fr.hk.cat.extra.MERGE_AND_DELETE",mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

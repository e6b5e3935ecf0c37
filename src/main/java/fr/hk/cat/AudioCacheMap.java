package fr.hk.cat;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache entries by uri string. All methods are synchronized, because the loader, saver and
 * updater services and the playlist sync task use a map from their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String uriString, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;

    /**
     * Volatile because the listeners may be set from any thread, and setStatus reads
     * statusListener outside the lock.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Null and empty uri strings are never stored; the getters answer for them as for a missing
     * entry.
     */
    private static boolean isValid(String uriString) {
        return uriString!=null && uriString.length()>0;
    }

    private CacheItem find(String uriString) {
        return isValid(uriString) ? items.get(uriString) : null;
    }

    /**
     * The caller must hold the lock. It creates and stores an empty entry on first use.
     */
    private CacheItem obtain(String uriString) {
        CacheItem item = items.get(uriString);
        if (item==null) {
            item = new CacheItem();
            items.put(uriString,item);
        }
        return item;
    }

    /**
     * Set the status of a uri, creating its entry when needed, and tell the status listener.
     */
    public void setStatus(String uriString, CacheItem.CacheState status) {
        if (!isValid(uriString) || status==null) {
            return;
        }
        // Only the store is locked. The listener is called outside the lock, so it may call back
        // into this map and sees the new state.
        synchronized (this) {
            obtain(uriString).state = status;
        }
        // Read once into a local, so clearing the field concurrently cannot make this call go to
        // null.
        StatusListener listener = statusListener;
        if (listener!=null) {
            listener.onStatusChanged(uriString,status);
        }
    }

    public synchronized CacheItem.CacheState getState(String uriString) {
        CacheItem item = find(uriString);
        return item!=null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setProgress(String uriString, int progress) {
        if (isValid(uriString)) {
            obtain(uriString).progress = progress;
        }
    }

    public synchronized void setDownloaded(String uriString, boolean downloaded) {
        if (isValid(uriString)) {
            obtain(uriString).downloaded = downloaded;
        }
    }

    /**
     * The entry of a uri, or a new empty item when there is none.
     */
    public synchronized CacheItem getCacheItem(String uriString) {
        CacheItem item = find(uriString);
        // The empty item is never put in the map, so changing it leaves the map unchanged.
        return item!=null ? item : CacheItem.emptyItem();
    }

    public synchronized boolean hasEntry(String uriString) {
        return isValid(uriString) && items.containsKey(uriString);
    }

    /**
     * True if the uri has an entry marked downloaded.
     */
    public synchronized boolean isCached(String uriString) {
        CacheItem item = find(uriString);
        return item!=null && item.downloaded;
    }

    public synchronized String getPath(String uriString) {
        CacheItem item = find(uriString);
        return item!=null && item.path!=null ? item.path : "";
    }

    /**
     * Set the file path of a uri; its file name becomes the path's last segment.
     */
    public synchronized void setPath(String uriString, String path) {
        if (isValid(uriString)) {
            CacheItem item = obtain(uriString);
            item.path = path!=null ? path : "";
            // An empty path gives an empty file name.
            item.fileName = new File(item.path).getName();
        }
    }

    /**
     * Saved playback position of a uri in milliseconds, 0 when there is none.
     */
    public synchronized int getPosition(String uriString) {
        CacheItem item = find(uriString);
        return item!=null ? item.position : 0;
    }

    /**
     * Save the playback position of a uri. Resetting a uri without an entry to 0 creates none.
     */
    public synchronized void setPosition(String uriString, int positionMillis) {
        if (isValid(uriString) && (positionMillis!=0 || items.containsKey(uriString))) {
            obtain(uriString).position = positionMillis;
        }
    }

    /**
     * Folder of the downloaded audio files, on external storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),"fr.hk.cat/audio_cache").getAbsolutePath();
    }

    /**
     * Path a uri is downloaded to: its last segment prefixed with a hash of the whole uri, so two
     * URLs with the same last segment get different files.
     */
    public String getTempPath(String uriString) {
        // The hash is in hex with no sign, for example 8 digits for a negative hash; a null uri
        // gives "0_" with no file name.
        String hash = Integer.toHexString(uriString!=null ? uriString.hashCode() : 0);
        return getCacheDirectory()+"/"+hash+"_"+AudioItem.fileNameOf(uriString);
    }

    /**
     * Deep copies are taken under the other map's lock only, so a merge never holds two locks and
     * two maps merging into each other cannot deadlock.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> res = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            res.put(e.getKey(),e.getValue().copy());
        }
        return res;
    }

    /**
     * Add copies of the other map's entries that this map lacks, or whose entry here is not
     * downloaded while the other's is.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other==null || other==this) {
            return;
        }
        // The snapshot is taken before this map's lock is taken; see snapshot.
        Map<String, CacheItem> others = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // An existing entry is replaced only by a downloaded one; otherwise this map's
                // entry wins, including its position.
                if (mine==null || (!mine.downloaded && e.getValue().downloaded)) {
                    // The stored item is the snapshot's copy, not shared with the other map.
                    items.put(e.getKey(),e.getValue());
                }
            }
        }
    }

    /**
     * Write all entries. Format: version, count, then per entry the uri, state name, downloaded
     * flag, file name, path, progress and position.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        // The count comes first, so read knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // States are stored by name: after a CacheState constant is renamed, old files read
            // that state back as NONE.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            // writeUTF cannot take null, so missing names are written as "" and read back as "",
            // not null.
            out.writeUTF(item.fileName!=null ? item.fileName : "");
            out.writeUTF(item.path!=null ? item.path : "");
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
        out.flush();
    }

    /**
     * Read a map written by {@link #write}. A download that was running when the map was written
     * can no longer be running, so it is read back as queued.
     */
    public static AudioCacheMap read(DataInputStream in, DeleteListener deleteListener) throws IOException {
        int version = in.readInt();
        if (version!=FORMAT_VERSION) {
            // Any change to the field layout needs a new FORMAT_VERSION; files of the old version
            // then fail to load whole.
            throw new IOException("Unknown audio cache format "+version);
        }
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        int count = in.readInt();
        for (int i = 0; i<count; i++) {
            String uriString = in.readUTF();
            CacheItem item = new CacheItem();
            String stateName = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(stateName);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            if (item.state==CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.position = in.readInt();
            // A uri that appears twice keeps its last entry.
            map.items.put(uriString,item);
        }
        return map;
    }
}

package fr.hk.cat;

/**
 * Cache entry of one audio uri: its status, where its file is, and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR, CANCELLED, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Name of the file within the cache folder.
     */
    public String fileName = "";
    public String path = "";
    public int progress;
    /**
     * Saved playback position, in milliseconds.
     */
    public int position;

    /**
     * A new item standing for a uri that has no entry. Changing it changes no map.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }

    /**
     * Copies every field, so changing the copy leaves this item as it is. The strings are shared,
     * which cannot leak changes since String is immutable.
     */
    CacheItem copy() {
        CacheItem res = new CacheItem();
        res.state = state;
        res.downloaded = downloaded;
        res.fileName = fileName;
        res.path = path;
        res.progress = progress;
        res.position = position;
        return res;
    }
}

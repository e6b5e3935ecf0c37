package fr.hk.cat;

import android.app.PendingIntent;

/**
 * Operations of the audio cache that clients use on a bound {@link AudioCacheService}.
 */
public interface AudioCacheApi {

    void setStatus(String uriString, CacheItem.CacheState status);

    void setProgress(String uriString, int progressValue);

    void setDownloaded(String uriString, boolean downloaded);

    /**
     * Keyed by a track's uri string, like the other operations here.
     */
    CacheItem getCacheItem(String uriString);

    boolean hasCacheEntry(String uriString);

    boolean download(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}

package fr.hk.cat;

/**
 * Told of every cache status set on an {@link AudioCacheMap}.
 */
public interface StatusListener {

    /**
     * Called with the item's URI string and the state that was just set on it.
     */
    void onStatusChanged(String uriString, CacheItem.CacheState status);
}

package com.mivorio.dev626263.app618122;

/**
 * Told by an AudioCacheMap whenever one of its entries changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}

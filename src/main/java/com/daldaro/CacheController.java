/*
 * Declares the callback through which cache clients learn that the cache status of one URI has
 * changed.
 */
package com.daldaro;

/**
 * The audio cache as its clients see it.
 */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}

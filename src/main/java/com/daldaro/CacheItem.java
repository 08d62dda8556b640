/*
 * Plain holder for the state of one cache entry. Its fields start as not local, empty path, status
 * NONE, not downloaded and zero progress, and nothing here checks their values.
 */
package com.daldaro;

/**
 * One entry of the audio cache. localPath is relative to the cache directory.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The entry stands for a file on this device rather than one to download. */
    boolean isLocal;
    String localPath = "";
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    int progress;

    /**
     * Returns a new instance on every call, so each caller may change its fields without affecting
     * any other.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * On the IntentService worker thread, takes the map AudioCacheService holds for the file. Failing
 * that, it loads the map from disk, or starts an empty one when no file exists, and registers it
 * so later requests reuse it. It then records the key's path, downloaded flag and status and
 * writes the whole map back.
 */
package com.daldaro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (KEY, PATH) as downloaded in another cache file than the current
 * one (AUDIO_CACHE_FILENAME) and saves that file; answers SAVED or ERROR with the request's
 * extras, so AUTOPLAY and AUTOPLAY_INTENT reach the cache service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses the same notification and id as AudioCacheSaver.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
        String filename = intent.getStringExtra("com.daldaro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.daldaro.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A missing file starts an empty map, while an unreadable one falls to the
                    // outer catch and answers ERROR.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerCache(filename, map);
            }
            // setPath stores the path relative to the cache directory when the path lies inside
            // it.
            map.setPath(key, intent.getStringExtra("com.daldaro.extra.PATH"));
            map.setDownloaded(key, true);
            // Status is set last because only setStatus notifies the statusListener, which then
            // already sees the new path and downloaded flag.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException | RuntimeException e) {
            // A failure after registerCache leaves the registered map holding whatever changes
            // were already made.
            result = "ERROR";
        }
        Intent reply = new Intent("com.daldaro.AudioCacheUpdater.broadcast." + result).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}

/*
 * IntentService that reads a saved cache map by file name on its worker thread and registers it
 * with AudioCacheService. It then answers with a local broadcast whose action ends in the result.
 */
package com.daldaro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the named file of the app's files and registers it under that
 * name; answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the broader IOException that it extends, so a
            // missing file is reported apart from a failed read.
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // Receivers can match the reply to their request by its copied extras; a missing file, for
        // example, gives the action com.daldaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent reply = new Intent("com.daldaro.AudioCacheLoader.broadcast." + result).putExtras(intent);
        // With this category set, only receivers whose filter lists CATEGORY_DEFAULT get the
        // reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * On the IntentService worker thread, looks up the map AudioCacheService holds under the requested
 * file name and writes it to that file. It then broadcasts the result with the request's extras.
 * If no map is registered under the name, nothing is written and the reply is ERROR.
 */
package com.daldaro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under the named file into that file of the app's files;
 * answers SAVED or ERROR. It runs in the foreground, as a service started with
 * startForegroundService must.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheUpdater builds the same notification. It is posted on the audio_cache channel,
     * which must exist on Android 8 and later for it to show.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This comes first in every request, before any file work, so the foreground call follows
        // the service start as soon as possible.
        startForeground(R.id.audio_download_notification, buildNotification(this));
        String filename = intent.getStringExtra("com.daldaro.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.daldaro.AudioCacheSaver.broadcast." + result).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // stopForeground(true) removes the notification only after the reply is sent. Every
        // request reuses the same notification id.
        stopForeground(true);
    }
}

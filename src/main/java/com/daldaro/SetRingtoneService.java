/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the track, folder and
 * sound type from the extras, writes the track's bytes into shared storage through the MediaStore,
 * and sets the resulting content URI as the default sound. How the bytes are written depends on
 * the API level, and open chooses where they come from. Whatever the outcome, the caller receives
 * exactly one local broadcast carrying its own extras back.
 */
package com.daldaro;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type (RingtoneManager's TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2, TYPE_ALARM 4). Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.daldaro.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.daldaro.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE. Any type other than alarm or notification
        // also lands in the Ringtones folder.
        int type = intent.getIntExtra("com.daldaro.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless a row was inserted and set as the default. A null insert result, or
        // any caught exception such as the NullPointerException of a missing item, is therefore
        // reported as ERROR.
        String result = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mime = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            // Exactly one of these three flags is true for each of the three known types, and all
            // three are false for any other type value.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri soundUri;
            // From API level 29 on, the row is inserted first and its output stream is then
            // filled. A null insert skips the copy and leaves the result at ERROR.
            if (Build.VERSION.SDK_INT >= 29) {
                // The MediaStore places the file in the public folder and hands out its stream
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) copy(open(item, folder), resolver.openOutputStream(soundUri));
            } else {
                // Before API level 29, the file is written into the public folder first and then
                // registered by its absolute path in the DATA column, so the insert only happens
                // after a complete copy.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the folder when it is missing; an existing folder is left as it is.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The reply's action is the prefix plus RINGTONE_SET or ERROR. It carries all the
        // request's extras so receivers can tell which item and type it answers.
        Intent reply = new Intent("com.daldaro.SetRingtoneService." + result).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Takes ownership of both streams: try-with-resources closes them whether the copy ends
     * normally or fails. Reading stops at the first non-positive count.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    /**
     * The track's bytes: a bundled asset, the audio cache's copy, or its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        // A non-null cached path is read from disk. Otherwise the URL is fetched, which blocks
        // this worker thread on the network.
        String cached = AudioCacheService.getCachedCopy(item.uri);
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }
}

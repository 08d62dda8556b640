/*
 * Deletes each given path on a background thread and reports on the main thread whether every
 * delete succeeded. The callback may be null, in which case the result is simply dropped.
 */
package com.daldaro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the callback hears on the main thread whether all went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= keeps deleting the remaining paths after one fails, and with no paths at all
            // the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onComplete(success);
    }
}

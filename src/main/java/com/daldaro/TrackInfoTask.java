/*
 * Base for background metadata fetches. Subclasses supply doInBackground, and onPostExecute, which
 * runs on the main thread, hands the result to the listener given at construction unless the task
 * was cancelled.
 */
package com.daldaro;

import android.os.AsyncTask;

/**
 * Fetches what the track info dialog shows off the main thread and hands it to the listener on
 * the main thread, unless the task was cancelled.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (!isCancelled()) listener.onTrackInfo(metadata);
    }
}

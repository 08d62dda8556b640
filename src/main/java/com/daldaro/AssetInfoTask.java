/*
 * Runs as a TrackInfoTask for bundled tracks, and reads nothing from them. It only closes each
 * descriptor it is given and returns StreamMetadata.empty().
 */
package com.daldaro;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a bundled asset: a file has no stream statistics, so the dialog shows the
 * track's own title and description. The descriptor is closed.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // A failed close is only printed. The loop goes on closing the rest, and the
                // result is still empty.
                e.printStackTrace();
            }
        }
        return StreamMetadata.empty();
    }
}

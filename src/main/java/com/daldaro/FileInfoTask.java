/*
 * Track-info task for files that fetches nothing: whatever URIs it is given, it hands the listener
 * the shared empty metadata.
 */
package com.daldaro;

/**
 * Track info of a file or a file's URL: a file has no stream statistics, so the dialog shows the
 * track's own title and description.
 */
final class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        return StreamMetadata.empty();
    }
}

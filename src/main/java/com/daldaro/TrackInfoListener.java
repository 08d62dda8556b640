/*
 * Callback interface that receives a track's TrackInfo tags.
 */
package com.daldaro;

interface TrackInfoListener {
    /**
     * Called with the track's tags, or null when it has none.
     */
    void onTrackInfo(TrackInfo track);
}

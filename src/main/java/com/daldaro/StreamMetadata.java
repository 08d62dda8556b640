/*
 * Value holder for stream statistics. The numbers default to 0 and songTitle defaults to the empty
 * string.
 */
package com.daldaro;

/**
 * A live stream's statistics as its Shoutcast server reports them.
 */
public class StreamMetadata {
    /**
     * Created once and returned by every empty() call, so every "no statistics" result is this
     * same object holding default values.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The one instance that stands for "no statistics".
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}

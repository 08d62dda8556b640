/*
 * Plain holder of a track's artist, album and year tags, all null until set.
 */
package com.daldaro;

/**
 * A track's tags.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}

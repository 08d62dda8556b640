/*
 * Player modes that PodcastPreferences reads by name. STREAM is the only mode and also the
 * default.
 */
package com.daldaro;

public enum PlayerMode {
    STREAM
}

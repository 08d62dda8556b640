/*
 * Reads the player mode from the default shared preferences under player_mode, falling back to
 * STREAM. A stored name that matches no PlayerMode makes valueOf throw IllegalArgumentException.
 */
package com.daldaro;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name()));
    }
}

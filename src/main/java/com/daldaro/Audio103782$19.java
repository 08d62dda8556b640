package com.daldaro;

import android.widget.Toast;

final class Audio103782$19 implements Runnable {
    final Audio103782 owner;

    Audio103782$19(Audio103782 audio103782) {
        owner = audio103782;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed before the message appears.
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                1).show();
    }
}

/*
 * Runnable that ends a failed track info request on Audio103782 with a long toast instead of the
 * info dialog.
 */
package com.daldaro;

import android.widget.Toast;

final class Audio103782_TrackInfoError implements Runnable {
    final Audio103782 owner;

    Audio103782_TrackInfoError(Audio103782 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio103782.DIALOG_GET_TRACK_METADATA);
        // The progress dialog is dismissed before the message appears.
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/*
 * Launches the app's main screen under Robolectric, with the local server on port 8765, and prints
 * three things: the toolbar title, each playlist row with its title and description, and the
 * player's track title with its current and total time. The server is started inside the test and
 * stopped once, after the class.
 */
package com.daldaro;

import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does and prints what the screen shows. Run it with the README's start
 * command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @AfterClass
    public static void stopServer() {
        Host.stopServer();
    }

    @Test
    public void start() throws Exception {
        Host.startServer();
        Host host = new Host();
        Audio103782 screen = host.launch().get();
        StringBuilder out = new StringBuilder("\n=== " + screen.getSupportActionBar().getTitle() + " ===\n");
        Playlist playlist = Host.playlist(screen);
        for (int n = 0; n < playlist.size(); n++) {
            // Rows are numbered from one, so playlist item 0 prints as "1. title - description".
            out.append(n + 1).append(". ").append(playlist.getItem(n).title).append(" - ").append(playlist.getItem(n).description).append('\n');
        }
        out.append("Player: ").append(text(screen, R.id.track_title)).append("  ").append(text(screen, R.id.time_current))
                .append(" / ").append(text(screen, R.id.time_total)).append('\n');
        System.out.println(out);
    }

    private static CharSequence text(Audio103782 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}

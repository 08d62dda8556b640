/*
 * Checks the track info dialog: a ProgressDialog shows while the screen fetches, and the info
 * dialog then replaces it. Also checks how StreamInfoTask.parse reads a Shoutcast statistics page.
 * Only the live-stream test starts the local server, and the after-step stops it after every test.
 * The other tests reach an asset, an address with no server, or a socket that never answers.
 * Expected multi-line texts are built with the platform line separator.
 */
package com.daldaro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The track info dialog, and the rules of a Shoutcast 7.html page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio103782 screen;

    @Before
    public void launch() throws Exception {
        host = new Host();
        screen = host.launch().get();
    }

    @After
    public void stopServer() {
        Host.stopServer();
    }

    /** Chooses Track info on the row and waits for the info dialog. */
    private Dialog trackInfo(int row) {
        screen.onContextItemSelected(Host.contextItem(screen, row, R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        host.pump(() -> ShadowDialog.getLatestDialog() != progress, 5000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view gives null, so an expected null means the section is not shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void liveStreamInfoShowsTheServersStatistics() throws Exception {
        Host.startServer();
        Dialog info = trackInfo(3);
        String eol = System.getProperty("line.separator");
        assertEquals("Tone Radio" + eol + eol + "radio_tone.wav", text(info, R.id.title_text));
        // Listeners are 0 because nothing is connected to the stream. Max 32 is the server's fixed
        // limit. Bitrate is byteRate*8/1000, so a byte rate of 8000 gives 64 kbps.
        assertEquals("Status: online" + eol + "Listeners: 0 (0 unique)" + eol + "Peak listeners: 0" + eol
                + "Max listeners: 32" + eol + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live stream of a 330 Hz tone", text(info, R.id.description_text));
    }

    @Test
    public void assetFileAndSilentServerShowTitleAndDescriptionOnly() {
        // Row 0 is an asset, row 2 is remote and row 3 is the stream, and no server runs here. All
        // three must show only the title and description.
        for (int row : new int[]{0, 2, 3}) {
            Dialog info = trackInfo(row);
            info.dismiss();
            // Robolectric prepares a managed dialog only when it creates it; Android prepares it at every show
            screen.removeDialog(2);
            assertEquals(Host.playlist(screen).getItem(row).title, text(info, R.id.title_text));
            assertEquals(Host.playlist(screen).getItem(row).description, text(info, R.id.description_text));
            assertEquals(null, text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void backCancelsTheFetch() throws Exception {
        // Backlog 1 on the server's port accepts connections but never answers, so the fetch hangs
        // until it is cancelled. Try-with-resources releases the port afterwards.
        try (ServerSocket silent = new ServerSocket(8765, 1, InetAddress.getByName("localhost"))) {
            screen.onContextItemSelected(Host.contextItem(screen, 3, R.string.audio_context_menu_track_info));
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            host.settle();
            // Cancelling must stop the fetch. No info dialog replaces the progress dialog, and the
            // progress dialog is left hidden.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertTrue(!progress.isShowing());
        }
    }

    @Test
    public void statisticsPageRules() {
        // The fields are read as current listeners, status, peak, max, unique listeners, bitrate
        // and title. Everything after the sixth comma stays in the title, commas included.
        StreamMetadata m = StreamInfoTask.parse("<html><body>3,1,7,100,5,128,Artist - Song, Part 2</body></html>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.serverStatus);
        assertEquals(7, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(5, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Part 2", m.getSongTitle());
        // Fewer than seven fields, or a field that is not a number, gives the shared empty
        // instance itself, so assertSame holds.
        assertSame(StreamMetadata.empty(), StreamInfoTask.parse("<html><body>3,1,7</body></html>"));
        assertSame(StreamMetadata.empty(), StreamInfoTask.parse("<html><body>x,1,7,100,5,128,Song</body></html>"));
    }
}

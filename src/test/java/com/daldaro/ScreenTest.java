/*
 * Checks the screen right after launch: the action bar title, the four-row track list, the player
 * bar showing no track, sharing from the options menu and the track context menu, the toast for
 * going to the current track when none plays, and the decode format Glide was built with. The
 * before-step launches a fresh screen for each test.
 */
package com.daldaro;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, share, go to current track and Glide. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private Audio103782 screen;

    @Before
    public void launch() throws Exception {
        host = new Host();
        screen = host.launch().get();
    }

    @Test
    public void startShowsTitleTracksAndPlayerBar() {
        assertEquals("Audio Player", screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates its row views only after measure and layout, so without these calls
        // getChildAt(0) has nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText());
        // Row 3 is checked through the playlist data instead of a row view.
        assertEquals("Tone Radio", Host.playlist(screen).getItem(3).title);
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void shareFromOptionsMenuAndTrackMenu() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // For the asset track the shared text is only the title.
        assertEquals("Listening to Tone A", sentText());

        MenuItem share = Host.contextItem(screen, 2, R.string.audio_context_menu_share);
        screen.onContextItemSelected(share);
        // For the remote track on row 2, the shared text adds the track's http address after the
        // title.
        assertEquals("Listening to Remote Tone http://localhost:8765/media/remote_tone.wav", sentText());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideTakesTheAppsConfiguration() {
        Glide glide = Glide.get(screen);
        // Reads Glide's private decodeFormat field by reflection, so the field name has to match
        // the Glide version in use.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    /**
     * Takes the next started activity off the queue, so each call sees the next share. It fails if
     * no activity was started or the intent is not ACTION_SEND.
     */
    private String sentText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}

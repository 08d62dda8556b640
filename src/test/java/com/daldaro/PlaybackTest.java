/*
 * Drives playback from the main screen. Each test builds a fresh Host and launches the activity,
 * then taps rows, clicks transport buttons or menu items, and reads the AudioService instance that
 * Host holds. After each action, pump or settle runs the started service intents and main-looper
 * messages before the service state, the player views and the playlist are checked. Time moves
 * only through Host.advance, against the 2000 ms length Host gives every track.
 */
package com.daldaro;

import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play, transport, shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<Audio103782> controller;
    private Audio103782 screen;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        host = new Host();
        controller = host.launch();
        screen = controller.get();
        service = host.service(AudioService.class);
    }

    private void tapRow(int row) {
        // Calls onTrackSelected directly instead of clicking the row; the pump waits up to 2
        // seconds for playback but does not assert it.
        screen.onTrackSelected(row);
        host.pump(() -> service.isPlaying(), 2000);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // settle runs the services started by the click and idles the main looper, so the checks
        // that follow see the result.
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingATrackPlaysIt() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals("Tone B", text(R.id.track_title));
        // The 2000 ms track length reads 0:02; after advancing 1100 ms, the elapsed time reads
        // 0:01.
        assertEquals("0:02", text(R.id.time_total));
        // The seek bar's range is the track length in milliseconds.
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.State.Playing, Host.playlist(screen).playerState);
        Host.advance(1100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // Two reads 500 ms apart must differ, so while paused the elapsed time toggles visibility
        // within each second; which state comes first is not fixed.
        Host.advance(500);
        int first = time.getVisibility();
        Host.advance(500);
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, Host.playlist(screen).getCurrentIndex());
        // After resuming, the elapsed time must be left visible, whichever blink state pause ended
        // in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopNextPreviousAndSeek() {
        tapRow(0);
        click(R.id.next);
        host.pump(() -> service.isPlaying(), 2000);
        assertEquals("Tone B", service.getNowPlayingText());
        click(R.id.prev);
        host.pump(() -> service.isPlaying(), 2000);
        assertEquals("Tone A", service.getNowPlayingText());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        drag(seekBar, 1500);
        host.settle();
        // Equality with 1500 requires that settle let no playing time pass after the drag.
        assertEquals(1500, service.getCurrentPosition());

        shadowOfScreen().clickMenuItem(R.id.stop);
        host.pump(() -> service.isStopped(), 1000);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Stopped: next and previous only move the selection
        click(R.id.next);
        // From index 0, next moves to 1; the two prevs then go to 0 and wrap to 3, the last of the
        // four tracks, while the player stays stopped.
        assertEquals(1, Host.playlist(screen).getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(3, Host.playlist(screen).getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void trackContextItemsActOnTheCurrentTrack() {
        // Row 2 is not playing yet, so its play item starts it, streaming because nothing is
        // cached.
        screen.onContextItemSelected(Host.contextItem(screen, 2, R.string.audio_context_menu_play));
        host.pump(() -> service.isPlaying(), 2000);
        assertEquals("Remote Tone", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        Host.advance(1000);
        screen.onContextItemSelected(Host.contextItem(screen, 2, R.string.audio_context_menu_play_from_start));
        host.settle();
        // Playing from the start after 1000 ms must put the position back near zero; the 100 ms
        // margin covers time that settle lets pass.
        assertTrue(service.getCurrentPosition() < 100);
        // Row 1 is not the current track, so its pause item must leave playback running.
        screen.onContextItemSelected(Host.contextItem(screen, 1, R.string.audio_context_menu_pause));
        host.settle();
        assertTrue("only the current track pauses", service.isPlaying());
        screen.onContextItemSelected(Host.contextItem(screen, 2, R.string.audio_context_menu_pause));
        host.pump(() -> service.isPaused(), 1000);
        screen.onContextItemSelected(Host.contextItem(screen, 2, R.string.audio_context_menu_stop));
        host.pump(() -> service.isStopped(), 1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void tracksAdvanceByThemselvesWithRepeat() {
        tapRow(3 - 1);
        // One track length plus 100 ms ends row 2, and the player moves on to row 3, Tone Radio.
        Host.advance(Host.TRACK_MILLIS + 100);
        host.pump(() -> service.isPlaying(), 2000);
        assertEquals("Tone Radio", service.getNowPlayingText());

        // Clicks on the repeat indicator step from off to one to all, as the toasts show; with
        // repeat one, the end of Tone Radio restarts it.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        Host.advance(Host.TRACK_MILLIS + 100);
        host.pump(() -> service.isPlaying(), 2000);
        assertEquals("Tone Radio", service.getNowPlayingText());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // With repeat all, the end of the last track wraps to Tone A at row 0.
        Host.advance(Host.TRACK_MILLIS + 100);
        host.pump(() -> service.isPlaying(), 2000);
        assertEquals("Tone A", service.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShownInTheMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.playlist(screen).shuffleMode);
        // The shuffle order holds one entry per track, four here.
        assertEquals(4, Host.playlist(screen).shuffleOrder.size());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // Three clicks step one, all, off, so the mode is back to off before the menu sets all.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        shadowOfScreen().clickMenuItem(R.id.repeat_mode_all);

        // Destroying the activity and launching under a new Host, which clears the loaded
        // playlist, means the modes checked below must come from storage.
        controller.pause().stop().destroy();
        Audio103782 again = new Host().launch().get();
        // A MenuBuilder run through create and prepare shows the checked states the screen sets
        // from the restored modes.
        MenuBuilder menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.playlist(again).repeatMode);
    }

    private ShadowActivity shadowOfScreen() {
        return shadowOf(screen);
    }

    /** The user drags the seek bar to this progress. */
    private static void drag(SeekBar seekBar, int progress) {
        // setProgressInternal with fromUser true and animate false lets the change listener see a
        // user drag; setProgress would report fromUser false.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seekBar, "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
    }
}

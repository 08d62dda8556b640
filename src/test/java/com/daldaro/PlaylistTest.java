/*
 * Checks where Playlist moves at the ends of a three-track list for each repeat mode, move reason
 * and shuffle mode. Every test builds a fresh list with the playlist helper, calls moveToNext or
 * moveToPrevious, and checks both the returned flag and getCurrentIndex.
 */
package com.daldaro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The advance rules at the ends of the list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Repeat mode and current track go into the expander before expand, and shuffle mode is set on
     * the built Playlist afterwards. The list always has three ASSET tracks, so indexes run from 0
     * to 2.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int current) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("folder", "name");
        expander.repeatMode = repeat;
        expander.currentTrack = current;
        Playlist p = expander.expand(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).toPlaylist();
        p.shuffleMode = shuffle;
        return p;
    }

    @Test
    public void atTheEndRepeatDecides() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 2);
        // With repeat OFF on the last track, an automatic move reports false and leaves the index
        // at 2.
        assertFalse(off.moveToNext(Playlist.MoveReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue("a manual next starts over", off.moveToNext(Playlist.MoveReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL, 2);
        assertTrue(all.moveToNext(Playlist.MoveReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL, 1);
        // ONE_TRACK replays track 1 on an automatic move and still reports true; a manual move
        // leaves it and goes to 2.
        assertTrue(one.moveToNext(Playlist.MoveReason.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.MoveReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void previousFromTheFirstWrapsToTheLast() {
        Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 0);
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, 1);
        // The order is set by hand so the steps are known. From current 1, the next index is the
        // entry after 1 in the order, which is 2, and then 0. Since 0 is last in the order, the
        // third move fails even though index 0 is not the last track.
        p.shuffleOrder = new java.util.ArrayList<>(Arrays.asList(1, 2, 0));
        assertTrue(p.moveToNext(Playlist.MoveReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.MoveReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertFalse("the last of the order ends the list", p.moveToNext(Playlist.MoveReason.AUTOMATIC));
    }
}

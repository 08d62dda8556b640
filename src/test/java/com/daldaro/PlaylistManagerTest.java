/*
 * Tests the playlist manager service through intents built on its action prefix. Every
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast is recorded in replies. The helpers send
 * LOAD, SAVE or EXPAND, settle until the service is idle, then read the status the manager stored
 * through readStatus. A new Host drops the LocalBroadcastManager instance, so listen must run
 * again after each new Host or replies stop filling.
 */
package com.daldaro;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist manager loads, expands, refreshes and saves the playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The same file the screen loads and saves, so launching tests and helper-driven tests share
     * it.
     */
    private static final String FILE = "Audio103782_playlist.json";
    private static final String PREFIX = Audio103782_PlaylistManager.getActionPrefix();
    private Host host;
    /**
     * Each entry is the action suffix after the prefix and "broadcast.", plus a space and the
     * STATUS extra when present, such as "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new Host();
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.daldaro.PlaylistManager.extra.STATUS");
                // For PREFIX + "broadcast.PLAYLIST_LOADED" with no STATUS, the entry is just
                // "PLAYLIST_LOADED".
                replies.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsAndSavesThenLaterStartsLoad() throws Exception {
        ActivityController<Audio103782> controller = host.launch();
        Audio103782 screen = controller.get();
        // With no saved file the first load reports NOT_FOUND, then the screen expands from
        // resources and saves, leaving SAVED as the stored status.
        assertTrue(replies.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio103782_PlaylistManager.readStatus(host.app));

        // Refresh expands again, its progress showing until the playlist is expanded
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The click expands the action view at once; it collapses when expansion ends, which the
        // pump allows up to 2 seconds for.
        assertTrue(refresh.isActionViewExpanded());
        host.pump(() -> !refresh.isActionViewExpanded(), 2000);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, Host.playlist(screen).size());

        // Leaving saves the selection, playing; a restart loads the saved playlist, stopped
        screen.findViewById(R.id.next).performClick();
        host.settle();
        screen.findViewById(R.id.play).performClick();
        host.settle();
        controller.pause().stop();
        host.settle();
        controller.restart();
        // Restarting queues a LOAD; it is only peeked at and then cleared, so that load never
        // runs.
        assertEquals(PREFIX + "action.LOAD", shadowOf(host.app).peekNextStartedService().getAction());
        controller.destroy();
        shadowOf(host.app).clearStartedServices();
        replies.clear();
        host = new Host();
        listen();
        Audio103782 again = host.launch().get();
        // Only PLAYLIST_LOADED is broadcast this time, since the saved file exists and loads.
        assertEquals("[PLAYLIST_LOADED]", replies.toString());
        assertEquals(1, Host.playlist(again).getCurrentIndex());
        // The player state comes back as Stopped even though playback was on when the screen was
        // left.
        assertEquals(AudioService.State.Stopped, Host.playlist(again).playerState);
    }

    @Test
    public void playIntentOfAnUnheldPlaylistLoadsItThenPlays() throws Exception {
        // One launch and teardown saves the playlist file and leaves its id readable; the new Host
        // then clears the loaded playlist, so the service starts with none.
        host.launch().pause().stop().destroy();
        String id = Audio103782_PlaylistManager.getLoadedPlaylist().id;
        host = new Host();
        // The PendingIntent wraps the manager's load intent for FILE, which lets the service load
        // the playlist named by PLAYLIST_ID before playing track 1.
        Intent play = new Intent("com.daldaro.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.daldaro.extra.TRACK_INDEX", 1)
                .putExtra("com.daldaro.extra.PLAYLIST_ID", id)
                .putExtra("com.daldaro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio103782_PlaylistManager.createLoadIntent(host.app, FILE), 0));
        host.app.startService(play);
        AudioService service = host.service(AudioService.class);
        assertTrue(host.pump(service::isPlaying, 3000));
        assertEquals("Tone B", service.getNowPlayingText());

        // Expanding hands the service the expanded playlist, which it goes on playing
        expand();
        // assertSame requires the very object the manager holds after expanding, not an equal
        // copy.
        assertSame(Audio103782_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertTrue(service.isPlaying());
    }

    @Test
    public void loadHonoursTheMaximumAge() throws Exception {
        save();
        // One day in milliseconds, 24 × 60 × 60 × 1000.
        long day = 86400000L;
        // Saved a day and a minute ago is past a one-day maximum age, so STALE.
        setSavedTime(System.currentTimeMillis() - day - 60000);
        assertEquals(PlaylistStatus.STALE, load(day));
        // A saved time a minute in the future is STALE as well.
        setSavedTime(System.currentTimeMillis() + 60000);
        assertEquals(PlaylistStatus.STALE, load(day));
        // A maximum age of 0 accepts the same file, so 0 sets no age limit.
        assertEquals(PlaylistStatus.FRESH, load(0));
        // Saved a minute less than a day ago is within the day, so FRESH.
        setSavedTime(System.currentTimeMillis() - day + 60000);
        assertEquals(PlaylistStatus.FRESH, load(day));
        assertEquals("PLAYLIST_LOADED", replies.get(replies.size() - 1));
    }

    @Test
    public void missingOrUnreadableFileIsReported() throws Exception {
        // No save has run in this test, so the file does not exist yet.
        assertEquals(PlaylistStatus.NOT_FOUND, load(0));
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, load(0));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING]", replies.toString());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        save();
        // EXPAND succeeds before the cancel; after CANCEL, both the next LOAD and the next EXPAND
        // end as cancelled.
        assertEquals(PlaylistStatus.EXPANDED, expand());
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio103782_PlaylistManager.class));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, load(0));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, expand());
        // The cancelled load being the first reply shows that save and the first expand broadcast
        // none of the listened actions.
        assertEquals("ERROR CANCELLED_LOADING", replies.get(0));
        assertEquals("ERROR CANCELLED_EXPANDING", replies.get(replies.size() - 1));
    }

    private PlaylistStatus expand() {
        // Passes the four resource arrays that the screen's playlist is expanded from.
        host.app.startService(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio103782_PlaylistManager.class)
                .putExtra("com.daldaro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103782_track_files)
                .putExtra("com.daldaro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103782_track_titles)
                .putExtra("com.daldaro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103782_track_descriptions)
                .putExtra("com.daldaro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103782_track_types));
        host.settle();
        return Audio103782_PlaylistManager.readStatus(host.app);
    }

    /** Saves a playlist of one track through the manager. */
    private void save() {
        // Expands one ASSET track, file a.wav titled A, under "folder" and "name", and installs it
        // as the loaded playlist that SAVE writes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("folder", "name");
        Audio103782_PlaylistManager.setLoadedPlaylist(expander.expand(new String[]{"a.wav"}, new String[]{"A"},
                new String[]{"a"}, new String[]{"ASSET"}).toPlaylist());
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio103782_PlaylistManager.class)
                .putExtra("com.daldaro.PlaylistManager.extra.FILENAME", FILE));
        host.settle();
    }

    private void setSavedTime(long time) throws Exception {
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Rewrites only savedTime in the saved JSON, so the next load sees a chosen age.
        Files.write(file.toPath(), json.put("savedTime", time).toString().getBytes(StandardCharsets.UTF_8));
    }

    private PlaylistStatus load(long maxAge) {
        // MAX_AGE_MILLISECS bounds how old the file's savedTime may be.
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio103782_PlaylistManager.class)
                .putExtra("com.daldaro.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.daldaro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        host.settle();
        return Audio103782_PlaylistManager.readStatus(host.app);
    }
}

/*
 * Exercises the offline audio cache end to end against the local server on port 8765. Tests launch
 * the main screen through Host, pick context-menu entries on playlist rows, and poll
 * AudioCacheService until an entry reaches an expected CacheStatus. Later tests reach
 * FileDownloader and AudioCacheUpdater through intents, Downloader directly, and AudioCacheMap's
 * load, save and merge without any screen. The server starts before and stops after every test, so
 * nothing it holds carries over. A test must call launch before it uses screen or cache.
 */
package com.daldaro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The offline cache and its sync, then the downloader's and the map's rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The tests treat playlist row 2 as this URI, so the context-menu choices on row 2 act on it.
     */
    private static final String REMOTE = "http://localhost:8765/media/remote_tone.wav";
    /**
     * Treated as row 3; the cancel test needs it to stay DOWNLOADING long enough to be cancelled.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    private Host host;
    private ActivityController<Audio103782> controller;
    private Audio103782 screen;
    private AudioCacheService cache;

    @Before
    public void startServer() throws Exception {
        Host.startServer();
        host = new Host();
    }

    /**
     * The cache field is the single AudioCacheService instance that this Host binds, so the screen
     * and the tests see the same maps.
     */
    private void launch() {
        controller = host.launch();
        screen = controller.get();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        Host.stopServer();
    }

    /**
     * Lays out the list, opens the row's context menu and sends the item whose title matches
     * titleId; if nothing matches, contextItem returns null and that null is passed on.
     */
    private void choose(int row, int titleId) {
        screen.onContextItemSelected(Host.contextItem(screen, row, titleId));
    }

    /**
     * Pumps started services and the main looper for up to 5 seconds, then returns whatever status
     * the entry has, so a timeout fails in assertEquals showing the actual status instead of
     * hanging.
     */
    private CacheItem.CacheStatus awaitStatus(String uri, CacheItem.CacheStatus status) {
        host.pump(() -> cache.getItem(uri).status == status, 5000);
        return cache.getItem(uri).status;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheMap() {
        launch();
        // The notification as the download's progress reaches it
        List<Notification> shown = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter("com.daldaro.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver records the download notification on every PROGRESS broadcast, so the
        // list's last element is the notification as it stood at the final progress step.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        choose(2, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, awaitStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED));
        File file = new File(cache.getPath(REMOTE));
        assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
        // 24044 is the byte count the served file must have; the notification's progress maximum
        // must match it.
        assertEquals(24044, file.length());
        // Polled rather than checked once, allowing up to 2 seconds for the map file to appear
        // after the status turns DOWNLOADED.
        assertTrue(host.pump(() -> host.app.getFileStreamPath("audio_cache.dat").exists(), 2000));
        Notification progress = shown.get(shown.size() - 1);
        assertEquals(24044, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Asking again for the cached file leaves no download in the foreground
        cache.downloadFile(REMOTE);
        // settle delivers any start intent that downloadFile queued and idles the loopers, so the
        // foreground state is final before it is checked.
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Remove from cache deletes the file; the entry is ready again
        choose(2, R.string.audio_context_menu_remove_from_cache);
        // Removal is awaited through isCached; the file's absence and the READY status are only
        // checked afterwards.
        assertTrue(host.pump(() -> !cache.isCached(REMOTE), 5000));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(REMOTE).status);
    }

    @Test
    public void playOfflineDownloadsThenPlaysTheCopy() {
        launch();
        choose(2, R.string.audio_context_menu_play_offline);
        AudioService player = host.service(AudioService.class);
        assertTrue(host.pump(player::isPlaying, 5000));
        assertEquals("Remote Tone", player.getNowPlayingText());
        assertFalse("plays the cached copy", player.isStreaming());
        assertTrue(cache.isCached(REMOTE));

        // Once cached, it plays again without a download
        host.app.startService(new Intent(player.getStopAction(), null, host.app, AudioService.class));
        host.settle();
        choose(2, R.string.audio_context_menu_play_offline);
        assertTrue(host.pump(player::isPlaying, 5000));
    }

    @Test
    public void stopCachingCancelsARunningDownload() {
        launch();
        cache.downloadFile(STREAM);
        // Waiting for DOWNLOADING makes the cancel hit a running download, not one still queued.
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, awaitStatus(STREAM, CacheItem.CacheStatus.DOWNLOADING));
        choose(3, R.string.audio_context_menu_stop_caching);
        assertEquals(CacheItem.CacheStatus.CANCELLED, awaitStatus(STREAM, CacheItem.CacheStatus.CANCELLED));
    }

    @Test
    public void mapIsLoadedAfterARestartAndTheOldScreenFileMerged() throws Exception {
        // An older version kept this screen's cache in its own file
        AudioCacheMap old = new AudioCacheMap(null);
        // The entry is saved with QUEUED status to the per-screen file Audio103782_cache.dat
        // before launch; launch must fold it into the shared map and then delete that file.
        old.setStatus("http://localhost:8765/media/old.wav", CacheItem.CacheStatus.QUEUED);
        old.save(host.app, "Audio103782_cache.dat");
        launch();
        // The per-screen file disappearing shows that the merge has run.
        assertTrue(host.pump(() -> !host.app.getFileStreamPath("Audio103782_cache.dat").exists(), 3000));
        assertTrue(cache.isTracked("http://localhost:8765/media/old.wav"));
        choose(2, R.string.audio_context_menu_download);
        awaitStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED);
        host.pump(() -> host.app.getFileStreamPath("audio_cache.dat").exists(), 2000);
        // Tearing the activity down and building a new Host clears AudioCacheService's cacheMaps,
        // so whatever is tracked afterwards must come from audio_cache.dat.
        controller.pause().stop().destroy();

        host = new Host();
        launch();
        assertTrue(host.pump(() -> cache.isCached(REMOTE), 3000));
        assertTrue(cache.isTracked("http://localhost:8765/media/old.wav"));
    }

    @Test
    public void syncNoticesAFileDeletedBehindTheAppsBack() {
        launch();
        choose(2, R.string.audio_context_menu_download);
        awaitStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED);
        // Pausing and stopping first means that the restart and resume below run the screen's sync
        // against a file deleted while the screen was away.
        controller.pause().stop();
        assertTrue(new File(cache.getPath(REMOTE)).delete());
        List<String> refreshed = new ArrayList<>();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshed.add("list");
            }
        });
        controller.restart().resume();
        // A downloaded entry whose file is gone falls back to NONE, not READY.
        assertEquals(CacheItem.CacheStatus.NONE, awaitStatus(REMOTE, CacheItem.CacheStatus.NONE));
        assertTrue(host.pump(() -> !refreshed.isEmpty(), 2000));
    }

    @Test
    public void serverErrorOrHtmlReplyEndsInError() {
        launch();
        // One URI is missing on the server and the other answers with an HTML page; both must end
        // as ERROR, and the uri is passed as the assertion message to tell them apart.
        for (String uri : new String[]{"http://localhost:8765/media/missing.wav", "http://localhost:8765/7.html"}) {
            cache.downloadFile(uri);
            assertEquals(uri, CacheItem.CacheStatus.ERROR, awaitStatus(uri, CacheItem.CacheStatus.ERROR));
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedThere() throws Exception {
        String path = new File(AudioCacheMap.getDirectory(), "other.wav").getPath();
        // No screen is launched, so the updater itself must load other_cache.dat, mark the key and
        // save the file, which the load below reads back.
        host.app.startService(new Intent("com.daldaro.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra("com.daldaro.extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra("com.daldaro.extra.KEY", REMOTE)
                .putExtra("com.daldaro.extra.PATH", path));
        host.settle();
        AudioCacheMap saved = AudioCacheMap.load(host.app, "other_cache.dat");
        assertTrue(saved.isCached(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(REMOTE));
        assertEquals(path, saved.getPath(REMOTE));
    }

    @Test
    public void downloaderCancelsWhatRunsAndGoesOn() {
        launch();
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.daldaro.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.daldaro.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.daldaro.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String path = intent.getStringExtra("com.daldaro.extra.TO_PATH");
                // substring(37) drops the 37-character prefix
                // com.daldaro.FileDownloader.broadcast., so a cancel is recorded as CANCELLED; a
                // reply that carries TO_PATH gets the path appended after a space.
                replies.add(intent.getAction().substring(37) + (path != null ? " " + path : ""));
            }
        }, filter);
        // A cancel without extras cancels whatever runs; one that matches nothing is dropped
        host.app.startService(new Intent("com.daldaro.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.app.startService(new Intent("com.daldaro.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra("com.daldaro.extra.FROM_URI", REMOTE));
        host.settle();
        assertEquals("[CANCELLED]", replies.toString());

        // The next download still runs; into a folder, it is named after its URI
        replies.clear();
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra("com.daldaro.extra.FROM_URI", REMOTE)
                .putExtra("com.daldaro.extra.TO_PATH", host.app.getCacheDir().getPath()));
        // The wait result is not checked; if no reply arrives within 5 seconds, the assertEquals
        // below fails with [] as its actual value.
        host.pump(() -> !replies.isEmpty(), 5000);
        assertEquals("[DOWNLOADED " + new File(host.app.getCacheDir(), "remote_tone.wav").getPath() + "]", replies.toString());
    }

    /** Counts the progress calls and stops when told to. */
    private static final class Progress implements Downloader.ProgressCallback {
        /**
         * Every reported byte count in call order; the last one is the final total.
         */
        final List<Long> calls = new ArrayList<>();
        /**
         * Returned from every onProgress; true asks Downloader to stop at its first report, which
         * the cancelled download relies on.
         */
        final boolean stop;
        long total;

        Progress(boolean stop) {
            this.stop = stop;
        }

        @Override
        public int getMinProgressStep() {
            // Downloader must let at least this many bytes pass between reports, except for the
            // last, as downloaderRules checks.
            return 10000;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            calls.add(progressBytes);
            return stop;
        }
    }

    @Test
    public void downloaderRules() throws Exception {
        File target = new File(host.app.getCacheDir(), "tone.wav");
        Progress progress = new Progress(false);
        Downloader.download(REMOTE, target, "audio/*", Collections.singletonList("text/html"), progress);
        assertEquals(24044, progress.total);
        long reported = 0;
        // Every report but the last must be at least 10000 bytes past the previous one, starting
        // from 0. With 24044 bytes, at most two intermediate reports fit (at or past 10000 and
        // 20000) before the final 24044.
        for (long bytes : progress.calls.subList(0, progress.calls.size() - 1)) {
            assertTrue(bytes - reported >= 10000);
            reported = bytes;
        }
        assertEquals(24044L, (long) progress.calls.get(progress.calls.size() - 1));
        assertEquals(24044, target.length());

        File cancelled = new File(host.app.getCacheDir(), "cancelled.wav");
        // Passes null for the refused types; stopping at the first report must leave neither the
        // target nor its .part file behind.
        Downloader.download(REMOTE, cancelled, "audio/*", null, new Progress(true));
        assertFalse(cancelled.exists());
        assertFalse(new File(cancelled.getPath() + ".part").exists());

        try {
            // The HTML reply must raise an IOException whose message names text/html; reaching
            // fail means nothing was thrown.
            Downloader.download("http://localhost:8765/7.html", new File(host.app.getCacheDir(), "page"), "audio/*",
                    Collections.singletonList("text/html"), new Progress(false));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("text/html"));
        }
    }

    @Test
    public void mergeKeepsBothAndTheOtherMapWins() {
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        loaded.setStatus("b", CacheItem.CacheStatus.QUEUED);
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus("b", CacheItem.CacheStatus.ERROR);
        current.setStatus("c", CacheItem.CacheStatus.READY);
        // merge folds current into loaded: keys a and c, each held by only one map, survive, and
        // b, held by both, takes current's ERROR over loaded's QUEUED.
        loaded.merge(current);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus("a"));
        assertEquals(CacheItem.CacheStatus.ERROR, loaded.getStatus("b"));
        assertEquals(CacheItem.CacheStatus.READY, loaded.getStatus("c"));
    }
}

/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker. It reports
 * each outcome through local broadcasts and through a status string kept in shared preferences.
 * LOAD reads a saved file through a PlaylistLoader and may reject it by age. EXPAND builds a
 * fuller playlist from four string-array resources plus the current playlist's playback state, and
 * SAVE writes the current playlist to private storage. Jobs hand results to each other through the
 * static loadedPlaylist, while CANCEL is handled on arrival rather than queued, flagging the
 * running loader and expander so the worker reports a cancellation.
 */
package com.daldaro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio103782_PlaylistManager extends IntentService {
    /**
     * Last status this instance set, mirrored into shared preferences by setStatus so other
     * components can read it through readStatus; volatile because main-thread callbacks read it
     * while the worker writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy change its state to CANCELLED
     * from the main thread, and the worker then sees that through isCancelled.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getLoadedPlaylist; EXPAND and SAVE act on it instead of taking a playlist in the intent.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared here, so any intent this instance handles
     * afterwards is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio103782_PlaylistManager() {
        super("Audio103782_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // ========================================
    // PUBLIC METHODS
    // ========================================

    public static String getActionPrefix() {
        // Shared by every action and broadcast name, e.g. LOAD is this prefix plus "action.LOAD";
        // extras use the separate "com.daldaro.PlaylistManager.extra." keys, which receivers must
        // match exactly.
        return "com.daldaro.Audio103782.PlaylistManager.";
    }

    static Intent createLoadIntent(Context caller, String playlistFile) {
        Intent result = new Intent(Audio103782_PlaylistManager.getActionPrefix() + "action.LOAD", null, caller, Audio103782_PlaylistManager.class);

        result.putExtra("com.daldaro.PlaylistManager.extra.FILENAME", playlistFile);
        // A zero max age skips the freshness check in loadPlaylist, so a load started here accepts
        // a file of any age; an intent without this extra gets 86,400,000 ms, which is 24 hours,
        // in onHandleIntent.
        result.putExtra("com.daldaro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }

    // ========================================
    // PRIVATE METHODS
    // ========================================

    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        // Returns the playlist only when the read finishes uncancelled and not failed and, if a
        // max age is given, is fresh; every other path returns null. A cancelled or failed read
        // sets no status, so the caller's LOADING remains.
        fileLoader = new Playlist.PlaylistLoader();
        Playlist loaded = null;
        if (fileLoader != null) {
            try {
                // Time is taken before the read, so a slow read does not make the file look older.
                long now = System.currentTimeMillis();
                fileLoader.read(this, playlistFile);
                if (!fileLoader.isCancelled() && fileLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    if (maxAgeMillis > 0) {
                        // Example: now 10,000, saved 4,000 and max 5,000 give an age of 6,000,
                        // over the limit, so STALE and null; a negative age, from a save time
                        // later than now, is also stale.
                        long thisAge = now - fileLoader.savedTimeMillis;
                        if (thisAge < 0 || thisAge > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return loaded;
                        }
                    }
                    loaded = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it may receive a playlist that the manager then reports as cancelled and
                    // never stores.
                    AudioService.onPlaylistLoaded(loaded);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    private void savePlaylist(Playlist playlist, String playlistFile) {

        // A null or empty file name is rejected before touching storage; this also covers EXPAND's
        // save step when no file name extra was sent.
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing, and its state shows that a save is in
        // progress.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }

        try {

            fileLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;

            DataOutputStream out = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name in app-private storage.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFile, Context.MODE_PRIVATE)));
                fileLoader.write(out);
                fileLoader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
            } catch (IOException e) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                // Rethrown so the outer catch reports ERROR_SAVING after the finally block has
                // closed the stream.
                throw e;
            } finally {
                if (out != null) {
                    try {
                        // The nested finally makes close run even if flush throws; an exception
                        // from either goes to the outer catch.
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }

            // SAVED and its broadcast happen only after the stream has closed without error.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(Audio103782_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.daldaro.PlaylistManager.extra.FILENAME", playlistFile);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit returns only after the write completes, so the stored status is in place before
        // the worker moves to its next step.
        SharedPreferences prefs = getSharedPreferences("com.daldaro.Audio103782.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra carries the name of the status just set, so receivers learn which step
     * failed; file name and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio103782_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.daldaro.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.daldaro.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.daldaro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    // ========================================
    // GETTERS / SETTERS
    // ========================================

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist newLoadedPlaylist) { loadedPlaylist = newLoadedPlaylist; }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
     * for a stored name with no matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences("com.daldaro.Audio103782.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper caller) {
        return (readStatus(caller) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // ========================================
    // INHERITED METHODS
    // ========================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this in-process manager, created here before any intent is
        // delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled; only a load still pending or running is
        // flagged.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.state == Playlist.PlaylistLoader.LoadState.PENDING || fileLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFile = intent.getStringExtra("com.daldaro.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; createLoadIntent always sends
                // 0.
                long maxAgeMillis = intent.getLongExtra("com.daldaro.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillis);

                // Any cancellation, whether by the flag, the loader or the expander, suppresses
                // both result broadcasts and leaves the static playlist unchanged.
                if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio103782_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast goes out, so a receiver
                        // calling getLoadedPlaylist sees the new playlist.
                        Audio103782_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.daldaro.PlaylistManager.extra.FILENAME", playlistFile);
                        broadcast.putExtra("com.daldaro.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio103782_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING or, after a failed read, still LOADING.
                        broadcast.putExtra("com.daldaro.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.daldaro.PlaylistManager.extra.FILENAME", playlistFile);
                        broadcaster.sendBroadcast(broadcast);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist loadedPlaylist = Audio103782_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String loadedPlaylistId = loadedPlaylist.id;
                    // Each of the four ids must name a string-array resource; 0 is never a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for an id
                    // it cannot find.
                    int resIdFiles = intent.getIntExtra("com.daldaro.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("com.daldaro.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = intent.getIntExtra("com.daldaro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes = intent.getIntExtra("com.daldaro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String playlistFile = intent.getStringExtra("com.daldaro.PlaylistManager.extra.FILENAME");
                    // A missing file name extra is null, not empty, so it passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(playlistFile) && intent.getBooleanExtra("com.daldaro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(resIdFiles);
                                String[] titles = res.getStringArray(resIdTitles);
                                String[] descriptions = res.getStringArray(resIdDescriptions);
                                String[] trackTypeNames = res.getStringArray(resIdTrackTypes);

                                // Playback state is copied from the loaded playlist so the
                                // expanded one keeps the same track, position and modes.
                                expander.currentTrack = loadedPlaylist.currentTrack;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.playbackPosition = loadedPlaylist.playbackPosition;

                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypeNames).toPlaylist();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancel during expand is
                    // reported even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; the static field then
                        // switches to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio103782_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio103782_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.daldaro.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);

                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so receivers hear
                            // PLAYLIST_EXPANDED before any PLAYLIST_SAVED or save error.
                            savePlaylist(expandedPlaylist, playlistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String playlistFile = intent.getStringExtra("com.daldaro.PlaylistManager.extra.FILENAME");
                // Saves the static playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, playlistFile);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while an earlier intent is still being handled; the CANCEL intent is still passed to super
     * and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy, where pending or running
                // work is cancelled again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

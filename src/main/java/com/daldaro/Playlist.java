/*
 * Keeps one screen's tracks together with the current index, play modes, player state and saved
 * position, and moves through them. moveToNext and moveToPrevious both go through move, which
 * steps within sequence(): either 0..size-1 or the shuffle order, which is rebuilt lazily when its
 * length no longer matches the items. PlaylistExpander builds a playlist from parallel resource
 * arrays. PlaylistLoader writes a playlist as a single JSON object and reads it back, and the
 * loader-taking constructor turns that JSON into a Playlist. Both helpers keep a volatile state so
 * another thread can cancel their work.
 */
package com.daldaro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen with the current track, the play modes and the shuffle order.
 * A bundled playlist's id is its asset folder.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * AUTOMATIC moves on to the next track when one ends; MANUAL stops there.
     */
    public enum AdvanceMode {AUTOMATIC, MANUAL}

    /**
     * Who requested a move: MANUAL always wraps past the ends, while AUTOMATIC, used when a track
     * ends, follows repeatMode.
     */
    public enum MoveReason {MANUAL, AUTOMATIC}

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Compared by isSame. The expander sets both id and folder to its path.
     */
    String id;
    String name;
    String folder;
    String sourcePath;
    String sourceUrl;
    String ownerClassName;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes used in SHUFFLE mode. It stays null until first needed and is
     * rebuilt by sequence when its length stops matching the items.
     */
    ArrayList<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Holds an AdvanceMode despite its name, and is saved and loaded under the key playbackMode.
     */
    AdvanceMode playbackMode = AdvanceMode.AUTOMATIC;
    /**
     * Not checked against items, so it may be out of range, in which case getCurrentItem returns
     * null.
     */
    int currentTrack;
    /**
     * Only copied in and out here, by the expander and by the JSON reader and writer.
     */
    int playbackPosition;
    AudioService.State playerState = AudioService.State.Stopped;

    Playlist() {
    }

    /**
     * Rebuilds a playlist from the JSON that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        // Missing required keys (the modes, currentTrack, playbackPosition, playerState, items and
        // each item's type) throw JSONException, and unknown enum names throw
        // IllegalArgumentException. Both become IOException, so a partly built playlist is never
        // returned.
        try {
            // Needs a loader whose read finished, since json is only set by read.
            JSONObject json = loader.json;
            // optString with a null fallback turns keys that the writer left out for null values
            // back into null.
            id = json.optString("id", null);
            name = json.optString("name", null);
            folder = json.optString("folder", null);
            ownerClassName = json.optString("owner", null);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playbackMode = AdvanceMode.valueOf(json.getString("playbackMode"));
            currentTrack = json.getInt("currentTrack");
            playbackPosition = json.getInt("playbackPosition");
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray tracks = json.getJSONArray("items");
            for (int n = 0; n < tracks.length(); n++) {
                JSONObject t = tracks.getJSONObject(n);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            // Optional: it is absent for playlists saved without a shuffle order, which leaves
            // shuffleOrder null until sequence needs it.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int n = 0; n < order.length(); n++) shuffleOrder.add(order.getInt(n));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid playlist: " + e.getMessage(), e);
        }
    }

    static boolean isExpandable(Context context) {
        // The value comes from a boolean resource, so it can differ by resource qualifier.
        return context.getResources().getBoolean(R.bool.Audio103782_playlist_expandable);
    }

    /**
     * Playlists need no preparation before they are compared.
     */
    static void prepare() {
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    int getCurrentIndex() {
        return currentTrack;
    }

    void setCurrentIndex(int index) {
        // No range check here; getCurrentItem returns null for an invalid index, and move starts
        // from the first entry of the order.
        currentTrack = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentTrack;
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * Same playlist, maybe another copy: same id.
     */
    boolean isSame(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int n = 0; n < size(); n++) shuffleOrder.add(n);
        // Collections.shuffle uses a new source of randomness on each call, so every call gives a
        // fresh permutation of 0..size-1.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track: at a track's end ONE_TRACK stays on it, and past the last one only
     * ALL_TRACKS (or a manual move) starts over. Returns false when there is no next track.
     */
    boolean moveToNext(MoveReason reason) {
        if (size() == 0) return false;
        // ONE_TRACK only repeats on automatic moves with a valid current track; a manual next
        // still advances.
        if (reason == MoveReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return true;
        }
        // Example with three tracks in order and current index 2: AUTOMATIC with repeat OFF
        // returns false and keeps 2, while ALL_TRACKS or a MANUAL move wraps to 0.
        return move(1, reason == MoveReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    boolean moveToPrevious() {
        // Always wraps, so moving back from the first track of the order goes to the last.
        return size() != 0 && move(-1, true);
    }

    private boolean move(int step, boolean wrap) {
        List<Integer> order = sequence();
        // indexOf gives -1 when currentTrack is not in the order, so a forward move from an
        // invalid index lands on the order's first entry.
        int position = order.indexOf(currentTrack) + step;
        if (position < 0 || position >= order.size()) {
            if (!wrap) return false;
            // Adding the size once maps -1 to the last position and size to 0. The shown callers
            // only step by 1 and -1, so adding once is enough for a valid current index.
            position = (position + order.size()) % order.size();
        }
        currentTrack = order.get(position);
        return true;
    }

    private List<Integer> sequence() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilds when the number of items changed since the order was made, for example a
            // saved order of four entries for five items.
            if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
            return shuffleOrder;
        }
        // The sequential order is built anew on every call as 0..size-1.
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < size(); n++) order.add(n);
        return order;
    }

    /**
     * Builds a playlist from the resource arrays of a screen: file names, titles, descriptions
     * and track type names, one entry per track.
     */
    public static class PlaylistExpander {
        public enum ExpandState {PENDING, RUNNING, EXPANDED, CANCELLED}

        /**
         * Marked volatile so that a cancel() from another thread is seen by the loop in setTracks
         * and by expand.
         */
        volatile ExpandState state = ExpandState.PENDING;
        String path;
        String name;
        String ownerClassName;
        AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentTrack;
        int playbackPosition;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * Leaves path and name null, so a playlist built from this expander has a null id and
         * folder.
         */
        PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /**
         * The arrays are read in parallel up to files.length, so the other three must be at least
         * that long. A type name unknown to AudioItem.Type makes valueOf throw.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // Stops between entries once cancelled, keeping the items added so far.
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                items.add(new AudioItem(files[n], titles[n], descriptions[n], AudioItem.Type.valueOf(types[n])));
            }
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            // A cancel during setTracks leaves the state at CANCELLED instead of EXPANDED.
            if (!isCancelled()) state = ExpandState.EXPANDED;
            return this;
        }

        Playlist toPlaylist() {
            return build();
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.id = path;
            p.folder = path;
            p.name = name;
            p.ownerClassName = ownerClassName;
            // Copies the list, so a later setTracks on this expander does not change a playlist
            // already built.
            p.items = new ArrayList<>(items);
            p.playbackMode = advanceMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.currentTrack = currentTrack;
            p.playbackPosition = playbackPosition;
            // A shuffled playlist gets a new random order on every build.
            if (shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
            return p;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads a playlist saved as JSON in the app's files, or writes one.
     */
    public static class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Marked volatile for cross-thread cancellation, as in the expander. The loader has no
         * cancel method, so whoever cancels sets this field.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Set by read from the file; write stamps the current time instead.
         */
        long savedTimeMillis;
        JSONObject json;
        /**
         * The playlist that write serializes. The no-argument constructor leaves it null, so that
         * loader only reads.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it can't be
         * read as a playlist.
         */
        void read(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files directory, and the stream is closed
            // even when reading fails.
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // Checks for cancellation between buffers.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
            }
            // A cancelled read returns quietly with json unset and state CANCELLED, discarding the
            // bytes read so far.
            if (isCancelled()) return;
            try {
                json = new JSONObject(new String(bytes.toByteArray(), UTF8));
                // A file without savedTime is rejected in the same way as malformed JSON, with
                // state FAILED.
                savedTimeMillis = json.getLong("savedTime");
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Invalid playlist file " + fileName, e);
            }
        }

        /**
         * Writes the playlist as one UTF-8 JSON object with no length prefix, which is exactly
         * what read parses back.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The keys mirror what Playlist(PlaylistLoader, Context) reads. put with a null
                // value leaves the key out, which the reader maps back to null.
                json.put("savedTime", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("owner", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playbackMode", playlist.playbackMode.name());
                json.put("currentTrack", playlist.currentTrack);
                json.put("playbackPosition", playlist.playbackPosition);
                json.put("playerState", playlist.playerState.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("items", tracks);
                // Without a shuffle order the key is left out, so loading leaves shuffleOrder
                // null.
                if (playlist.shuffleOrder != null) json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                out.write(json.toString().getBytes(UTF8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}

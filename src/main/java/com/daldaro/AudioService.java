/*
 * Owns at most one MediaPlayer and drives it from start intents: PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT, each with the com.daldaro.audio.action. prefix. A PLAY for another playlist fires that
 * request's load PendingIntent and waits. The playlist then returns through the static
 * onPlaylistLoaded or onPlaylistExpanded, which reach the running service through the static
 * instance on the main thread. Each play builds a new player, picks a source, prepares
 * asynchronously and starts in onPrepared; at a track's end the playlist may advance. Every state
 * change is copied into the playlist's playerState and broadcast locally.
 */
package com.daldaro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands over, with MediaPlayer: a bundled asset from the
 * playlist's folder, a downloaded copy from the audio cache, or else the track's URL as a stream.
 * Every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.daldaro.audio.action.";
    /**
     * Set in onCreate, and cleared in onDestroy only if it still points at this service. When
     * takeOver sees null, no service is running.
     */
    private static AudioService instance;

    /**
     * Sent as PLAYER_TYPE with every STATE_CHANGED broadcast.
     */
    int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only while the current track plays from its URL rather than from an asset or a cached
     * copy.
     */
    private boolean streaming;
    private boolean resumePending;
    /** A playlist that a PLAY intent asked for and that is being loaded, with its track. */
    private String pendingPlaylistId;
    /**
     * The PLAY intent's TRACK_INDEX, or -1 when it had none. It is passed to play() once the
     * pending playlist arrives.
     */
    private int pendingTrack;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null, and it matches no branch because equals is called
        // on the constant.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.daldaro.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.daldaro.extra.PLAYLIST_ID");
            // A new id while a different playlist is held, or any id while none is held, means the
            // tracks must be loaded first.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have it loaded and play the track once it arrives
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                // Without a load intent the wait stays set, so the track plays only if that
                // playlist arrives by some other call.
                PendingIntent loadIntent = intent.getParcelableExtra("com.daldaro.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent drops the wait, so a later delivery of that
                        // playlist does not start playback.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == State.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index))) {
                // Paused with no index, or with the current one, continues the same player instead
                // of restarting the track.
                resume();
            } else if (playlist != null) {
                // -1 restarts the current track from the start. With no playlist held and no id
                // given, PLAY does nothing.
                play(index == -1 ? playlist.getCurrentIndex() : index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a Playing player is paused; while Preparing or Stopped the intent has no
            // effect.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The selection moves even while stopped; playOrSelect then only broadcasts the
            // change.
            if (playlist != null && playlist.moveToPrevious()) playOrSelect();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL)) playOrSelect();
        }
        // With START_NOT_STICKY the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    static void onPlaylistLoaded(Playlist loaded) {
        takeOver(loaded);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * On the main thread: the running service plays a playlist it was waiting for, or takes over
     * a new copy of the one it holds, keeping its current track. An empty playlist is not taken
     * over.
     */
    private static void takeOver(final Playlist p) {
        // Posting to the main looper means the service's fields are changed on the main thread, as
        // in onStartCommand, whichever thread calls in.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || p == null || p.size() == 0) return;
                // The wait is cleared before playing, so a later delivery with the same id does
                // not restart playback.
                if (p.id != null && p.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(p);
                    service.play(service.pendingTrack);
                } else if (p != service.playlist && p.isSame(service.playlist)) {
                    // A new copy of the held playlist gets the held one's current index, so the
                    // playing track stays selected. The player is left untouched.
                    p.setCurrentIndex(service.playlist.getCurrentIndex());
                    service.setPlaylist(p);
                }
            }
        });
    }

    private void play(int index) {
        // An invalid index, or no playlist, leaves the current player and state as they are.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The old player is released before a new one is built, so only one MediaPlayer is ever
        // held.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The source order is a bundled asset first, then a copy from AudioCacheService, then
            // streaming the URL.
            String cached = AudioCacheService.getCachedCopy(item.uri);
            streaming = false;
            if (item.isAsset()) {
                // An asset may sit inside the APK, so its offset and length pick out the track's
                // bytes. MediaPlayer lets the caller close the descriptor once setDataSource
                // returns.
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing and the track change are broadcast before prepareAsync, so listeners show
            // the new title while it loads.
            setState(State.Preparing);
            broadcast(new Intent("com.daldaro.broadcast.TRACK_CHANGED"));
            broadcast(new Intent("com.daldaro.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.daldaro.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source stops playback and broadcasts ERROR with the
            // track title.
            fail();
        }
    }

    /**
     * Plays the playlist's current track, or while stopped only tells that the selection moved.
     */
    private void playOrSelect() {
        // Re-sending Stopped lets listeners show the newly selected track without playing it.
        if (isStopped()) setState(State.Stopped);
        else play(playlist.getCurrentIndex());
    }

    private void resume() {
        // This is reached only while Paused, so the held player is already prepared.
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void fail() {
        // stop() runs first, so STATE_CHANGED with Stopped goes out before ERROR.
        stop();
        broadcast(new Intent("com.daldaro.broadcast.ERROR")
                .putExtra("com.daldaro.extra.ERROR_MESSAGE", getString(R.string.error_playing, getNowPlayingText())));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Keeps the playlist's playerState equal to state, as setPlaylist does for a playlist
        // newly handed over.
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent("com.daldaro.broadcast.STATE_CHANGED")
                .putExtra("com.daldaro.extra.STATE", newState.name())
                .putExtra("com.daldaro.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Only receivers whose filter lists CATEGORY_DEFAULT get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        // Playback starts only once asynchronous preparation has finished.
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Events from a player that has since been replaced are dropped by this comparison, here
        // and in onPrepared and onError.
        if (mp != player) return;
        // At a track's end the playlist moves on as its repeat and shuffle modes say
        if (playlist != null && playlist.playbackMode == Playlist.AdvanceMode.AUTOMATIC
                && playlist.moveToNext(Playlist.MoveReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            // Any mode other than AUTOMATIC, or a move that moveToNext refuses, stops playback and
            // releases the player.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist handed over carries this service's player state, not the one it was saved with. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) playlist.playerState = state;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isStreaming() {
        return streaming;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    int getCurrentPosition() {
        // Returns -1 while Stopped or Preparing, when there is no ready player to ask.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (!isPrepared()) return;
        // The POSITION_CHANGED broadcast carries the requested position, not one read back from
        // the player.
        player.seekTo(position);
        broadcast(new Intent("com.daldaro.broadcast.POSITION_CHANGED")
                .putExtra("com.daldaro.extra.SEEK_POSITION", position));
    }

    void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    Playlist.RepeatMode getRepeatMode() {
        // These defaults apply when no playlist is held; setRepeatMode then changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is the answer when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}

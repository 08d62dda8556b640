/*
 * Runs one audio playlist screen: a track list with player controls that binds to a playback
 * service (AudioService) and a cache service (AudioCacheService), and reacts to local broadcasts
 * from them and from Audio103782_PlaylistManager. The playlist is built from resource arrays here,
 * or, when Playlist.isExpandable is true, loaded or expanded by the manager service. The manager
 * hands the result back through its static getLoadedPlaylist plus a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. It is then stored in the playlist field, given to the
 * TrackListAdapter and synced into the playback service. Playback commands go to the service as
 * intents, and its STATE_CHANGED, POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts drive
 * the seek bar, time texts and title. onStart binds both services and registers the receivers, and
 * onStop undoes both. Repeat and shuffle choices live in the shared preferences file
 * "com.daldaro.AudioActivity".
 */
package com.daldaro;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player buttons and its own track click and track
 * menu listener; refreshAdapter passes this three times when it creates the TrackListAdapter, so
 * row taps arrive in onTrackSelected and row long-presses in onCreateTrackContextMenu.
 */
public class Audio103782 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    /**
     * Set ringtone broadcast receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daldaro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.daldaro.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playlist manager broadcast receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for five manager actions; PLAYLIST_SAVED is among them but matches
         * no branch below. Each handled branch runs on the main thread, so it can touch views and
         * the playlist field directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daldaro.Audio103782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards playlist
                // already points at the new object. It is true when the service holds no playlist
                // or holds one that isSame as the old screen playlist; in that case the service is
                // given the new playlist at the end of the branch. If the service is busy with
                // another screen's playlist, the flag is false and that playlist is left alone.
                boolean needsConnection = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist)));
                // Merge the loaded playlist with the current repeat and shuffle options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is passed through a static on the manager rather than inside
                // the intent; a null result leaves the screen unchanged.
                Playlist p = Audio103782_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh so the service's current
                    // track index is carried over into the new playlist first; it only hands the
                    // playlist over when the service's playlist matches it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the merged playlist straight back through the manager, so the stored
                    // copy carries the current repeat and shuffle modes.
                    savePlaylist();
                    if (needsConnection) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Update progress indicators
                    updatePlaybackUi();
                    // A paused player for this playlist makes the current time blink, the same as
                    // in the Paused state broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.daldaro.Audio103782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved copy, so the playlist is rebuilt from the
                // resource arrays; that answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.daldaro.Audio103782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for PLAYLIST_LOADED, but without savePlaylist or updatePlaybackUi;
                // expandPlaylist already asks the manager to save after expanding through
                // SAVE_AFTER_EXPANDING.
                boolean needsConnection = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist)));
                // Merge the expanded playlist with the current repeat and shuffle options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio103782_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsConnection) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Stop expand animation
                stopRefreshAnimation();
            } else if ("com.daldaro.Audio103782.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is registered for but needs no handling.
                String statusId = intent.getStringExtra("com.daldaro.PlaylistManager.extra.STATUS");
                // The status extra holds an enum constant name; valueOf throws
                // IllegalArgumentException for a name that PlaylistStatus lacks, so the manager
                // must send exact names.
                if (statusId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expansion errors stop the spinner, since only expansion starts it;
                        // save and load errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Audio cache service broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Audio service broadcast receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the playback service's broadcasts; all handling below applies
         * only when this screen's playlist is the one the service holds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Make sure this broadcast is for OUR playlist
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.daldaro.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.daldaro.extra.STATE");
                // The state extra must hold an AudioService.State name: Enum.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                switch (AudioService.State.valueOf(stateName)) {
                    // A new track is loading: the title comes from the service, the blink stops
                    // and position and time are reset to 0 and "0:00" before any position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlaybackUi sets max, position and total time and posts the
                        // one-second progressUpdater; stopProgressUpdates here only cancels the
                        // pause blink and makes the time visible again.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the current time view blinks through blinkTimer until the
                        // next state change calls stopProgressUpdates.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change so anything the adapter draws from
                // playback state follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.daldaro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing; the same value feeds both the
                    // seek bar and the formatted current time.
                    int newPosition = intent.getIntExtra("com.daldaro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeUtils.formatTime(newPosition));
                }
            } else if ("com.daldaro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.daldaro.extra.NOW_PLAYING_TEXT");
                // A non-empty text is shown, except that a stopped player with a real title gets a
                // blank one; a null or empty text becomes the no_track placeholder. For example,
                // an empty extra while stopped shows no_track rather than a blank line.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // A stopped player keeps its title cleared
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.daldaro.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title slot; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.daldaro.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URL status with the files on storage
     * and with what the playback service is doing, returning a Boolean that says whether anything
     * changed. owner must be set before execute, because doInBackground reads every field through
     * it; cacheConnection does this on each cache connect and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio103782 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Storage state is read once per run, so a mount change during the loop is not
                // noticed until the next run.
                String extStorageState = Environment.getExternalStorageState();
                // Read-write or read-only mounted storage is enough to read cached files.
                boolean canReadCache = Environment.MEDIA_MOUNTED.equals(extStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                // Queued downloads are retried only when ConnectivityUtil reports a connection.
                boolean canDownload = ConnectivityUtil.isConnected();
                // With a bound playback service the pass also fixes playing, streaming and paused
                // statuses and retries queued downloads; without one, the loop further down only
                // checks downloaded files.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    // When the service plays another playlist, AudioItem.empty() takes the current
                    // item's place and no row is treated as now playing.
                    if (isCurrentPlaylist)
                        nowPlaying = owner.audioService.getCurrentItem();
                    else
                        nowPlaying = AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying;
                            // URIs are compared after AudioItem.normalizeUri and without regard to
                            // case, so two spellings that differ only in letter case still count
                            // as the now-playing track; a null URI on either side means no match.
                            if (nowPlaying != null && item.uri != null && nowPlaying.uri != null) {
                                isNowPlaying = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri));
                            } else {
                                isNowPlaying = false;
                            }
                            // Does the cache have this item?
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem ci = owner.audioCacheService.getItem(url);
                                // A local item whose file cannot be read, because storage is
                                // unmounted or the file is gone, is marked not downloaded.
                                if (ci.isLocal) {
                                    if (!(canReadCache && owner.cacheFileExists(ci.localPath))) {
                                        // The file can't be used, so clear it
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canReadCache && owner.cacheFileExists(ci.localPath)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        // The downloaded file is gone, so clear status
                                        owner.audioCacheService.setItem(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = ci.status;
                                // QUEUED items are retried only when a connection exists and the
                                // item is cacheable and not a live stream, the same test the
                                // context menu uses for its download entries.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // Retry queued downloads now that we can download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isNowPlaying)) {
                                    // It's not actually playing or streaming
                                    owner.audioCacheService.setItem(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current item the status follows the service: playing gives
                            // STREAMING or PLAYING by isStreaming, paused gives PAUSED, and any
                            // other state skips the item without marking a change.
                            if (isCurrentPlaylist && isNowPlaying) {
                                // Keep the now playing item's status in sync with the audio service
                                CacheItem.CacheStatus newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                owner.audioCacheService.setItem(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service-less pass: local items with a readable file are skipped, and local
                    // items without one are marked not downloaded. Non-local items are only
                    // touched when DOWNLOADED, becoming downloaded or NONE by whether the file
                    // exists. Every tracked item that reaches the end of the body sets changed.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem ci = owner.audioCacheService.getItem(url);
                                if (ci.isLocal) {
                                    if (canReadCache && owner.cacheFileExists(ci.localPath)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (ci.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && owner.cacheFileExists(ci.localPath)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItem(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to Boolean and handed to onPostExecute on the main thread.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            // doInBackground returns a boxed boolean, so this cast and the unboxing below cannot
            // meet a null.
            Boolean result = (Boolean) value;
            // Update list to reflect any changes
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dialog id for the finished track info dialog, selected in onCreateDialog and filled in
     * onPrepareDialog.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Dialog id for the indeterminate progress dialog shown while track metadata is fetched;
     * preparing it starts the fetch.
     */
    static final int DIALOG_GET_TRACK_METADATA = 3;

    /**
     * Starting value for primaryColor and secondaryColor until applyThemeColors assigns real
     * colors.
     */
    private static final int COLOR_NOT_SET = -536870913;

    private static boolean enabled = true;
    /**
     * Static and shared by all instances; isParentReachable asks it whether the current theme is
     * "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private int toolbarColor;
    /**
     * Mirror of the title text set by setTrackTitle; several methods compare it with the no_track
     * string to tell the placeholder from a real title, and it is saved in the instance state.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One task per cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated layout of the track info dialog, kept so onPrepareDialog can fill its fields
     * and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, restored by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Dialog content for the track info sections; each is saved and restored through the instance
     * state so a rotation keeps the dialog's text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; it survives rotation as a parcelable, and
     * onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled in onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewMetadata compares a stream URL with this value; it is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastMetadataHtml;
    /**
     * Chooses between manager loading and expansion and building from resources in onCreate; it
     * also gates playlist saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected start track 0 and then clear it.
     */
    private boolean refreshPending;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null before the menu exists and when needRefreshAction removes it,
     * in which case the spinner start is deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the menu existed, so onCreateOptionsMenu can start
     * it; also saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is on screen; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist; after onServiceConnected finds a matching playlist in the service,
     * this field points to the service's own object, so index changes are shared.
     */
    private Playlist playlist;
    private CacheController cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 if absent; share text falls
     * back to the title found at this index.
     */
    int activityClassIndex = -1;
    /**
     * Pending set-as request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The same codes
     * are used as permission request codes and as context menu group ids.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, holds the track index of the pending set-as request, or -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerPreference = PlayerMode.STREAM;
    /**
     * One Toast is reused by showToast, its text replaced before each show.
     */
    private Toast toast = null;
    private int primaryColor = COLOR_NOT_SET;
    private int secondaryColor = COLOR_NOT_SET;
    /**
     * audioBound is true between connect and disconnect; bindRequested is true from bindService
     * until onStop. Together they keep onStart and playTrack from binding twice.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the set-as, share and share-menu entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase toggled by blinkTimer; it drives the current time view, not the title.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to touch dialogs there.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once,
     * either on service connect or in refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // The binder carries a reference to the service; serviceRef.get() may yield null,
            // which the following code guards against.
            LocalBinder binder = (LocalBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            // Update our UI
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // Make sure our audio service has the playlist we think is loaded
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service playlist that isSame as ours is adopted as our own object,
                // and the adapter switches to it. A non-empty one from another screen is left
                // playing untouched.
                if (p != null && p.size() != 0) {
                    if (playlist.isSame(p)) {
                        // Sync up our playlist with the one the service has
                        playlist = p;
                        audioService.playerType = 0;
                        audioService.setResumePending(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                } else {
                    // The service has no playlist; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePending(false);
                }
                // A requested autoplay wins over a pending refresh. For example, an intent
                // carrying AutoPlayTrack 3 plays index 3 here, and the reset to -1 stops a later
                // reconnect from playing it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            LocalBinder binder = (LocalBinder) serviceBinder;
            // The cache service reference is fetched the same way as the playback service's.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Load cache map for main cache file
            AudioCacheService cacheSvc = audioCacheService;
            final String MAIN_CACHE_FILE = "audio_cache.dat";
            if (MAIN_CACHE_FILE.length() > 0) {
                // With a map already loaded, the service is switched to the main file only if it
                // is on another one. An unnamed current map is adopted as the main file (second
                // argument true). A named one is registered and saved before switching with false.
                // With no map loaded, the main file is simply opened.
                if (cacheSvc.cacheMap != null) {
                    // Save the current file before switching to the main one
                    if (!MAIN_CACHE_FILE.equals(cacheSvc.currentFileName)) {
                        if (cacheSvc.currentFileName == null || cacheSvc.currentFileName.length() <= 0) {
                            cacheSvc.setCurrentFile(MAIN_CACHE_FILE, true);
                        } else {
                            AudioCacheService.registerCache(cacheSvc.currentFileName, cacheSvc.cacheMap);
                            cacheSvc.saveFile(cacheSvc.currentFileName);
                            cacheSvc.setCurrentFile(MAIN_CACHE_FILE, false);
                        }
                    }
                } else {
                    cacheSvc.setCurrentFile(MAIN_CACHE_FILE, false);
                }
            }
            // Merge the activity cache file into the main one, if it exists
            cacheSvc = audioCacheService;
            final String SCREEN_CACHE_FILE = "Audio103782_cache.dat";
            // The per-screen cache file is merged into the main one and deleted by
            // AudioCacheLoader. That happens unless the service has recorded it as not found, or
            // it is already the current file.
            if (SCREEN_CACHE_FILE.length() > 0 && !AudioCacheService.wasNotFound(cacheSvc, SCREEN_CACHE_FILE)
                    && !SCREEN_CACHE_FILE.equals(cacheSvc.currentFileName)) {
                Intent intent = new Intent(cacheSvc, AudioCacheLoader.class);
                intent.putExtra("com.daldaro.extra.FILENAME", SCREEN_CACHE_FILE);
                intent.putExtra("com.daldaro.extra.MERGE_AND_DELETE", true);
                cacheSvc.startService(intent);
            }
            // A fresh sync task on every cache connect; owner is set before execute because
            // doInBackground reads everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio103782.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private IntervalTimer blinkTimer = new IntervalTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the time view's visibility: the first tick, with titleBlinkOn
                // false, hides it and sets the flag, and the next shows it again.
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while playing; it stops re-posting itself as soon as
     * isPlaying is false or seekBar is null, which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means none is known; the text then reads "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeUtils.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Wires the player controls and the list, restores dialog and refresh state, reads the
     * autoplay request, and then either asks the manager for the playlist or builds it from
     * resources. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio103782_activity_title);
        // The player controls are inflated into the stub, keeping the inflated layout's own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden instead.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already set, and each gets this activity as its click
        // listener; missing buttons are skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // The layout manager is stored so refreshAdapter can scroll to the saved row and
        // savePlaybackState can read the first visible one.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Find our position among the app's activities
        if (activityClassIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {
                if (name.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            activityClassIndex = index;
        }
        // Check if we are coming back from a saved instance state
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The dialog fields are only read back here; onRestoreInstanceState adds nothing.
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // The title text is restored right away so the old title stays visible until the
            // service connects.
            if (statusText != null) setTrackTitle(statusText);
            // Restore refresh indicators
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        // Check if we are being called to play a particular track
        Intent intent = getIntent();
        if (intent != null) {
            // Absent extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPending = false;
        // Check if playlist is currently loading
        if (!Audio103782_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, that is 24 hours, but 0 when the info dialog was
                // showing or a fetch was pending.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // The playlist is never updated programmatically, so build it here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path is used by expandPlaylist, so both ways of building the playlist
                // describe the same source.
                expander.path = "Audio103782/playlist_552085_477809_103782";
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDED;
                Resources resources = getResources();
                // Files, titles, descriptions and types are passed in the same order as the
                // resource ids expandPlaylist sends to the manager.
                expander.setTracks(resources.getStringArray(R.array.Audio103782_track_files),
                        resources.getStringArray(R.array.Audio103782_track_titles),
                        resources.getStringArray(R.array.Audio103782_track_descriptions),
                        resources.getStringArray(R.array.Audio103782_track_types));
                expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // refreshAdapter creates the adapter on this first call and scrolls to the saved
                // row.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch with a load already under way, the expandability flags are
                // recomputed here because the bundle could not supply them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio103782_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Enable hardware volume controls for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // Initialize colors
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A parent is reachable only under the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio103782_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, scrolls to the saved row,
     * and then may start playback once both playlist and service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore list index
            int listIndex = prefs.getInt("listIndex", 0);
            // The row index comes from this activity's private preferences, written by
            // savePlaybackState; it defaults to 0.
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another screen's
                // playlist. A service paused on this playlist or playing anything is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay request is consumed even when the test above did not play it.
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh, this returns before refreshPending would be cleared.
                if (!refreshPending) return;
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Starts playback of the given track.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(track) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.daldaro.extra.TRACK_INDEX", track);
            startService(intent);
            // Nulling trackTitleView makes updatePlaybackUi fetch the title from the service
            // again, since it refreshes the title whenever this view is null.
            trackTitleView = null;
            // Before the first connection, the play intent itself is used to bind;
            // onServiceConnected then updates the UI, so this returns early.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The static handoff must happen before startService, because the manager reads the playlist
     * from getLoadedPlaylist rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.daldaro.Audio103782.PlaylistManager.action.SAVE", null, this,
                Audio103782_PlaylistManager.class);
        intent.putExtra("com.daldaro.PlaylistManager.extra.FILENAME", "Audio103782_playlist.json");
        // The playlist is handed to the service through the manager, not as an extra
        Audio103782_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit is passed on
     * unchanged.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.daldaro.Audio103782.PlaylistManager.action.LOAD", null, this,
                Audio103782_PlaylistManager.class);
        intent.putExtra("com.daldaro.PlaylistManager.extra.FILENAME", "Audio103782_playlist.json");
        intent.putExtra("com.daldaro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with an expander that has the path and modes but no tracks, sends the four
     * resource array ids and asks it to save the result afterwards. It then starts the refresh
     * spinner, which the EXPANDED or error broadcast stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.daldaro.Audio103782.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio103782_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio103782/playlist_552085_477809_103782";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is handed to the service through the manager, not as an extra
        Audio103782_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.daldaro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103782_track_files);
        intent.putExtra("com.daldaro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103782_track_titles);
        intent.putExtra("com.daldaro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103782_track_descriptions);
        intent.putExtra("com.daldaro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103782_track_types);
        intent.putExtra("com.daldaro.PlaylistManager.extra.FILENAME", "Audio103782_playlist.json");
        intent.putExtra("com.daldaro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Saves the list position and playback details.
     */
    protected void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is private to this activity and holds
     * only the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.daldaro.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is read from preferences with OFF as default, so a stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist, the service and OFF are consulted
     * only if no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode under the key "PLAYLIST_MODE", with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The mode reaches the service, the playlist, the indicator and preferences in that order. A
     * null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Our playlist is reshuffled when SHUFFLE is chosen. The service's playlist then gets a copy
     * of that order if its item count matches or it is empty; otherwise it shuffles on its own.
     * For example, 10 items on both sides share one order, while 10 against 12 shuffle separately.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Rebuild shuffle sequence as necessary when changing mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Use the same shuffle order as our playlist when possible
                boolean sequenceCopied = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (p.items == null || p.items.size() == 0 || playlist.shuffleOrder.size() == p.items.size()) {
                        // A new ArrayList is made so the two playlists never share one order list.
                        p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        sequenceCopied = true;
                    }
                }
                if (!sequenceCopied) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The comparison uses the playlist field, not the argument; the broadcast handlers
                // assign the field first, so both are the same object there.
                Playlist p = playlist;
                boolean same = true;
                if (p != current) {
                    if (p != null) {
                        // Two distinct objects count as the same only if every listed field is
                        // equal.
                        if (!ObjectUtils.equal(current.sourcePath, p.sourcePath) || !ObjectUtils.equal(current.id, p.id)
                                || !ObjectUtils.equal(current.sourceUrl, p.sourceUrl) || !ObjectUtils.equal(current.folder, p.folder)
                                || !ObjectUtils.equal(current.shuffleMode, p.shuffleMode) || !ObjectUtils.equal(current.playbackMode, p.playbackMode)
                                || !ObjectUtils.equal(current.repeatMode, p.repeatMode) || !ObjectUtils.equal(current.ownerClassName, p.ownerClassName)
                                || !ObjectUtils.equal(current.items, p.items) || !ObjectUtils.equal(current.shuffleOrder, p.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A differing playlist that is not isSame as the service's is not handed over,
                    // so another screen's playback continues.
                    if (!current.isSame(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept if that item is the one playing. Otherwise the
                    // new playlist is searched first with equals, then by URI ignoring case. For
                    // example, a playing item whose URI equals that of item 4 of the new list
                    // makes 4 the index.
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        index = -1;
                        if (nowPlaying != null) {
                            // Look for the same item first, then for one with the same URI
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (nowPlaying.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = nowPlaying.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Nothing found leaves -1, which is not a valid index, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, when the playlists are equal, or after
            // reindexing; the service then switches to the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    public final void onTrackSelected(int listIndex) {
        // Negative positions are ignored.
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null) {
                menu.add(14, listIndex, Menu.NONE, R.string.audio_context_menu_play);
                menu.add(16, listIndex, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, listIndex, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_play_from_start);
                // Offline play and download are offered only for cacheable items that are not live
                // streams.
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    menu.add(11, listIndex, Menu.NONE, R.string.audio_context_menu_play_offline);
                    menu.add(12, listIndex, Menu.NONE, R.string.audio_context_menu_download);
                }
                menu.add(13, listIndex, Menu.NONE, R.string.audio_context_menu_stop_caching);
                menu.add(19, listIndex, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
            }
        }
    }

    /**
     * Called from task callbacks, possibly off the main thread, so all dialog work is posted to
     * handler. The pending task and item are cleared first, so a rotation afterwards does not
     * start the fetch again.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clear pending task and item
        pendingTask = null;
        pendingItem = null;
        // Update and show dialog on UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove progress dialog first
                    removeDialog(DIALOG_GET_TRACK_METADATA);
                    String EOL = System.getProperty("line.separator");
                    String info;
                    // Missing metadata and the shared empty instance, compared by identity, both
                    // give a title-only dialog.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // A non-empty song title is added below the track title after a blank
                        // line: a station titled "Radio" with song "Song" reads "Radio", an empty
                        // line, then "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + EOL + EOL + metadata.getSongTitle() : item.title;
                        // A non-zero serverStatus reads as online; the listener and bitrate lines
                        // follow, one per line.
                        String status = getString(metadata.serverStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        info = status + EOL + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                EOL + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                EOL + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                EOL + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Metadata not available
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are emptied so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Now we can show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    void showTrackInfo(AudioItem item, TagInfo tagInfo) {
        // The cast throws ClassCastException unless the object is a StreamMetadata.
        showTrackInfo(item, (StreamMetadata) tagInfo);
    }

    static void clearTrackInfo(Audio103782 owner) {
        // All six text fields are cleared; the scroll position is left as it is.
        owner.trackInfoTitle = null;
        owner.trackInfoArtist = null;
        owner.trackInfoAlbum = null;
        owner.trackInfoYear = null;
        owner.trackInfoShoutcast = null;
        owner.trackInfoDescription = null;
    }

    /**
     * The fetch is over: its task and item are dropped and the dialog opens at its top.
     */
    static void prepareTrackInfo(Audio103782 owner) {
        // Only the references are dropped; the task itself is not cancelled here.
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
    }

    /**
     * Shows the title in an info dialog that is already built; showDialog fills in the rest.
     */
    static void updateTrackInfoViews(Audio103782 owner) {
        // Does nothing before onCreateDialog has inflated trackInfoView.
        TextView titleText = owner.trackInfoView != null ? owner.trackInfoView.findViewById(R.id.title_text) : null;
        if (titleText != null) titleText.setText(owner.trackInfoTitle);
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the secondary color; SHUFFLE only
     * recolors the current icon with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save metadata-related objects we might be loading
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastMetadataHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View dialogScroller = trackInfoView.findViewById(R.id.scrollview);
            if (dialogScroller != null) {
                trackInfoScrollY = dialogScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save refresh indicators
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    requestSetAudioAs(permissionRequestCode, pendingRingtoneType);
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio103782_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerPreference = PodcastPreferences.getPlayerMode(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.daldaro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.daldaro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether binding started; that result keeps onStop from unbinding
            // a connection that never began.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldaro.broadcast.STATE_CHANGED");
            filter.addAction("com.daldaro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.daldaro.broadcast.POSITION_CHANGED");
            filter.addAction("com.daldaro.broadcast.TRACK_CHANGED");
            filter.addAction("com.daldaro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldaro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.daldaro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldaro.Audio103782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.daldaro.Audio103782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.daldaro.Audio103782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.daldaro.Audio103782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.daldaro.Audio103782.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save an expandable playlist unless it's already being saved
        if (playlistExpandable && !Audio103782_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending or active binding is released. bindRequested is reset so onStart binds again.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Stop service receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Release references
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.daldaro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.daldaro.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.moveToNext(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step with a
                // toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Prepare share menu item
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save our current playback details
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // With a prepared service, the text is the listening_to string around the title,
                // which is dropped if empty or the no_track placeholder, plus a space and the
                // item's URI if shareable. Otherwise it comes from the playlist's current item. An
                // empty result falls back to this screen's title.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the playlist's current track
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            // Setting pendingItem before showDialog matters: onPrepareDialog
                            // starts the fetch from it.
                            pendingItem = ai;
                            showDialog(DIALOG_GET_TRACK_METADATA);
                        }
                    }
                    break;
                case 1:
                    // Set-as requests first need write-settings access and then storage
                    // permission; both paths keep the code and track index pending.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestSetAudioAs(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestSetAudioAs(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestSetAudioAs(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The row's own text is shared, or the screen title when it yields
                                // nothing.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityClassIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Downloads the file and then plays it. The play intent and a service intent for
                // loading the playlist file are wrapped as PendingIntents and handed to the cache
                // service, or sent as a DOWNLOAD intent when that service is not bound.
                case 11: {
                    // Play a cached copy, downloading it first when needed
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the two
                            // PendingIntents from matching, since Android treats PendingIntents
                            // with equal request codes and matching intents as one.
                            int requestCode = RequestCodes.next();
                            final String title = audioItem.title;
                            Intent playIntent = new Intent("com.daldaro.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.daldaro.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.daldaro.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.daldaro.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.daldaro.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio103782_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.daldaro.extra.TITLE", title);
                            Intent loadIntent = Audio103782_PlaylistManager.createLoadIntent(this, "Audio103782_playlist.json");
                            playIntent.putExtra("com.daldaro.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.daldaro.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.daldaro.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.daldaro.extra.AUTOPLAY", true);
                                    intent.putExtra("com.daldaro.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.daldaro.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.daldaro.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.daldaro.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                // Only QUEUED or DOWNLOADING entries are cancelled, through FileDownloader with
                // the current time and the cache file name; other states or an unbound cache
                // service do nothing.
                case 13: {
                    // Stop caching
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            AudioCacheService svc = audioCacheService;
                            String fromUri = ai.uri;
                            if (svc.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.CacheStatus status = svc.cacheMap.getStatus(fromUri);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    intent = new Intent("com.daldaro.FileDownloader.action.CANCEL", null,
                                            svc.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.daldaro.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.daldaro.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.daldaro.extra.AUDIO_CACHE_FILENAME", svc.currentFileName);
                                    svc.startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    // Both play groups start the row through playTrack.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause and stop act only on the service's current track of this playlist;
                    // other rows are consumed without effect.
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                }
                case 18: {
                    // Play from start
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Ensure list reflects the changes we made
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    // Remove from cache
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            // Deletion goes straight to the bound cache service or, unbound, as a
                            // DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ai.uri);
                                return true;
                            }
                            intent = new Intent("com.daldaro.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.daldaro.extra.FROM_URI", ai.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_SHOW_TRACK_INFO: {
                // Dialog that presents track information
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, since onPrepareDialog fills
                // this view on every showing.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_METADATA: {
                // Progress dialog that can be cancelled with the 'Back' button
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_METADATA);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_METADATA) {
            final AudioItem item = pendingItem;
            // Without a pending item, as when the fetch finished before a rotation, the progress
            // dialog removes itself. The removal is posted so it runs after the current showDialog
            // has returned.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_METADATA);
                        }
                    });
                }
                return;
            }
            // Live streams start a StreamInfoTask unless isNewMetadata says this URL matches
            // lastMetadataHtml; in that case the dialog shows with empty metadata.
            if (item.type.isLiveStream()) {
                // Fetch stream metadata unless it's the same stream as last time
                if (isNewMetadata(item.uri)) {
                    pendingItem = item;
                    TrackInfoTask.Listener metadataRetriever = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(metadataRetriever);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, StreamMetadata.empty());
                return;
            }
            pendingItem = item;
            TrackInfoTask.Listener metadataRetriever = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(StreamMetadata metadata) {
                    showTrackInfo(item, metadata);
                }
            };
            // Assets are opened from the playlist folder: folder "music" and uri "a.mp3" give
            // "music/a.mp3", and a null or empty folder gives just "a.mp3". An IOException clears
            // the pending state and shows the dialog with empty metadata.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(metadataRetriever);
                pendingTask = assetTask;
                try {
                    String fileName = item.uri;
                    String folder = playlist.folder;
                    String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clear pending task and item
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        });
                    }
                }
                return;
            }
            // Other items are read from their URI by a FileInfoTask.
            FileInfoTask fileTask = new FileInfoTask(metadataRetriever);
            pendingTask = fileTask;
            fileTask.execute(new String[]{item.uri});
        }
    }

    /**
     * Sets the given track as ringtone, notification or alarm sound once storage permission is granted.
     */
    private void requestSetAudioAs(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio103782.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio103782.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User cancelled the dialog
                                        Audio103782.this.permissionRequestCode = -1;
                                        Audio103782.this.pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio103782.this.permissionRequestCode = -1;
                                Audio103782.this.pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
            return;
        }
        // Permission is already granted. Codes 1, 2 and 3 map to ringtone, notification and alarm.
        switch (permissionRequestCode) {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Opens the system screen for managing write-settings access; the return arrives in
     * onActivityResult with code 50, and cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.daldaro"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled the dialog
                                Audio103782.this.permissionRequestCode = -1;
                                Audio103782.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio103782.this.permissionRequestCode = -1;
                        Audio103782.this.pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Needs mounted external storage, a playlist and a valid index, and refuses live streams, and
     * ringtones on a device without a phone radio. The item, its folder and the type then go to
     * SetRingtoneService; every failure shows a toast.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a phone radio.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.daldaro.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.daldaro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.daldaro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only ringtone, notification and alarm have names. Anything else throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and its playlist isSame as this screen's; playback
        // controls and broadcasts rely on it.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings access became a separate grant in API 23; older versions have it already.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE
        // hides ringtone options.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean cacheFileExists(String path) {
        // Needs the cache service to turn the stored path into a file path; no service, a null
        // path or an empty path count as missing.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewMetadata(String streamUrl) {
        // A null URL never counts as new.
        return streamUrl != null && !streamUrl.equals(lastMetadataHtml);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, telling them apart by its which argument; the cancel
        // listener covers Back and outside touches.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created on first use and reused; empty messages are ignored.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "Title (Album, Artist, Year)" using only the parts present, then appends the URI when
     * shareable. For example, title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)". Without a title the URI alone is used. A non-empty result is wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Append album, artist and year when present
                boolean showAlbum = item.album != null && item.album.length() > 0;
                boolean showArtist = item.artist != null && item.artist.length() > 0;
                boolean showYear = item.year != null && item.year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    String trackInfo = title + " (";
                    if (showAlbum) {
                        trackInfo = trackInfo + item.album;
                        if (showArtist)
                            trackInfo = trackInfo + ", " + item.artist;
                        if (showYear)
                            trackInfo = trackInfo + ", " + item.year;
                    } else if (showArtist) {
                        trackInfo = trackInfo + item.artist;
                        if (showYear)
                            trackInfo = trackInfo + ", " + item.year;
                    } else if (showYear) {
                        trackInfo = trackInfo + item.year;
                    }
                    title = trackInfo + ")";
                }
                if (item.isUrlShareable()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string; an empty one stays empty, so callers
        // fall back to the activity title.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Updates the player colors and applies them to the player controls.
     *
     * @param color The foreground color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar theme attribute, primaryColor keeps its previous value,
        // COLOR_NOT_SET on the first call.
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.wrap(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor defaults to the primary color and is derived from the toolbar theme when
        // one is set.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrap(this, resId), primaryColor);
        // Apply colors to player buttons
        ImageView iv;
        // Buttons and texts take the primary color, shuffle and repeat indicators the secondary;
        // updateShuffleIndicator and updateRepeatIndicator later recolor the indicators per mode.
        iv = findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        // Apply colors to player views
        TextView tv;
        tv = findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);
        iv = findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    protected void startRefreshAnimation() {
        // The spinner is the refresh item's expanded action view; without the item the request is
        // stored and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't created yet; start once it is
            startProgressWhenReady = true;
        }
    }

    protected void stopRefreshAnimation() {
        // The deferred request is also cleared, so a menu created later does not start a spinner.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, time texts and play/pause buttons from the audio service.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up each time because onStop nulls it; if the layout lacks one,
        // nothing here happens.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service plays this playlist, and only a prepared
            // player supplies max, position and total time.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied when the title view is unset, no title is
                    // known or the no_track placeholder shows.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTime = TimeUtils.formatTime(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeUtils.formatTime(duration) : "0:00");
                    // Start progress updates if we are playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Dragging seeks only while this playlist
                // plays, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only seek if we're already playing this playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // We are not ready to play anything, so clear seek bar and controls
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressUpdates();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up again if onStop cleared it.
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text still reaches the
        // saved state.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and this playlist is the service's; exactly one
        // of the two buttons is visible when both exist.
        boolean actualPlaying = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (actualPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (actualPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            IntervalTimer timer = blinkTimer;
            // The running flag keeps repeated calls from posting a second blink runnable.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopProgressUpdates() {
        // Stop blinker
        if (blinkTimer != null && currentTimeView != null) {
            IntervalTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}

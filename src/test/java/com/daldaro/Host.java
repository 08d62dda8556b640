/*
 * Each test builds a Host, which clears process-wide singletons and registers the two bindable
 * services; launch then drives the activity. pump is the fake system: it delivers every queued
 * startService intent to the one cached instance of its service and idles the main looper, until a
 * condition holds or time runs out. settle is pump with a fixed condition: every IntentService's
 * worker looper is idle, no start is pending and the main looper is idle. The server is static and
 * shared, so startServer does nothing while one runs, and stopServer frees port 8765.
 */
package com.daldaro;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.daldaro.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part under Robolectric, for the start and the tests: services are created once and
 * bound or started as Android would, the MediaPlayer shadow knows every source, and the stand-in
 * server runs.
 */
final class Host {
    /**
     * Every media source reports this length, so a track ends 2000 ms after it starts and shows
     * 0:02 as its total.
     */
    static final int TRACK_MILLIS = 2000;
    private static StandInServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first use; every later bind and start reaches it.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Raised on each start that pump delivers, so onStartCommand sees a new start id each time,
     * beginning at 1.
     */
    private int startId;

    /** A new host is a new process: the app's and the support library's singletons start empty. */
    Host() throws ClassNotFoundException {
        // Nulling these static fields makes the next getInstance call or service use build fresh
        // state.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio103782_PlaylistManager.setLoadedPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Done in the constructor so both services exist and answer binds before launch creates
        // the activity.
        bindable(new Intent("com.daldaro.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    static void startServer() throws IOException {
        // The media folder is resolved against the working directory, so tests must run from the
        // project root.
        if (server == null) server = new StandInServer(8765, new File("stubs/server/media").getAbsoluteFile());
    }

    static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Robolectric lists a bound intent as started too; Android only binds it. */
    private boolean isBindIntent(Intent intent) {
        // filterEquals compares action, data, type, class and categories but not extras, so a
        // start with the same action and component as a bind intent is skipped too.
        for (Intent bound : bindIntents) if (bound.filterEquals(intent)) return true;
        return false;
    }

    /** Binding this intent reaches the one instance of its service. */
    private void bindable(Intent intent) throws ClassNotFoundException {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        bindIntents.add(intent);
        // onBind runs once here, and Robolectric hands that same binder to every later bindService
        // with an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Launches the app as the launcher does (created, started, resumed) and waits for its tracks. */
    ActivityController<Audio103782> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<Audio103782> controller = Robolectric.buildActivity(Audio103782.class, intent).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The pump result is ignored, so a launch whose playlist stays empty still returns after 5
        // seconds.
        pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000);
        return controller;
    }

    static Playlist playlist(Audio103782 screen) {
        return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Lets this much time pass on the main thread. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The item with this title in the context menu that a long press on the row opens, or null. */
    static MenuItem contextItem(Audio103782 screen, int row, int titleId) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildAt counts only laid-out rows, so a row index must fall within what the
        // 480-by-2000 layout places.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        for (int n = 0; n < menu.size(); n++) {
            if (screen.getString(titleId).contentEquals(menu.getItem(n).getTitle())) return menu.getItem(n);
        }
        return null;
    }

    /** Waits until no service is started, no IntentService works and the main looper is idle. */
    boolean settle() {
        return pump(() -> {
            for (Service service : services.values()) {
                if (!(service instanceof IntentService)) continue;
                // mServiceLooper is IntentService's worker looper; its queue is idle and polling
                // only while the worker waits with no intent pending.
                MessageQueue queue = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getQueue();
                if (!queue.isIdle() || !queue.isPolling()) return false;
            }
            return shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle();
        }, 5000);
    }

    /** Hands each started service its intent and runs the main looper until done. */
    boolean pump(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // The service was already bound in the constructor; delivering this intent would
                // also start it.
                if (isBindIntent(intent)) continue;
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // done is checked only after the looper is idled, so even a condition that already
            // holds costs one delivery round.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The 10 ms sleep gives worker threads time before the next round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}

/*
 * Plays Android's part for services in these tests. Each service class gets a single
 * ServiceController, created on first use and kept in running under its class name. Every intent
 * started through the application is pulled from the shadow and delivered to that controller with
 * a rising start id. The constructor mounts external storage, resets two named cache maps, and
 * registers AudioService's and AudioCacheService's binders for their start actions so screens can
 * bind. Tests call run or until to deliver intents and advance the main looper, then stop.
 */
package net.ixrevio.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the host's part for the screens under Robolectric: the services they bind are there to
 * bind, and the intents anything starts reach their service, one instance per class, as Android
 * delivers them. Storage is mounted.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, in creation order, so stop destroys services in the order they were
     * made.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /** The intents delivered so far. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    ServiceHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[]{"audio_cache.dat", "Podcast37022_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        bindable(AudioService.class, "net.ixrevio.quranmp3.audio.action.START", AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, "net.ixrevio.quranmp3.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        // The binder comes from the same instance that later receives started intents, so a bound
        // screen and started commands reach one service object.
        IBinder binder = service(cls.getName()).get().onBind(new Intent());
        for (String action : actions) {
            // One registration per action, because a bind intent is matched by its action as well
            // as its component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String name) {
        // Looked up first so a service is created only once; later intents and gets reuse the same
        // instance.
        ServiceController<? extends Service> c = running.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
            running.put(name, c);
        }
        return c;
    }

    <T extends Service> T get(Class<T> cls) {
        return cls.cast(service(cls.getName()).get());
    }

    /** Delivers what was started and runs the main looper for ms of its time. */
    void run(long ms) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            // Start ids rise from 1 across all services. The intent's component class decides
            // which controller gets it, so an intent must name its service class.
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
        // Advances the main looper's clock by ms, running every message due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs until done holds (up to 30 s), letting background work go on meanwhile. */
    void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // A 30000 ms deadline; on timeout the message lists every intent delivered, to show how
        // far things got.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; started " + started);
            }
            run(10);
            // The sleep lets threads other than the main looper progress between checks.
            Thread.sleep(10);
        }
    }

    void stop() {
        // Each controller is destroyed and the map cleared, so a later get would create a fresh
        // instance.
        for (ServiceController<? extends Service> c : running.values()) {
            c.destroy();
        }
        running.clear();
    }
}

/*
 * Drives the app's services by hand. Tests create services up front with create, or let start
 * build them on first use from an intent's component. Both keep one controller per class name, so
 * later intents for that class reach the same instance until stop or stopAll destroys it. settle
 * is what a test runs after acting: it feeds recorded starts to start and idles every looper until
 * no new start appears. await repeats settle while polling a condition.
 */
package com.elreza.trainsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part under Robolectric, which records startService and bindService and runs
 * neither: it delivers each intent the app started to its service, hands the app the binder of a
 * service it binds, and waits for the services' worker threads.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name in creation order, so stopAll destroys services in the order they were
     * made.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Classes whose binder is registered; settle uses this set to tell a recorded bind from a real
     * start.
     */
    private final Set<String> bindable = new HashSet<>();
    /**
     * Shared by all services and never reset, so start ids run 1, 2, 3 and so on across this
     * host's life.
     */
    private int startId;

    /** Creates the service; the app's bindService gets its binder. */
    <T extends Service> T create(Class<T> serviceClass) {
        T service = build(serviceClass);
        // onBind(null) is called once here, and every later bind to this component is handed that
        // same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.onBind(null));
        bindable.add(serviceClass.getName());
        return service;
    }

    private <T extends Service> T build(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass.getName(), controller);
        return controller.get();
    }

    void stop(Class<? extends Service> serviceClass) {
        // The class must be in the map; remove gives null for a class never built or already
        // stopped.
        services.remove(serviceClass.getName()).destroy();
    }

    /** Ends every service, so that none goes on listening to the next test's broadcasts. */
    void stopAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        bindable.clear();
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            if (!services.containsKey(name)) {
                // Built lazily, so the first intent for a class runs its onCreate before the start
                // command.
                build((Class<? extends Service>) Class.forName(name));
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Flags are 0, and the pre-incremented counter gives each command a new start id.
        services.get(name).withIntent(intent).startCommand(0, ++startId);
    }

    /** Starts what the app started and waits for the work, until nothing more is started. */
    void settle() {
        do {
            Intent next;
            // getNextStartedService consumes each record, while the loop condition below only
            // peeks, so a start recorded during idling stays for the next pass.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records a bindService as a start too; a bind starts nothing.
                if (next.getAction() != null || !bindable.contains(next.getComponent().getClassName())) {
                    start(next);
                }
            }
            // Idling every looper runs work queued on the services' worker threads; the main
            // looper is idled again last so that results those threads post back to it are
            // delivered.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** For work on threads of the app's own. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls 10 ms apart, about five seconds; it returns without error if the
        // condition never holds, leaving the caller's assertion to fail.
        for (int wait = 0; wait < 500 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(10);
            settle();
        }
    }
}

package com.melrefen.tusa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: runs the services that the app starts and binds, one
 * instance a service as Android does, and lets their work and broadcasts run.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <S extends Service> S service(final Class<S> type) {
        return (S) controller(type.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(final String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (final ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Creates AudioCacheService and lets the app's bindService reach it; returns what a client gets. */
    @SuppressWarnings("unchecked")
    AudioCacheApi bindCacheService() {
        final AudioCacheService service = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return ((ServiceBinder<AudioCacheApi>) service.onBind(null)).getService();
    }

    /** Stops every service, so that none outlives its test in the shared LocalBroadcastManager. */
    void destroy() {
        for (final ServiceController<? extends Service> controller : services.values()) controller.destroy();
    }

    /**
     * Runs each service start that the app asked for. Robolectric lists bindService intents among
     * them: the app binds AudioCacheService with an intent that has no action, and these are passed.
     */
    void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) continue;
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets the services and the main looper work until the condition holds. */
    void await(final BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 4000) throw new AssertionError("timed out");
            runStartedServices();
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets everything run for a while, for checks that something does not happen. */
    void settle() {
        final long[] rounds = {0};
        await(() -> ++rounds[0] > 100);
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> record(final String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Whether a recorded broadcast has the action and the extra's value. */
    static boolean has(final List<Intent> received, final String action, final String extra, final String value) {
        for (final Intent intent : new ArrayList<>(received)) {
            if (intent.getAction().equals(action) && value.equals(intent.getStringExtra(extra))) return true;
        }
        return false;
    }
}

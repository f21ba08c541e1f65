package com.evnotro.gharsenikaltehi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app on Robolectric, for the start and the tests: external
 * storage is mounted, each service that the app starts is created once and handed its intents
 * (an IntentService that stopped itself is destroyed once it is quiet, as Android does), bindService
 * gets AudioCacheService's binder, and idle runs the loopers until the app is quiet.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
    }

    /** The running instance of a service class, created when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create()).get();
    }

    /** Hands an intent to its service, as startService does on Android. */
    void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Robolectric lists bindService's intent among the started ones too; the app binds
        // AudioCacheService without an action and starts it with one.
        if (cls == AudioCacheService.class && intent.getAction() == null)
            return;
        service(cls).onStartCommand(intent, 0, ++startId);
    }

    /** Runs the app until it is quiet. */
    void idle() {
        run(null);
    }

    /** Runs the app until the condition holds, for at most ten seconds. */
    boolean idleUntil(BooleanSupplier condition) {
        return run(condition);
    }

    private boolean run(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition != null && condition.getAsBoolean())
                return true;
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    start(intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                quiet = 0;
            } else if (!isQuiet()) {
                quiet = 0;
            } else if (++quiet >= 3 && !stopServicesThatStoppedThemselves() && condition == null) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private boolean isQuiet() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                return false;
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }

    private boolean stopServicesThatStoppedThemselves() {
        return services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf())
                return false;
            controller.destroy();
            return true;
        });
    }

    /** Destroys every service, as Android does when the app ends. */
    void stop() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
        idle();
    }
}

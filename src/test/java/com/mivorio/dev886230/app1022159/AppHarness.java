/*
 * Gives Robolectric tests one application whose bind calls reach real AudioCacheService and
 * AudioService instances, and drains the started-service queue on demand. The constructor must run
 * before any screen binds, because the shadow only answers binds it has been given a binder for.
 * runServices then hands each IntentService intent to a fresh instance and every other intent to
 * the one shared instance of its class. It idles the main looper between steps so posted work and
 * broadcasts land before the next intent.
 */
package com.mivorio.dev886230.app1022159;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app's services under Robolectric the way Android would: the bound services are real
 * instances, and every service the app starts is delivered to its class.
 */
final class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Keyed by service class, so a started intent reaches the same object a screen or the player
     * is bound to.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    AppHarness() {
        // The screens and the player bind the cache with its START intent; any other bind reaches the player.
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev886230.app1022159.AudioCache.action.START").setComponent(cache),
                cache, running(AudioCacheService.class).onBind(null));
        audioService = (AudioService) running(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Every data source plays for two seconds, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** The one running instance of a plain service, created on first use. */
    Service running(Class<? extends Service> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return service;
    }

    /** Delivers every started service intent, and the ones those start, then idles the main thread. */
    void runServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // A fresh instance per intent handles it on this thread and is destroyed at once.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                // Plain services keep their state between starts because running returns the
                // cached instance.
                running(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

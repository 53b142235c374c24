/*
 * Runs app screens under Robolectric with a single shared set of services. Each service class gets
 * one created instance, and binding to AudioService hands out that same instance's binder. Intents
 * for started services are delivered to those instances while the main looper is drained in
 * rounds. launch builds the activity named by an intent's component, then calls run so services
 * started during setup get their commands.
 */
package com.zenroZo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part for a screen under Robolectric: the launcher activity is built from the
 * launcher intent, binding reaches a real AudioService, and every service the app starts gets
 * the intent in onStartCommand.
 */
final class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, with one instance per service class. It is declared before player
     * because field initializers run in order and service() reads this map.
     */
    final Map<String, Service> services = new HashMap<>();
    final AudioService player = service(AudioService.class);
    /**
     * Counts up from 1 across all delivered commands, so each onStartCommand call gets a distinct
     * start id.
     */
    private int startId;

    ScreenHost() {
        // Registers player's binder for the AudioService component, so a bindService from the app
        // connects to the same instance the tests inspect as player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
    }

    /** The running service of that class, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service running = services.get(type.getName());
        if (null == running) {
            // create() runs onCreate once; later calls for the same class return the stored
            // instance.
            running = Robolectric.buildService(type).create().get();
            services.put(type.getName(), running);
        }
        return type.cast(running);
    }

    /** The intent the launcher opens the app with, plus the given extras. */
    Intent launcherIntent() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** The launcher entry of the activity with that simple class name, as a launcher lists them. */
    Intent launcherIntent(String name) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matching on "." plus the name lets "Main" match "com.zenroZo.Main" but not
            // "com.zenroZo.OtherMain".
            if (entry.activityInfo.name.endsWith("." + name)) {
                return new Intent(main).setClassName(app, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new AssertionError("no launcher entry " + name);
    }

    /** Builds the launcher activity and brings it to the screen. */
    @SuppressWarnings("unchecked")
    <A extends AndromoActivity> ActivityController<A> launch(Intent intent) throws Exception {
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, and makes it visible.
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        run();
        return screen;
    }

    /** Hands each started intent to its service and runs the main looper until all is done. */
    void run() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        // Runs at most 50 rounds, then returns even if intents are still queued.
        for (int round = 0; round < 50; round++) {
            // Idling before checking the queue lets posted work start services first.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedService();
            if (null == started) {
                return;
            }
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Delivered with flags 0 and the next start id.
            service(type).onStartCommand(started, 0, ++startId);
        }
    }
}

/*
 * Feeds the service intents the app starts into a single MuService built by Robolectric's
 * ServiceController. It also advances the main looper by the real time that has passed, so timed
 * work in the service and in the screens runs. The static fields hold the controller, the start-id
 * counter and the last clock reading, and they outlive a test. stop must therefore follow every
 * test that used the service, or the next test would reuse it.
 */
package com.galreria.musicplayer.free;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part for MuService: Robolectric records started services but runs none. The app's
 * started intents (each must resolve through the manifest) reach one MuService, whose binder
 * answers bindService; real time passes (the BASS stand-in plays by it) and the device's clock
 * follows (MuService drops a repeated action within 350 ms of it).
 */
public class Phone {
    static ServiceController<MuService> ctl;
    static int id;
    static long last;

    /** Hands the started intents to the service (created by the first); gives it, or null. */
    public static MuService pump() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // An intent is addressed either by component or by package. An intent with neither is
            // treated as the app's own.
            String to = i.getComponent() != null ? i.getComponent().getPackageName() : i.getPackage();
            if (to != null && !to.equals(app.getPackageName()))
                continue; // another app's service (the ads library binds the store's): not on this phone
            // Fails the test, naming the intent, if the manifest declares no service that matches
            // it.
            assertNotNull(i.toString(), app.getPackageManager().resolveService(i, 0));
            // The first of the app's intents creates the service and registers its binder for
            // bindService. Later intents reuse that service.
            if (ctl == null) {
                ctl = Robolectric.buildService(MuService.class, i).create();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MuService.class), ctl.get().onBind(i));
            }
            // Start ids begin at 1 and keep counting across tests, since stop does not reset id.
            ctl.get().onStartCommand(i, 0, ++id);
        }
        return service();
    }

    /** Lets ms of real time pass, serving the service; the device's clock moves with it. */
    public static void run(long ms) {
        // last marks how far the looper's clock has been moved. A value of 0, as after stop, means
        // counting starts from now.
        last = last == 0 ? System.currentTimeMillis() : last;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            // The old last is read before the assignment, so the looper moves by exactly the real
            // time since the previous advance. For example, a 23 ms sleep moves it 23 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(-last + (last = System.currentTimeMillis())));
        }
        // One more pump delivers any intents started during the final idle.
        pump();
    }

    /** An action as the app's buttons send it, then a pause longer than the click debounce. */
    public static void send(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Addressing the intent by package makes pump accept it, and the manifest must then
        // resolve the action.
        app.startService(new Intent(action).setPackage(app.getPackageName()));
        run(700);
    }

    public static MuService service() {
        return ctl == null ? null : ctl.get();
    }

    /** Destroys the service, as at the end of a test. */
    public static void stop() {
        // The service is destroyed before ctl is cleared, and resetting last makes the next run
        // start a new clock mark.
        if (ctl != null)
            ctl.destroy();
        ctl = null;
        last = 0;
    }
}

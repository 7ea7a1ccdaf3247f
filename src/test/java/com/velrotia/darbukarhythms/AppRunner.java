package com.velrotia.darbukarhythms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.PlayerService;
import com.velrotia.darbukarhythms.ui.MainActivity;
import com.velrotia.darbukarhythms.ui.Splash;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

/** Runs the app as a user starts it: Splash, the Player loading, then MainActivity. */
public final class AppRunner {
    private AppRunner() {
    }

    /** Player is a process-wide singleton: each test starts from a new one. */
    public static void resetPlayer() throws Exception {
        // The name must match Player's field, or reflection throws NoSuchFieldException.
        Field f = Player.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Idles the main looper until Splash's background load has finished; returns what Splash started. */
    public static Intent waitForPlayer(ActivityController<Splash> splash) throws Exception {
        // Gives up after 60 s of wall time.
        long end = System.currentTimeMillis() + 60000;
        int after = 0;
        Field receiver = Player.class.getDeclaredField("miReceiver");
        receiver.setAccessible(true);
        // Stops after the receiver has been seen set on 10 passes. That is about 200 ms more of
        // idling, so the rest of Splash's work can run.
        while (System.currentTimeMillis() < end && after < 10) {
            shadowOf(Looper.getMainLooper()).idle();
            // init registers the headset receiver last
            if (receiver.get(Player.getInstance()) != null) after++;
            Thread.sleep(20);
        }
        // Null while Splash has not yet started MainActivity; start() asks again after idling 2 s.
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /** Splash, then MainActivity started with the intent that Splash sends after 2 s. */
    public static ActivityController<MainActivity> start() throws Exception {
        // Reset first, so an earlier test's Player state does not carry over.
        resetPlayer();
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        Intent intent = waitForPlayer(splash);
        // Advances the looper 2 s so Splash's delayed start fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        if (intent == null) intent = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Robolectric hands a bound connection a null binder: this gives Player's bindService the real
     * PlayerService. Player starts it with startService, which Robolectric only records, so a test
     * calls startCommand on the returned controller if it needs onStartCommand.
     */
    public static ServiceController<PlayerService> registerPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        // The binder returned by onBind is what Player's service connection receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.get().onBind(new Intent(app, PlayerService.class)));
        return service;
    }
}

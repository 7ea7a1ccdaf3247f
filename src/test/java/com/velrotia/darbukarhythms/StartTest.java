/*
 * Resets the shared Player and sets up Splash through create, start and resume. It waits through
 * AppRunner for the Player to load, then advances the paused main looper by 2000 ms of virtual
 * time. Finally it checks the started Intent and the loaded rhythm count.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.ui.MainActivity;
import com.velrotia.darbukarhythms.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Start: Splash loads the Player and opens MainActivity once 2 s have passed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLoadsPlayerThenOpensMainActivityAfterTwoSeconds() throws Exception {
        AppRunner.resetPlayer();
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // The 2 s are counted from Splash's start, loading included
        Intent next = AppRunner.waitForPlayer(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // waitForPlayer may already hand back the started Intent; when it gives null, the Intent
        // is read from Splash's shadow after the two-second idle.
        if (next == null) next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(20, Player.getInstance().getLoaderRhythms().getAllRhythms().length);
    }
}

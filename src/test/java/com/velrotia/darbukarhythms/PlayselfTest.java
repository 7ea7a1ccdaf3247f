/*
 * Exercises the play-yourself screen in MainActivity and in PlayselfFullscreenActivity, with
 * native graphics and the capturing AudioTrack shadow. The first test waits for the sound load,
 * then touches the drum's centre and the crash pad and checks the SoundPool shadow. It then
 * toggles the legend, plays, mutes and stops the background rhythm from the panel, opens the
 * full-screen activity and repeats a touch and a play/pause there. The second test holds the
 * AsyncTask executor so the sound load runs only after the user has left for the rhythms screen,
 * and checks that no pool remains on the player.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.ui.MainActivity;
import com.velrotia.darbukarhythms.ui.PlayselfFullscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Play yourself: the drum's areas (read from the colour map as drawn, hence native graphics) and
 * the side pads play their SoundPool sounds, over a background rhythm run from the panel; the
 * full-screen screen does the same.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CapturingAudioTrack.class)
public class PlayselfTest {

    @Test
    public void dumAreaTouchPlaysDumSoundOverPanelRhythm() throws Exception {
        ActivityController<MainActivity> main = AppRunner.start();
        // The service is registered so the panel's play produces audio writes.
        AppRunner.registerPlayerService();
        MainActivity activity = main.get();
        Player.getInstance().setRhythm(9); // Wahda Kebira, the longest name
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The drawer's header count is added to the item position.
        shadowOf(drawer).performItemClick(MainActivity.ITEM_PLAYSELF + drawer.getHeaderViewsCount());
        // The sounds load on a background thread; the progress bar goes when they are in.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.findViewById(R.id.progressBarPlayself).getVisibility() != View.VISIBLE) break;
            Thread.sleep(20);
        }
        Player pl = Player.getInstance();
        assertShownWhole(activity.findViewById(R.id.textViewSlidePlayselfRhythmName));

        View areas = activity.findViewById(R.id.playselfDarbukaAreas);
        // The centre of the areas view is expected to be the dum area; crash must not have played
        // yet.
        touch(areas, areas.getWidth() / 2f, areas.getHeight() / 2f);
        assertTrue(shadowOf(pl.mSoundPool).wasResourcePlayed(R.raw.darbuka_dum));
        assertFalse(shadowOf(pl.mSoundPool).wasResourcePlayed(R.raw.crash));
        // (5, 5) lies just inside the crash pad's top-left corner.
        touch(activity.findViewById(R.id.btnCrash), 5, 5);
        assertTrue(shadowOf(pl.mSoundPool).wasResourcePlayed(R.raw.crash));

        View legend = activity.findViewById(R.id.playselfDarbukaLegend);
        activity.findViewById(R.id.imageViewShowLegend).performClick();
        assertEquals(View.VISIBLE, legend.getVisibility());
        // Alpha 1 means the legend is fully shown, not caught mid-fade.
        assertEquals(1f, legend.getAlpha(), 0f);
        activity.findViewById(R.id.imageViewShowLegend).performClick();
        assertEquals(View.INVISIBLE, legend.getVisibility());

        // The background rhythm plays and stops from the panel; the volume icon mutes it.
        CapturingAudioTrack.WRITES.clear();
        View playStop = activity.findViewById(R.id.btnSlidePlayselfCollapsedPlayStop);
        playStop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 500 × 10 ms for the playback thread's first write.
        for (int i = 0; i < 500 && CapturingAudioTrack.WRITES.isEmpty(); i++) Thread.sleep(10);
        assertTrue(pl.IsPlay);
        assertFalse(CapturingAudioTrack.WRITES.isEmpty());
        activity.findViewById(R.id.imageViewVolume).performClick();
        // The volume icon sets the player volume to 0.
        assertEquals(0f, pl.mPlayerVolume, 0f);
        playStop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pl.IsPlay);

        activity.findViewById(R.id.imageViewScreenOrientation).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayselfFullscreenActivity.class.getName(), next.getComponent().getClassName());
        PlayselfFullscreenActivity full = Robolectric.buildActivity(PlayselfFullscreenActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertShownWhole(full.findViewById(R.id.txtPlayselfRhythmName));
        // Earlier plays are cleared, so the check below proves the full-screen touch itself.
        shadowOf(pl.mSoundPool).clearPlayed();
        View fullAreas = full.findViewById(R.id.playselfDarbukaAreas);
        touch(fullAreas, fullAreas.getWidth() / 2f, fullAreas.getHeight() / 2f);
        assertTrue(shadowOf(pl.mSoundPool).wasResourcePlayed(R.raw.darbuka_dum));
        full.findViewById(R.id.imageViewPlayselfPlayPause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pl.IsPlay);
        full.findViewById(R.id.imageViewPlayselfPlayPause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pl.IsPlay);
    }

    @Test
    public void leavingBeforeTheSoundsLoadLeavesNoPool() throws Exception {
        MainActivity activity = AppRunner.start().get();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the load has not begun
        ListView drawer = activity.findViewById(R.id.drawer_list);
        shadowOf(drawer).performItemClick(MainActivity.ITEM_PLAYSELF + drawer.getHeaderViewsCount());
        // The user leaves for the rhythms screen while the load is still held.
        shadowOf(drawer).performItemClick(MainActivity.ITEM_RHYTHMS + drawer.getHeaderViewsCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The held load runs only after the play-yourself screen is gone.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Player.getInstance().mSoundPool);
    }

    /** The rhythm's name, on one line and not cut. */
    private static void assertShownWhole(TextView name) {
        assertEquals("Wahda Kebira", name.getText().toString());
        assertEquals(0, name.getLayout().getEllipsisCount(0));
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }
}

/*
 * Plays rhythms and playlists through the real Player and PlayerService under Robolectric. Each
 * step's buffer is read from CapturingAudioTrack.WRITES to check mixing, step length per tempo,
 * playlist order, and stopping on headset or audio-focus events. Playback runs on the service's
 * worker thread, so checks poll with idleUntil, which alternates main-looper idling with short
 * sleeps. Private fields such as mWorker and isPlaying are reached by reflection. The Player is a
 * singleton and WRITES is static, so endWorker stops playback and clears the capture after every
 * test.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.SeekBar;

import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.LoaderSounds;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.PlayerService;
import com.velrotia.darbukarhythms.player.Preset;
import com.velrotia.darbukarhythms.ui.MainActivity;
import com.velrotia.darbukarhythms.ui.PlaylistActivity;
import com.velrotia.darbukarhythms.ui.RhythmFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Playing through PlayerService as a user starts it; each step that the worker writes is captured. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class PlaybackTest {
    private static final List<short[]> WRITES = CapturingAudioTrack.WRITES;

    /**
     * Returns the condition's final value even after a timeout, so callers can assert on it. The
     * last idle runs anything the worker posted just before the check.
     */
    private static boolean idleUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, so the named field must be
        // declared there, not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void click(ActivityController<MainActivity> main, int id) {
        main.get().findViewById(id).performClick();
    }

    private static int lastLength() {
        // Length of the newest step. It throws if nothing has been written yet, so it is only used
        // once play has begun.
        return WRITES.get(WRITES.size() - 1).length;
    }

    private static boolean workerEnded(ServiceController<PlayerService> service) throws Exception {
        Thread worker = (Thread) field(service.get(), "mWorker");
        // Waits up to 2 seconds for the thread to end, then reports whether it did.
        worker.join(2000);
        return !worker.isAlive();
    }

    /** A failed test must not leave its worker writing into the next test's capture. */
    @After
    public void endWorker() throws Exception {
        Player.getInstance().IsPlay = false;
        // The sleep gives the worker time to see IsPlay cleared and stop before the capture is
        // emptied.
        Thread.sleep(300);
        WRITES.clear();
    }

    @Test
    public void playButtonPlaysMixedStepsThroughTheService() throws Exception {
        ActivityController<MainActivity> main = AppRunner.start();
        ServiceController<PlayerService> service = AppRunner.registerPlayerService();
        Player pl = Player.getInstance();
        // maksum at 120 BPM (steps of 11026 shorts): mute all that its first pattern plays but the darbuka
        for (int id : new int[]{R.id.btnDohola, R.id.btnBendir, R.id.btnRiq, R.id.btnCymbals, R.id.btnClaps})
            click(main, id);
        // Muting recalculates the mix. Play starts only once IsCalc clears, so the first steps
        // already lack the muted instruments.
        idleUntil(() -> !pl.IsCalc, 2000);
        assertEquals(0, pl.getCurrentRhythm().Index);
        String darbuka = pl.getCurrentRhythm().getInstrument(0).getCurrentPatternNotes();
        WRITES.clear();

        click(main, R.id.btnSlideRhythmCollapsedPlayStop);
        assertTrue(idleUntil(() -> WRITES.size() >= 6, 5000));
        short[][] sounds = new LoaderSounds(RuntimeEnvironment.getApplication(), pl.mInstructorLanguage).getAllSoundsArray();
        // Only the first six steps are checked, and rests are skipped. copyOf pads or cuts the
        // sound to the 11026-short step, so each checked step must be the sound followed by
        // silence.
        for (int step = 0; step < 6; step++) {
            char note = darbuka.charAt(step);
            if (note == '-') continue;
            // the step is the darbuka's sound alone: the muted instruments added nothing
            short[] sound = sounds[LoaderSounds.getSoundIndex(0, note)];
            assertArrayEquals("step " + step, Arrays.copyOf(sound, 11026), WRITES.get(step));
        }
        // While playing, the list's rhythm icon has isPlaying set and a current note of 0 or more.
        // Stopping resets them to false and -1.
        assertEquals(true, field(pl.iconViewRhythmInListRhythms, "isPlaying"));
        assertTrue((int) field(pl.iconViewRhythmInListRhythms, "currentNote") >= 0);
        assertEquals(Data.NOTIFY_ID, shadowOf(service.get()).getLastForegroundNotificationId());

        // 160 BPM from the seek bar: steps of 8270 shorts
        RhythmFragment rf = (RhythmFragment) field(main.get(), "rhythmFragment");
        SeekBar bpm = main.get().findViewById(R.id.seekBarBPM);
        bpm.setProgress(100);
        // The fragment's stop-tracking callback is called by hand, as a finger lifting off the bar
        // would call it.
        rf.onStopTrackingTouch(bpm);
        assertTrue(idleUntil(() -> lastLength() == 8270, 3000));
        // under 50 BPM (steps of 33076 shorts) a sound ends inside its step; play goes on over the empty step after it
        pl.setBpm(40);
        assertTrue(idleUntil(() -> lastLength() == 33076, 3000));
        int at40 = WRITES.size();
        // Four more steps at 40 BPM show that play continues past steps where a sound has already
        // ended.
        assertTrue(idleUntil(() -> WRITES.size() >= at40 + 4, 5000));
        // next: baladi at its 100 BPM; previous: maksum at 120 BPM again
        click(main, R.id.btnSlideRhythmCollapsedNext);
        assertTrue(idleUntil(() -> lastLength() == 13230, 3000));
        assertEquals(1, pl.getCurrentRhythm().Index);
        CharSequence title = shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
        // The foreground notification is refreshed for the new rhythm.
        assertFalse(title.toString().contains(pl.getRhythm(0).Name)); // no longer names the rhythm play began with
        click(main, R.id.btnSlideRhythmCollapsedPrevios);
        assertTrue(idleUntil(() -> lastLength() == 11026, 3000));
        assertEquals(0, pl.getCurrentRhythm().Index);

        click(main, R.id.btnSlideRhythmCollapsedPlayStop);
        assertTrue(workerEnded(service));
        // With a condition that is always false, this simply idles for about 100 ms, so the UI
        // updates posted by the stop can run.
        idleUntil(() -> false, 100);
        assertFalse(pl.IsPlay);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(false, field(pl.iconViewRhythmInListRhythms, "isPlaying"));
        assertEquals(-1, field(pl.iconViewRhythmInListRhythms, "currentNote"));
    }

    /** Keeps the entries that the service reports, in order. */
    public static class RecordingPlaylistActivity extends PlaylistActivity {
        final List<Integer> reported = new ArrayList<>();
        boolean finished;

        @Override
        public void selectItemFromPlayerService(int position) {
            reported.add(position);
            super.selectItemFromPlayerService(position);
        }

        @Override
        public void updateUIAfterFinishPlaylist() {
            // Set before super runs, so the test sees the end even if the activity's own handling
            // changes its state.
            finished = true;
            super.updateUIAfterFinishPlaylist();
        }
    }

    @Test
    public void playlistPlaysEachPresetForItsBeatCountInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.start();
        AppRunner.registerPlayerService();
        Player pl = Player.getInstance();
        RecordingPlaylistActivity activity = Robolectric.buildActivity(RecordingPlaylistActivity.class,
                new Intent(app, RecordingPlaylistActivity.class).putExtra(PlaylistActivity.EXTRA_PLAYLIST_ID, 0)).setup().get();
        // from the demo playlist: malfuf (8 steps) 3 times at 240 BPM, then maksum (16 steps) once at 200 BPM
        Preset malfuf = pl.getPlaylistPresets().get(0), maksum = pl.getPlaylistPresets().get(2);
        malfuf.CountBeatsForPlaylist = 3;
        malfuf.BPM = 240;
        maksum.CountBeatsForPlaylist = 1;
        maksum.BPM = 200;
        WRITES.clear();
        // Reported positions are indexes into this two-item list, so 0 then 1 means the order was
        // kept.
        pl.playPlaylist(new ArrayList<>(Arrays.asList(malfuf, maksum)), 0);
        assertTrue(idleUntil(() -> activity.finished, 10000));
        assertEquals(Arrays.asList(0, 1), activity.reported);
        assertFalse(pl.IsPlay);
        int[] lengths = new int[WRITES.size()];
        for (int i = 0; i < lengths.length; i++) lengths[i] = WRITES.get(i).length;
        // 3 plays of 8 steps give 24 steps of 5514 shorts at 240 BPM, then 16 steps of 6616 at 200
        // BPM. That is 40 in all, and nothing may be written after the list ends.
        int[] expected = new int[24 + 16];
        Arrays.fill(expected, 0, 24, 5514);
        Arrays.fill(expected, 24, 40, 6616);
        assertArrayEquals(expected, lengths);
    }

    @Test
    public void headsetUnplugAndAudioFocusLossStopPlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = AppRunner.start();
        ServiceController<PlayerService> service = AppRunner.registerPlayerService();
        Player pl = Player.getInstance();

        click(main, R.id.btnSlideRhythmCollapsedPlayStop);
        idleUntil(() -> WRITES.size() >= 2, 5000);
        // State 0 in a headset-plug broadcast means unplugged; the player must stop within a
        // second and its worker must end.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(idleUntil(() -> !pl.IsPlay, 1000));
        assertTrue(workerEnded(service));

        WRITES.clear();
        click(main, R.id.btnSlideRhythmCollapsedPlayStop);
        assertTrue(idleUntil(() -> WRITES.size() >= 2, 5000));
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The listener from the last focus request is called directly, and IsPlay must be false at
        // once, without any idling.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(pl.IsPlay);
        assertTrue(workerEnded(service));
    }
}

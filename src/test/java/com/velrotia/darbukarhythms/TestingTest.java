/*
 * Robolectric tests that drive MainActivity's Testing screen through its views. openTesting starts
 * the activity, registers the player service and picks the Testing drawer item. The helpers then
 * click views or answer buttons and drain the main looper, so posted work has run before each
 * assertion. State is read back from the Player singleton: current rhythm, play flags and stored
 * preferences. The CapturingAudioTrack shadow set in @Config collects audio writes in WRITES, and
 * the first test counts them. One test follows a practise round with a wrong and then a right
 * answer and the reveal of the name; the other runs a ten-question test session to its result
 * dialog.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Testing: guess the rhythm by ear (RhythmFragment mode 2 in the panel, the answers above it). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class TestingTest {
    private MainActivity activity;

    private void openTesting() throws Exception {
        activity = AppRunner.start().get();
        AppRunner.registerPlayerService();
        drawer(MainActivity.ITEM_TESTING);
    }

    private void drawer(int item) {
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // performItemClick positions include the list's header views, so the menu index is shifted
        // by getHeaderViewsCount to reach the intended row.
        list.performItemClick(null, item + list.getHeaderViewsCount(), 0);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Answer button i names the rhythm of Index i. */
    private Button answer(int rhythmIndex) {
        return (Button) ((ViewGroup) activity.findViewById(R.id.gridLayoutTestingAnswers)).getChildAt(rhythmIndex);
    }

    private int current() {
        // The current rhythm's Index is the correct answer for the question being played, so
        // pressing answer(current()) always answers right.
        return Player.getInstance().getCurrentRhythm().Index;
    }

    private void press(int rhythmIndex) {
        answer(rhythmIndex).performClick();
        idle();
    }

    private String score() {
        return ((TextView) activity.findViewById(R.id.textViewTestingScore)).getText().toString();
    }

    private static void idle() {
        // The main looper stays paused under Robolectric, so clicks only take full effect once
        // this drains the queued messages; every helper calls it after acting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Polls on wall-clock time, sleeping 10 ms between drains so work on other threads can
        // progress. On a 5 s timeout it simply returns, leaving the caller's next assertion to
        // report the failure.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void practiseQuestionPlaysHiddenAnsweredWrongThenRightShowAnswerRevealsName() throws Exception {
        openTesting();
        Player pl = Player.getInstance();
        String[] names = pl.getRhythmsNamesForTesting();
        ViewGroup answers = (ViewGroup) activity.findViewById(R.id.gridLayoutTestingAnswers);
        assertEquals(names.length, answers.getChildCount());
        assertEquals(names[7], answer(7).getText().toString());
        View name = activity.findViewById(R.id.textViewSlidePanelTestingRhythmName);
        View showAnswer = activity.findViewById(R.id.textViewSlidePanelTestingShowAnswer);

        CapturingAudioTrack.WRITES.clear();
        click(R.id.btnSlideTestingCollapsedNextGame);
        // At least four captured buffers show that the hidden rhythm is actually sounding, not
        // merely flagged as playing.
        idleUntil(() -> CapturingAudioTrack.WRITES.size() >= 4);
        assertTrue(pl.IsPlay && pl.IsFromTesting);
        assertTrue(CapturingAudioTrack.WRITES.size() >= 4);
        assertTrue(pl.isAvailableRhythm(current()));
        assertEquals(View.GONE, name.getVisibility());
        assertEquals(View.VISIBLE, showAnswer.getVisibility());
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());

        int right = current();
        // (right + 1) % names.length is always a different rhythm: right = 4 presses 5, and the
        // last index wraps to 0.
        press((right + 1) % names.length);
        assertEquals(activity.getString(R.string.testing_wrong), ShadowToast.getTextOfLatestToast());
        press(right);
        assertEquals(activity.getString(R.string.testing_right), ShadowToast.getTextOfLatestToast());
        // the question's first answer is the one that counts
        assertEquals(activity.getString(R.string.testing_score, 1, 0), score());

        click(R.id.textViewSlidePanelTestingShowAnswer);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(names[right], ((TextView) name).getText().toString());

        click(R.id.btnSlideTestingCollapsedNextGame);
        assertEquals(View.GONE, name.getVisibility());
        press(current());
        // Question 2 answered right on its first press: the score now shows question 2 with 1
        // right, because question 1 counted its wrong first answer.
        assertEquals(activity.getString(R.string.testing_score, 2, 1), score());

        click(R.id.btnSlideTestingCollapsedPlayPause);
        assertFalse(pl.IsPlay);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        assertFalse(panel.isTouchEnabled()); // the answer is hidden
        drawer(MainActivity.ITEM_RHYTHMS);
        assertFalse(pl.IsFromTesting);
        assertTrue(panel.isTouchEnabled()); // outside Testing the panel opens again
    }

    @Test
    public void testSessionOfTenQuestionsEndsWithItsScoreAndLevel() throws Exception {
        openTesting();
        Player pl = Player.getInstance();
        // Choosing mode and level stores them at once in the Player's SharedPreferences, which the
        // two assertions below read back.
        click(R.id.radioButtonTestingTest);
        click(R.id.radioButtonTestingLevel2);
        assertEquals(Data.TESTING_MODE_TEST, pl.sharedPreferences.getInt(Data.KEY_PREF_SELECTEDMODETESTING, -1));
        assertEquals(Data.TESTING_LEVEL2, pl.sharedPreferences.getInt(Data.KEY_PREF_SELECTEDLEVELTESTING, -1));

        click(R.id.buttonTestingStart);
        // In a test session the next-question button is hidden; the loop below moves on only by
        // answering.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnSlideTestingCollapsedNextGame).getVisibility());
        for (int q = 1; q <= Data.COUNTQUESTIONS; q++) {
            // testing_score takes the question number and the rights so far. With seven right and
            // then three wrong, q = 9 shows 9 and min(8, 7) = 7.
            assertEquals(activity.getString(R.string.testing_score, q, Math.min(q - 1, 7)), score());
            assertEquals(View.GONE, activity.findViewById(R.id.textViewSlidePanelTestingRhythmName).getVisibility());
            // seven right answers, then three wrong ones
            press(q <= 7 ? current() : (current() + 1) % 20);
        }
        // After the tenth answer playback stops and the result dialog is found under
        // KEY_DIALOG_RESULTTESTING, its arguments holding the tallies.
        assertFalse(pl.IsPlay);
        DialogFragment result = (DialogFragment) activity.getFragmentManager().findFragmentByTag(Data.KEY_DIALOG_RESULTTESTING);
        Bundle args = result.getArguments();
        assertEquals(7, args.getInt(Data.KEY_DIALOG_RESULTTESTING_COUNTRIGHTANSWERS));
        assertEquals(Data.COUNTQUESTIONS, args.getInt(Data.KEY_DIALOG_RESULTTESTING_COUNTANSWERS));
        assertEquals(Data.TESTING_LEVEL2, args.getInt(Data.KEY_DIALOG_RESULTTESTING_LEVEL));
        // The dialog message is built from the level's name, 7 right and 10 questions, so it must
        // match the same formatted resource.
        assertEquals(activity.getString(R.string.testing_result_message, activity.getString(R.string.testing_level2), 7, 10),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the session is over: another answer changes nothing
        press(current());
        // The score still reads 10 and 7 after the extra press.
        assertEquals(activity.getString(R.string.testing_score, 10, 7), score());
    }
}

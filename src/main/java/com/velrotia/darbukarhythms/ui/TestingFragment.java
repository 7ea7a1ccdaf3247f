/*
 * Runs an ear-training quiz on the shared Player. newSession replaces pl.testing and hides the
 * show-answer button. The start button calls newSession and then nextGame, which picks a random
 * available rhythm, makes it current and plays it. Each answer button passes its rhythm index to
 * answer, which scores a question at most once. In test mode answer moves on to the next question
 * until Data.COUNTQUESTIONS, then shows the result dialog. Player flags such as IsPlay,
 * IsFromTesting and mModeTestingShowAnswer are shared with RhythmFragment, so each click ends with
 * updatePanel to refresh it.
 */
package com.velrotia.darbukarhythms.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.dialog.DialogResultTesting;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Testing;

import java.util.ArrayList;
import java.util.Random;

/**
 * Testing, in MainActivity's content_main: guess the rhythm by ear. RhythmFragment in mode 2
 * plays the question below it (next game, play / pause, show answer through MainActivity).
 * Answer button i names the rhythm of Index i.
 */
public class TestingFragment extends Fragment implements View.OnClickListener {
    private static final int[] MODE_BUTTONS = {R.id.radioButtonTestingPractise, R.id.radioButtonTestingTest};
    private static final int[] LEVEL_BUTTONS = {R.id.radioButtonTestingLevel0, R.id.radioButtonTestingLevel1, R.id.radioButtonTestingLevel2};

    private Player pl;
    private final Random random = new Random();
    /**
     * This stays null until onCreateView runs, which is why updateScore checks for it.
     */
    private TextView textViewScore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pl = Player.getInstance();
        // While testing, RhythmFragment hides the current rhythm's name and turns previous / next off.
        pl.IsFromTesting = true;
        // Each creation starts a fresh session, so a recreated fragment shows zero questions.
        newSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_testing, container, false);
        textViewScore = (TextView) view.findViewById(R.id.textViewTestingScore);
        view.findViewById(R.id.buttonTestingStart).setOnClickListener(this);

        RadioGroup mode = (RadioGroup) view.findViewById(R.id.radioGroupTestingMode);
        // The saved mode is checked before the listener is attached, so restoring it does not
        // reset the session.
        mode.check(MODE_BUTTONS[pl.getTestingMode()]);
        mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the test button maps to practise.
                pl.setTestingMode(checkedId == R.id.radioButtonTestingTest ? Data.TESTING_MODE_TEST : Data.TESTING_MODE_PRACTISE);
                // Another mode is another session: the question asked so far is dropped.
                if (pl.IsPlay) {
                    pl.stop();
                    pl.IsPlay = false;
                }
                newSession();
                updateScore();
                updatePanel();
            }
        });
        RadioGroup level = (RadioGroup) view.findViewById(R.id.radioGroupTestingLevel);
        level.check(LEVEL_BUTTONS[pl.getTestingLevel()]);
        level.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A level change only stores the level; the session and the current question are
                // kept.
                for (int i = 0; i < LEVEL_BUTTONS.length; i++)
                    if (LEVEL_BUTTONS[i] == checkedId)
                        pl.setTestingLevel(i);
            }
        });

        GridLayout answers = (GridLayout) view.findViewById(R.id.gridLayoutTestingAnswers);
        String[] names = pl.getRhythmsNamesForTesting();
        for (int i = 0; i < names.length; i++) {
            Button button = new Button(getActivity());
            button.setText(names[i]);
            button.setAllCaps(false);
            button.setTag(i);
            button.setOnClickListener(this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // A width of 0 with column weight 1 makes the buttons in a row share its width
            // equally.
            lp.width = 0;
            answers.addView(button, lp);
        }
        updateScore();
        return view;
    }

    @Override
    public void onDestroy() {
        // Leaving testing
        pl.IsFromTesting = false;
        pl.mModeTestingShowAnswer = Data.TESTING_BUTTONSHOWANSWER_MODE_INVISIBLE;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Start always resets the counts to zero before asking the first question.
        if (v.getId() == R.id.buttonTestingStart) {
            newSession();
            nextGame();
        } else {
            answer((Integer) v.getTag());
        }
        // The panel is refreshed after both a start and an answer.
        updatePanel();
    }

    private void newSession() {
        // Replacing the object discards the old session's counts along with it.
        pl.testing = new Testing();
        pl.mModeTestingShowAnswer = Data.TESTING_BUTTONSHOWANSWER_MODE_INVISIBLE;
    }

    /** Next game: a random available rhythm becomes current and plays; its name stays hidden. */
    public void nextGame() {
        ArrayList<Integer> available = new ArrayList<>();
        for (int i = 0; i < pl.getRhythmsNamesForTesting().length; i++)
            if (pl.isAvailableRhythm(i))
                available.add(i);
        // For example, if available is [0, 3, 5] and nextInt(3) returns 1, rhythm 3 is asked. If
        // no rhythm is available, nextInt(0) throws IllegalArgumentException.
        int index = available.get(random.nextInt(available.size()));
        // setCurrentRhythm loads no default pattern for testing: the question plays the rhythm's first one.
        pl.getRhythm(index).LoadDefaultValues(0);
        // This is set again before setRhythm so the switch counts as a testing one, even after
        // onDestroy has cleared it.
        pl.IsFromTesting = true;
        pl.setRhythm(index);
        // The question is counted when asked, not when answered, so the score shows questions
        // asked against right answers.
        pl.testing.countQuestions++;
        pl.testing.isAnswered = false;
        pl.mModeTestingShowAnswer = Data.TESTING_BUTTONSHOWANSWER_MODE_ANSWER;
        // play is called only when stopped, which keeps IsPlay in step with the Player.
        if (!pl.IsPlay) {
            pl.play();
            pl.IsPlay = true;
        }
        updateScore();
    }

    /** Play / pause: the current question's rhythm. */
    public void playPause() {
        if (pl.IsPlay) {
            pl.stop();
            pl.IsPlay = false;
        } else if (pl.testing.countQuestions > 0) {
            pl.play();
            pl.IsPlay = true;
        }
    }

    /**
     * Says right or wrong. A question counts once; in a test the answer brings the next question,
     * and the last one the result.
     */
    private void answer(int index) {
        Testing t = pl.testing;
        boolean isTest = pl.getTestingMode() == Data.TESTING_MODE_TEST;
        // Clicks are ignored before any question, and in a test after the question is already
        // answered. Practise allows repeated guesses.
        if (t.countQuestions == 0 || (isTest && t.isAnswered))
            return;
        boolean right = pl.checkAnswer(index);
        Toast.makeText(getActivity(), right ? R.string.testing_right : R.string.testing_wrong, Toast.LENGTH_SHORT).show();
        // A repeated practise guess still shows its toast but does not change the score.
        if (t.isAnswered)
            return;
        t.isAnswered = true;
        if (right)
            t.countRightAnswers++;
        updateScore();
        // In practise the user asks for the next question.
        if (!isTest)
            return;
        // For example, with 10 questions, answering question 9 asks question 10, and answering
        // question 10 falls through to the result.
        if (t.countQuestions < Data.COUNTQUESTIONS) {
            nextGame();
            return;
        }
        // Playback is stopped before the result dialog appears.
        if (pl.IsPlay) {
            pl.stop();
            pl.IsPlay = false;
        }
        DialogResultTesting.newInstance(pl.getTestingLevel(), Data.COUNTQUESTIONS, t.countRightAnswers)
                .show(getActivity().getFragmentManager(), Data.KEY_DIALOG_RESULTTESTING);
    }

    private void updateScore() {
        if (textViewScore == null)
            return;
        if (pl.testing.countQuestions == 0)
            textViewScore.setText(R.string.testing_hint);
        else
            textViewScore.setText(getString(R.string.testing_score, pl.testing.countQuestions, pl.testing.countRightAnswers));
    }

    /** Brings the panel's RhythmFragment up to date after a change made here. */
    private void updatePanel() {
        // The panel is looked up in this fragment's own manager. It is skipped if it is not a
        // RhythmFragment or has no view yet.
        Fragment f = getFragmentManager().findFragmentById(R.id.rhythm_fragment_container);
        if (f instanceof RhythmFragment && f.getView() != null) {
            ((RhythmFragment) f).onChangeRhythm();
            ((RhythmFragment) f).updateUIFromTesting();
        }
    }
}

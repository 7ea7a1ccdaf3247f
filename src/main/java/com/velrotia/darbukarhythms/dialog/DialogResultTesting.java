/*
 * Shows the result of a test session in an alert dialog. newInstance stores the level index and
 * the two answer counts in the fragment's arguments, and onCreateDialog reads them back to build
 * the title, the message and the OK button. Because the values live in the arguments, a fragment
 * that Android recreates builds the same dialog from them alone.
 */
package com.velrotia.darbukarhythms.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.Data;

/**
 * The end of a test session: the level and the number of right answers out of the questions
 * asked.
 */
public class DialogResultTesting extends DialogFragment {
    /**
     * The level argument indexes this array, so only levels 0 to 2 have a name; any other value
     * makes onCreateDialog throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] LEVEL_NAMES = {R.string.testing_level0, R.string.testing_level1, R.string.testing_level2};

    public static DialogResultTesting newInstance(int level, int countAnswers, int countRightAnswers) {
        DialogResultTesting d = new DialogResultTesting();
        Bundle args = new Bundle();
        args.putInt(Data.KEY_DIALOG_RESULTTESTING_LEVEL, level);
        args.putInt(Data.KEY_DIALOG_RESULTTESTING_COUNTANSWERS, countAnswers);
        args.putInt(Data.KEY_DIALOG_RESULTTESTING_COUNTRIGHTANSWERS, countRightAnswers);
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String level = getString(LEVEL_NAMES[args.getInt(Data.KEY_DIALOG_RESULTTESTING_LEVEL)]);
        // The OK button has no listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setTitle(R.string.testing_result_title)
                .setMessage(getString(R.string.testing_result_message, level,
                        args.getInt(Data.KEY_DIALOG_RESULTTESTING_COUNTRIGHTANSWERS),
                        args.getInt(Data.KEY_DIALOG_RESULTTESTING_COUNTANSWERS)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

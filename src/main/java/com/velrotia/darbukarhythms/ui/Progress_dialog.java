package com.velrotia.darbukarhythms.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;

import com.velrotia.darbukarhythms.R;

/**
 * Indeterminate "please wait" spinner shown while a server request runs. It cannot be
 * cancelled by the user; the caller dismisses it when the request ends.
 */
public class Progress_dialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key does not dismiss it. Together with the outside-touch setting below, only
        // the caller's dismiss ends the spinner.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // No title bar; the layout fills the whole dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}

/*
 * Shows one drawable resource over the whole screen with a title. Both travel in the fragment
 * arguments, so a dialog rebuilt by the system shows the same image. It must be created through
 * newInstance, because onCreateDialog reads the arguments without checking for null. Tapping the
 * image or the close icon dismisses it.
 */
package com.velrotia.darbukarhythms.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;

/**
 * Shows one drawable over the whole screen with its title; a tap anywhere closes it.
 */
public class DialogFullScreenImage extends DialogFragment {
    private static final String KEY_DRAWABLE_RES = "drawable_res";
    private static final String KEY_TITLE = "title";

    public static DialogFullScreenImage newInstance(int drawableRes, String title) {
        DialogFullScreenImage d = new DialogFullScreenImage();
        Bundle args = new Bundle();
        args.putInt(KEY_DRAWABLE_RES, drawableRes);
        args.putString(KEY_TITLE, title);
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with a black, title-less full-screen theme is used instead of an
        // AlertDialog, so the inflated layout can fill the display.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fullscreenimage, null);
        dialog.setContentView(view);

        Bundle args = getArguments();

        TextView txtTitle = (TextView) view.findViewById(R.id.txtFullScreenImageTitle);
        txtTitle.setText(args.getString(KEY_TITLE));

        ImageView image = (ImageView) view.findViewById(R.id.imageViewFullScreen);
        image.setImageResource(args.getInt(KEY_DRAWABLE_RES));

        // One listener is shared by the image and the close icon, so both dismiss the same way.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        };
        image.setOnClickListener(close);
        view.findViewById(R.id.imageViewClose).setOnClickListener(close);

        return dialog;
    }
}

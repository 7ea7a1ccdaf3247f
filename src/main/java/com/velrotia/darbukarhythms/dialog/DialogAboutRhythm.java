/*
 * Builds an about box for the rhythm the Player holds: its name, a size line filled from
 * mSizeCount and mSizeNote, and an IconViewRhythm fed the main-line notes in the user's notation.
 * The description is loaded as HTML and given a leading-margin span sized to the icon, so the text
 * wraps beside it. Everything is read once, when onCreateDialog runs.
 */
package com.velrotia.darbukarhythms.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.customview.IconViewRhythm;
import com.velrotia.darbukarhythms.customview.MyLeadingMarginSpan2;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Rhythm;

/**
 * Shows the current rhythm's name, size and description, the text flowing beside the icon of
 * its main line.
 */
public class DialogAboutRhythm extends DialogFragment {

    /**
     * Set in onCreateDialog and read by getRhythmDescriptionString, so the description can only be
     * built after that assignment.
     */
    Rhythm currentRhythm;

    public static DialogAboutRhythm newInstance() {
        return new DialogAboutRhythm();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_aboutrhythm, null);

        Player pl = Player.getInstance();
        currentRhythm = pl.getCurrentRhythm();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setView(view);

        ImageView imageViewClose = (ImageView) view.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView txtRhythmName = (TextView) view.findViewById(R.id.txtRhythmName);
        txtRhythmName.setText(currentRhythm.Name);

        TextView txtRhythmSize = (TextView) view.findViewById(R.id.txtRhythmSize);
        txtRhythmSize.setText(getResources().getString(R.string.dialog_aboutrhythm_size,
                currentRhythm.mSizeCount, currentRhythm.mSizeNote));

        IconViewRhythm icon = (IconViewRhythm) view.findViewById(R.id.icon);
        // true marks this as the main line. The icon then keeps the notes' own length and scales
        // the player's current step onto those marks.
        icon.setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes, true);
        icon.setNotesForIcon(-1, currentRhythm.getMainNotesForIcon(), pl.getNotesMode());

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The icon is 125 dp wide; 10 px more keep a gap between it and the text.
        int iconDimension = (int) (dm.density * 125) + 10;

        Spanned s = Html.fromHtml(getRhythmDescriptionString());
        // The Spanned returned by Html.fromHtml is copied into a SpannableString so a span can be
        // set on it. The margin span covers the whole text, from index 0 to its length.
        SpannableString ss = new SpannableString(s);
        ss.setSpan(new MyLeadingMarginSpan2(8, iconDimension), 0, ss.length(), 0);

        TextView mtv = (TextView) view.findViewById(R.id.message_view);
        mtv.setText(ss);
        // The size is given in dp, so it follows screen density but not the user's font scale.
        mtv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        return builder.create();
    }

    private String getRhythmDescriptionString() {
        // A ResIDDescription of 0 means the rhythm has no description. The result is then only the
        // HTML start and end parts.
        String description = currentRhythm.ResIDDescription != 0
                ? getResources().getString(currentRhythm.ResIDDescription) : "";
        return Data.HTMLPARTSTART + description + Data.HTMLPARTEND;
    }
}

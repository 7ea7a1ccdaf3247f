package com.velrotia.darbukarhythms.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.customview.IconViewRhythm;
import com.velrotia.darbukarhythms.player.Constructor;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Rhythm;

/**
 * One page (fragmentPosition 0..2) of ConstructorSlideActivity's pager: the step's title and
 * the new rhythm's main line.
 */
public class ConstructorFragment extends Fragment {

    public ViewPager viewPager;
    public Constructor constructor;
    public int fragmentPosition;

    private IconViewRhythm iconViewRhythm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        layout.setPadding(padding, padding, padding, padding);

        TextView textViewStep = new TextView(getActivity());
        textViewStep.setText(getString(R.string.main_constructor_step, fragmentPosition + 1));
        textViewStep.setTextSize(20);
        layout.addView(textViewStep);

        iconViewRhythm = new IconViewRhythm(getActivity());
        Rhythm rhythm = constructor != null ? constructor.newRhythm : null;
        if (rhythm != null) {
            iconViewRhythm.setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, true);
            iconViewRhythm.setNotesForIcon(-1, rhythm.MainNotes, Player.getInstance().getNotesMode());
        }
        layout.addView(iconViewRhythm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.icon_view_rhythm_height)));
        return layout;
    }

    /** Player: playback of the new rhythm started or stopped. */
    public void setIsPlayingForIconRhythm(boolean isPlaying) {
        if (iconViewRhythm != null)
            iconViewRhythm.setIsPlaying(isPlaying);
    }

    /** Player: the step now playing. */
    public void setCurrentNoteIconRhythm(int currentNote) {
        if (iconViewRhythm != null)
            iconViewRhythm.setCurrentNote(currentNote);
    }
}

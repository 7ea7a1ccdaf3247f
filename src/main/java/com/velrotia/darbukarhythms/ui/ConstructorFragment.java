/*
 * Builds one of three pager pages, chosen by fragmentPosition, that all edit the same rhythm under
 * construction through the inherited currentRhythm. The owner must set viewPager, constructor and
 * fragmentPosition before the view is created, because onCreateView reads all three. Size changes
 * go through setSize, which clamps them and hands them to both the Constructor and the Player, so
 * that playback and the note table agree. Taps on page 1 open the inherited note editor with the
 * index of the tapped line. The lifecycle hooks keep page 2 registered with the Player, which then
 * calls back setIsPlayingForIconRhythm and setCurrentNoteIconRhythm to show the playback.
 */
package com.velrotia.darbukarhythms.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.customview.IconViewRhythm;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Constructor;
import com.velrotia.darbukarhythms.player.Player;

/**
 * One page (fragmentPosition 0..2) of ConstructorSlideActivity's pager, working on
 * constructor.newRhythm: 0 its name and size, 1 its main line and the instruments' lines, each
 * written in the note editor of RhythmFragment.PlaceholderFragment (onNotesEdit and the
 * constructor_button_menu_* buttons), 2 a preview that plays it and saves it. Page 2 is the
 * Player's constructorFragment while it is shown, so the Player draws the playing step on it.
 */
public class ConstructorFragment extends RhythmFragment.PlaceholderFragment {

    //Instrument rows of page 1, with the ids that the instruments' lines have in RhythmFragment
    private static final int[] ICON_IDS = {R.id.iconViewDarbuka, R.id.iconViewDohola, R.id.iconViewBendir,
            R.id.iconViewRiq, R.id.iconViewCymbals, R.id.iconViewClaps, R.id.iconViewVoice, R.id.iconViewInstructor};

    /**
     * Set by the owning activity; the Next button moves it to the page after this one.
     */
    public ViewPager viewPager;
    /**
     * Set by the owner before onCreateView; its newRhythm is the rhythm that every page edits.
     */
    public Constructor constructor;
    /**
     * 0 gives the size page and 1 the notes page; any other value gives the preview, but only
     * exactly 2 registers with the Player.
     */
    public int fragmentPosition;

    /**
     * The Player from Player.getInstance(), the same accessor MainActivity uses, so size changes
     * and playback here act on that shared object.
     */
    private Player player = Player.getInstance();
    /**
     * Only page 0 sets this; setSize writes to it, and only page 0's listeners call setSize.
     */
    private TextView textViewCount;
    /**
     * Only page 2 sets this, so it stays null on the other pages and setIsPlayingForIconRhythm
     * checks for that.
     */
    private ImageView btnPlayStop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pointing the inherited currentRhythm at newRhythm makes the inherited editor and icon
        // helpers work on the rhythm being built.
        currentRhythm = constructor.newRhythm;
        View view;
        switch (fragmentPosition) {
            case 0:
                view = inflater.inflate(R.layout.constructor_page_size, container, false);
                initSizePage(view);
                break;
            case 1:
                view = inflater.inflate(R.layout.constructor_page_notes, container, false);
                initNotesPage(view);
                break;
            default:
                view = inflater.inflate(R.layout.constructor_page_preview, container, false);
                initPreviewPage(view);
                break;
        }
        // The check skips pages whose layout has no Next button.
        Button buttonNext = (Button) view.findViewById(R.id.buttonConstructorNext);
        if (buttonNext != null)
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(fragmentPosition + 1);
                }
            });
        return view;
    }

    private void initSizePage(View view) {
        EditText editTextName = (EditText) view.findViewById(R.id.editTextConstructorName);
        editTextName.setText(currentRhythm.Name);
        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Surrounding spaces are dropped, and an empty result such as "   " falls back to
                // the new_rhythm_name string, so the name is never left blank.
                String name = s.toString().trim();
                currentRhythm.Name = name.length() > 0 ? name : getString(R.string.new_rhythm_name);
            }
        });

        textViewCount = (TextView) view.findViewById(R.id.textViewConstructorCount);
        textViewCount.setText(String.valueOf(currentRhythm.mSizeCount));
        view.findViewById(R.id.buttonConstructorCountMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setSize clamps the value, so pressing minus at 1 beat leaves the count at 1.
                setSize(currentRhythm.mSizeCount - 1, currentRhythm.mSizeNote);
            }
        });
        view.findViewById(R.id.buttonConstructorCountPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSize(currentRhythm.mSizeCount + 1, currentRhythm.mSizeNote);
            }
        });

        RadioGroup radioGroupNote = (RadioGroup) view.findViewById(R.id.radioGroupConstructorNote);
        // A note size of 16 or 8 checks its own button, and any other value checks the
        // quarter-note button. This runs before the listener is attached, so the initial check
        // does not call setSize.
        radioGroupNote.check(currentRhythm.mSizeNote == 16 ? R.id.radioButtonConstructorNote16
                : currentRhythm.mSizeNote == 8 ? R.id.radioButtonConstructorNote8 : R.id.radioButtonConstructorNote4);
        radioGroupNote.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The reverse of the mapping above: any button other than the 16 and 8 buttons
                // means 4.
                int note = checkedId == R.id.radioButtonConstructorNote16 ? 16
                        : checkedId == R.id.radioButtonConstructorNote8 ? 8 : 4;
                setSize(currentRhythm.mSizeCount, note);
            }
        });
    }

    /**
     * At least one beat, and no more steps than the constructor's table holds (MAXRHYTHMSIZENEW).
     */
    private void setSize(int count, int note) {
        // The largest beat count is the table size divided by the steps per beat, rounded down by
        // integer division; with, say, a 64-step table and 4 steps per beat, at most 16 beats are
        // allowed.
        int max = Data.MAXRHYTHMSIZENEW / Constructor.stepsPerBeat(note);
        // Clamps to the range 1..max; the lower bound wins, so the result is 1 even when max comes
        // out 0.
        count = Math.max(1, Math.min(count, max));
        constructor.setSize(count, note);
        //the Player takes the new step count and recomputes its table
        player.setCurrentRhythm(currentRhythm);
        // Shows the clamped count, so the number snaps back when a limit is hit.
        textViewCount.setText(String.valueOf(count));
    }

    private void initNotesPage(View view) {
        iconViewMainRhythm = (IconViewRhythm) view.findViewById(R.id.iconViewMainRhythm);
        // The true flag marks the main line here; the instrument rows below pass false.
        iconViewMainRhythm.setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes, true);
        // Index -1 stands for the main line, the same value the click handler passes to
        // onNotesEdit.
        iconViewMainRhythm.setNotesForIcon(-1, currentRhythm.MainNotes, player.getNotesMode());
        iconViewMainRhythm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inherited instrumentIndex records which line is edited; -1 is the main line.
                instrumentIndex = -1;
                onNotesEdit(-1, currentRhythm);
            }
        });

        LinearLayout rows = (LinearLayout) view.findViewById(R.id.linearLayoutConstructorInstruments);
        int height = getResources().getDimensionPixelSize(R.dimen.icon_view_rhythm_height);
        // The loop runs over the inherited array's length and indexes ICON_IDS with the same i, so
        // that array must not be longer than ICON_IDS' eight entries.
        for (int i = 0; i < arrayIconViewInstruments.length; i++) {
            TextView name = new TextView(getContext());
            name.setText(currentRhythm.getInstrument(i).GetName());
            rows.addView(name);

            IconViewRhythm icon = new IconViewRhythm(getContext());
            icon.setId(ICON_IDS[i]);
            icon.setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes, false);
            icon.setNotesForIcon(i, currentRhythm.getInstrument(i).getCurrentPatternNotes(), player.getNotesMode());
            // A final copy, so that each row's listener keeps its own instrument index rather than
            // the loop variable.
            final int index = i;
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    instrumentIndex = index;
                    onNotesEdit(index, currentRhythm);
                }
            });
            rows.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            // Stores the view in the inherited array, at the same index as its instrument, so
            // inherited code can reach the row.
            arrayIconViewInstruments[i] = icon;
        }
    }

    private void initPreviewPage(View view) {
        TextView summary = (TextView) view.findViewById(R.id.textViewConstructorSummary);
        // The summary format string receives the name, the beat count and the note size, in that
        // order.
        summary.setText(getString(R.string.constructor_summary, currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.mSizeNote));

        iconViewMainRhythm = (IconViewRhythm) view.findViewById(R.id.iconViewMainRhythm);
        iconViewMainRhythm.setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes, true);
        iconViewMainRhythm.setNotesForIcon(-1, currentRhythm.MainNotes, player.getNotesMode());
        // Playback may already be running when this page is created, so the icon starts from the
        // Player's current state.
        iconViewMainRhythm.setIsPlaying(player.IsPlay);

        btnPlayStop = (ImageView) view.findViewById(R.id.btnPlayStop);
        btnPlayStop.setImageResource(player.IsPlay ? R.drawable.ic_pause_vector : R.drawable.ic_play_vector);
        btnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As RhythmFragment.PlayStop: IsPlay is kept by hand next to play and stop.
                if (player.IsPlay) {
                    player.stop();
                    player.IsPlay = false;
                } else {
                    player.play();
                    player.IsPlay = true;
                }
                // Goes through the override below, so both the icon and the button image follow
                // the new state.
                setIsPlayingForIconRhythm(player.IsPlay);
            }
        });

        view.findViewById(R.id.buttonConstructorSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped and the icon shows the stopped state before the rhythm is
                // saved.
                if (player.IsPlay) {
                    player.stop();
                    setIsPlayingForIconRhythm(false);
                }
                constructor.saveRhythm();
                Toast.makeText(getContext(), getString(R.string.constructor_saved), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager changes the visible page through this hint, so registration follows page
        // changes as well as the lifecycle.
        updateConstructorFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateConstructorFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Rechecked on pause, so a paused page stops being the Player's target.
        updateConstructorFragment();
    }

    /** The Player's constructorFragment is page 2 while it is resumed and the pager's current page. */
    private void updateConstructorFragment() {
        // Pages 0 and 1 never register.
        if (fragmentPosition != 2)
            return;
        // Registers only when the page is both resumed and visible. Otherwise it clears the
        // Player's field only if this page holds it, so another registered page is left alone.
        if (isResumed() && getUserVisibleHint())
            player.constructorFragment = this;
        else if (player.constructorFragment == this)
            player.constructorFragment = null;
    }

    /** Player: playback of the new rhythm started or stopped. */
    @Override
    public void setIsPlayingForIconRhythm(boolean isPlaying) {
        // The inherited method updates the icon first; the button exists only on page 2.
        super.setIsPlayingForIconRhythm(isPlaying);
        if (btnPlayStop != null)
            btnPlayStop.setImageResource(isPlaying ? R.drawable.ic_pause_vector : R.drawable.ic_play_vector);
    }

    /** Player: the step now playing. */
    public void setCurrentNoteIconRhythm(int currentNote) {
        // Forwards the step to the inherited SetCurrentNoteIconRhythm.
        SetCurrentNoteIconRhythm(currentNote);
    }
}

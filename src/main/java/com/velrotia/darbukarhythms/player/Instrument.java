package com.velrotia.darbukarhythms.player;

import android.content.Context;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.Data;

import java.util.ArrayList;

/**
 * One of the 8 instruments of a rhythm (0 darbuka .. 7 instructor): its current notes, mute and
 * solo state, and its variations (built-in ones first, then the user's from the pattern table).
 */
public class Instrument {

    private static final int[] NAMES = {R.string.darbuka_name, R.string.dohola_name, R.string.bendir_name,
            R.string.riq_name, R.string.cymbals_name, R.string.claps_name, R.string.voice_name, R.string.instructor_name};
    private static final int[] SECOND_NAMES = {R.string.darbuka_secondnames, R.string.dohola_secondnames,
            R.string.bendir_secondnames, R.string.riq_secondnames, R.string.cymbals_secondnames,
            R.string.claps_secondnames, R.string.voice_secondnames, R.string.instructor_secondnames};
    private static final int[] DESCRIPTIONS = {R.string.darbuka_description, R.string.dohola_description,
            R.string.bendir_description, R.string.riq_description, R.string.cymbals_description,
            R.string.claps_description, R.string.voice_description, R.string.instructor_description};

    public int ResIDSecondNames;
    public int ResIDDescription;
    public int ForInstrumentActivityImage;
    public int FullImage;

    private int mIndex;
    private String mName;
    private boolean mMute = false;
    private boolean mSolo = false;
    private String mCurrentPatternNotes = "";
    private ArrayList<Pattern> mDefaultPatterns = new ArrayList<>();
    private ArrayList<Pattern> mUserPatterns = new ArrayList<>();
    private ArrayList<Pattern> mPatterns = new ArrayList<>();

    public Instrument(Context context, int index) {
        mIndex = index;
        // index must be 0..7, since these tables are read by it and throw outside their range.
        mName = context.getString(NAMES[index]);
        ResIDSecondNames = SECOND_NAMES[index];
        ResIDDescription = DESCRIPTIONS[index];
        ForInstrumentActivityImage = Data.INSTRUMENTSIMAGESFORINSTRUMENTACTIVITY[index];
        FullImage = Data.INSTRUMENTSFULLIMAGES[index];
    }

    public String GetName() {
        return mName;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public boolean IsMute() {
        return mMute;
    }

    public void setSolo(boolean solo) {
        mSolo = solo;
    }

    public boolean IsSolo() {
        return mSolo;
    }

    public void setCurrentPatternNotes(String notes) {
        // null is stored as "", so the notes are never null for the lookups below.
        mCurrentPatternNotes = notes == null ? "" : notes;
    }

    public String getCurrentPatternNotes() {
        return mCurrentPatternNotes;
    }

    /**
     * The index into LoaderSounds.getAllSoundsArray() of the sound at this step of the current
     * notes, or -1 for a rest, an unknown letter or a step past the end of the notes.
     */
    public int getCurrentPatternNoteIndex(int noteIndex) {
        // Checked first because charAt throws past the end. An empty line gives -1 at every step.
        if (noteIndex < 0 || noteIndex >= mCurrentPatternNotes.length()) {
            return -1;
        }
        return LoaderSounds.getSoundIndex(mIndex, mCurrentPatternNotes.charAt(noteIndex));
    }

    /**
     * The position in GetPatterns() of the first variation with the current notes, or -1 when the
     * current notes are none of them.
     */
    public int getCurrentPatternNumber() {
        for (int i = 0; i < mPatterns.size(); i++) {
            // Matched by notes, so of two variations with the same notes the first is always
            // reported.
            if (mCurrentPatternNotes.equals(mPatterns.get(i).getNotes())) {
                return i;
            }
        }
        return -1;
    }

    public ArrayList<Pattern> GetPatterns() {
        // This is the live list. updatePatterns replaces it with a new list, so a reference taken
        // earlier keeps the old contents.
        return mPatterns;
    }

    public void setUserPatterns(ArrayList<Pattern> userPatterns) {
        // Does not rebuild GetPatterns(); updatePatterns must be called afterwards.
        mUserPatterns = userPatterns == null ? new ArrayList<Pattern>() : userPatterns;
    }

    /**
     * Rebuilds GetPatterns() as the built-in variations followed by the user's.
     */
    public void updatePatterns() {
        ArrayList<Pattern> patterns = new ArrayList<>(mDefaultPatterns);
        patterns.addAll(mUserPatterns);
        mPatterns = patterns;
    }

    void setDefaultPatterns(ArrayList<Pattern> defaultPatterns) {
        // Kept without a copy and merged at once into GetPatterns().
        mDefaultPatterns = defaultPatterns;
        updatePatterns();
    }
}

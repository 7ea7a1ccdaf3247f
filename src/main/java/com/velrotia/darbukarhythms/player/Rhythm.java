package com.velrotia.darbukarhythms.player;

import android.content.Context;

import com.velrotia.darbukarhythms.other.DBManager;
import com.velrotia.darbukarhythms.other.Data;

import java.util.ArrayList;

/**
 * A rhythm with its 8 instruments. presets is the rhythm's pattern list: for a built-in rhythm
 * its named patterns (ID -1) followed by the user's presets from the database, for a constructor
 * rhythm the presets of the database only (the first one is its base). The current pattern is a
 * position in that list, or -1 when the notes come from elsewhere (a playlist entry).
 */
public class Rhythm {

    public int Index;
    public String Name;
    public int BPM = Data.DEFAULT_BPM;
    //name of the playlist entry or preset that the notes come from
    public String PresetName;
    public int CountBeatsForPlaylist;
    public boolean inConstructor;
    public int mSizeCount;
    public int mSizeNote;
    public int CountNotes;
    public String MainNotes = "";
    public String SizeBeatScale = "";
    //description string of a built-in rhythm, 0 for constructor rhythms
    public int ResIDDescription;
    public ArrayList<Preset> presets = new ArrayList<>();
    public Instrument[] instruments;

    private Context context;
    /**
     * -1 when the notes do not come from a pattern in presets.
     */
    private int mCurrentPatternNumber = 0;
    //how many entries at the start of presets are built-in patterns
    private int mCountDefaultPatterns = 0;

    public Rhythm(Context context, boolean inConstructor) {
        this.context = context;
        this.inConstructor = inConstructor;
        instruments = new Instrument[Data.COUNTINSTRUMENTS];
        for (int i = 0; i < instruments.length; i++) {
            instruments[i] = new Instrument(context, i);
        }
    }

    public String getName() {
        return Name;
    }

    public int getCountNotes() {
        return CountNotes;
    }

    public Instrument getInstrument(int instrumentIndex) {
        return instruments[instrumentIndex];
    }

    public int getInstrumentsCount() {
        return instruments.length;
    }

    public ArrayList<Preset> getArrayRhythmPatterns() {
        return presets;
    }

    /**
     * Makes pattern p current and loads its notes, mutes and BPM. Without presets, the
     * instruments get their first variation, unmuted.
     */
    public void LoadDefaultValues(int patternNumber) {
        // With no presets, there is no current pattern. An instrument without variations gets
        // empty notes.
        if (presets.size() == 0) {
            mCurrentPatternNumber = -1;
            for (Instrument instrument : instruments) {
                ArrayList<Pattern> patterns = instrument.GetPatterns();
                instrument.setCurrentPatternNotes(patterns.size() > 0 ? patterns.get(0).getNotes() : "");
                instrument.setMute(false);
                instrument.setSolo(false);
            }
            return;
        }
        // An out-of-range number loads the first entry.
        if (patternNumber < 0 || patternNumber >= presets.size()) {
            patternNumber = 0;
        }
        mCurrentPatternNumber = patternNumber;
        Preset p = presets.get(patternNumber);
        BPM = p.BPM;
        for (int i = 0; i < instruments.length; i++) {
            instruments[i].setCurrentPatternNotes(p.arrayPresetInstruments[i].Notes);
            instruments[i].setMute(p.arrayPresetInstruments[i].Mute);
            // Solo is cleared on every load, whatever was saved.
            instruments[i].setSolo(false);
        }
    }

    /**
     * Changes only the position; notes, mutes and BPM stay as they are.
     */
    public void setCurrentPatternNumberWithoutChange(int patternNumber) {
        mCurrentPatternNumber = patternNumber;
    }

    public void setCurrentPatternNumberByDefault(int patternNumber) {
        LoadDefaultValues(patternNumber);
    }

    /**
     * Loads pattern p like LoadDefaultValues and returns its BPM.
     */
    public int setCurrentPatternNumberByNotDefault(int patternNumber) {
        LoadDefaultValues(patternNumber);
        return BPM;
    }

    public int getCurrentPatternNumber() {
        return mCurrentPatternNumber;
    }

    public String getCurrentPatternName() {
        if (mCurrentPatternNumber >= 0 && mCurrentPatternNumber < presets.size()) {
            return presets.get(mCurrentPatternNumber).Name;
        }
        // Used after the current preset was deleted: deletePreset sets PresetName to its name.
        return PresetName == null ? "" : PresetName;
    }

    /**
     * The main line of the current pattern; constructor rhythms always show their own main line,
     * which the user edits.
     */
    public String getCurrentNotesForIcon() {
        if (!inConstructor && mCurrentPatternNumber >= 0 && mCurrentPatternNumber < presets.size()) {
            String notes = presets.get(mCurrentPatternNumber).NotesForIcon;
            if (notes != null && notes.length() > 0) {
                return notes;
            }
        }
        return MainNotes;
    }

    public String getMainNotesForIcon() {
        return MainNotes;
    }

    /**
     * True for the entries of the pattern list that cannot be deleted: the built-in patterns, or
     * the base preset of a constructor rhythm.
     */
    public boolean isDefaultPattern(int position) {
        // A built-in rhythm's defaults are the first mCountDefaultPatterns entries. A constructor
        // rhythm has only its base at 0.
        return inConstructor ? position == 0 : position < mCountDefaultPatterns;
    }

    /**
     * Reloads the user presets after one was inserted and makes the newest one (the last, as they
     * are read in id order) current. The notes are already the instruments' current ones.
     */
    public void afterAddPreset() {
        reloadUserPresets(getDBManager());
        // For example, 3 built-in and 2 user presets make the new one position 5. An empty list
        // leaves -1.
        mCurrentPatternNumber = presets.size() - 1;
    }

    /**
     * Deletes the user preset at this position of the pattern list from the database and the
     * list. When it was the current pattern, the notes stay and are shown under its name.
     */
    public void deletePreset(int position) {
        // Out-of-range or undeletable positions are ignored.
        if (position < 0 || position >= presets.size() || isDefaultPattern(position)) {
            return;
        }
        Preset p = presets.get(position);
        getDBManager().DeletePreset(p.ID);
        presets.remove(position);
        // A current pattern after the removed one shifts down. For example, current 4 with 2
        // deleted becomes 3.
        if (mCurrentPatternNumber == position) {
            PresetName = p.Name;
            mCurrentPatternNumber = -1;
        } else if (mCurrentPatternNumber > position) {
            mCurrentPatternNumber--;
        }
    }

    void setDefaultPatterns(ArrayList<Preset> defaultPatterns) {
        // Copied, so later changes to presets leave the caller's list alone.
        presets = new ArrayList<>(defaultPatterns);
        mCountDefaultPatterns = defaultPatterns.size();
    }

    void reloadUserPresets(DBManager dbManager) {
        // Keeps the built-in prefix (none for constructor rhythms) and re-reads the user presets
        // from the database.
        ArrayList<Preset> list = new ArrayList<>(presets.subList(0, inConstructor ? 0 : mCountDefaultPatterns));
        list.addAll(inConstructor ? dbManager.getPresetsByRhythmInConstructor(Index) : dbManager.getPresetsByRhythm(Index));
        presets = list;
    }

    private DBManager getDBManager() {
        DBManager dbManager = Player.getInstance().getDBManager();
        // A new DBManager is used when the Player has none.
        return dbManager != null ? dbManager : new DBManager(context);
    }
}

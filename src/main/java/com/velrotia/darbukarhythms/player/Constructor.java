package com.velrotia.darbukarhythms.player;

import android.content.Context;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.DBManager;
import com.velrotia.darbukarhythms.other.Data;

import java.util.ArrayList;

/**
 * Creates, saves and deletes the user's own rhythms. What is saved is the rhythm's name, meter
 * and main line, and as its base preset the instruments' current notes and mutes and the BPM.
 */
public class Constructor {

    //Index of a rhythm that is not stored yet: no row of the rhythm table has it
    public static final int NEW_RHYTHM_INDEX = -1;

    /**
     * The rhythm being edited. createNewRhythm replaces it, and setSize, saveRhythm and
     * deleteRhythm act on it.
     */
    public Rhythm newRhythm;
    private Context context;
    private DBManager dbManager;

    public Constructor(Context context, DBManager dbManager) {
        this.context = context;
        this.dbManager = dbManager;
    }

    /**
     * A new 4/4 rhythm of 16 steps with only rests, 120 BPM, and one base preset.
     */
    public void createNewRhythm() {
        Rhythm r = new Rhythm(context, true);
        r.Index = NEW_RHYTHM_INDEX;
        r.Name = context.getString(R.string.new_rhythm_name);
        r.mSizeCount = 4;
        r.mSizeNote = 4;
        r.CountNotes = 16;
        // 8 marks are 4 quarters as eighths. The instrument lines below have 16 steps, matching
        // CountNotes.
        r.MainNotes = "--------";
        r.BPM = Data.DEFAULT_BPM;

        Preset p = new Preset();
        p.Name = context.getString(R.string.pattern_basic);
        // Stays NEW_RHYTHM_INDEX (-1) until the rhythm is stored.
        p.Rhythm = r.Index;
        p.BPM = r.BPM;
        p.NotesForIcon = r.MainNotes;
        for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
            p.setPresetInstrument(i, false, "----------------");
            ArrayList<Pattern> patterns = new ArrayList<>();
            patterns.add(new Pattern(p.Name, p.arrayPresetInstruments[i].Notes));
            // The base preset's notes are each instrument's only variation.
            r.getInstrument(i).setDefaultPatterns(patterns);
        }
        r.presets.add(p);
        r.LoadDefaultValues(0);
        newRhythm = r;
    }

    /**
     * Steps of an instrument line for this note value (4, 8 or 16): a quarter has four steps, an
     * eighth two, a sixteenth one, as DBManager counts them.
     */
    public static int stepsPerBeat(int sizeNote) {
        // Any other value, such as 16, gives one step.
        return sizeNote == 4 ? 4 : sizeNote == 8 ? 2 : 1;
    }

    /**
     * Gives the new rhythm sizeCount beats of sizeNote: the main line (eighths for 4, else one
     * mark a beat) and every instrument's line of the base preset are cut or filled with rests.
     */
    public void setSize(int sizeCount, int sizeNote) {
        Rhythm r = newRhythm;
        r.mSizeCount = sizeCount;
        r.mSizeNote = sizeNote;
        // For example, 3/4 gives 12 steps and a main line of 6 marks, and 7/8 gives 7 steps and 7
        // marks.
        r.CountNotes = sizeCount * stepsPerBeat(sizeNote);
        r.MainNotes = fit(r.MainNotes, sizeNote == 4 ? sizeCount * 2 : sizeCount);
        Preset p = r.presets.get(0);
        p.NotesForIcon = r.MainNotes;
        for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
            p.arrayPresetInstruments[i].Notes = fit(p.arrayPresetInstruments[i].Notes, r.CountNotes);
            r.getInstrument(i).setCurrentPatternNotes(p.arrayPresetInstruments[i].Notes);
        }
    }

    /**
     * Cuts to the first length characters or pads with rests: ("DT", 4) gives "DT--" and ("DTDT",
     * 2) gives "DT".
     */
    private static String fit(String notes, int length) {
        StringBuilder sb = new StringBuilder(notes.length() > length ? notes.substring(0, length) : notes);
        while (sb.length() < length)
            sb.append('-');
        return sb.toString();
    }

    /**
     * A new rhythm gets its Index from the database (DBManager.createUserRhythm); a stored one is
     * updated, and each instrument's notes that are not among its stored variations become a new
     * one. Then the presets and variations are read back and the Player's menu is rebuilt.
     */
    public void saveRhythm() {
        Rhythm r = newRhythm;
        // A rhythm with no presets gets an empty base preset, so preset 0 exists for the steps
        // below.
        if (r.presets.size() == 0) {
            Preset base = new Preset();
            base.Name = context.getString(R.string.pattern_basic);
            r.presets.add(base);
        }
        Preset p = r.presets.get(0);
        p.BPM = r.BPM;
        p.NotesForIcon = r.MainNotes;
        p.IDPlaylist = -1;
        for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
            p.setPresetInstrument(i, r.getInstrument(i).IsMute(), r.getInstrument(i).getCurrentPatternNotes());
        }

        if (!dbManager.userRhythmExist(r.Index)) {
            // A new rhythm's current notes become each instrument's only built-in variation and
            // its user variations are cleared before the database write.
            p.Type = 0;
            for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
                ArrayList<Pattern> patterns = new ArrayList<>();
                patterns.add(new Pattern(p.Name, p.arrayPresetInstruments[i].Notes));
                r.getInstrument(i).setDefaultPatterns(patterns);
                r.getInstrument(i).setUserPatterns(null);
            }
            dbManager.createUserRhythm(r);
        } else {
            dbManager.saveUserRhythm(r);
            for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
                String notes = p.arrayPresetInstruments[i].Notes;
                // Only notes not yet stored for this rhythm and instrument become a new variation
                // row, so saving twice adds none.
                if (dbManager.isUniquePattern(r.Index, i, notes)) {
                    dbManager.createPattern(r.Index, i, notes);
                }
            }
            p.Rhythm = r.Index;
            // A preset with an ID of 0 or more is updated; a negative ID means it is inserted.
            if (p.ID >= 0) {
                dbManager.updatePreset(p);
            } else {
                dbManager.insertPreset(p);
            }
        }

        int currentPattern = r.getCurrentPatternNumber();
        r.reloadUserPresets(dbManager);
        // If the old current number is now past the end, for example 3 with two presets, preset 0
        // is taken.
        r.setCurrentPatternNumberWithoutChange(currentPattern < r.presets.size() ? currentPattern : 0);
        for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
            // Built-in variations are emptied, so a stored rhythm's variations all come from the
            // pattern table.
            r.getInstrument(i).setDefaultPatterns(new ArrayList<Pattern>());
            r.getInstrument(i).setUserPatterns(dbManager.getUserPatterns(r.Index, i));
            r.getInstrument(i).updatePatterns();
        }
        Player.getInstance().regenerateMenuRhytmsArray();
    }

    public void deleteRhythm() {
        dbManager.deleteRhythm(newRhythm.Index);
        Player.getInstance().regenerateMenuRhytmsArray();
    }

    public boolean userRhythmExist(int index) {
        return dbManager.userRhythmExist(index);
    }
}

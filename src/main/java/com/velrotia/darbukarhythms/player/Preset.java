package com.velrotia.darbukarhythms.player;

import com.velrotia.darbukarhythms.other.Data;

/**
 * A saved state of a rhythm: a built-in pattern (ID -1), a user preset (Type 0, or 1 for
 * constructor rhythms) or a playlist entry (Type 2). Notes and mute of the 8 instruments are in
 * arrayPresetInstruments, indexed like Rhythm.getInstrument.
 */
public class Preset {

    public int ID = -1;
    public String Name;
    public int Rhythm;
    public int BPM = Data.DEFAULT_BPM;
    public String NotesForIcon;
    //0 - rhythm preset, 1 - constructor preset, 2 - playlist entry
    public int Type = 0;
    public int IDPlaylist = -1;
    public int Position = 0;
    /**
     * Passes of the rhythm played for this entry; playPlaylist treats 0 or less as 1.
     */
    public int CountBeatsForPlaylist = 4;
    //-1 - no pattern of the rhythm's pattern list
    public int mPatternNumber = -1;
    /**
     * Filled in by the constructor, so no entry is ever null.
     */
    public PresetInstrument[] arrayPresetInstruments = new PresetInstrument[Data.COUNTINSTRUMENTS];

    public Preset() {
        for (int i = 0; i < arrayPresetInstruments.length; i++) {
            arrayPresetInstruments[i] = new PresetInstrument();
        }
    }

    /**
     * instrumentIndex must be 0..COUNTINSTRUMENTS-1.
     */
    public void setPresetInstrument(int instrumentIndex, boolean mute, String notes) {
        arrayPresetInstruments[instrumentIndex].Mute = mute;
        arrayPresetInstruments[instrumentIndex].Notes = notes;
    }

    public static class PresetInstrument {
        public boolean Mute = false;
        /**
         * Empty rather than null until notes are set.
         */
        public String Notes = "";
    }
}

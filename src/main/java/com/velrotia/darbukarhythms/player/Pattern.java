package com.velrotia.darbukarhythms.player;

/**
 * One variation of an instrument's notes. Built-in variations carry the name of the rhythm
 * pattern they come from; user variations are named by their row id in the pattern table.
 */
public class Pattern {

    public int id_pattern = -1;
    public boolean user_pattern = false;
    private String mName;
    private String mNotes;

    /**
     * Name and notes are fixed once built; the class has only getters for them.
     */
    public Pattern(String name, String notes) {
        mName = name;
        mNotes = notes;
    }

    public String getName() {
        return mName;
    }

    public String getNotes() {
        return mNotes;
    }
}

package com.velrotia.darbukarhythms.player;

public class Playlist {

    public int ID;
    public String Name;
    //play again from the first entry after the last one
    public boolean Repeat = false;

    /**
     * Fields are filled in after construction; until then ID is 0 and Name is null.
     */
    public Playlist() {
    }
}

package com.velrotia.darbukarhythms.player;

/**
 * One session of the rhythm-guessing game: a new one begins on entering testing, with a new
 * mode and with "start".
 */
public class Testing {
    /** Questions asked in this session, the current one included. */
    public int countQuestions = 0;
    /**
     * Right answers counted out of countQuestions; both start at 0 in each session.
     */
    public int countRightAnswers = 0;
    /** True while no question waits for its answer (none asked yet, or the current one answered). */
    public boolean isAnswered = true;
}

package com.velrotia.darbukarhythms.ui;

/**
 * The flag is static, so it is shared by the whole process and lost when the process ends.
 */
public class Video_activity {
    /** Set by Purch_dialog when the user owns one of the shown subscriptions. */
    public static boolean bought;
}

package com.velrotia.darbukarhythms.ui;

import android.app.Activity;

public class Video_activity extends Activity {
    /** Set by Purch_dialog when the user owns one of the shown subscriptions. */
    public static boolean bought;
}

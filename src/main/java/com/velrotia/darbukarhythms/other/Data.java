/*
 * Gathers the app's shared constants in one place: setting and dialog keys, mode and level codes,
 * instrument indices with their parallel drawable arrays, note codes, rhythm limits, HTML wrappers
 * and purchase identifiers. Every field is static and final, so callers read them without an
 * instance. The arrays are final references only, so their elements can still be written.
 */
package com.velrotia.darbukarhythms.other;

import com.velrotia.darbukarhythms.R;

/** Класс со всеми глобальными переменными приложения, ну кроме тех, которые включены в SharedPrefs **/

public class Data {

    // ГЛОБАЛЬНЫЕ
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int FIVE = 5;
    public static final int SIX = 6;
    public static final int SEVEN = 7;
    public static final int EIGHT = 8;
    public static final int NINE = 9;
    public static final int TEN = 10;

    /**
     * Booleans kept as ints, 1 for true and 0 for false; LEAVECOMMENT_ANSWER_NULL, MUTE and PAUSE
     * share FALSE's value of 0.
     */
    public static final int TRUE = 1;
    public static final int FALSE = 0;

    /**
     * UNDEFINED_VALUE is -1, the same number as ALLINSTRUMENTS and LEGENDMAIN, so a comparison
     * against any one of them also matches the other two.
     */
    public static final int UNDEFINED_VALUE = -1;
    public static final int COUNTQUESTIONS = 10;


    // НАСТРОЙКИ
    public static final String KEY_RHYTHMFRAGMENT_MODE = "KEY_RHYTHMFRAGMENT_MODE";
    /**
     * Each KEY_SKU_ key has a SKU_ twin in the purchase section, eight pairs in all, e.g.
     * KEY_SKU_ALL_NEW with SKU_ALL_NEW.
     */
    public static final String KEY_SKU_TESTING = "KEY_SKU_TESTING";
    public static final String KEY_SKU_PLAYLISTS = "KEY_SKU_PLAYLISTS";
    public static final String KEY_SKU_RHYTHMS = "KEY_SKU_RHYTHMS";
    public static final String KEY_SKU_ALL = "KEY_SKU_ALL";
    public static final String KEY_SKU_CONSTRUCTOR = "KEY_SKU_CONSTRUCTOR";
    public static final String KEY_SKU_SUBSCRIBE_ALL = "KEY_SKU_SUBSCRIBE_ALL";
    public static final String KEY_SKU_SUBSCRIBE_ALL_YEAR = "KEY_SKU_SUBSCRIBE_ALL_YEAR";
    public static final String KEY_SKU_ALL_NEW = "KEY_SKU_ALL_NEW";
    public static final String URL_ARTEMUZUNOVCOM = "http://www.drumapp.example";
    public static final String EMAIL = "app@drumapp.example";

    /**
     * Menu ordering codes run from 0 to 3, with 0 as the default order.
     */
    public static final String KEY_PREF_MENUMODE = "pref_menumode";
    public static final int MENU_MODE_DEFAULT = 0;
    public static final int MENU_MODE_BYNAME = 1;
    public static final int MENU_MODE_BYSIZE = 2;
    public static final int MENU_MODE_BYMYSELF = 3;



    public static final String KEY_PREF_COUNTBEATS = "pref_countbeats";
    public static final String KEY_PREF_SHOWCURRENTNOTE = "pref_showcurrentnote";
    public static final String KEY_PREF_SORT = "pref_sort";
    public static final String KEY_PREF_SAFEBPM = "pref_savebpm";
    /**
     * Countcols, instructorlang and notesmode each have a plain key and an _INT key with a
     * different string, so they are stored as two separate entries and writing one leaves the
     * other unchanged.
     */
    public static final String KEY_PREF_COUNTCOLS = "pref_countcols";
    public static final String KEY_PREF_COUNTCOLS_INT = "pref_countcols_int";
    public static final String KEY_PREF_LANGUAGE = "pref_language";
    public static final String KEY_PREF_LANGUAGE_DEFAULT = "default";

    public static final String KEY_PREF_INSTRUCTORLANG = "pref_instructorlang";
    public static final String KEY_PREF_INSTRUCTORLANG_INT = "pref_instructorlang_int";

    /**
     * Instructor language codes run from 0 to 2.
     */
    public static final int INSTRUCTORLANG_ENGLISH = 0;
    public static final int INSTRUCTORLANG_SPANISH = 1;
    public static final int INSTRUCTORLANG_RUSSIAN = 2;


    public static final String KEY_PREF_NOTESMODE = "pref_notesmode";
    public static final String KEY_PREF_NOTESMODE_INT = "pref_notesmode_int";
    public static final int NOTESMODE_DANCERS = 0;
    public static final int NOTESMODE_DRUMMERS = 1;



    /**
     * DEFAULT_BPM of 120 lies inside BPMMIN 60 to BPMMAX 160; at that tempo one beat lasts 0.5 s,
     * which is 22050 samples at SAMPLEPERSECOND 44100.
     */
    public static final int DEFAULT_BPM = 120;

    public static final String KEY_PREF_LEAVECOMMENT_COUNTENTERS = "pref_leavecomment_countenters";
    public static final String KEY_PREF_LEAVECOMMENT_ANSWER = "pref_leavecomment_answer";
    /**
     * The first limit is larger than the later one, 10 against 5; the answer codes that follow run
     * from 0 to 3.
     */
    public static final int LEAVECOMMENT_FIRSTLIMIT = 10;
    public static final int LEAVECOMMENT_OTHERLIMIT = 5;
    public static final int LEAVECOMMENT_ANSWER_NULL = 0;
    public static final int LEAVECOMMENT_ANSWER_YES = 1;
    public static final int LEAVECOMMENT_ANSWER_NO = 2;
    public static final int LEAVECOMMENT_ANSWER_LATER = 3;

    // ДИАЛОГИ
    public static final String KEY_DIALOG_RESULTTESTING = "resulttestingdialog";
    public static final String KEY_DIALOG_RESULTTESTING_LEVEL = "key_dialog_resulttesting_level";
    public static final String KEY_DIALOG_RESULTTESTING_COUNTANSWERS = "key_dialog_resulttesting_rightanswers";
    public static final String KEY_DIALOG_RESULTTESTING_COUNTRIGHTANSWERS = "key_dialog_resulttesting_countrightanswers";


    public static final String KEY_FIRSTSTART = "pref_key_firststart";
    public static final String KEY_AUTHORIZEDINVK = "pref_key_authorizedinvk";

    public static final String KEY_PREF_SELECTEDMODETESTING = "pref_selectedmodetesting";

    public static final String KEY_PREF_SELECTEDLEVELTESTING = "pref_selectedleveltesting";
    /**
     * Levels are numbered 0, 1 and 2, so TESTING_COUNTLEVELS of 3 is one past the highest level
     * and fits as a loop bound or array length.
     */
    public static final int TESTING_LEVEL0 = 0;
    public static final int TESTING_LEVEL1 = 1;
    public static final int TESTING_LEVEL2 = 2;
    public static final int TESTING_COUNTLEVELS = 3;

    public static final String KEY_PREF_SAFEVOLUMEINSTRUMENTS = "pref_safevolumeinstruments";

    public static final String TAG_BPM = "TAG_BPM";
    public static final String TAG_RHYTHMINDEX = "TAG_RHYTHMINDEX";
    /**
     * Both tag arrays have eight entries, one for each instrument index from 0 to 7, matching
     * COUNTINSTRUMENTS, so index them with the instrument constants below.
     */
    public static final String[] TAG_ARRAYMUTEINSTRUMENT = {"TAG_MUTEINSTRUMENT0","TAG_MUTEINSTRUMENT1","TAG_MUTEINSTRUMENT2","TAG_MUTEINSTRUMENT3",
            "TAG_MUTEINSTRUMENT4","TAG_MUTEINSTRUMENT5","TAG_MUTEINSTRUMENT6","TAG_MUTEINSTRUMENT7"};
    public static final String[] TAG_ARRAYNOTESINSTRUMENT = {"TAG_NOTESINSTRUMENT0","TAG_NOTESINSTRUMENT1",
            "TAG_NOTESINSTRUMENT2","TAG_NOTESINSTRUMENT3","TAG_NOTESINSTRUMENT4","TAG_NOTESINSTRUMENT5","TAG_NOTESINSTRUMENT6","TAG_NOTESINSTRUMENT7"};

    public static final int NOTIFY_ID = 101;


    /**
     * Fully opaque for enabled buttons and 30 percent opacity for disabled ones.
     */
    public static final float BUTTON_ALPHA_ENABLED = 1f;
    public static final float BUTTON_ALPHA_DISABLED = 0.3f;
    /**
     * Tag passed to Log.d, as in AFListener.
     */
    public static final String LOG = "!!!";
    public static final float TEXTSIZEDUMTEK = 100;
    public static final float TEXTSIZEBEAT = 100;

    // RHYTHMS LIST FRAGMENT MODE
    public static final int RHYTHMFRAGMENT_MODE_LISTRHYTHMS = 0;
    public static final int RHYTHMFRAGMENT_MODE_PLAYLIST = 1;
    public static final int RHYTHMFRAGMENT_MODE_TESTING = 2;
    public static final int RHYTHMFRAGMENT_MODE_PLAYSELF = 3;

    //MAINACTIVITY
    public static final int RHYTHMFRAGMENT_SECTION_MAIN = 1;
    public static final int RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS = 2;

    public static final String FB_MAINACTIVITY_ITEMSELECT_TESTING_ID = "testing";
    public static final String FB_MAINACTIVITY_ITEMSELECT_PLAYLISTS_ID = "playlists";
    public static final String FB_MAINACTIVITY_ITEMSELECT_RHYTHMS_ID = "rhythms";
    public static final String FB_MAINACTIVITY_ITEMSELECT_NOTPURCHASED_ID = "not_purchased";
    public static final String FB_MAINACTIVITY_ITEMSELECT_ABOUTAUTHOR_ID = "aboutauthor";

    public static final String FB_MAINACTIVITY_ITEMSELECT_PLAYSELF_ID = "playself";

    public static final String FB_MAINACTIVITY_ITEMSELECT_PURCHASE_ID = "purchase";

    public static final String FB_MAINACTIVITY_ITEMSELECT_SHARE_ID = "share";
    public static final String FB_MAINACTIVITY_ITEMSELECT_SETTINGS_ID = "settings";
    /**
     * FB_SHARE_TYPE and FB_MAINACTIVITY_ITEMSELECT_SHARE_ID hold the same string, share.
     */
    public static final String FB_SHARE_TYPE = "share";
    public static final String FB_SHARE_RESULTTESTING_ID = "share_resulttesting";

    //INSTRUMENT OF DUM AND TEK
    public static final int DARBUKA = 0;
    /**
     * Instrument indices 0 to 7 are positions in every eight-entry array in this class, so
     * renumbering an instrument or reordering an array breaks the lookups; INSTRUCTOR at 7 is the
     * last slot.
     */
    public static final int DOHOLA = 1;
    public static final int BENDIR = 2;
    public static final int RIQ = 3;
    public static final int CYMBALS = 4;
    public static final int CLAPS = 5;
    public static final int VOICE = 6;
    public static final int INSTRUCTOR = 7;

    /**
     * Volume ends for an AudioTrack: 1.0 for full sound and 0.0 for silence.
     */
    public static final float AUDIOTRACK_FULLSOUND = 1.0f;
    public static final float AUDIOTRACK_SILENCE = 0.0f;

    //NOTES OF DUM AND TEK
    public static final int BEK = 13;
    /**
     * The note codes are declared out of order, but they take the distinct values 11 to 21, none
     * equal to PAUSE's 0 or to an instrument index.
     */
    public static final int DUM = 11;
    public static final int TE = 15;
    public static final int KA = 16;
    public static final int D = 17;
    public static final int SLAP = 18;
    public static final int P = 19;
    public static final int CLAP = 20;
    public static final int I = 21;
    public static final int KABIG = 14;
    public static final int TEK = 12;

    /**
     * Pattern types run from 0 to 2.
     */
    public static final int RHYTHM_PATTERN_TYPE_DEFAULT = 0;
    public static final int RHYTHM_PATTERN_TYPE_PRESET = 1;
    public static final int RHYTHM_PATTERN_TYPE_PLAYLIST = 2;


    //GLOBAL DIFFERENCES IN 8 INSTRUMENTS
    public static final int COUNTINSTRUMENTS = 8;
    /**
     * The three drawable arrays are parallel, and entry i is the picture for instrument i; for
     * example, INSTRUMENTSFULLIMAGES[RIQ], index 3, is riq_full.
     */
    public static final int[] INSTRUMENTSFULLIMAGES={R.drawable.darbuka_full,R.drawable.dohola_full,R.drawable.bendir_full,
            R.drawable.riq_full,R.drawable.cymbals_full,R.drawable.claps_full,R.drawable.voice_full,R.drawable.instructor_full};
    public static final int[] INSTRUMENTSICONIMAGES={R.drawable.darbuka_rhythm_byinstruments,R.drawable.dohola_rhythm_byinstruments,R.drawable.bendir_rhythm_byinstruments,
            R.drawable.riq_rhythm_byinstruments,R.drawable.cymbals_rhythm_byinstruments,R.drawable.claps_rhythm_byinstruments,R.drawable.voice_rhythm_byinstruments,R.drawable.instructor_rhythm_byinstruments};

    public static final int[] INSTRUMENTSIMAGESFORINSTRUMENTACTIVITY={R.drawable.darbuka_instrument,R.drawable.dohola_instrument,R.drawable.bendir_instrument,
            R.drawable.riq_instrument,R.drawable.cymbals_instrument,R.drawable.claps_instrument,R.drawable.voice_instrument,R.drawable.instructor_instrument};
    /**
     * ALLINSTRUMENTS and LEGENDMAIN are both -1, outside 0 to 7, so neither can be taken for a
     * real instrument, but they are equal to each other.
     */
    public static final int ALLINSTRUMENTS = -1;
    public static final int LEGENDMAIN = -1;
    /**
     * MUTE is 0 and UNMUTE is 1, the same values as FALSE and TRUE.
     */
    public static final int MUTE = 0;
    public static final int UNMUTE = 1;

    //RHYTHM PARAMETERS
    public static final int COUNTBEATSMIN = 1;
    public static final int COUNTBEATSMAX = 99;

    public static final int BPMMIN = 60;
    public static final int BPMMAX = 160;
    public static final int SAMPLEPERSECOND = 44100;
    /**
     * Two rhythm size caps, 40 and the larger 60.
     */
    public static final int MAXRHYTHMSIZE = 40;
    public static final int MAXRHYTHMSIZENEW = 60;

    public static final int PRESET = 0;
    public static final int PRESETPLAYLIST = 1;
    /**
     * Joining HTMLPARTSTART, a body fragment and HTMLPARTEND gives a complete page with white,
     * justified text, because the end part closes the body and html tags that the start part
     * opens.
     */
    public static final String HTMLPARTEND = "</body>\n" +
            "</html>";
    public static final String HTMLPARTSTART = "<html>\n" +
            "            <head></head>\n" +
            "            <body text=\"#ffffff\" style=\"text-align:justify;\">";

    /**
     * Default of the pref_countbeats preference, which is stored as a string.
     */
    public static final String DEFAULT_COUNTBEATSFORPLAYLIST = "4";
    /**
     * Testing modes are 0 for practise and 1 for test.
     */
    public static final int TESTING_MODE_PRACTISE = 0;
    public static final int TESTING_MODE_TEST = 1;
    public static final int FIRSTPRESET = 0;
    /**
     * Show-answer button modes run from 0 to 2, with 0 named invisible.
     */
    public static final int TESTING_BUTTONSHOWANSWER_MODE_INVISIBLE = 0;
    public static final int TESTING_BUTTONSHOWANSWER_MODE_ANSWER = 1;
    public static final int TESTING_BUTTONSHOWANSWER_MODE_RHYTHM = 2;
    public static final int FIRSTNOTE = 0;
    /**
     * Multiplier applied to the platform minimum AudioTrack buffer size for the step buffer (see
     * Player.init).
     */
    public static final int BUFFCOEFFCIENT = 2;
    public static final int SAMPLESIZE = 4;
    public static final String SYMBOLPAUSE = "-";
    /**
     * The four tag constants take the distinct values 0 to 3.
     */
    public static final int TAGPAUSELENGTH = 3;
    public static final int TAGLENGTH = 2;
    public static final int TAGSOUND = 0;
    public static final int TAGSTART = 1;
    public static final int PAUSE = 0;



    // PURCHASE
    public static final String SKU_TESTING = "testing";
    /**
     * Purchase identifiers, each paired by name with a KEY_SKU_ key above; the two yearly and
     * plain subscription ids differ only by the year suffix.
     */
    public static final String SKU_PLAYLISTS = "playlists";
    public static final String SKU_RHYTHMS = "rhythms";
    public static final String SKU_CONSTRUCTOR = "constructor";
    public static final String SKU_ALL = "all";
    public static final String SKU_SUBSCRIBE_ALL = "suballfeatures";
    public static final String SKU_SUBSCRIBE_ALL_YEAR = "suballfeaturesyear";
    public static final String SKU_ALL_NEW = "allplusconstructor";


}

/*
 * Singleton audio engine and shared app state for a darbuka rhythm player. init loads instrument
 * sounds, rhythms, the database manager, purchase flags and preferences. setCurrentRhythm and
 * setBpm then size one step in bytes and start a background thread that fills a per-instrument,
 * per-step table of sound slices. Playback goes through PlayerService, which play or playPlaylist
 * start and bind; each call to playMoment or playMomentNew mixes one table row into a short buffer
 * and writes it to one streaming AudioTrack. The step tables double as locks between the recompute
 * thread and the writing thread. init must run first, and a current rhythm must exist before
 * setBpm, the step calculations or playback.
 */
package com.velrotia.darbukarhythms.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.customview.IconViewRhythm;
import com.velrotia.darbukarhythms.other.AFListener;
import com.velrotia.darbukarhythms.other.DBManager;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.ui.ConstructorFragment;
import com.velrotia.darbukarhythms.ui.MainActivity;
import com.velrotia.darbukarhythms.ui.PlaylistActivity;
import com.velrotia.darbukarhythms.ui.RhythmFragment;

import java.util.ArrayList;

public class Player {

    /**
     * Created by the first getInstance call and then reused, so activities, fragments and the
     * service all read and write these same fields.
     */
    private static Player mInstance = null;
    /**
     * Copied from the current rhythm in setCurrentRhythm. They bound the instrument and step loops
     * of calcSounds, calcSoundsNew, playMoment and playMomentNew.
     */
    public int CountInstruments;
    public int CountNotes;
    /**
     * Cleared by stop. The headset receiver, muteUnMute and changeNoificationActivity act only
     * while it is true.
     */
    public boolean IsPlay;
    public int CurrentPositionRhythmInMenu;
    public boolean FinishBeat;
    private DBManager dbManager;
    /**
     * True from the start of calculateOnline until its background thread has refilled the step
     * table.
     */
    public boolean IsCalc;
    public SharedPreferences sharedPreferences;
    public SoundPool mSoundPool;
    public Testing testing;
    Thread threadCalculateOnline;
    Thread threadPlay;
    Thread threadPlayPlaylist;
    Thread threadShowNotication;
    Thread threadReloadVolume;
    Intent intent;
    ServiceConnection sConn;
    MIReceiver miReceiver;
    PlayerService playerService;
    AudioManager audioManager;
    AFListener afListenerMusic;
    AudioTrack Darbuka;
    AudioTrack Doholla;
    AudioTrack Bendir;
    AudioTrack Riq;
    AudioTrack Sagati;
    AudioTrack Claps;
    AudioTrack Voice;
    AudioTrack Instructor;
    AudioTrack mixAudioTrack;
    //Размер буфера, который полностью звучит
    int mBuffSize;
    /**
     * Buffer size used instead of mBuffSize when createAudioTracks builds the track for playlist
     * playback: four times the minimum stereo buffer.
     */
    int mBuffSizePlaylist;
    public IInAppBillingService mPurchaseService;
    //Время в милисекундах, которое спим, если не была записана вся часть буфера
    long mTimeSleepIfFault;
    public int playPlaylistCurrentRhythm;
    public ArrayList<Preset> playPlaylistArrayPresets;
    public int playPlaylistCurrentBeat;
    public int playPlaylistCountBeats;
    ArrayList<Preset> playlistPresets;
    Playlist currentPlaylist;
    long tmpTMP = System.currentTimeMillis();
    /**
     * Static, and replaced by both init and restorePlayer. It supplies resources, the audio
     * service and the application context used for binding.
     */
    private static Context context;
    private PlaylistActivity playlistActivity;
    private int minBufferSizeStereo;
    private Rhythm CurrentRhythm;
    private String MyVariable;
    LoaderRhythms loaderRhythms;
    /**
     * Holds rhythm Index values in menu order. The initial 20 zeros are replaced when
     * loadPreferences calls setMenuMode. CurrentPositionRhythmInMenu and the prev/next methods
     * move through positions in this array, not through Index values.
     */
    private int[] menuRhythmsArray = new int[20];
    /**
     * Decoded sounds as 16-bit samples. Column 0 of every step-table row indexes this array, and a
     * sound's length in shorts decides how many steps it spans.
     */
    private short[][] AllSoundsArray;
    /**
     * Bytes of output per rhythm step at the current BPM, rounded up in setBpm to a multiple of
     * Data.SAMPLESIZE.
     */
    private int CountByteInStep;
    /**
     * Receives the previous rhythm's step size in setCurrentRhythm, just before setBpm replaces
     * CountByteInStep.
     */
    private int tmpCountByteInStep;
    //Per instrument and step: sound index, start, length, pause
    private int[][] DarbukaStartLengthPause = new int[Data.MAXRHYTHMSIZE][4];
    private int[][] DohollaStartLengthPause = new int[Data.MAXRHYTHMSIZE][4];
    private int[][] BendirStartLengthPause = new int[Data.MAXRHYTHMSIZE][4];
    private int[][] RiqStartLengthPause = new int[Data.MAXRHYTHMSIZE][4];
    private int[][] SagatiStartLengthPause = new int[Data.MAXRHYTHMSIZE][4];
    private int[][] ClapsStartLengthPause = new int[Data.MAXRHYTHMSIZE][4];
    private int[][] VoiceStartLengthPause = new int[Data.MAXRHYTHMSIZE][4];
    private int[][] InstruktorStartLengthPause = new int[Data.MAXRHYTHMSIZE][4];
    /**
     * Groups the eight classic-rhythm tables in instrument order, so the first index is the
     * instrument position. The same object is the lock that calcSounds and playMoment share.
     */
    private int[][][] AllSoundsStartLengthPause = new int[][][]{DarbukaStartLengthPause, DohollaStartLengthPause, BendirStartLengthPause, RiqStartLengthPause, SagatiStartLengthPause, ClapsStartLengthPause, VoiceStartLengthPause, InstruktorStartLengthPause};
    /**
     * Same four-column layout as the tables above, sized by MAXRHYTHMSIZENEW, and filled only for
     * rhythms whose inConstructor flag is set.
     */
    private int[][] DarbukaStartLengthPauseNew = new int[Data.MAXRHYTHMSIZENEW][4];
    private int[][] DohollaStartLengthPauseNew = new int[Data.MAXRHYTHMSIZENEW][4];
    private int[][] BendirStartLengthPauseNew = new int[Data.MAXRHYTHMSIZENEW][4];
    private int[][] RiqStartLengthPauseNew = new int[Data.MAXRHYTHMSIZENEW][4];
    private int[][] SagatiStartLengthPauseNew = new int[Data.MAXRHYTHMSIZENEW][4];
    private int[][] ClapsStartLengthPauseNew = new int[Data.MAXRHYTHMSIZENEW][4];
    private int[][] VoiceStartLengthPauseNew = new int[Data.MAXRHYTHMSIZENEW][4];
    private int[][] InstruktorStartLengthPauseNew = new int[Data.MAXRHYTHMSIZENEW][4];
    /**
     * Instrument-ordered group of the constructor tables and the lock shared by calcSoundsNew and
     * playMomentNew.
     */
    private int[][][] AllSoundsStartLengthPauseNew = new int[][][]{DarbukaStartLengthPauseNew, DohollaStartLengthPauseNew, BendirStartLengthPauseNew, RiqStartLengthPauseNew, SagatiStartLengthPauseNew, ClapsStartLengthPauseNew, VoiceStartLengthPauseNew, InstruktorStartLengthPauseNew};
    private Rhythm[] AllRhythms;
    private ArrayList<Rhythm> PresetsByRhythm;
    /**
     * Length of one step in shorts, which is half of CountByteInStep. Every mixed step buffer has
     * exactly this length.
     */
    private int lengthOneNoteForShortArray;

    public int BPM = Data.DEFAULT_BPM;

    private int mMenuMode = Data.MENU_MODE_DEFAULT;

    public boolean mIsChangingRhythmFromTesting = false;
    public boolean mIsChangingRhythmForIconDraw = false;
    /**
     * Set by the menu prev/next methods. The calculateOnline thread consumes it: once the new
     * table is ready it asks the service to restart from the first beat, then clears the flag.
     */
    public boolean mIsStartNewRhythmFromStartBeat;

    /**
     * How many whole steps fit in the playback buffer, less one when a partial step remains.
     * setBpm derives it.
     */
    private int mCountSkipForDrawIcon;

    public IconViewRhythm[] instrumentIconViewRhythmArray = new IconViewRhythm[Data.COUNTINSTRUMENTS];

    private int mTestingMode = Data.TESTING_MODE_PRACTISE;
    private int mTestingLevel = Data.TESTING_LEVEL0;

    public int modeTestingShowAnswer = Data.TESTING_BUTTONSHOWANSWER_MODE_INVISIBLE;

    private int mNotesMode = Data.NOTESMODE_DANCERS;
    private boolean mIsShowCurrentNote = true;

    /**
     * Marks the instruments that soloUnSolo muted itself, so that releasing the solo unmutes only
     * those and leaves earlier mutes alone.
     */
    private boolean[] arrayMuteInstrumentsForSolo = new boolean[20];

    public Class currentActivityClass = MainActivity.class;

    public IconViewRhythm iconViewRhythmInListRhythms;
    public ConstructorFragment constructorFragment;
    /**
     * Two slots for rhythm placeholder fragments. The headset receiver and the icon-update methods
     * skip the slots that are null.
     */
    private RhythmFragment.PlaceholderFragment[] arrayRhythmFragmentPlaceholderFragmens = new RhythmFragment.PlaceholderFragment[2];
    //From activity for icon in list
    public boolean IsFromListRhythms = false;
    public boolean IsFromRhythmPlaylistActivity = false;
    public boolean IsFromListPlaylists = false;
    public boolean IsFromPlaylist = false;
    public boolean IsFromTesting = false;
    public boolean IsFromPreset = false;
    public boolean IsFromPlayself = false;
    public boolean IsFromDialogRhythmPatterns = false;

    public boolean IsExpandedRhythmFragment = false;

    public boolean PrefSaveBPM = false;
    public boolean PrefSaveVolumeInstruments = false;

    public boolean IsCreatedAudioTracks = false;

    //playing infinity or not
    public boolean RepeatPlaylist = false;

    /**
     * Index into playlistPresets of the checked entry, with -1 for none. The prev/next methods and
     * the current-preset accessors all index the list with it.
     */
    public int mCurrentCheckedPositionInPlaylist = -1;

    public int mModeTestingShowAnswer = Data.TESTING_BUTTONSHOWANSWER_MODE_INVISIBLE;

    public boolean isMute = false;

    public boolean mIsFromInstrumentActivity = false;

    public boolean mIsShowDialogLeaveComment = false;

    /**
     * Set by createRhythmFromPreset when the stored pattern number no longer matches a pattern of
     * that name. createPresetFromCurrentRhythmForPlaylist then saves -1 and keeps the preset's own
     * name.
     */
    public boolean mIsDeletedRhythmPatternForPlaylist = false;

    /**
     * Applied as left and right volume when a track is created and by changeVolumeFromPlayself.
     */
    public float mPlayerVolume = Data.AUDIOTRACK_FULLSOUND;

    public int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    public boolean mIsChangedOrientation = false;

    //Purchases
    private boolean mIsSkuRhythms = false;
    private boolean mIsSkuPlaylists = false;
    private boolean mIsSkuTesting = false;
    private boolean mIsSkuAllNew = false;
    private boolean mIsSkuConstructor = false;
    private boolean mIsSkuSubscribeAll = false;
    private boolean mIsSkuSubscribeAllYear = false;

    public String mCurrencyCode = "USD";
    public String mSkuPriceRhythms = "0.0 $";
    public String mSkuPricePlaylists = "0.0 $";
    public String mSkuPriceTesting = "0.0 $";
    public String mSkuPriceAll = "0.0 $";
    public String mSkuPriceAllNew = "0.0 $";
    public String mSkuPriceConstructor = "0.0 $";
    public String mSkuPriceSubscribeAll = "0.0 $";
    public String mSkuPriceSubscribeAllYear = "0.0 $";

    public int mInstructorLanguage = Data.INSTRUCTORLANG_ENGLISH;

    public PlaylistActivity getPlaylistActivity() {
        return playlistActivity;
    }

    public void setPlaylistActivity(PlaylistActivity playlistActivity) {
        this.playlistActivity = playlistActivity;
    }

    /**
     * The index must be 0 or 1, because the backing array holds two fragments.
     */
    public RhythmFragment.PlaceholderFragment getRhythmFragmentPlaceholderFragment(int index) {
        return arrayRhythmFragmentPlaceholderFragmens[index];
    }

    public void setRhythmFragmentPlaceholderFragment(int index, RhythmFragment.PlaceholderFragment rhythmFragmentPlaceholderFragment) {
        this.arrayRhythmFragmentPlaceholderFragmens[index] = rhythmFragmentPlaceholderFragment;
    }

    /**
     * Logs on every call. The instance is built lazily on the first call and never replaced, so
     * init state survives until the process ends.
     */
    public static Player getInstance() {
        Log.w("MY_TAG", "MySingleton::getInstance()");
        if(mInstance == null) {
            mInstance = new Player();
        }
        return mInstance;
    }

    /**
     * True until init creates the database manager, so callers can tell that the singleton exists
     * but has not been loaded.
     */
    public boolean isNull(){
        return dbManager == null;
    }

    /**
     * Applies the preset to the shared Rhythm held in AllRhythms, not to a copy. setCurrentRhythm
     * reloads pattern 0's defaults unless IsFromPlaylist, IsFromTesting or
     * IsFromDialogRhythmPatterns is set, so those flags decide whether the notes set here survive.
     */
    public void restoreCurrentRhythm(Preset p) {
        CurrentRhythm = getRhythm(p.Rhythm);
        CurrentRhythm.BPM = p.BPM;
        //Set notes and mute for every instrument
        for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; InstrumentIndex++) {
            CurrentRhythm.getInstrument(InstrumentIndex).setMute(p.arrayPresetInstruments[InstrumentIndex].Mute);
            CurrentRhythm.getInstrument(InstrumentIndex).setCurrentPatternNotes(p.arrayPresetInstruments[InstrumentIndex].Notes);
        }
        setCurrentRhythm(CurrentRhythm);
    }

    /**
     * The order matters. The language must be known before sounds load, and the database must
     * exist before LoaderRhythms. The menu order must be seeded before loadPreferences, because
     * its setMenuMode call builds the menu from the loader and, in user-order mode, from that
     * seeded table.
     */
    public void init(Context context, SharedPreferences sharedPreferences) {
        Player.context = context;
        this.sharedPreferences = sharedPreferences;

        //Buff size
        minBufferSizeStereo = AudioTrack.getMinBufferSize(Data.SAMPLEPERSECOND, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The track buffer is a multiple of the platform minimum for 16-bit stereo at
        // SAMPLEPERSECOND. This size also drives mCountSkipForDrawIcon and the sleep time.
        mBuffSize = Data.BUFFCOEFFCIENT * minBufferSizeStereo;
        mBuffSizePlaylist = 4 * minBufferSizeStereo;
        mTimeSleepIfFault = mBuffSize / Data.SAMPLEPERSECOND * 1000;

        initLanguage();
        //Load sounds
        LoaderSounds loaderSounds = new LoaderSounds(Player.context, mInstructorLanguage);
        //Get array with short
        AllSoundsArray = loaderSounds.getAllSoundsArray();
        //Create db
        dbManager = new DBManager(context);
        //Get from resources first rhythms
        loaderRhythms = new LoaderRhythms(Player.context, loaderSounds, dbManager);
        // Resets every rhythm to pattern 0, so each starts from its first pattern's notes and
        // tempo.
        AllRhythms = loaderRhythms.getAllRhythms();
        for (int i = 0; i < AllRhythms.length; i++) {
            AllRhythms[i].LoadDefaultValues(0);
        }

        // Restores the seven purchase flags before anything queries availability.
        loadPurchasedItemsInPreferences();

        IsCalc = false;
        FinishBeat = false;

        // Writes the loader's rhythm order into the user-order table only when no order is stored
        // yet.
        checkExistOrderRhythmsInMenu();

        // Must follow loaderRhythms and dbManager, because setMenuMode rebuilds menuRhythmsArray
        // from them.
        loadPreferences();

        dbManager.getData();

        // Listens for headset plug changes so that playback stops when headphones are removed.
        miReceiver = new MIReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(miReceiver, filter);
    }

    /* Class My Receiver to listen if headset plugged or unplugged
     * */
    private class MIReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // 0 means unplugged, 1 means plugged.
                int headSetState = intent.getIntExtra("state", -1);
                switch (headSetState) {
                    case 0:
                        //unplugged; the sticky state delivered at registration is not an unplug
                        if (!isInitialStickyBroadcast()) {

                            if(IsPlay) {
                                stop();
                            }
                            // After an unplug, each registered placeholder fragment redraws so its
                            // controls reflect the stopped state.
                            for(int i=0; i< arrayRhythmFragmentPlaceholderFragmens.length; ++i) {
                                if (arrayRhythmFragmentPlaceholderFragmens[i] != null) {
                                    arrayRhythmFragmentPlaceholderFragmens[i].updateUI();
                                }
                            }

                        }
                        break;
                    case 1:
                        //plugged
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * True once init or restorePlayer has supplied preferences. It shows that the singleton has
     * been set up in this process.
     */
    public boolean checkIsExist() {
        return !(sharedPreferences == null);
    }

    /**
     * Only rebinds the context and preferences. Rhythms, sounds and the database manager keep
     * whatever init loaded earlier.
     */
    public void restorePlayer(Context context, SharedPreferences sharedPreferences) {
        Player.context = context;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Reloads the sound set for mInstructorLanguage, then recomputes whichever step table the
     * current rhythm plays from. A current rhythm must already be set.
     */
    public void changeInstructorLang() {
        LoaderSounds l = new LoaderSounds(Player.context, mInstructorLanguage);
        AllSoundsArray = l.getAllSoundsArray();
        if (CurrentRhythm.inConstructor) {
            calcSoundsNew();
        } else {
            calcSounds();
        }
    }

    /**
     * A stored -1 means the user never picked a language. The app's current_language resource then
     * decides, and any value other than ru, es or en falls back to English.
     */
    private void initLanguage() {
        mInstructorLanguage = sharedPreferences.getInt("pref_instructorlang_int", -1);
        if (mInstructorLanguage == -1) {
            String defaultLang = context.getResources().getString(R.string.current_language);
            switch (defaultLang) {
                case "ru":
                    mInstructorLanguage = Data.INSTRUCTORLANG_RUSSIAN;
                    break;
                case "es":
                    mInstructorLanguage = Data.INSTRUCTORLANG_SPANISH;
                    break;
                case "en":
                    mInstructorLanguage = Data.INSTRUCTORLANG_ENGLISH;
                    break;
                default:
                    mInstructorLanguage = Data.INSTRUCTORLANG_ENGLISH;
                    break;
            }
        }
    }

    /**
     * Example: with rhythms whose Index values are 0..19 and no stored order, rows (0,0) through
     * (19,19) are inserted once. Later launches find them and skip this step.
     */
    private void checkExistOrderRhythmsInMenu() {
        if (!dbManager.isExistOrderRhythmsInMenu()) {
            for (int i = 0; i < AllRhythms.length; i++) {
                dbManager.insertOrderRhythmsInMenu(i, AllRhythms[i].Index);
            }
        }
    }


    /**
     * The testing setters commit their values back to preferences, so this load also writes them.
     * setMenuMode rebuilds the menu array as a side effect.
     */
    private void loadPreferences() {
        PrefSaveBPM = sharedPreferences.getBoolean("pref_savebpm", false);
        PrefSaveVolumeInstruments = sharedPreferences.getBoolean("pref_safevolumeinstruments", false);
        setTestingMode(sharedPreferences.getInt("pref_selectedmodetesting", Data.TESTING_MODE_PRACTISE));
        setTestingLevel(sharedPreferences.getInt("pref_selectedleveltesting", Data.TESTING_LEVEL0));
        setMenuMode(sharedPreferences.getInt("pref_menumode", Data.MENU_MODE_DEFAULT));
        setNotesMode(sharedPreferences.getInt("pref_notesmode_int", Data.NOTESMODE_DANCERS));
        setIsShowCurrentNote(sharedPreferences.getBoolean("pref_showcurrentnote", true));

    }

    /**
     * Builds a fresh Rhythm through the loader instead of reusing the shared one in AllRhythms,
     * then overlays the preset's tempo, name, beat count, mutes and notes.
     */
    public Rhythm createRhythmFromPreset(Preset presetRhythm){
        Rhythm r = loaderRhythms.createRhythm(presetRhythm.Rhythm);
        r.BPM = presetRhythm.BPM;
        r.PresetName = presetRhythm.Name;
        r.Index = presetRhythm.Rhythm;
        r.CountBeatsForPlaylist = presetRhythm.CountBeatsForPlaylist;
        //Fall back to no pattern if the saved pattern no longer exists
        ArrayList<Preset> arrayRhythmPatterns = r.getArrayRhythmPatterns();
        // Example: a preset stored with pattern 3 on a rhythm that now has three patterns fails
        // the size check (3 <= 3), so the rhythm gets no pattern and the deleted flag is set. A
        // matching index whose name differs fails the same way.
        if(presetRhythm.mPatternNumber == -1 || arrayRhythmPatterns.size() <= presetRhythm.mPatternNumber || !presetRhythm.Name.equals(arrayRhythmPatterns.get(presetRhythm.mPatternNumber).Name)) {
            r.setCurrentPatternNumberWithoutChange(-1);
            mIsDeletedRhythmPatternForPlaylist = true;
        } else {
            r.setCurrentPatternNumberWithoutChange(presetRhythm.mPatternNumber);
            mIsDeletedRhythmPatternForPlaylist = false;
        }
        //Set notes and mute for every instrument
        for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; InstrumentIndex++) {
            r.getInstrument(InstrumentIndex).setMute(presetRhythm.arrayPresetInstruments[InstrumentIndex].Mute);
            r.getInstrument(InstrumentIndex).setCurrentPatternNotes(presetRhythm.arrayPresetInstruments[InstrumentIndex].Notes);
        }

        return r;
    }


    public LoaderRhythms getLoaderRhythms(){
        return loaderRhythms;
    }

    public boolean getIsSkuRhythms() {
        return mIsSkuRhythms;
    }

    /**
     * Each purchase setter commits its flag to preferences at once, under the same key that
     * loadPurchasedItemsInPreferences reads.
     */
    public void setIsSkuRhythms(boolean isSkuRhythms) {
        this.mIsSkuRhythms = isSkuRhythms;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("KEY_SKU_RHYTHMS", mIsSkuRhythms);
        editor.commit();
    }

    public boolean getIsSkuPlaylists() {
        return mIsSkuPlaylists;
    }

    public void setIsSkuPlaylists(boolean isSkuPlaylists) {
        this.mIsSkuPlaylists = isSkuPlaylists;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("KEY_SKU_PLAYLISTS", mIsSkuPlaylists);
        editor.commit();
    }

    public boolean getIsSkuTesting() {
        return mIsSkuTesting;
    }

    public void setIsSkuTesting(boolean isSkuTesting) {
        this.mIsSkuTesting = isSkuTesting;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("KEY_SKU_TESTING", mIsSkuTesting);
        editor.commit();
    }

    public boolean getIsSkuSubscribeYearAll() {
        return mIsSkuSubscribeAllYear;
    }

    public void setIsSkuSubscribeYearAll(boolean isSkuSubscribeAllYear) {
        this.mIsSkuSubscribeAllYear = isSkuSubscribeAllYear;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("KEY_SKU_SUBSCRIBE_ALL_YEAR", mIsSkuSubscribeAllYear);
        editor.commit();
    }

    public boolean getIsSkuSubscribeAll() {
        return mIsSkuSubscribeAll;
    }

    public void setIsSkuSubscribeAll(boolean isSkuSubscribeAll) {
        this.mIsSkuSubscribeAll = isSkuSubscribeAll;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("KEY_SKU_SUBSCRIBE_ALL", mIsSkuSubscribeAll);
        editor.commit();
    }

    public void setIsSkuAllNew(boolean isSkuAllNew) {
        this.mIsSkuAllNew = isSkuAllNew;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("KEY_SKU_ALL_NEW", mIsSkuAllNew);
        editor.commit();
    }

    public void setIsSkuConstructor(boolean isSkuConstructor) {
        this.mIsSkuConstructor = isSkuConstructor;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("KEY_SKU_CONSTRUCTOR", mIsSkuConstructor);
        editor.commit();
    }


    public Boolean getIsSkuAllNew() {
        return mIsSkuAllNew;
    }

    public Boolean getIsSkuConstructor() {
        return mIsSkuConstructor;
    }

    /**
     * True when at least one single purchase or either subscription is set.
     */
    public Boolean getIsAvialableConstructor() {
        if (getIsAvialableAll() || getIsSkuSubscribeAll() || getIsSkuSubscribeYearAll()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True as soon as any one of the five purchase flags is set. Subscriptions are not counted
     * here.
     */
    public Boolean getIsAvialableAll() {
        if (getIsSkuRhythms() || getIsSkuPlaylists() || getIsSkuTesting() || getIsSkuConstructor() || getIsSkuAllNew()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new array of localized names on each call, in a fixed order of twenty entries.
     */
    public String[] getRhythmsNamesForTesting() {
        String[] rhythmsNames = {
                context.getString(R.string.maksum_name),
                context.getString(R.string.baladi_name),
                context.getString(R.string.saidi_name),
                context.getString(R.string.malfuf_name),
                context.getString(R.string.falahi_name),
                context.getString(R.string.ayoub_name),
                context.getString(R.string.masmoudi_name),
                context.getString(R.string.khaleegy_name),
                context.getString(R.string.wahda_name),
                context.getString(R.string.wahdakebira_name),
                context.getString(R.string.chifteteli_name),
                context.getString(R.string.samai_name),
                context.getString(R.string.sombati_name),
                context.getString(R.string.dabka_name),
                context.getString(R.string.karachi_name),
                context.getString(R.string.waltz_name),
                context.getString(R.string.zaffa_name),
                context.getString(R.string.karsilama_name),
                context.getString(R.string.jerk_name),
                context.getString(R.string.conga_name)
        };
        return rhythmsNames;
    }

    //Whether the rhythm can be played with the current purchases
    public boolean isAvailableRhythm(int rhythmIndex) {
        Rhythm r = getRhythm(rhythmIndex);
        // Rhythms with inConstructor set are available only through a purchase or a subscription.
        // The free list is never consulted for them.
        if (r.inConstructor) {
            if (getIsAvialableAll() || getIsSkuSubscribeAll() || getIsSkuSubscribeYearAll()) {
                return true;
            } else {
                return false;
            }
        }

        if(getIsAvialableAll() || getIsSkuSubscribeAll() || getIsSkuSubscribeYearAll()) {
            return true;
        }
        // Without any purchase, only rhythm Index values listed in LoaderRhythms.FREE_RHYTHMS are
        // playable.
        for(int i=0; i < LoaderRhythms.FREE_RHYTHMS.length; ++i) {
            if(rhythmIndex == LoaderRhythms.FREE_RHYTHMS[i]){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a move happened, or when the playlist is empty and nothing could happen.
     * It returns false only in menu mode, when the previous rhythm is locked; the current position
     * then stays where it was, and no further rhythm is tried.
     */
    public boolean previosRhythm() {
        if(IsFromPlaylist){
            // An empty playlist has nothing to move to (and no checked entry to save).
            if (playlistPresets.isEmpty())
                return true;
            // Saves the edits of the preset being left, both to the database and to the in-memory
            // list, before the checked position changes.
            savePlaylistPresetBeforePrevNext();
            // This wraps backward. Position 0 goes to the last preset.
            int newPlaylistPosition = (mCurrentCheckedPositionInPlaylist > 0 ? mCurrentCheckedPositionInPlaylist : playlistPresets.size()) - 1;
            // Example: with 5 presets, position 0 goes to 4 and position 3 goes to 2.
            Preset preset = playlistPresets.get(newPlaylistPosition);
            Rhythm rhythm = createRhythmFromPreset(preset);
            setCurrentRhythm(rhythm);
            mCurrentCheckedPositionInPlaylist = newPlaylistPosition;
            return true;
        }else {
            // Example: with a 20-entry menu, position 0 goes to 19 and position 7 goes to 6.
            int previousOrderRhythmInMenu = (CurrentPositionRhythmInMenu > 0 ? CurrentPositionRhythmInMenu : menuRhythmsArray.length) - 1;
            if (isAvailableRhythm(menuRhythmsArray[previousOrderRhythmInMenu])) {
                //Start the new rhythm from its first beat
                mIsStartNewRhythmFromStartBeat = true;
                setRhythm(menuRhythmsArray[previousOrderRhythmInMenu]);
                CurrentPositionRhythmInMenu = previousOrderRhythmInMenu;
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors previosRhythm going forward: the playlist path always moves and returns true, while
     * the menu path moves only to an available rhythm.
     */
    public boolean nextRhythm() {
        if(IsFromPlaylist){
            if (playlistPresets.isEmpty())
                return true;
            savePlaylistPresetBeforePrevNext();
            // Example: with 5 presets, position 4 goes back to 0 and position 2 goes to 3.
            int newPlaylistPosition = 0;
            // This wraps to 0 after the last preset.
            if(mCurrentCheckedPositionInPlaylist < playlistPresets.size() - 1) {
                newPlaylistPosition = mCurrentCheckedPositionInPlaylist + 1;
            }
            Preset preset = playlistPresets.get(newPlaylistPosition);
            Rhythm rhythm = createRhythmFromPreset(preset);
            setCurrentRhythm(rhythm);
            mCurrentCheckedPositionInPlaylist = newPlaylistPosition;
            return true;
        }else {
            // Example: with a 20-entry menu, position 19 goes to 0 and position 5 goes to 6.
            int nextOrderRhythmInMenu = CurrentPositionRhythmInMenu < menuRhythmsArray.length - 1 ? CurrentPositionRhythmInMenu + 1 : 0;
            if (isAvailableRhythm(menuRhythmsArray[nextOrderRhythmInMenu])) {
                //Start the new rhythm from its first beat
                mIsStartNewRhythmFromStartBeat = true;
                setRhythm(menuRhythmsArray[nextOrderRhythmInMenu]);
                CurrentPositionRhythmInMenu = nextOrderRhythmInMenu;
                return true;
            }
        }
        return false;
    }

    /**
     * The new preset keeps the database ID and beat count of the stored entry, so updatePreset
     * overwrites that row and does not add a new one. The list slot is replaced to match.
     */
    private void savePlaylistPresetBeforePrevNext() {
        Preset p = createPresetFromCurrentRhythmForPlaylist();
        p.ID = getCurrentPlaylistPreset().ID;
        p.CountBeatsForPlaylist = getCurrentPlaylistPreset().CountBeatsForPlaylist;
        dbManager.updatePreset(p);
        playlistPresets.set(mCurrentCheckedPositionInPlaylist, p);
    }

    /**
     * Returns a menu position, not a rhythm Index. It is 0 when full rhythms or the yearly
     * subscription are owned, and also 0 when no position passes the availability check.
     */
    public int findFirstAvailableRhythm() {
        if(mIsSkuRhythms || mIsSkuSubscribeAllYear) {
            return 0;
        } else {
            for (int i = 0; i < menuRhythmsArray.length; ++i) {
                if (isAvailableRhythm(menuRhythmsArray[i])) {
                    return i;
                }
            }
        }
        return 0;
    }


    /**
     * Returns "" when the playlist is empty or the checked position lies past its end. The menu
     * path wraps from the first position to the last.
     */
    public String getPreviosRhythmName() {
        if(IsFromPlaylist){
            if (playlistPresets.size() > 0) {
                if (mCurrentCheckedPositionInPlaylist > 0) {
                    if (playlistPresets.size() > mCurrentCheckedPositionInPlaylist) {
                        return getRhythm(playlistPresets.get(mCurrentCheckedPositionInPlaylist - 1).Rhythm).Name;
                    }
                } else {
                    return getRhythm(playlistPresets.get(playlistPresets.size() - 1).Rhythm).Name;
                }
            }
        }else {
            return CurrentPositionRhythmInMenu > 0 ? getRhythm(menuRhythmsArray[CurrentPositionRhythmInMenu - 1]).Name : getRhythm(menuRhythmsArray[menuRhythmsArray.length - 1]).Name;
        }
        return "";
    }

    /**
     * The playlist path wraps from the last preset to the first and returns "" only for an empty
     * list. The menu path wraps the same way.
     */
    public String getNextRhythmName() {
        if(IsFromPlaylist){
            if (playlistPresets.size() > 0) {
                if (mCurrentCheckedPositionInPlaylist < playlistPresets.size() - 1) {
                    return getRhythm(playlistPresets.get(mCurrentCheckedPositionInPlaylist + 1).Rhythm).Name;
                } else {
                    return getRhythm(playlistPresets.get(0).Rhythm).Name;
                }
            }
        }else {
            return CurrentPositionRhythmInMenu < menuRhythmsArray.length - 1 ? getRhythm(menuRhythmsArray[CurrentPositionRhythmInMenu + 1]).Name : getRhythm(menuRhythmsArray[0]).Name;
        }
        return "";
    }

    public Rhythm getCurrentRhythm(){
        return CurrentRhythm;
    }

    /**
     * Searches by the rhythm's Index field, not by array position, and returns null when no rhythm
     * has that Index.
     */
    public Rhythm getRhythm(Integer RhythmIndex){
        for (int i = 0; i < AllRhythms.length; ++i) {
            if (AllRhythms[i].Index == RhythmIndex) {
                return AllRhythms[i];
            }
        }
        return null;
    }

    /**
     * Each call makes a new listener, and stopAudioFocus abandons only the most recently stored
     * one.
     */
    public void startAudioFocus() {
        //Get audio focus
        //Set source our stream
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        afListenerMusic = new AFListener(this); //Music
        audioManager.requestAudioFocus(afListenerMusic, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void stopAudioFocus() {
        //Drop audio focus
        if (audioManager != null) {
            audioManager.abandonAudioFocus(afListenerMusic);
        }
    }


    /**
     * Clears IsFromPreset first, so setCurrentRhythm treats this as a plain menu choice: it loads
     * defaults and restores saved mutes if that preference is on.
     */
    public void setRhythm(int RhythmIndex) {
        IsFromPreset = false;
        Rhythm r = getRhythm(RhythmIndex);
        setCurrentRhythm(r);
    }


    /**
     * Writes the tempo into the current rhythm, sizes one step and then starts the asynchronous
     * table rebuild, so CurrentRhythm must be set. Example with a rate of 44100, BPM 120 and
     * sample size 4: 2646000 / 120 = 22050, and adding 1 twice gives 22052 bytes, which is 11026
     * shorts.
     */
    public void setBpm(int bpmValue) {
        BPM = bpmValue;
        //Bytes per step: 44100 * 60 / BPM, rounded up to a multiple of 4
        CurrentRhythm.BPM = BPM;
        CountByteInStep = (Data.SAMPLEPERSECOND * 60) / BPM;
        if (CountByteInStep % Data.SAMPLESIZE != 0) {
            // At most three increments are made. The loop stops at the first value that divides
            // evenly by SAMPLESIZE.
            for (int i = 0; i < 3; i++) {
                CountByteInStep++;
                if (CountByteInStep % Data.SAMPLESIZE == 0){
                    break;
                }
            }
        }

        //Length of one step in shorts
        lengthOneNoteForShortArray = CountByteInStep / 2;

        // Example: a 100000-byte buffer and 22052-byte steps give 4 with remainder 11792, so the
        // count drops to 3. An exact fit keeps the full quotient.
        mCountSkipForDrawIcon = mBuffSize / CountByteInStep;
        double tmp = mBuffSize % CountByteInStep;
        if(tmp > 0){
            mCountSkipForDrawIcon--;
        }

        Log.d("!!!!!", "mBuffSize: " + mBuffSize + " CountByteInStep: " + CountByteInStep + " mCountSkipForDrawIcon: " + mCountSkipForDrawIcon + " tmp: " + tmp);
        //Calculate online
        calculateOnline();
    }

    /**
     * Runs the recompute on a new max-priority thread and returns at once. IsCalc is true in the
     * meantime, and mIsChangingRhythmForIconDraw is raised after the table is filled.
     */
    public void calculateOnline() {
        IsCalc = true;
        threadCalculateOnline = new Thread() {
            @Override
            public void run() {
                setPriority(Thread.MAX_PRIORITY);
                if (CurrentRhythm.inConstructor) {
                    calcSoundsNew();
                } else {
                    calcSounds();
                }
                // The service restart runs only after the new table is complete, so the first beat
                // plays with the new rhythm's slices.
                if (mIsStartNewRhythmFromStartBeat && playerService != null) {
                    playerService.startNewRhythm();
                    mIsStartNewRhythmFromStartBeat = false;
                }
                IsCalc = false;
                mIsChangingRhythmForIconDraw = true;
            }
        };
        threadCalculateOnline.start();
    }

    /**
     * Fills one row per instrument and step: the sound index, the start offset into that sound,
     * the number of shorts to play, and the silence that follows. Length plus pause always equals
     * lengthOneNoteForShortArray. A sound longer than a step carries into the following empty
     * steps, and any new note cuts that carry off.
     */
    private void calcSounds() {
        synchronized (AllSoundsStartLengthPause) {
            //Goto all instruments and notes
            for (int InstrumentIndex = 0; InstrumentIndex < CountInstruments; ++InstrumentIndex) {
                int lastIndexNote= 0;
                int lastStartNote = 0;
                int lastLengthNote = 0;
                //Fill array with sounds for mixing
                for (int NoteIndex = 0; NoteIndex < CountNotes; ++NoteIndex) {
                    int val = CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNoteIndex(NoteIndex);
                    //if note not empty
                    if (val != -1) {
                        AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][0] = CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNoteIndex(NoteIndex);
                        // A struck note always starts at the beginning of its sound.
                        AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][1] = 0;
                        //Sound length in shorts
                        int length = AllSoundsArray[CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNoteIndex(NoteIndex)].length;
                        //if note is longer than a step, cut it and keep the rest for the following empty steps
                        if (length > lengthOneNoteForShortArray) {
                            AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][2] = lengthOneNoteForShortArray;
                            AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][3] = 0;
                            // Example with 11026-short steps and a 30000-short sound: this step
                            // plays 0..11026, and 18974 shorts carry over, starting at 11026.
                            lastIndexNote = val;
                            lastStartNote = lengthOneNoteForShortArray;
                            lastLengthNote = length - lengthOneNoteForShortArray;
                        } else {
                            AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][2] = length;
                            AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][3] = lengthOneNoteForShortArray - length;
                            // A sound that fits in its step leaves no carry, so the following
                            // empty steps get index 0 with length 0, which is pure silence.
                            lastIndexNote = 0;
                            lastStartNote = 0;
                            lastLengthNote = 0;
                        }
                    } else {
                        //Empty step: continue the rest of the previous note
                        AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][0] = lastIndexNote;
                        AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][1] = lastStartNote;
                        AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][2] = Math.min(lastLengthNote, lengthOneNoteForShortArray);
                        AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][3] = lengthOneNoteForShortArray - Math.min(lastLengthNote, lengthOneNoteForShortArray);

                        // Continuing the example: the next empty step plays 11026..22052 with no
                        // pause, the one after plays the last 7948 shorts followed by 3078 of
                        // silence, and the steps after that are silent.
                        lastStartNote += Math.min(lastLengthNote, lengthOneNoteForShortArray);
                        lastLengthNote -= Math.min(lastLengthNote, lengthOneNoteForShortArray);
                    }
                }
            }
        }
    }

    /**
     * Same algorithm as calcSounds, writing the constructor table under its own lock. Both tables
     * keep the invariant length plus pause equals one step.
     */
    private void calcSoundsNew() {
        synchronized (AllSoundsStartLengthPauseNew) {
            //Goto all instruments and notes
            for (int InstrumentIndex = 0; InstrumentIndex < CountInstruments; ++InstrumentIndex) {
                int lastIndexNote= 0;
                int lastStartNote = 0;
                int lastLengthNote = 0;
                //Fill array with sounds for mixing
                for (int NoteIndex = 0; NoteIndex < CountNotes; ++NoteIndex) {
                    int val = CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNoteIndex(NoteIndex);
                    //if note not empty
                    if (val != -1) {
                        AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][0] = CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNoteIndex(NoteIndex);
                        AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][1] = 0;
                        //Sound length in shorts
                        int length = AllSoundsArray[CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNoteIndex(NoteIndex)].length;
                        //if note is longer than a step, cut it and keep the rest for the following empty steps
                        if (length > lengthOneNoteForShortArray) {
                            AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][2] = lengthOneNoteForShortArray;
                            AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][3] = 0;
                            lastIndexNote = val;
                            lastStartNote = lengthOneNoteForShortArray;
                            lastLengthNote = length - lengthOneNoteForShortArray;
                        } else {
                            AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][2] = length;
                            AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][3] = lengthOneNoteForShortArray - length;
                            lastIndexNote = 0;
                            lastStartNote = 0;
                            lastLengthNote = 0;
                        }
                    } else {
                        //Empty step: continue the rest of the previous note
                        AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][0] = lastIndexNote;
                        AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][1] = lastStartNote;
                        AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][2] = Math.min(lastLengthNote, lengthOneNoteForShortArray);
                        AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][3] = lengthOneNoteForShortArray - Math.min(lastLengthNote, lengthOneNoteForShortArray);

                        lastStartNote += Math.min(lastLengthNote, lengthOneNoteForShortArray);
                        lastLengthNote -= Math.min(lastLengthNote, lengthOneNoteForShortArray);
                    }
                }
            }
        }
    }

    /**
     * Mixes step NoteIndex of the constructor table into one step-long buffer. Holding the table
     * lock means a step is read either wholly before or wholly after a recompute.
     */
    public void playMomentNew(int NoteIndex){
        synchronized (AllSoundsStartLengthPauseNew) {
        //Instrument, Note, mLength
            short[][] sounds = new short[Data.COUNTINSTRUMENTS][];
            int mLength = lengthOneNoteForShortArray;

            for (int InstrumentIndex = 0; InstrumentIndex < CountInstruments; ++InstrumentIndex) {
                if (CurrentRhythm.getInstrument(InstrumentIndex).IsMute()) {
                    sounds[InstrumentIndex] = createSilenceNote(mLength);
                    continue;
                }
                sounds[InstrumentIndex] = createPartFromNote(AllSoundsArray[AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][0]],
                        AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][1],
                        AllSoundsStartLengthPauseNew[InstrumentIndex][NoteIndex][2]);
                sounds[InstrumentIndex] = addZeroToArray(sounds[InstrumentIndex], mLength);
            }
            short[] mix = mixSounds(sounds, mLength);

            // In stream mode this write blocks until the track has queued the samples, which paces
            // the calling thread to real time.
            mixAudioTrack.write(mix, 0, mix.length);
        }
    }

    /**
     * Marks playback stopped and, if a track exists, pauses it and drops its queued audio so sound
     * ends at once. It then tells the service and gives up audio focus. playerService must already
     * be bound.
     */
    public void stop() {
        IsPlay = false;
        //Audio track for play
        try{
            if(IsCreatedAudioTracks) {
                mixAudioTrack.pause();
                //Drop sounds from buffer
                mixAudioTrack.flush();
            }
        }catch(IllegalStateException e){
            System.out.println("IllegalStateException");
        }
        playerService.stop();
        //Get back audio focus
        stopAudioFocus();
    }



    /**
     * Writes one step of zeros, keeping the timeline moving for one step without sound.
     */
    public void playSilenceOneStep() {
        short[] b = new short[lengthOneNoteForShortArray];
        for (int i = 0; i < b.length; ++i) {
            b[i] = 0;
        }
        mixAudioTrack.write(b, 0, b.length);
    }

    /**
     * Builds a new track sized for playlist or single-rhythm playback and starts it. A state
     * failure on play is only printed.
     */
    public void startPlayTracks(boolean IsPlaylist) {
        createAudioTracks(IsPlaylist);
        try {
            mixAudioTrack.play();
        } catch (IllegalStateException e) {
            System.out.println("IllegalStateException");
        }
    }

    /**
     * Mixes step NoteIndex of the classic table. A muted instrument contributes silence, and the
     * others contribute their slice padded to a full step.
     */
    public void playMoment(int NoteIndex){
        synchronized (AllSoundsStartLengthPause) {
        //Instrument, Note, mLength
            short[][] sounds = new short[Data.COUNTINSTRUMENTS][];
            int mLength = lengthOneNoteForShortArray;

            for (int InstrumentIndex = 0; InstrumentIndex < CountInstruments; ++InstrumentIndex) {
                if (CurrentRhythm.getInstrument(InstrumentIndex).IsMute()) {
                    sounds[InstrumentIndex] = createSilenceNote(mLength);
                    continue;
                }
                // The start and length come from the table, so start plus length never passes the
                // end of the sound picked in column 0.
                sounds[InstrumentIndex] = createPartFromNote(AllSoundsArray[AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][0]],
                        AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][1],
                        AllSoundsStartLengthPause[InstrumentIndex][NoteIndex][2]);
                sounds[InstrumentIndex] = addZeroToArray(sounds[InstrumentIndex], mLength);
            }
            short[] mix = mixSounds(sounds, mLength);

            mixAudioTrack.write(mix, 0, mix.length);
        }
    }

    /**
     * Sums the instruments sample by sample in an int, then clamps the result to the short range.
     * Example: 30000 + 10000 = 40000 is written as 32767, and -40000 as -32768.
     */
    short[] mixSounds(short[][] Sounds, int mLength) {
        short[] tmp = new short[mLength];
        for (int noteIndex = 0; noteIndex < tmp.length; ++noteIndex) {
            int x = 0;
            for (int InstrumentIndex = 0; InstrumentIndex < Sounds.length; ++InstrumentIndex) {
                x += Sounds[InstrumentIndex][noteIndex];
            }
            x = (x > Short.MAX_VALUE ? Short.MAX_VALUE : x);
            x = (x < Short.MIN_VALUE ? Short.MIN_VALUE : x);
            tmp[noteIndex] = (short) x;
        }
        return tmp;
    }

    /**
     * Copies LengthPart samples beginning at StartNote. A length of 0 yields an empty array, which
     * the caller pads to silence.
     */
    short[] createPartFromNote(short[] Note, int StartNote, int LengthPart) {
        short[] tmp = new short[LengthPart];
        for (int i = 0; i < LengthPart; ++i) {
            tmp[i] = Note[StartNote + i];
        }
        return tmp;
    }

    /**
     * Pads a short slice with zeros up to mLength. An array that is already long enough is
     * returned as it is.
     */
    short[] addZeroToArray(short[] Sound, int mLength) {
        if (Sound.length < mLength) {
            //Create
            short[] tmp = new short[mLength];
            //Copy
            for (int i = 0; i < Sound.length; ++i) {
                tmp[i] = Sound[i];
            }
            //Add 0
            for (int i = Sound.length; i < mLength; ++i) {
                tmp[i] = 0;
            }
            return tmp;
        }
        return Sound;
    }

    /**
     * New short arrays are already zero, so the loop only makes the silence explicit.
     */
    short[] createSilenceNote(int mLength) {
        short[] b = new short[mLength];
        for (int i = 0; i < mLength; ++i) {
            b[i] = 0;
        }
        return b;
    }


    /**
     * Unbinds the earlier connection before making a new one, so repeated starts do not keep stale
     * bindings. The service's play runs from the connection callback.
     */
    public void play() {
        intent = new Intent(context.getApplicationContext(), PlayerService.class);
        // The connection of the previous start is released before a new one is bound.
        if (sConn != null)
            context.getApplicationContext().unbindService(sConn);
        //Create service connection
        sConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                playerService = ((PlayerService.MyBinder) binder).getService();
                playerService.play();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // Flag 0 means the bind does not create the service. startService creates it, and the
        // binding then connects and triggers onServiceConnected.
        context.getApplicationContext().bindService(intent, sConn, 0);
        context.getApplicationContext().startService(intent);

        startAudioFocus();
    }

    /**
     * Always stores type 0 with playlist ID -1, even for constructor rhythms, and snapshots the
     * current notes and mutes of every instrument.
     */
    public void createPreset(String PresetName) {
        Preset p = new Preset();
        p.Name = PresetName;
        p.Rhythm = CurrentRhythm.Index;
        p.BPM = BPM;
        p.NotesForIcon = CurrentRhythm.getCurrentNotesForIcon();

        p.Type = 0;
        p.IDPlaylist = -1;
        //For each instrument in rhythm
        for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; ++InstrumentIndex) {
            p.arrayPresetInstruments[InstrumentIndex].Mute = CurrentRhythm.getInstrument(InstrumentIndex).IsMute();
            p.arrayPresetInstruments[InstrumentIndex].Notes = CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNotes();
        }
        dbManager.insertPreset(p);
        // Lets the rhythm react to the new preset after the database insert.
        CurrentRhythm.afterAddPreset();
    }
//Preset types: rhythm (0), constructor (1), playlist (2)

    public void createPresetNew(String PresetName) {
        //create preset
        Preset p = new Preset();
        // Same as createPreset, except that constructor rhythms are stored with type 1 and other
        // rhythms with type 0.
        p.Name = PresetName;
        p.Rhythm = CurrentRhythm.Index;
        p.BPM = BPM;
        p.NotesForIcon = CurrentRhythm.getCurrentNotesForIcon();

        if(CurrentRhythm.inConstructor) {
            p.Type = 1;
        } else {
            p.Type = 0;
        }

        p.IDPlaylist = -1;
        //For each instrument in rhythm
        for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; ++InstrumentIndex) {
            p.arrayPresetInstruments[InstrumentIndex].Mute = CurrentRhythm.getInstrument(InstrumentIndex).IsMute();
            p.arrayPresetInstruments[InstrumentIndex].Notes = CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNotes();
        }
        dbManager.insertPreset(p);
        CurrentRhythm.afterAddPreset();
    }

    public void deletePreset(int positionPresets) {
        CurrentRhythm.deletePreset(positionPresets);
    }


    /**
     * Playlist playback gets the smaller four-times-minimum buffer; otherwise the BUFFCOEFFCIENT
     * multiple is used. The volume is applied before playback starts.
     */
    private void createAudioTracks(boolean IsFromPlaylist) {
        int mBuffSizeForAudioTrack;
        if (IsFromPlaylist) {
            mBuffSizeForAudioTrack = mBuffSizePlaylist;
        } else {
            mBuffSizeForAudioTrack = mBuffSize;
        }
        mixAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Data.SAMPLEPERSECOND, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, mBuffSizeForAudioTrack, AudioTrack.MODE_STREAM);
        mixAudioTrack.setStereoVolume(mPlayerVolume,mPlayerVolume);
        IsCreatedAudioTracks = true;
    }

    public void releaseAudioTracks() {
        Log.d("!!!!!", "releaseAudioTracks");
        // Stops and releases the track only when it initialized. The created flag is cleared
        // either way, which keeps stop from touching this track.
        if (mixAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            mixAudioTrack.stop();
            mixAudioTrack.release();
        }
        IsCreatedAudioTracks = false;
    }

    /**
     * Resets the current rhythm's active pattern to its stored defaults, discarding note edits,
     * then rebuilds the step table through setBpm.
     */
    public void reloadCurrentRhythmPattern() {
        int currentPatternIndex = getCurrentRhythm().getCurrentPatternNumber();
        getCurrentRhythm().LoadDefaultValues(currentPatternIndex);
        // As setCurrentRhythmPatternNumber: the player takes the pattern's tempo unless the
        // preference keeps it.
        setBpm(PrefSaveBPM ? BPM : getCurrentRhythm().BPM);
    }




    /**
     * Reads the same seven keys that the individual setters commit, each defaulting to false.
     */
    public void loadPurchasedItemsInPreferences() {
        mIsSkuRhythms = sharedPreferences.getBoolean("KEY_SKU_RHYTHMS", false);
        mIsSkuPlaylists = sharedPreferences.getBoolean("KEY_SKU_PLAYLISTS", false);
        mIsSkuTesting = sharedPreferences.getBoolean("KEY_SKU_TESTING", false);
        mIsSkuAllNew = sharedPreferences.getBoolean("KEY_SKU_ALL_NEW", false);
        mIsSkuConstructor = sharedPreferences.getBoolean("KEY_SKU_CONSTRUCTOR", false);
        mIsSkuSubscribeAll = sharedPreferences.getBoolean("KEY_SKU_SUBSCRIBE_ALL", false);
        mIsSkuSubscribeAllYear = sharedPreferences.getBoolean("KEY_SKU_SUBSCRIBE_ALL_YEAR", false);
    }

    /**
     * Writes all seven flags in one commit, under the same keys the setters use.
     */
    public void savePurchasedItemsInPreferences() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("KEY_SKU_RHYTHMS", mIsSkuRhythms);
        editor.putBoolean("KEY_SKU_PLAYLISTS", mIsSkuPlaylists);
        editor.putBoolean("KEY_SKU_TESTING", mIsSkuTesting);
        editor.putBoolean("KEY_SKU_ALL_NEW", mIsSkuAllNew);
        editor.putBoolean("KEY_SKU_CONSTRUCTOR", mIsSkuConstructor);
        editor.putBoolean("KEY_SKU_SUBSCRIBE_ALL", mIsSkuSubscribeAll);
        editor.putBoolean("KEY_SKU_SUBSCRIBE_ALL_YEAR", mIsSkuSubscribeAllYear);
        editor.commit();
    }

    /**
     * Returns the live array itself, so changes made by callers show up in navigation.
     */
    public int[] getMenuRhythmsArray() {
        return menuRhythmsArray;
    }

    //Menu modes: 0 - by index, 1 - by name, 2 - by size, 3 - user order
    public void generateMenuRhytmsArray() {
        // Builds the menu from the loader's Index, name or size order, or from the stored user
        // order. An unknown mode leaves the current array as it was.
        if (mMenuMode == Data.MENU_MODE_DEFAULT) {
            Rhythm[] arrayRhythms = getLoaderRhythms().getAllRhythms();
            menuRhythmsArray = new int[arrayRhythms.length];
            for (int i = 0; i < menuRhythmsArray.length; ++i) {
                menuRhythmsArray[i] = arrayRhythms[i].Index;
            }
        } else if (mMenuMode == Data.MENU_MODE_BYNAME) {
            Rhythm[] arrayRhythms = getLoaderRhythms().getAllRhythmsByName();
            menuRhythmsArray = new int[arrayRhythms.length];
            for (int i = 0; i < menuRhythmsArray.length; ++i) {
                menuRhythmsArray[i] = arrayRhythms[i].Index;
            }
        } else if (mMenuMode == Data.MENU_MODE_BYSIZE) {
            Rhythm[] arrayRhythms = getLoaderRhythms().getAllRhythmsBySize();
            menuRhythmsArray = new int[arrayRhythms.length];
            for (int i = 0; i < menuRhythmsArray.length; ++i) {
                menuRhythmsArray[i] = arrayRhythms[i].Index;
            }
        } else if (mMenuMode == Data.MENU_MODE_BYMYSELF) {
            // The user order comes from the database rows that checkExistOrderRhythmsInMenu seeds
            // and changeMenuRhythmsArrayPosition swaps.
            int[] array = dbManager.getOrderRhythmsInMenu();
            menuRhythmsArray = new int[array.length];
            for (int i = 0; i < menuRhythmsArray.length; ++i) {
                menuRhythmsArray[i] = array[i];
            }
        }
    }

    /**
     * Like generateMenuRhytmsArray, but it first has the loader rebuild its rhythm list and
     * replaces AllRhythms, so getRhythm finds newly added rhythms.
     */
    public void regenerateMenuRhytmsArray() {
        LoaderRhythms l = getLoaderRhythms();
        l.generateAllRhythms();
        AllRhythms = l.getAllRhythms();
        if (mMenuMode == Data.MENU_MODE_DEFAULT) {
            Rhythm[] arrayRhythms = l.getAllRhythms();
            menuRhythmsArray = new int[arrayRhythms.length];
            for (int i = 0; i < menuRhythmsArray.length; ++i) {
                menuRhythmsArray[i] = arrayRhythms[i].Index;
            }
        } else if (mMenuMode == Data.MENU_MODE_BYNAME) {
            Rhythm[] arrayRhythms = l.getAllRhythmsByName();
            menuRhythmsArray = new int[arrayRhythms.length];
            for (int i = 0; i < menuRhythmsArray.length; ++i) {
                menuRhythmsArray[i] = arrayRhythms[i].Index;
            }
        } else if (mMenuMode == Data.MENU_MODE_BYSIZE) {
            Rhythm[] arrayRhythms = l.getAllRhythmsBySize();
            menuRhythmsArray = new int[arrayRhythms.length];
            for (int i = 0; i < menuRhythmsArray.length; ++i) {
                menuRhythmsArray[i] = arrayRhythms[i].Index;
            }
        } else if (mMenuMode == Data.MENU_MODE_BYMYSELF) {
            int[] array = dbManager.getOrderRhythmsInMenu();
            menuRhythmsArray = new int[array.length];
            for (int i = 0; i < menuRhythmsArray.length; ++i) {
                menuRhythmsArray[i] = array[i];
            }
        }
    }

    public void addCurrentRhythmToPlaylist(int playlistPosition) {
        // playlistPosition is a position in the playlist list returned by the database manager.
        // The preset is stored under that playlist's ID.
        int PlaylistTableId = dbManager.getArrayPlaylists().get(playlistPosition).ID;
        Preset p = new Preset();
        p.IDPlaylist = PlaylistTableId;
        p.Name = CurrentRhythm.getCurrentPatternName();
        p.Rhythm = CurrentRhythm.Index;
        p.mPatternNumber = CurrentRhythm.getCurrentPatternNumber();
        p.BPM = CurrentRhythm.BPM;
        p.Type = Data.RHYTHM_PATTERN_TYPE_PLAYLIST;

        // The beat count is kept as a string preference defaulting to "4", so "8" gives 8. A text
        // that is not a number would make Integer.valueOf throw.
        String str = sharedPreferences.getString("pref_countbeats", "4");
        p.CountBeatsForPlaylist = str == null ? -1 : Integer.valueOf(str);

        for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; ++InstrumentIndex) {
            p.arrayPresetInstruments[InstrumentIndex].Mute = CurrentRhythm.getInstrument(InstrumentIndex).IsMute();
            p.arrayPresetInstruments[InstrumentIndex].Notes = CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNotes();
        }

        dbManager.addPresetToPlayist(p);
    }

    /**
     * ItemPosition is a menu position and is mapped to a rhythm Index through menuRhythmsArray.
     * The entry always uses pattern 0 with that pattern's notes, mutes and tempo.
     */
    public void addRhythmToPlaylist(int ItemPosition, int PlaylistID) {
        Preset p = new Preset();
        Rhythm r = getRhythm(menuRhythmsArray[ItemPosition]);

        p.IDPlaylist = PlaylistID;
        p.mPatternNumber = 0;
        p.Name = r.getArrayRhythmPatterns().get(0).Name;
        // This resets the shared rhythm object to pattern 0 as well, so the notes read below are
        // that pattern's. The rhythm needs at least one pattern for the get(0) above.
        r.setCurrentPatternNumberByDefault(p.mPatternNumber);

        p.Type = Data.RHYTHM_PATTERN_TYPE_PLAYLIST;
        p.Rhythm = r.Index;
        p.BPM = r.BPM;

        String str = sharedPreferences.getString("pref_countbeats", "4");
        Integer iValue = (str == null ? -1 : Integer.valueOf(str));
        Log.d("!!!", "iValue = " + iValue);
        p.CountBeatsForPlaylist = iValue;

        for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; ++InstrumentIndex) {
            p.arrayPresetInstruments[InstrumentIndex].Mute = r.getInstrument(InstrumentIndex).IsMute();
            p.arrayPresetInstruments[InstrumentIndex].Notes = r.getInstrument(InstrumentIndex).getCurrentPatternNotes();
        }

        dbManager.addPresetToPlayist(p);
    }

    /**
     * True unless both the tempo and the instrument-mute preferences are on.
     */
    private boolean isLoadDefaultRhythm() {
        if(PrefSaveBPM && PrefSaveVolumeInstruments) {
            return false;
        }
        return true;
    }

    /**
     * Swaps in a rhythm, refreshes the step and instrument counts, applies defaults or kept
     * settings according to the source flags, and ends with setBpm, which rebuilds the step table
     * in the background.
     */
    public void setCurrentRhythm(Rhythm r) {
        boolean[] arrayMuteInstruments = new boolean[Data.COUNTINSTRUMENTS];
        boolean needResotoreMute = false;
        // Mutes carry over only on a plain menu switch, that is not from a playlist, testing or a
        // preset, with a previous rhythm present and the keep-mutes preference on.
        if(CurrentRhythm != null && !IsFromPlaylist && !IsFromTesting && !IsFromPreset && PrefSaveVolumeInstruments) {
            //save mutes
            for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; InstrumentIndex++) {
                arrayMuteInstruments[InstrumentIndex] = CurrentRhythm.getInstrument(InstrumentIndex).IsMute();
            }
            needResotoreMute = true;
        }

        CurrentRhythm = r;
        Log.d("!!!", "CurrentRhythm = " + CurrentRhythm.Name);
        CountNotes = CurrentRhythm.getCountNotes();
        CountInstruments = CurrentRhythm.getInstrumentsCount();

        // Playlist, testing and pattern-dialog callers bring their own notes, so defaults are
        // reloaded only for other sources. Otherwise the reload would overwrite them.
        if(!IsFromPlaylist && !IsFromTesting && !IsFromDialogRhythmPatterns) {
            //load default pattern and notes for rhythm
            CurrentRhythm.LoadDefaultValues(0);
            //update BPM and Notes
            if(PrefSaveBPM){
                // Keeps the player's last BPM instead of the pattern's default when the tempo
                // preference is set.
                CurrentRhythm.BPM = BPM; //from pref
            }
            if(PrefSaveVolumeInstruments && needResotoreMute && !IsFromPreset) {
                for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; InstrumentIndex++) {
                    CurrentRhythm.getInstrument(InstrumentIndex).setMute(arrayMuteInstruments[InstrumentIndex]);
                }
            }
        }

        // Raised only while playing in testing, so other code can tell that the rhythm changed
        // mid-playback.
        if(IsFromTesting && IsPlay){
            mIsChangingRhythmFromTesting = true;
        }
        tmpCountByteInStep = CountByteInStep;
        setBpm(CurrentRhythm.BPM);

    }

    /**
     * Mutes are saved before the pattern switch overwrites them and are put back afterwards when
     * the preference is on. The pattern's BPM is kept unless the tempo preference holds the
     * current one.
     */
    public void setCurrentRhythmPatternNumber(int ItemPosition) {
        boolean[] arrayMuteInstruments = new boolean[Data.COUNTINSTRUMENTS];
        if(PrefSaveVolumeInstruments) {
            //save mutes
            for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; InstrumentIndex++) {
                arrayMuteInstruments[InstrumentIndex] = CurrentRhythm.getInstrument(InstrumentIndex).IsMute();
            }
        }
        //load pattern and notes for rhythm, it returns the pattern's BPM
        CurrentRhythm.BPM = CurrentRhythm.setCurrentPatternNumberByNotDefault(ItemPosition);

        if(PrefSaveBPM){
            CurrentRhythm.BPM = BPM; //from pref
        }
        if(PrefSaveVolumeInstruments) {
            for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; InstrumentIndex++) {
                CurrentRhythm.getInstrument(InstrumentIndex).setMute(arrayMuteInstruments[InstrumentIndex]);
            }
        }
        setBpm(CurrentRhythm.BPM);
    }

    /**
     * Milliseconds of buffered audio minus one step, assuming four bytes per frame. Example with a
     * rate of 44100: (88208 - 22052) * 250 / 44100 = 375.
     */
    public int getMillisForSleepForCurrentRhythm(){
        return (mBuffSize - CountByteInStep)*250/Data.SAMPLEPERSECOND;
    }

    public DBManager getDBManager(){
        return dbManager;
    }

    /**
     * The class is always stored. It reaches the service's notification only while playing, so a
     * later start uses the stored value.
     */
    public void changeNoificationActivity(Class cl) {
        currentActivityClass = cl;
        if(IsPlay){
            playerService.changeNoificationActivity(currentActivityClass);
        }
    }

    /**
     * Example: mSizeCount 4 and mSizeNote 4 give "4/4".
     */
    public String getCurrentRhythmSizeAsString(){
        return String.valueOf(CurrentRhythm.mSizeCount) + "/" + String.valueOf(CurrentRhythm.mSizeNote);
    }

    /**
     * Rebuilds the menu at once. loadPreferences depends on this during init.
     */
    public void setMenuMode(int menuMode) {
        this.mMenuMode = menuMode;
        generateMenuRhytmsArray();
    }

    public int getMenuMode() {
        return mMenuMode;
    }


    /**
     * The track volume changes only while playing, but the flag flips every time. A toggle while
     * stopped therefore changes only the flag, and the next track still starts at mPlayerVolume.
     */
    public void muteUnMute() {
        if (IsPlay) {
            if (isMute) {
                mixAudioTrack.setStereoVolume(Data.AUDIOTRACK_FULLSOUND, Data.AUDIOTRACK_FULLSOUND);
            } else {
                mixAudioTrack.setStereoVolume(Data.AUDIOTRACK_SILENCE, Data.AUDIOTRACK_SILENCE);
            }
        }
        isMute = !isMute;
    }

    /**
     * Example with three instruments where 1 is already muted: soloing 0 records false for 1 and
     * true for 2 and mutes 2. Releasing that solo unmutes only 2, so 1 stays muted.
     */
    public void soloUnSolo(int itemPosition) {
        //If "Solo" is activated - release
        if (CurrentRhythm.instruments[itemPosition].IsSolo()) {
            //solo
            CurrentRhythm.instruments[itemPosition].setSolo(false);
            //unmute those that were muted for solo
            for (int i = 0; i < Data.COUNTINSTRUMENTS; ++i) {
                // Only instruments recorded as muted by the solo are unmuted, so mutes chosen by
                // the user survive.
                if (arrayMuteInstrumentsForSolo[i]) {
                    CurrentRhythm.instruments[i].setMute(false);
                }
            }
        } else {
            for (int i = 0; i < Data.COUNTINSTRUMENTS; ++i) {
                //save current intrument for highlight
                if(i == itemPosition){
                    CurrentRhythm.instruments[i].setSolo(true);
                } else {
                    //already muted - leave it muted after solo
                    if (CurrentRhythm.instruments[i].IsMute()) {
                        arrayMuteInstrumentsForSolo[i] = false;
                        //not muted - remember and mute
                    } else {
                        arrayMuteInstrumentsForSolo[i] = true;
                        CurrentRhythm.instruments[i].setMute(true);
                    }
                }
            }
        }
    }

    /**
     * Leaves ID and beat count unset. savePlaylistPresetBeforePrevNext copies them from the stored
     * entry before updating.
     */
    public Preset createPresetFromCurrentRhythmForPlaylist(){
        Preset p = new Preset();
        p.Rhythm = CurrentRhythm.Index;
        p.BPM = CurrentRhythm.BPM;
        p.Type = Data.RHYTHM_PATTERN_TYPE_PLAYLIST;
        // When the stored pattern was gone, -1 and the preset's own name are saved, so a later
        // load fails the pattern check again without matching a different pattern.
        if (mIsDeletedRhythmPatternForPlaylist) {
            p.mPatternNumber = -1;
            p.Name = CurrentRhythm.PresetName;
        } else {
            p.mPatternNumber = CurrentRhythm.getCurrentPatternNumber();
            p.Name = CurrentRhythm.getCurrentPatternName();
        }

        for (int InstrumentIndex = 0; InstrumentIndex < Data.COUNTINSTRUMENTS; ++InstrumentIndex) {
            p.arrayPresetInstruments[InstrumentIndex].Mute = CurrentRhythm.getInstrument(InstrumentIndex).IsMute();
            p.arrayPresetInstruments[InstrumentIndex].Notes = CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNotes();
        }

        return p;
    }

    /**
     * Takes audio focus first, then hands the list and start index to the service through public
     * fields read after binding. It uses the same unbind-then-bind pattern as play.
     */
    public void playPlaylist(ArrayList<Preset> arrayPresets, int ItemPosition) {
        //Get audio focus
        //Set source our stream
        startAudioFocus();

        playPlaylistCurrentRhythm = ItemPosition;
        playPlaylistArrayPresets = arrayPresets;


        intent = new Intent(context.getApplicationContext(), PlayerService.class);

        if (sConn != null)
            context.getApplicationContext().unbindService(sConn);
        //Create service connection
        sConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                PlayerService.MyBinder pb = (PlayerService.MyBinder) binder;
                playerService = pb.getService();
                playerService.playPlaylist();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        context.getApplicationContext().bindService(intent, sConn, 0);
        context.getApplicationContext().startService(intent);

    }

    /**
     * Redraws one instrument's icon with the rhythm and instrument name, the current notes and the
     * notes mode. Slots without a view are skipped.
     */
    public void updateInstrumentIconViewRhythm(int InstrumentIndex) {
        if (instrumentIconViewRhythmArray[InstrumentIndex] != null) {
            instrumentIconViewRhythmArray[InstrumentIndex].setRhythm(CurrentRhythm.Name + ": " + CurrentRhythm.getInstrument(InstrumentIndex).GetName(), CurrentRhythm.mSizeCount, CurrentRhythm.CountNotes, false);
            instrumentIconViewRhythmArray[InstrumentIndex].setNotesForIcon(InstrumentIndex, CurrentRhythm.getInstrument(InstrumentIndex).getCurrentPatternNotes(), getNotesMode());
            instrumentIconViewRhythmArray[InstrumentIndex].refresh();
        }
    }

    public Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public void setCurrentPlaylist(Playlist playlist) {
        this.currentPlaylist = playlist;
    }


    /**
     * Only one target is updated: instrument views first, then the list icon, then the constructor
     * fragment or, when that is absent, every placeholder fragment.
     */
    public void setIsPlayingForNoteInIconView(boolean isPlaying) {
        if(mIsFromInstrumentActivity){
            for(int i=0; i<instrumentIconViewRhythmArray.length; ++i){
                if(instrumentIconViewRhythmArray[i] != null){
                    instrumentIconViewRhythmArray[i].setIsPlaying(isPlaying);
                }
            }
        } else if (IsFromListRhythms && iconViewRhythmInListRhythms != null) {
            iconViewRhythmInListRhythms.setIsPlaying(isPlaying);
        } else if (IsFromListRhythms && iconViewRhythmInListRhythms != null) {
            iconViewRhythmInListRhythms.setIsPlaying(isPlaying);
        } else {
            if (constructorFragment == null) {
                for (int i = 0; i < arrayRhythmFragmentPlaceholderFragmens.length; ++i) {
                    if (arrayRhythmFragmentPlaceholderFragmens[i] != null) {
                        arrayRhythmFragmentPlaceholderFragmens[i].setIsPlayingForIconRhythm(isPlaying);
                    }
                }
            } else {
                constructorFragment.setIsPlayingForIconRhythm(isPlaying);
            }
        }
    }

    /**
     * The constructor fragment is updated whenever it exists, in addition to whichever of the
     * instrument views, expanded fragments or list icon applies.
     */
    public void updateCurrentNoteInIconView(int mCurrentNote) {
        if (constructorFragment != null) {
            constructorFragment.setCurrentNoteIconRhythm(mCurrentNote);
        }
        if(mIsFromInstrumentActivity){
            for(int i=0; i<instrumentIconViewRhythmArray.length; ++i){
                if(instrumentIconViewRhythmArray[i] != null){
                    instrumentIconViewRhythmArray[i].setCurrentNote(mCurrentNote);
                }
            }
        } else if(IsExpandedRhythmFragment){
            for(int i=0; i< arrayRhythmFragmentPlaceholderFragmens.length; ++i){
                if(arrayRhythmFragmentPlaceholderFragmens[i] != null){
                    arrayRhythmFragmentPlaceholderFragmens[i].SetCurrentNoteIconRhythm(mCurrentNote);
                }
            }
        } else if (IsFromListRhythms && iconViewRhythmInListRhythms != null) {
            iconViewRhythmInListRhythms.setCurrentNote(mCurrentNote);
        }
    }

    /**
     * Swaps the two entries both in memory and in the database, so the user order stays the same
     * after a rebuild. Example: [5,2,9] with 0 and 2 swapped becomes [9,2,5].
     */
    public void changeMenuRhythmsArrayPosition(int oldPosition, int newPosition) {
        int tmp = menuRhythmsArray[oldPosition];
        menuRhythmsArray[oldPosition] = menuRhythmsArray[newPosition];
        menuRhythmsArray[newPosition] = tmp;
        dbManager.changeMenuRhythmsArrayPosition(oldPosition, newPosition);
    }

    /**
     * Needs a current playlist. Only the database order changes here; playlistPresets is not
     * reordered.
     */
    public void changePositionPresetsFromPlaylist(int oldPosition, int newPosition) {
        dbManager.changePositionPresetsFromPlaylist(getCurrentPlaylist().ID, oldPosition, newPosition);
    }

    //Testing
    public int getTestingMode() {
        return mTestingMode;
    }

    /**
     * Commits immediately, so the chosen testing mode and level survive restarts.
     */
    public void setTestingMode(int testingMode) {
        this.mTestingMode = testingMode;
        sharedPreferences.edit().putInt("pref_selectedmodetesting", testingMode).commit();
    }

    public int getTestingLevel() {
        return mTestingLevel;
    }

    public void setTestingLevel(int testingLevel) {
        this.mTestingLevel = testingLevel;
        sharedPreferences.edit().putInt("pref_selectedleveltesting", testingLevel).commit();
    }

    /**
     * A button ID counts as correct when it equals the current rhythm's Index.
     */
    public boolean checkAnswer(int idButton) {
        return idButton == CurrentRhythm.Index;
    }

    /**
     * Both playlist callbacks require setPlaylistActivity to have been called.
     */
    public void updatePlaylistSelectedItem(int position) {
        playlistActivity.selectItemFromPlayerService(position);
    }

    public void updatePlaylistUI() {
        playlistActivity.updateUIAfterFinishPlaylist();
    }

    /**
     * Step duration in milliseconds, assuming four bytes per frame. Example: 22052 * 250 / 44100 =
     * 125 ms at BPM 120 and a rate of 44100.
     */
    public int getMillisInOneStepForCurrentBPM() {
        //bytes * 1000 / (44100 * 4 bytes per second)
        return CountByteInStep* 250 /Data.SAMPLEPERSECOND;
    }

    public int getCountSkipForDrawIcon() {
        return mCountSkipForDrawIcon;
    }

    /**
     * Applies the current volume to the existing track. Nothing happens before any track has been
     * created.
     */
    public void changeVolumeFromPlayself() {
        if (mixAudioTrack != null) {
            mixAudioTrack.setStereoVolume(mPlayerVolume,mPlayerVolume);
        }
    }

    public int getNotesMode(){
        return mNotesMode;

    }

    /**
     * The notes mode and show-current-note setters change only memory here. loadPreferences reads
     * both values from preferences at init.
     */
    public void setNotesMode(int notesMode) {
        this.mNotesMode = notesMode;
    }

    public boolean getIsShowCurrentNote() {
        return mIsShowCurrentNote;
    }

    public void setIsShowCurrentNote(boolean isShowCurrentNote) {
        this.mIsShowCurrentNote = isShowCurrentNote;
    }

    /**
     * Forwards the new position only while a service is bound.
     */
    public void setCurrentRhythmInPlaylist(int newItemPosition) {
        if (playerService != null) {
            playerService.setPlaylistCurrentRhythm(newItemPosition);
        }
    }

    public ArrayList<Preset> getPlaylistPresets() {
        return playlistPresets;
    }

    /**
     * Clears the old list in place before replacing it, so any caller still holding the old list
     * from getPlaylistPresets sees it empty.
     */
    public void loadPlaylistPresets(int idPlaylist) {
        if (playlistPresets != null) {
            playlistPresets.clear();
        }
        playlistPresets = dbManager.getArrayPresetsByPlaylist(idPlaylist);
    }

    /**
     * Both accessors index the list with mCurrentCheckedPositionInPlaylist, which must be a valid
     * position.
     */
    public Preset getCurrentPlaylistPreset() {
        return playlistPresets.get(mCurrentCheckedPositionInPlaylist);
    }

    public void setCurrentPlaylistPreset(Preset preset) {
        playlistPresets.set(mCurrentCheckedPositionInPlaylist, preset);
    }

    /**
     * Edits only the in-memory list. The checked position is not adjusted and may now point to a
     * different preset.
     */
    public void deletePlaylistPreset(int currentPositionInPlaylist) {
        playlistPresets.remove(currentPositionInPlaylist);
    }

    /**
     * Inserts at the given position and shifts later presets up by one. The database and the
     * checked position are left unchanged.
     */
    public void addPlaylistPreset(int currentPositionInPlaylist, Preset addingPreset) {
        playlistPresets.add(currentPositionInPlaylist, addingPreset);
    }
}

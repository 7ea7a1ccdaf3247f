/*
 * Shows a launch screen while the shared Player loads on a background thread, then opens
 * MainActivity and closes itself. onCreate records the start time and runs LoaderPlayer, whose
 * background step initialises the Player, updates the launch counter for the review prompt and
 * writes default settings if none exist. Back on the UI thread, finishSplash waits out whatever is
 * left of 2 seconds since onCreate before switching screens.
 */
package com.velrotia.darbukarhythms.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Player;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class Splash extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    Player pl;

    /**
     * Start time in milliseconds, used to hold the screen for at least 2 seconds in total.
     */
    long mBeforeTime;


    private SharedPreferences preferences;
    private Locale locale;
    private String lang;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        TextView txtByName = (TextView) findViewById(R.id.txtByVelroTia);
        txtByName.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

        // Stays empty if the package lookup fails, so the label then shows only the version word.
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("!!!", "Error!");
        }

        TextView txtVersionName = (TextView) findViewById(R.id.txtVersionName);
        txtVersionName.setText(getResources().getString(R.string.version) + " " + version);


        // Taken before loading starts so the loading time counts toward the 2 s minimum.
        mBeforeTime = System.currentTimeMillis();
        Log.d("!!!", "mBeforeTime: " + String.valueOf(mBeforeTime));

        //Загрузка аудио плеера (всех звуков из памяти)
        new LoaderPlayer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the thread-pool executor; onPostExecute is delivered on the UI thread.
     */
    private class LoaderPlayer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Здесь будут храниться аудиоплеер
            pl = pl.getInstance();
            //Здесь будут храниться звуки, значения громкости и прочее
            pl.init(getApplicationContext(), sharedPreferences);

            //Небольшое подсчетное отступление
            calculateCountEnters();
            //Проверяем существуют ли предпочтения
            checkExistPreferences();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the Handler created in finishSplash posts to the main
            // thread.
            finishSplash();
        }
    }

    void finishSplash() {
        long mAfterTime = System.currentTimeMillis();//Получаем время, когда закончился сплеш
        Log.d("!!!", "mAfterTime - mBeforeTime: " + String.valueOf(mAfterTime - mBeforeTime));
        // Example: loading took 700 ms, so the delay is 1300 ms; if it took 2500 ms the result is
        // -500 and is clamped to 0.
        long mSleepTime = 2000 - (mAfterTime - mBeforeTime);
        if (mSleepTime < 0) mSleepTime = 0;


        Log.d("!!!", "mSleepTime: " + String.valueOf(mSleepTime));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {

                Intent intent = new Intent(Splash.this, MainActivity.class);
                startActivity(intent);
                // Finishing removes the launch screen, so Back from MainActivity does not return
                // to it.
                finish();

            }

        }, mSleepTime);
    }

    /**
     * When pref_countbeats reads as the "---" default, writes defaults for the count, menu mode,
     * sort order and language in one commit.
     */
    void checkExistPreferences() {
        String value = sharedPreferences.getString("pref_countbeats", "---");
        if (value == "---") {
            //Присваиваем преференсам новые значения
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pref_countbeats", Data.DEFAULT_COUNTBEATSFORPLAYLIST);
            editor.putInt("pref_menumode", Data.MENU_MODE_DEFAULT);//Список

            String[] values = getResources().getStringArray(R.array.pref_sort_array);
            editor.putString("pref_sort", values[0]);//Новые сверху

            editor.putString("pref_language", "default");//Язык приложения

            // commit writes synchronously, which this background thread can afford.
            editor.commit();
        }
    }

    /**
     * Only a stored answer of NULL or LATER updates the flag and the counter; any other answer
     * leaves both unchanged.
     */
    void calculateCountEnters() {
        //Показана ли диалоговое окно
        int isShowDialog = sharedPreferences.getInt("pref_leavecomment_answer", Data.LEAVECOMMENT_ANSWER_NULL);
        switch (isShowDialog) {
            case Data.LEAVECOMMENT_ANSWER_NULL:
                pl.mIsShowDialogLeaveComment = checkCountEnters(isShowDialog);
                break;
            case Data.LEAVECOMMENT_ANSWER_LATER:
                pl.mIsShowDialogLeaveComment = checkCountEnters(isShowDialog);
                break;
        }
    }

    /**
     * Increments the stored launch count on every call, then returns true once it reaches the
     * limit for that answer. Example: with a limit of 5 and a stored 4, the count becomes 5 and
     * the result is true, and it stays true on later launches because the count keeps growing.
     */
    boolean checkCountEnters(int isShowDialog) {
        int countEnter = sharedPreferences.getInt("pref_leavecomment_countenters", 0);
        countEnter++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("pref_leavecomment_countenters", countEnter);
        editor.commit();

        int countEnterBeforeDialog = Data.LEAVECOMMENT_FIRSTLIMIT;
        switch (isShowDialog) {
            case Data.LEAVECOMMENT_ANSWER_NULL:
                countEnterBeforeDialog = Data.LEAVECOMMENT_FIRSTLIMIT;
                break;
            case Data.LEAVECOMMENT_ANSWER_LATER:
                countEnterBeforeDialog = Data.LEAVECOMMENT_OTHERLIMIT;
                break;
            // calculateCountEnters passes only the two answers above, so this is not reached from
            // there; the counter has already been incremented by this point.
            default:
                return false;
        }

        if (countEnter >= countEnterBeforeDialog) {
            return true;
        } else {
            return false;
        }
    }
}

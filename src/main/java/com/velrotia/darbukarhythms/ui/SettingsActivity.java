/*
 * Builds the settings screen from the preferences XML and makes sure the shared Player is
 * initialised first. The notes-mode, instructor-language and column lists are shown from their int
 * values, and each listed key then reports its changes to onPreferenceChange. Boolean keys go
 * straight to Player fields, and list keys are parsed to ints and committed under separate int
 * keys. Returning false rejects a change, so the framework does not store it.
 */
package com.velrotia.darbukarhythms.ui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Player;

/**
 * Settings (res/xml/preferences.xml), in the default preferences that Player reads. A change
 * reaches the Player at once; MainActivity re-reads the list's columns when it resumes.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Only these keys get the change listener; any other preference in the XML is stored by the
     * framework and never reaches Player.
     */
    private static final String[] KEYS = {Data.KEY_PREF_SAFEBPM, Data.KEY_PREF_SAFEVOLUMEINSTRUMENTS,
            Data.KEY_PREF_SHOWCURRENTNOTE, Data.KEY_PREF_NOTESMODE, Data.KEY_PREF_INSTRUCTORLANG,
            Data.KEY_PREF_COUNTCOLS, Data.KEY_PREF_COUNTBEATS};

    private Player pl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the shared Player was never initialised, it is set up here with the same default
        // preferences this screen writes to.
        pl = Player.getInstance();
        if (pl.isNull())
            pl.init(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        // This must run before any findPreference call, or those calls find nothing and the casts
        // and setValue below fail.
        addPreferencesFromResource(R.xml.preferences);
        // The lists show what the code reads: the int mirrors (instructor language -1 = by the UI language).
        ((ListPreference) findPreference(Data.KEY_PREF_NOTESMODE)).setValue(String.valueOf(pl.getNotesMode()));
        ((ListPreference) findPreference(Data.KEY_PREF_INSTRUCTORLANG)).setValue(String.valueOf(pl.mInstructorLanguage));
        ((ListPreference) findPreference(Data.KEY_PREF_COUNTCOLS)).setValue(
                String.valueOf(pl.sharedPreferences.getInt(Data.KEY_PREF_COUNTCOLS_INT, 2)));
        // Every key in KEYS must exist in the XML; otherwise findPreference returns null and this
        // line throws.
        for (String key : KEYS)
            findPreference(key).setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Keys without a case here fall through to return true.
        switch (preference.getKey()) {
            case Data.KEY_PREF_SAFEBPM:
                // The Boolean casts require the switch or checkbox keys to deliver a Boolean
                // newValue, or they throw ClassCastException.
                pl.PrefSaveBPM = (Boolean) newValue;
                break;
            case Data.KEY_PREF_SAFEVOLUMEINSTRUMENTS:
                pl.PrefSaveVolumeInstruments = (Boolean) newValue;
                break;
            case Data.KEY_PREF_SHOWCURRENTNOTE:
                pl.setIsShowCurrentNote((Boolean) newValue);
                break;
            case Data.KEY_PREF_NOTESMODE:
                // putInt parses the list's string value, so an entry value that is not a number
                // throws before Player or the mirror changes.
                pl.setNotesMode(putInt(Data.KEY_PREF_NOTESMODE_INT, newValue));
                break;
            case Data.KEY_PREF_INSTRUCTORLANG:
                pl.mInstructorLanguage = putInt(Data.KEY_PREF_INSTRUCTORLANG_INT, newValue);
                pl.changeInstructorLang();
                break;
            case Data.KEY_PREF_COUNTCOLS:
                // Only the int key is written here; Player is not touched.
                putInt(Data.KEY_PREF_COUNTCOLS_INT, newValue);
                break;
            case Data.KEY_PREF_COUNTBEATS:
                // Player reads it with Integer.valueOf: only a whole number 1..99 is kept.
                int beats;
                try {
                    // For example, "12" parses to 12 and is kept, while "abc" becomes 0 and is
                    // rejected as below the minimum.
                    beats = Integer.valueOf(newValue.toString());
                } catch (NumberFormatException e) {
                    beats = 0;
                }
                if (beats < Data.COUNTBEATSMIN || beats > Data.COUNTBEATSMAX) {
                    Toast.makeText(this, getString(R.string.pref_countbeats_invalid), Toast.LENGTH_SHORT).show();
                    // Returning false makes the preference keep its old value, so the bad text is
                    // never saved.
                    return false;
                }
                break;
        }
        // True lets the framework save the new value under the preference's own key.
        return true;
    }

    /** Writes a list's value to its int mirror and returns it. */
    private int putInt(String key, Object newValue) {
        int value = Integer.parseInt(newValue.toString());
        // commit writes synchronously, so the int is stored before the caller uses the returned
        // value.
        pl.sharedPreferences.edit().putInt(key, value).commit();
        return value;
    }
}

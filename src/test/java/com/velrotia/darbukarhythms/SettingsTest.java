/*
 * Robolectric tests that open SettingsActivity from MainActivity's drawer, change values through
 * the preference list and its dialogs, and check that each change reaches the Player singleton and
 * its shared preferences. The first test then returns to MainActivity and checks what the
 * restarted screen reads: the grid's column count and the kept tempo. The helpers click and choose
 * find a preference by key in the settings list, tap it, and for list preferences tap an entry in
 * the dialog it opens. Dialogs are taken as the latest shown, so each choice must follow its own
 * tap.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.LoaderSounds;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.ui.MainActivity;
import com.velrotia.darbukarhythms.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Settings: each changed value reaches the Player at once, and the list on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changedSettingsReachPlayerAndList() throws Exception {
        ActivityController<MainActivity> main = AppRunner.start();
        MainActivity activity = main.get();
        Player pl = Player.getInstance();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Settings is opened through its drawer row, offset by the header rows, and the started
        // intent is then used to build the settings activity by hand.
        shadowOf(drawer).performItemClick(MainActivity.ITEM_SETTINGS + drawer.getHeaderViewsCount());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused and stopped as when another activity covers it, so the later restart runs
        // its return path.
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();

        choose(settings.get(), Data.KEY_PREF_COUNTCOLS, 2);
        // Entry 2 of the column list is stored as 3 under the integer key.
        assertEquals(3, pl.sharedPreferences.getInt(Data.KEY_PREF_COUNTCOLS_INT, 0));

        // The NOTESMODE_DRUMMERS value is also its entry position in the list.
        choose(settings.get(), Data.KEY_PREF_NOTESMODE, Data.NOTESMODE_DRUMMERS);
        assertEquals(Data.NOTESMODE_DRUMMERS, pl.getNotesMode());

        short[] english = instructorSound(pl);
        choose(settings.get(), Data.KEY_PREF_INSTRUCTORLANG, Data.INSTRUCTORLANG_RUSSIAN);
        assertEquals(Data.INSTRUCTORLANG_RUSSIAN, pl.mInstructorLanguage);
        assertEquals(Data.INSTRUCTORLANG_RUSSIAN, pl.sharedPreferences.getInt(Data.KEY_PREF_INSTRUCTORLANG_INT, -1));
        // A separate LoaderSounds for Russian gives the expected samples in slot 25, the slot the
        // Player must replace.
        short[] russian = new LoaderSounds(RuntimeEnvironment.getApplication(), Data.INSTRUCTORLANG_RUSSIAN).getAllSoundsArray()[25];
        assertArrayEquals(russian, instructorSound(pl));
        // The two languages' samples differ, so the equality above proves a reload and not an
        // unchanged array.
        assertFalse(java.util.Arrays.equals(english, russian));

        click(settings.get(), Data.KEY_PREF_SAFEBPM);
        assertTrue(pl.PrefSaveBPM);

        settings.pause().stop().destroy();
        // Restarting main after the settings close makes it reread the changed values.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.recyclerViewRhythms);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // With the tempo kept, the next rhythm plays at the BPM set on the bar.
        SeekBar bpm = activity.findViewById(R.id.seekBarBPM);
        // The bar's progress is the tempo minus 60, so 90 means 150 BPM.
        bpm.setProgress(150 - 60);
        shadowOf(bpm).getOnSeekBarChangeListener().onStopTrackingTouch(bpm);
        activity.findViewById(R.id.btnSlideRhythmCollapsedNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pl.getCurrentRhythm().Index);
        // With saving the tempo switched on, the next rhythm takes the 150 BPM set on the bar
        // instead of its own.
        assertEquals(150, pl.getCurrentRhythm().BPM);
    }

    @Test
    public void beatsPerPlaylistEntryKeepsOnlyOneToNinetyNine() throws Exception {
        MainActivity activity = AppRunner.start().get();
        activity.showSettings();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Player pl = Player.getInstance();
        EditTextPreference beats = (EditTextPreference) settings.findPreference(Data.KEY_PREF_COUNTBEATS);
        // Player reads it with Integer.valueOf when a rhythm goes into a playlist.
        for (String entry : new String[]{"", "0", "00", "12"}) {
            click(settings, Data.KEY_PREF_COUNTBEATS);
            // The entries cover empty text, zero and a zero with a leading zero; only "12" is
            // within 1 to 99.
            beats.getEditText().setText(entry);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each rejected entry leaves the stored value at 4, and only "12" is kept.
            assertEquals(entry.equals("12") ? "12" : "4", pl.sharedPreferences.getString(Data.KEY_PREF_COUNTBEATS, null));
        }
    }

    private static short[] instructorSound(Player pl) throws Exception {
        // The Player's sound table is private, so it is read through reflection with
        // setAccessible.
        Field f = Player.class.getDeclaredField("AllSoundsArray");
        f.setAccessible(true);
        return ((short[][]) f.get(pl))[25];
    }

    /** Taps the preference with this key in the settings list. */
    private static void click(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Preference items can match; the adapter position found is the one that gets
            // tapped.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no preference in the list has this key.
        fail("no preference " + key);
    }

    /** Taps a list preference, then the entry at position in its dialog. */
    private static void choose(PreferenceActivity settings, String key, int position) {
        click(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Taps the entry at this position in the list preference's dialog; the position is an
        // entry index, not a stored value.
        shadowOf(dialog.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

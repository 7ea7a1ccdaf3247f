/*
 * Robolectric tests that drive the rhythm panel of MainActivity from its own buttons and check
 * what the dialogs, popup menus and toasts do to the Player singleton. Each test first calls
 * open(), which starts the app and expands the sliding panel; the helpers all read through the
 * activity it stores. Every tap is followed by idling the main looper, so posted work and newly
 * shown dialogs exist before the assertions. Dialogs are picked up as the latest one Robolectric
 * recorded, so each check must come right after the tap that opened its dialog.
 */
package com.velrotia.darbukarhythms;

import static com.velrotia.darbukarhythms.RhythmListTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.velrotia.darbukarhythms.other.DBManager;
import com.velrotia.darbukarhythms.player.Instrument;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Playlist;
import com.velrotia.darbukarhythms.player.Preset;
import com.velrotia.darbukarhythms.player.Rhythm;
import com.velrotia.darbukarhythms.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** RhythmFragment's own buttons open its dialogs, and their choices reach the Player. */
@RunWith(RobolectricTestRunner.class)
public class RhythmDialogsTest {
    /**
     * Set by open(); view(), click() and shown() dereference it, so calling them before open()
     * throws NullPointerException.
     */
    private MainActivity a;

    /** Starts the app and opens the panel on the current rhythm (Maksum). */
    private void open() throws Exception {
        a = AppRunner.start().get();
        // The tap on the container starts the expansion, but the panel only reaches EXPANDED once
        // drawPanel has drawn frames; drawPanel fails the test if it never gets there.
        a.findViewById(R.id.rhythm_fragment_container).performClick();
        RhythmListTest.drawPanel(a, PanelState.EXPANDED);
    }

    private View view(int id) {
        // The search is limited to the panel's subtree, so an id that also exists elsewhere in the
        // activity resolves to the panel's view.
        return a.findViewById(R.id.rhythm_fragment_container).findViewById(id);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a view without a listener
        // fails here instead of silently doing nothing.
        assertTrue(view(id).performClick());
        idle();
    }

    /** Taps a button that opens a popup menu, then the item; returns the dialog shown last. */
    private Dialog popup(int button, int item) {
        click(button);
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is delivered straight to the menu's listener instead of through the menu UI;
        // findItem returns null when the menu lacks that id.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
        // If the chosen item opens no dialog, for example the reset that only shows a toast, this
        // is whatever dialog was shown before.
        return ShadowDialog.getLatestDialog();
    }

    private static ListView choose(Dialog d, int listId, int position) {
        ListView list = (ListView) d.findViewById(listId);
        // A fresh row from the adapter stands in for the clicked child, and the position doubles
        // as the row id passed to the item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return list;
    }

    private String shown(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        // Goes through the window's decor view, because a dialog's content is not part of the
        // activity's view tree.
        return RhythmListTest.shown(d.getWindow().getDecorView(), id);
    }

    private static Rhythm rhythm() {
        return Player.getInstance().getCurrentRhythm();
    }

    private void byInstruments() {
        ((ViewPager) view(R.id.viewPagerRhythmFragment)).setCurrentItem(1);
        idle();
    }

    @Test
    public void choosingARhythmPatternAndResetting() throws Exception {
        open();
        click(R.id.linearLayoutPatternName);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.listViewRhythmPatterns);
        // One row per preset of the current rhythm, and row 0 is checked because open() leaves the
        // rhythm on its first pattern.
        assertEquals(rhythm().presets.size(), list.getCount());
        assertEquals(0, list.getCheckedItemPosition()); // the current one is marked

        // Picking row 2 must both close the dialog and load preset 2 into the instruments, the
        // label and the pattern number.
        choose(d, R.id.listViewRhythmPatterns, 2);
        assertFalse(d.isShowing());
        assertEquals(2, rhythm().getCurrentPatternNumber());
        assertEquals(rhythm().presets.get(2).arrayPresetInstruments[0].Notes, rhythm().getInstrument(0).getCurrentPatternNotes());
        assertEquals(rhythm().presets.get(2).Name, shown(R.id.textViewPatternName));

        click(R.id.btnDarbuka); // the main tab's darbuka: mute
        assertTrue(rhythm().getInstrument(0).IsMute());
        SeekBar bpmBar = (SeekBar) view(R.id.seekBarBPM);
        // With the tempo equal to 60 plus the bar's progress, as the next test shows, 99 gives 159
        // BPM.
        bpmBar.setProgress(99);
        // setProgress alone does not call onStopTrackingTouch, so releasing the thumb is simulated
        // to make the panel apply the tempo.
        shadowOf(bpmBar).getOnSeekBarChangeListener().onStopTrackingTouch(bpmBar);
        // The reset must undo both the manual mute and the manual tempo while keeping pattern 2.
        popup(R.id.imageViewMore, R.id.action_set_default);
        assertFalse(rhythm().getInstrument(0).IsMute());
        assertEquals(2, rhythm().getCurrentPatternNumber());
        int patternBpm = rhythm().presets.get(2).BPM; // the player plays and shows the pattern's tempo
        assertEquals(patternBpm, Player.getInstance().BPM);
        assertEquals(String.valueOf(patternBpm), shown(R.id.textViewBPM));
        assertEquals(a.getString(R.string.reset_rhythm_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void byInstrumentsTabMutesSolosChoosesAVariationAndSetsTheBpm() throws Exception {
        open();
        byInstruments();
        Instrument darbuka = rhythm().getInstrument(0);
        click(R.id.btnDarbukaSmall);
        assertTrue(darbuka.IsMute());
        click(R.id.btnDarbukaSmall);
        assertFalse(darbuka.IsMute());
        // Instrument 3 is the riq: after the long click every other instrument of the 8 is muted
        // and only the riq plays.
        assertTrue(view(R.id.btnRiqSmall).performLongClick()); // solo
        for (int i = 0; i < 8; i++) assertEquals(i != 3, rhythm().getInstrument(i).IsMute());
        assertTrue(view(R.id.btnRiqSmall).performLongClick()); // the pattern's own mutes come back
        // Solo off restores the mute flags stored in preset 0, not a blanket unmute.
        for (int i = 0; i < 8; i++) assertEquals(rhythm().presets.get(0).arrayPresetInstruments[i].Mute, rhythm().getInstrument(i).IsMute());

        Dialog d = popup(R.id.btnDarbukaMore, R.id.action_instrument_variations);
        // choose returns the list, so the row count is checked after the click; row 2 must then
        // become the darbuka's current notes.
        assertEquals(darbuka.GetPatterns().size(), choose(d, R.id.listViewInstrumentPatterns, 2).getCount());
        assertEquals(darbuka.GetPatterns().get(2).getNotes(), darbuka.getCurrentPatternNotes());

        SeekBar bpmBar = (SeekBar) view(R.id.seekBarBPM);
        bpmBar.setProgress(40);
        shadowOf(bpmBar).getOnSeekBarChangeListener().onStopTrackingTouch(bpmBar);
        // Progress 40 plus the offset of 60 gives 100 BPM.
        assertEquals(100, Player.getInstance().BPM);
        assertEquals("100", shown(R.id.textViewBPM));

        click(R.id.textViewBPM);
        AlertDialog bpmDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is a ViewGroup whose first child is the NumberPicker.
        NumberPicker picker = (NumberPicker) ((ViewGroup) shadowOf(bpmDialog).getView()).getChildAt(0);
        assertEquals(60, picker.getMinValue());
        assertEquals(160, picker.getMaxValue());
        picker.setValue(150);
        bpmDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(150, Player.getInstance().BPM);
        // 150 BPM minus 60 gives progress 90, so the picker's choice is also written back to the
        // bar.
        assertEquals(90, bpmBar.getProgress());
        assertEquals("150", shown(R.id.textViewBPM));
    }

    @Test
    public void savingThenDeletingAPreset() throws Exception {
        open();
        DBManager db = Player.getInstance().getDBManager();
        // Counted before saving; a saved preset is listed after all built-in ones, so it takes
        // index builtIn.
        int builtIn = rhythm().presets.size();
        byInstruments();
        // The claps are instrument 5, which is why the saved preset's entry 5 must carry the mute.
        click(R.id.btnClapsSmall); // claps muted: the preset keeps it
        popup(R.id.imageViewMore, R.id.action_save_preset);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Mine");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ArrayList<Preset> saved = db.getPresetsByRhythm(rhythm().Index);
        // The database holds only the presets the user saved for this rhythm, so exactly one row
        // appears after the first save.
        assertEquals(1, saved.size());
        assertEquals("Mine", saved.get(0).Name);
        assertTrue(saved.get(0).arrayPresetInstruments[5].Mute);
        assertEquals(builtIn, rhythm().getCurrentPatternNumber());
        assertEquals("Mine", shown(R.id.textViewPatternName));

        click(R.id.linearLayoutPatternName);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewRhythmPatterns);
        assertEquals(builtIn + 1, list.getCount());
        // Built-in rows hide the delete icon; only the user's row, at position builtIn, offers it.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewDeletePreset).getVisibility());
        // The delete listener is attached to the fresh row from getView, so clicking it removes
        // the preset from the list and the database.
        assertTrue(list.getAdapter().getView(builtIn, null, list).findViewById(R.id.imageViewDeletePreset).performClick());
        idle();
        assertEquals(builtIn, list.getCount());
        assertEquals(0, db.getPresetsByRhythm(rhythm().Index).size());
    }

    @Test
    public void addingTheRhythmToAPlaylist() throws Exception {
        open();
        DBManager db = Player.getInstance().getDBManager();
        Playlist demo = db.getArrayPlaylists().get(0);
        // Counted first, so the added entry is expected at index entries, the end of the playlist.
        int entries = db.getArrayPresetsByPlaylist(demo.ID).size();
        Dialog d = popup(R.id.imageViewMore, R.id.action_addtoplaylist);
        ListView list = (ListView) d.findViewById(R.id.listViewPlaylists);
        assertEquals(demo.Name, RhythmListTest.shown(list.getAdapter().getView(0, null, list), R.id.txtPlaylistName));
        choose(d, R.id.listViewPlaylists, 0);
        ArrayList<Preset> after = db.getArrayPresetsByPlaylist(demo.ID);
        assertEquals(entries + 1, after.size());
        assertEquals(rhythm().Index, after.get(entries).Rhythm);
        // The entry copies the current rhythm's index and the darbuka's current notes.
        assertEquals(rhythm().getInstrument(0).getCurrentPatternNotes(), after.get(entries).arrayPresetInstruments[0].Notes);
        // The toast must name the rhythm and then the playlist.
        assertTrue(ShadowToast.getTextOfLatestToast().matches(".*" + rhythm().Name + ".*" + demo.Name + ".*"));
    }

    @Test
    public void descriptionLegendAndFullScreenImageShowTheirContent() throws Exception {
        open();
        Rhythm r = rhythm();
        Dialog d = popup(R.id.imageViewMore, R.id.action_descriptionrhythm);
        assertEquals(r.Name, text(d, R.id.txtRhythmName));
        // The description is rendered from HTML and trimmed before the containment check, so
        // markup and edge whitespace do not matter.
        assertTrue(text(d, R.id.message_view).contains(Html.fromHtml(a.getString(r.ResIDDescription)).toString().trim()));
        d.dismiss();

        d = popup(R.id.imageViewMore, R.id.action_rhythm_notes_description);
        assertTrue(text(d, R.id.txtLegendTitle).contains(a.getString(R.string.dialog_legend_mainrhytm)));
        assertEquals(3, ((ViewGroup) d.findViewById(R.id.linearLayoutLegendItems)).getChildCount()); // D, T, rest
        d.dismiss();

        byInstruments();
        d = popup(R.id.btnRiqMore, R.id.action_instrument_notes_description);
        assertTrue(text(d, R.id.txtLegendTitle).contains(r.getInstrument(3).GetName()));
        // The riq's legend has 8 items, against 3 for the main rhythm.
        assertEquals(8, ((ViewGroup) d.findViewById(R.id.linearLayoutLegendItems)).getChildCount());
        d.dismiss();

        d = popup(R.id.btnRiqMore, R.id.action_instrument_description);
        assertEquals(r.getInstrument(3).GetName(), text(d, R.id.txtInstrumentName));
        // Tapping the instrument's icon opens a second dialog with the full-size picture.
        assertTrue(d.findViewById(R.id.icon).performClick());
        idle();
        Dialog full = ShadowDialog.getLatestDialog();
        assertEquals(r.getInstrument(3).GetName(), text(full, R.id.txtFullScreenImageTitle));
        ImageView image = (ImageView) full.findViewById(R.id.imageViewFullScreen);
        // The drawable must come from the instrument's FullImage resource.
        assertEquals(r.getInstrument(3).FullImage, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}

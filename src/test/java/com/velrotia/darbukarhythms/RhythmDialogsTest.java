package com.velrotia.darbukarhythms;

import static com.velrotia.darbukarhythms.RhythmListTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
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

/** Issue 5: RhythmFragment's own buttons open its dialogs, and their choices reach the Player. */
@RunWith(RobolectricTestRunner.class)
public class RhythmDialogsTest {

    /** Starts the app and opens the panel on the current rhythm (Maksum). */
    private static MainActivity open() throws Exception {
        MainActivity a = AppRunner.start().get();
        a.findViewById(R.id.rhythm_fragment_container).performClick();
        RhythmListTest.drawPanel(a, PanelState.EXPANDED);
        return a;
    }

    private static View view(Activity a, int id) {
        return a.findViewById(R.id.rhythm_fragment_container).findViewById(id);
    }

    private static void click(Activity a, int id) {
        assertTrue(view(a, id).performClick());
        idle();
    }

    /** Taps a button that opens a popup menu, then the item. */
    private static void popup(Activity a, int button, int item) {
        click(a, button);
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    private static void choose(Dialog d, int listId, int position) {
        ListView list = (ListView) d.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(view(a, id).getRootView(), id);
    }

    private static Rhythm rhythm() {
        return Player.getInstance().getCurrentRhythm();
    }

    private static void byInstruments(Activity a) {
        ((ViewPager) view(a, R.id.viewPagerRhythmFragment)).setCurrentItem(1);
        idle();
    }

    @Test
    public void choosingARhythmPatternAndResetting() throws Exception {
        MainActivity a = open();
        click(a, R.id.linearLayoutPatternName);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.listViewRhythmPatterns);
        assertEquals(rhythm().presets.size(), list.getCount());
        assertEquals(0, list.getCheckedItemPosition());

        choose(d, R.id.listViewRhythmPatterns, 2);
        Preset chosen = rhythm().presets.get(2);
        assertFalse(d.isShowing());
        assertEquals(2, rhythm().getCurrentPatternNumber());
        assertEquals(chosen.arrayPresetInstruments[0].Notes, rhythm().getInstrument(0).getCurrentPatternNotes());
        assertEquals(chosen.BPM, Player.getInstance().BPM);
        assertEquals(chosen.Name, text(a, R.id.textViewPatternName));

        click(a, R.id.btnDarbuka); // the main tab's darbuka: mute
        assertTrue(rhythm().getInstrument(0).IsMute());
        popup(a, R.id.imageViewMore, R.id.action_set_default);
        assertFalse(rhythm().getInstrument(0).IsMute());
        assertEquals(2, rhythm().getCurrentPatternNumber());
        assertEquals(a.getString(R.string.reset_rhythm_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void byInstrumentsTabMutesSolosChoosesAVariationAndSetsTheBpm() throws Exception {
        MainActivity a = open();
        byInstruments(a);
        Instrument darbuka = rhythm().getInstrument(0);
        click(a, R.id.btnDarbukaSmall);
        assertTrue(darbuka.IsMute());
        assertEquals(0.3f, view(a, R.id.iconViewDarbuka).getAlpha(), 0.001f);
        click(a, R.id.btnDarbukaSmall);
        assertFalse(darbuka.IsMute());

        boolean[] before = new boolean[8];
        for (int i = 0; i < 8; i++) before[i] = rhythm().getInstrument(i).IsMute();
        assertTrue(view(a, R.id.btnRiqSmall).performLongClick());
        for (int i = 0; i < 8; i++) assertEquals(i != 3, rhythm().getInstrument(i).IsMute());
        assertTrue(view(a, R.id.btnRiqSmall).performLongClick());
        for (int i = 0; i < 8; i++) assertEquals(before[i], rhythm().getInstrument(i).IsMute());

        popup(a, R.id.btnDarbukaMore, R.id.action_instrument_variations);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(darbuka.GetPatterns().size(), ((ListView) d.findViewById(R.id.listViewInstrumentPatterns)).getCount());
        choose(d, R.id.listViewInstrumentPatterns, 2);
        assertFalse(d.isShowing());
        assertEquals(darbuka.GetPatterns().get(2).getNotes(), darbuka.getCurrentPatternNotes());
        assertEquals(2, darbuka.getCurrentPatternNumber());

        SeekBar bpmBar = (SeekBar) view(a, R.id.seekBarBPM);
        bpmBar.setProgress(40);
        shadowOf(bpmBar).getOnSeekBarChangeListener().onStopTrackingTouch(bpmBar);
        assertEquals(100, Player.getInstance().BPM);
        assertEquals("100", text(a, R.id.textViewBPM));

        click(a, R.id.textViewBPM);
        AlertDialog bpmDialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) ((android.view.ViewGroup) shadowOf(bpmDialog).getView()).getChildAt(0);
        assertEquals(60, picker.getMinValue());
        assertEquals(160, picker.getMaxValue());
        picker.setValue(150);
        bpmDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(150, Player.getInstance().BPM);
        assertEquals(90, bpmBar.getProgress());
        assertEquals("150", text(a, R.id.textViewBPM));
    }

    @Test
    public void savingThenDeletingAPreset() throws Exception {
        MainActivity a = open();
        Player pl = Player.getInstance();
        int builtIn = rhythm().presets.size();
        byInstruments(a);
        click(a, R.id.btnClapsSmall); // claps muted: the preset keeps it
        popup(a, R.id.imageViewMore, R.id.action_save_preset);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Mine");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ArrayList<Preset> saved = pl.getDBManager().getPresetsByRhythm(rhythm().Index);
        assertEquals(1, saved.size());
        assertEquals("Mine", saved.get(0).Name);
        assertTrue(saved.get(0).arrayPresetInstruments[5].Mute);
        assertEquals(builtIn + 1, rhythm().presets.size());
        assertEquals(builtIn, rhythm().getCurrentPatternNumber());
        assertEquals("Mine", text(a, R.id.textViewPatternName));

        click(a, R.id.linearLayoutPatternName);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.listViewRhythmPatterns);
        assertEquals(builtIn + 1, list.getCount());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewDeletePreset).getVisibility());
        View delete = list.getAdapter().getView(builtIn, null, list).findViewById(R.id.imageViewDeletePreset);
        assertTrue(delete.performClick());
        idle();
        assertEquals(builtIn, list.getCount());
        assertEquals(0, pl.getDBManager().getPresetsByRhythm(rhythm().Index).size());
        assertEquals(builtIn, rhythm().presets.size());
    }

    @Test
    public void addingTheRhythmToAPlaylist() throws Exception {
        MainActivity a = open();
        Player pl = Player.getInstance();
        Playlist demo = pl.getDBManager().getArrayPlaylists().get(0);
        int entries = pl.getDBManager().getArrayPresetsByPlaylist(demo.ID).size();
        popup(a, R.id.imageViewMore, R.id.action_addtoplaylist);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.listViewPlaylists);
        assertEquals(demo.Name, text(list.getAdapter().getView(0, null, list), R.id.txtPlaylistName));
        choose(d, R.id.listViewPlaylists, 0);
        ArrayList<Preset> after = pl.getDBManager().getArrayPresetsByPlaylist(demo.ID);
        assertEquals(entries + 1, after.size());
        Preset added = after.get(after.size() - 1);
        assertEquals(rhythm().Index, added.Rhythm);
        assertEquals(rhythm().getInstrument(0).getCurrentPatternNotes(), added.arrayPresetInstruments[0].Notes);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(demo.Name));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(rhythm().Name));
    }

    @Test
    public void descriptionLegendAndFullScreenImageShowTheirContent() throws Exception {
        MainActivity a = open();
        Rhythm r = rhythm();
        popup(a, R.id.imageViewMore, R.id.action_descriptionrhythm);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(r.Name, text(d.getWindow().getDecorView(), R.id.txtRhythmName));
        String description = Html.fromHtml(a.getString(r.ResIDDescription)).toString().trim();
        assertTrue(text(d.getWindow().getDecorView(), R.id.message_view).contains(description));
        d.dismiss();

        popup(a, R.id.imageViewMore, R.id.action_rhythm_notes_description);
        d = ShadowDialog.getLatestDialog();
        assertTrue(text(d.getWindow().getDecorView(), R.id.txtLegendTitle).contains(a.getString(R.string.dialog_legend_mainrhytm)));
        assertEquals(3, ((LinearLayout) d.findViewById(R.id.linearLayoutLegendItems)).getChildCount()); // D, T, rest
        d.dismiss();

        byInstruments(a);
        popup(a, R.id.btnRiqMore, R.id.action_instrument_notes_description);
        d = ShadowDialog.getLatestDialog();
        assertTrue(text(d.getWindow().getDecorView(), R.id.txtLegendTitle).contains(r.getInstrument(3).GetName()));
        assertEquals(8, ((LinearLayout) d.findViewById(R.id.linearLayoutLegendItems)).getChildCount());
        d.dismiss();

        popup(a, R.id.btnRiqMore, R.id.action_instrument_description);
        d = ShadowDialog.getLatestDialog();
        assertEquals(r.getInstrument(3).GetName(), text(d.getWindow().getDecorView(), R.id.txtInstrumentName));
        assertTrue(d.findViewById(R.id.icon).performClick());
        idle();
        Dialog full = ShadowDialog.getLatestDialog();
        assertEquals(r.getInstrument(3).GetName(), text(full.getWindow().getDecorView(), R.id.txtFullScreenImageTitle));
        ImageView image = (ImageView) full.findViewById(R.id.imageViewFullScreen);
        assertEquals(r.getInstrument(3).FullImage, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}

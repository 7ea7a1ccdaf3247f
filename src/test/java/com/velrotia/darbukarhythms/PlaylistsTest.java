/*
 * Drives MainActivity and PlaylistActivity through the playlist flows: creating, filling and
 * deleting playlists, showing the demo playlist, playing it through the player service, and
 * editing its entries. EntryTrack replaces AudioTrack and records Player.playPlaylistCurrentRhythm
 * on each write. runs() turns that record into [entry, count] pairs, showing which entries played,
 * in what order and for how many writes. The helpers simulate a user action and then idle the main
 * looper so posted UI work finishes before the asserts. runUntil instead steps the looper one task
 * at a time while playback runs, recording each change of the checked list row.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Preset;
import com.velrotia.darbukarhythms.ui.MainActivity;
import com.velrotia.darbukarhythms.ui.PlaylistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Playlists: the list in MainActivity, and PlaylistActivity showing, playing and editing one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistsTest.EntryTrack.class)
public class PlaylistsTest {

    /** Notes, for every step written, the playlist entry that the service is playing. */
    @Implements(AudioTrack.class)
    public static class EntryTrack extends CapturingAudioTrack {
        /**
         * The list is synchronized because the playback thread appends to it while the test thread
         * clears and reads it; runs() also locks it while iterating.
         */
        static final List<Integer> ENTRY = Collections.synchronizedList(new ArrayList<Integer>());

        @Implementation
        @Override
        protected int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
            // The entry is read before the write is delegated, so each element stands for one
            // write call. An entry's run length in runs() is therefore its number of writes, which
            // the play test compares with beats × CountNotes.
            ENTRY.add(Player.getInstance().playPlaylistCurrentRhythm);
            return super.write(audioData, offsetInShorts, sizeInShorts);
        }
    }

    /**
     * The only playlist present at start; it is row 0 of the playlists list.
     */
    private static final String DEMO = "Demo playlist";

    @Test
    public void playlistsListCreatesReceivesARhythmAndDeletes() throws Exception {
        MainActivity main = AppRunner.start().get();
        ListView list = openPlaylists(main);
        assertEquals(Arrays.asList(DEMO), texts(list));

        // New playlist by name
        main.findViewById(R.id.btnNewPlaylist).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("  Evening  ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the list refresh that was posted to the main looper run before the check.
        idle();
        assertEquals(Arrays.asList(DEMO, "Evening"), texts(list));

        // Opened while empty: it says so, play does nothing, the panel's next does not fail
        ActivityController<PlaylistActivity> empty = openPlaylist(main, list, 1);
        assertEquals(View.VISIBLE, empty.get().findViewById(R.id.textViewPlaylistEmpty).getVisibility());
        empty.get().findViewById(R.id.btnSlidePlaylistCollapsedPlayPausePlaylist).performClick();
        // Play on an empty playlist leaves IsPlay false.
        assertFalse(Player.getInstance().IsPlay);
        empty.get().findViewById(R.id.btnNext).performClick();
        // The playlist activity is torn down before the main activity is driven again.
        empty.pause().stop().destroy();

        // The current rhythm goes into it through RhythmFragment's add-to-playlist dialog
        main.onDrawerItemSelected(MainActivity.ITEM_RHYTHMS);
        idle();
        String rhythm = Player.getInstance().getCurrentRhythm().Name;
        main.findViewById(R.id.imageViewMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's click listener is called directly with the add-to-playlist item, since a
        // shadowed popup receives no tap.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_addtoplaylist));
        idle();
        ListView dialogList = ShadowDialog.getLatestDialog().findViewById(R.id.listViewPlaylists);
        // Row 1 of the dialog is "Evening", the playlist that is later reopened and must hold the
        // entry.
        dialogList.performItemClick(null, 1, 0);
        idle();

        // The playlists list is reopened to get a fresh list that shows the added entry.
        list = openPlaylists(main);
        ActivityController<PlaylistActivity> evening = openPlaylist(main, list, 1);
        List<String> entries = texts(evening.get().findViewById(R.id.listViewPlaylist));
        assertEquals(1, entries.size());
        // An entry's text begins with its rhythm's name followed by " · ", the format seen in the
        // demo entries.
        assertTrue(entries.get(0), entries.get(0).startsWith(rhythm + " · "));
        evening.pause().stop().destroy();

        // Long tap, confirm: gone from the list and from the database
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(DEMO), texts(list));
        // The delete reaches the database too: only one playlist remains there.
        assertEquals(1, Player.getInstance().getDBManager().getArrayPlaylists().size());
    }

    @Test
    public void openingTheDemoPlaylistShowsItsNineEntriesWithRhythmFragmentInPlaylistMode() throws Exception {
        MainActivity main = AppRunner.start().get();
        PlaylistActivity activity = openPlaylist(main, openPlaylists(main), 0).get();
        List<String> entries = texts(activity.findViewById(R.id.listViewPlaylist));
        assertEquals(9, entries.size());
        // Entry text is rhythm · pattern · BPM · ×beats, e.g. entry 0 plays Malfuf's Variation 1
        // at 130 BPM for 4 beats.
        assertEquals("Malfuf · Variation 1 · 130 BPM · ×4", entries.get(0));
        assertEquals("Baladi · Classic · 100 BPM · ×4", entries.get(4));
        assertEquals("Ayoub · Fast · 130 BPM · ×8", entries.get(8));
        assertEquals(DEMO, activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutSlidePanelPlaylistCollapsed).getVisibility());
        // When the activity opens, the collapsed panel shows entry 0's rhythm.
        assertEquals("Malfuf", ((android.widget.TextView) activity.findViewById(R.id.textViewSlidePanelPlaylistRhythmName)).getText().toString());

        // The open panel's previous moves to entry 3: once it closes, the list checks that entry
        ListView list = activity.findViewById(R.id.listViewPlaylist);
        list.performItemClick(null, 4, 0);
        activity.setPanelSlideState(PanelState.EXPANDED);
        RhythmListTest.drawPanel(activity, PanelState.EXPANDED);
        activity.findViewById(R.id.btnPrevios).performClick();
        activity.setPanelSlideState(PanelState.COLLAPSED);
        RhythmListTest.drawPanel(activity, PanelState.COLLAPSED);
        // Both the player's checked position and the list's checked row end at 3 once the panel is
        // collapsed.
        assertEquals(3, Player.getInstance().mCurrentCheckedPositionInPlaylist);
        assertEquals(3, list.getCheckedItemPosition());
    }

    @Test
    public void playRunsEachEntryForItsBeatsInOrderHighlightingItThenRepeatWrapsAndPickJumps() throws Exception {
        MainActivity main = AppRunner.start().get();
        // The service is registered so that play actually writes audio.
        AppRunner.registerPlayerService();
        Player pl = Player.getInstance();
        // Shorter than the demo's own counts, and unequal: entry i plays 1 + i % 2 beats
        ArrayList<Preset> demo = pl.getDBManager().getArrayPresetsByPlaylist(0);
        // Entries alternate between 1 and 2 beats: entry 0 gets 1, entry 1 gets 2, entry 2 gets 1,
        // and so on, with each BPM kept.
        for (int i = 0; i < demo.size(); i++)
            pl.getDBManager().updatePresetInPlaylist(demo.get(i).ID, 1 + i % 2, demo.get(i).BPM);
        PlaylistActivity activity = openPlaylist(main, openPlaylists(main), 0).get();
        ListView list = activity.findViewById(R.id.listViewPlaylist);
        ImageView play = activity.findViewById(R.id.btnSlidePlaylistCollapsedPlayPausePlaylist);

        // Both captures are cleared so only this run's writes count.
        EntryTrack.ENTRY.clear();
        CapturingAudioTrack.WRITES.clear();
        play.performClick();
        List<Integer> highlighted = new ArrayList<>();
        // Until the end has reset the UI: the button offers play again
        runUntil(list, highlighted, () -> !pl.IsPlay
                && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_vector);
        // ... and checks the first entry again, so that play starts over
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 0), highlighted);
        // Nine runs, one per entry in order, show that no entry was skipped or played twice.
        List<int[]> runs = runs(EntryTrack.ENTRY);
        assertEquals(9, runs.size());
        for (int i = 0; i < 9; i++) {
            assertEquals(i, runs.get(i)[0]);
            // A run's write count is beats × the rhythm's CountNotes; an entry with 2 beats on an
            // 8-note rhythm gives 16 writes.
            int steps = pl.getRhythm(demo.get(i).Rhythm).CountNotes;
            assertEquals("entry " + i, (1 + i % 2) * steps, runs.get(i)[1]);
        }

        // Repeat on (kept with the playlist); start from entry 7: 7, 8, then 0; a pick jumps to 5
        activity.findViewById(R.id.btnSlidePlaylistCollapsedRepeatPlaylist).performClick();
        // The repeat flag is stored on playlist 0 in the database.
        assertTrue(pl.getDBManager().getPlaylist(0).Repeat);
        // Picking row 7 before play sets the starting entry.
        list.performItemClick(null, 7, 0);
        EntryTrack.ENTRY.clear();
        highlighted.clear();
        play.performClick();
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.ic_pause_vector, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The wait ends once the highlight has wrapped to entry 0.
        runUntil(list, highlighted, () -> highlighted.get(highlighted.size() - 1) == 0);
        // The pick is made during playback.
        list.performItemClick(null, 5, 0);
        // until the service plays entry 5
        runUntil(list, highlighted, () -> EntryTrack.ENTRY.get(EntryTrack.ENTRY.size() - 1) == 5);
        // During playback the same button stops.
        play.performClick();
        idle();
        assertFalse(pl.IsPlay);
        // (a slow test thread may see entry 1 begin before its pick lands)
        assertEquals(Arrays.asList(7, 8, 0), highlighted.subList(0, 3));
        // At most 7, 8, 0, perhaps 1, then 5.
        assertTrue(highlighted.toString(), highlighted.size() <= 5);
        List<int[]> played = runs(EntryTrack.ENTRY);
        // The first three runs are 7, 8, 0 in that order, and the last run is the picked entry 5.
        assertEquals(Arrays.asList(7, 8, 0), Arrays.asList(played.get(0)[0], played.get(1)[0], played.get(2)[0]));
        assertEquals(5, played.get(played.size() - 1)[0]);
    }

    @Test
    public void editingDeletingAndReorderingEntriesPersistAcrossReopening() throws Exception {
        MainActivity main = AppRunner.start().get();
        ListView playlists = openPlaylists(main);
        ActivityController<PlaylistActivity> controller = openPlaylist(main, playlists, 0);
        ListView list = controller.get().findViewById(R.id.listViewPlaylist);
        // The texts are captured before any edit so positions can be compared afterwards.
        List<String> before = texts(list);

        // Entry 0: tempo 150, 3 beats
        entryMenu(list, 0, "Tempo and beats");
        // The latest dialog is the tempo-and-beats editor opened by the menu item.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((NumberPicker) edit.findViewById(R.id.numberPickerEntryBpm)).setValue(150);
        ((NumberPicker) edit.findViewById(R.id.numberPickerEntryBeats)).setValue(3);
        ((AlertDialog) edit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Entry 2 moves up above entry 1; the last entry is deleted
        entryMenu(list, 2, "Move up");
        // Position 8 is the last of the nine entries, and it is still in place after the move.
        entryMenu(list, 8, "Delete from the playlist");
        idle();
        List<String> after = texts(list);
        // The activity is destroyed so that the comparison uses a new activity's list, built from
        // what was stored.
        controller.pause().stop().destroy();

        List<String> reopened = texts(openPlaylist(main, playlists, 0).get().findViewById(R.id.listViewPlaylist));
        assertEquals(after, reopened);
        assertEquals(8, reopened.size());
        // Trace: entry 0 now reads 150 BPM ×3; old entry 2 is at 1 and old 1 at 2; old entries 3
        // to 7 stay at 3 to 7; old 8 is gone, leaving 8.
        assertEquals("Malfuf · Variation 1 · 150 BPM · ×3", reopened.get(0));
        assertEquals(before.get(2), reopened.get(1));
        assertEquals(before.get(1), reopened.get(2));
        assertEquals(before.subList(3, 8), reopened.subList(3, 8));
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        // Runs the tasks due on the paused main looper, so posted UI work is done before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView openPlaylists(MainActivity main) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // The item position includes the drawer's header views, so their count is added to the
        // item constant.
        drawer.performItemClick(null, MainActivity.ITEM_PLAYLISTS + drawer.getHeaderViewsCount(), 0);
        idle();
        return main.findViewById(R.id.listViewPlaylistsMain);
    }

    private static ActivityController<PlaylistActivity> openPlaylist(MainActivity main, ListView playlists, int position) {
        playlists.performItemClick(null, position, 0);
        // The click only records the intent; the activity is then built from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        ActivityController<PlaylistActivity> controller = Robolectric.buildActivity(PlaylistActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(list.getAdapter().getItem(i).toString());
        return texts;
    }

    /** Long tap on an entry, then the menu item with this title. */
    private static void entryMenu(ListView list, int position, String title) {
        // A row view from the adapter is passed as the long-tapped view, since the listener is
        // called directly and not through a laid-out list.
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The title must match exactly; if no item matches, nothing is clicked and only the idle
        // runs.
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        idle();
    }

    /** Runs the main looper one task at a time, noting each new highlighted entry, until done (60 s at most). */
    private static void runUntil(ListView list, List<Integer> highlighted, Callable<Boolean> done) throws Exception {
        // A wall-clock deadline is used because playback runs on its own thread, outside the
        // paused looper's control.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // When no task is queued, the loop sleeps briefly so the playback thread can post
            // more.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(2);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
            int checked = list.getCheckedItemPosition();
            // Only changes are appended, so a row checked over many tasks is recorded once; -1 (no
            // row checked) is ignored.
            if (checked >= 0 && (highlighted.isEmpty() || highlighted.get(highlighted.size() - 1) != checked))
                highlighted.add(checked);
            if (done.call())
                return;
        }
        throw new AssertionError("not reached in time; highlighted " + highlighted);
    }

    /** Consecutive equal entries as [entry, count]. */
    private static List<int[]> runs(List<Integer> entries) {
        List<int[]> runs = new ArrayList<>();
        // The lock keeps the playback thread from appending while the list is iterated.
        synchronized (entries) {
            for (int entry : entries) {
                // A new run starts whenever the entry differs from the previous run's: [0, 0, 1,
                // 1, 1, 0] gives [0,2], [1,3], [0,1].
                if (runs.isEmpty() || runs.get(runs.size() - 1)[0] != entry)
                    runs.add(new int[]{entry, 0});
                runs.get(runs.size() - 1)[1]++;
            }
        }
        return runs;
    }
}

/*
 * Robolectric tests of MainActivity's rhythm grid and its sort modes, the sliding panel, the
 * drawer, billing and the leave-comment prompt at start, and IconViewRhythm's drawing. The static
 * helpers here (idle, cell, shown, positionOf, drawPanel) are shared with RhythmDialogsTest: they
 * advance the paused main looper and locate grid cells by adapter position. Tests check both the
 * views and the Player singleton, and restart the app with AppRunner.start() to see what survives
 * a new start. Owned purchases are cleared after each test.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.BillingStandInService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.velrotia.darbukarhythms.customview.IconViewRhythm;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The rhythm list and its sorting, the sliding panel, the drawer, purchases and prompt at start, note icons. */
@RunWith(RobolectricTestRunner.class)
public class RhythmListTest {

    @After
    public void tearDown() {
        // Ownership set by a test would otherwise carry into later tests and unlock rhythms there.
        BillingStandIn.reset();
    }

    static void idle() {
        // idleFor moves the looper clock forward 50 ms, so tasks posted with a delay up to that
        // time run too, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static View cell(Activity a, int position) {
        // Idling first lets the grid bind its rows; findViewHolderForAdapterPosition returns null
        // for a position without a bound holder, which makes this throw NullPointerException.
        idle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerViewRhythms);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mainactivity_gridview_mainlinearlayout);
    }

    static void tapCell(Activity a, int position) {
        assertTrue(cell(a, position).performClick());
        idle();
    }

    static String shown(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String[] shownNames(Activity a) {
        // One name per menu entry, read from the cells in displayed order.
        String[] names = new String[Player.getInstance().getMenuRhythmsArray().length];
        for (int i = 0; i < names.length; i++)
            names[i] = shown(cell(a, i), R.id.mainactivity_gridview_item_name);
        return names;
    }

    static int positionOf(int rhythmIndex) {
        int[] menu = Player.getInstance().getMenuRhythmsArray();
        // Linear scan of the menu order; returns -1 when the rhythm is not in the menu, and cell()
        // then fails on that position.
        for (int i = 0; i < menu.length; i++) if (menu[i] == rhythmIndex) return i;
        return -1;
    }

    /** The panel moves only when drawn (build-recipe.md). */
    static void drawPanel(Activity a, PanelState expected) {
        View root = a.findViewById(android.R.id.content);
        // The content view must already have a nonzero size, since createBitmap rejects a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout);
        // Up to 100 frames of 16 ms each, about 1.6 s of looper time, stopping as soon as the
        // panel reports the expected state.
        for (int i = 0; i < 100 && panel.getPanelState() != expected; i++) {
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        idle();
        // Fails when 100 frames were not enough to reach the state.
        assertEquals(expected, panel.getPanelState());
    }

    @Test
    public void choosingAFreeRhythmMakesItCurrentAndALockedOneSaysSo() throws Exception {
        MainActivity a = AppRunner.start().get();
        Player pl = Player.getInstance();
        assertEquals(20, pl.getMenuRhythmsArray().length);
        for (int i = 0; i < 20; i++)
            assertEquals(pl.isAvailableRhythm(pl.getMenuRhythmsArray()[i]) ? 1f : 0.3f, cell(a, i).getAlpha(), 0.001f);

        assertTrue(a.findViewById(R.id.btnSlideRhythmCollapsedNext).performClick()); // the panel's next
        // After the panel's next button, the Player's highlighted list icon is the one in rhythm
        // 1's cell.
        assertSame(cell(a, positionOf(1)).findViewById(R.id.iconViewMainRhythm), pl.iconViewRhythmInListRhythms);
        tapCell(a, positionOf(3));
        assertEquals(3, pl.getCurrentRhythm().Index);
        // The Player records the grid position, not the rhythm index, as the current menu
        // position.
        assertEquals(positionOf(3), pl.CurrentPositionRhythmInMenu);
        assertSame(cell(a, positionOf(3)).findViewById(R.id.iconViewMainRhythm), pl.iconViewRhythmInListRhythms);
        assertEquals(pl.getRhythm(3).Name, shown(a.findViewById(R.id.rhythm_fragment_container), R.id.textViewSlideRhythmRhythmName));

        tapCell(a, positionOf(2));
        // Rhythm 2 is locked without a purchase: the tap only shows a toast and the current rhythm
        // stays 3.
        assertEquals(a.getString(R.string.rhythm_no_purchase), ShadowToast.getTextOfLatestToast());
        assertEquals(3, pl.getCurrentRhythm().Index);
    }

    @Test
    public void sortModesReorderAndTheOwnOrderSwapIsKeptAfterARestart() throws Exception {
        MainActivity a = AppRunner.start().get();
        Player pl = Player.getInstance();
        String[] sorted = shownNames(a);
        // Sorting by name ignores case, so the expected order is the shown names sorted
        // case-insensitively.
        Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_sort_byname));
        assertArrayEquals(sorted, shownNames(a));
        View panel = a.findViewById(R.id.rhythm_fragment_container);
        assertEquals(pl.getNextRhythmName(), shown(panel, R.id.txtNextRhythmName)); // the panel follows the order
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_sort_bysize));
        // Sorting by size puts a rhythm whose size count is 2 first.
        assertEquals(2, pl.getRhythm(pl.getMenuRhythmsArray()[0]).mSizeCount); // 2/4 first

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_sort_own));
        String[] own = shownNames(a);
        int current = pl.getCurrentRhythm().Index;
        // In own-order mode two taps in a row swap cells 1 and 4 instead of choosing a rhythm.
        tapCell(a, 1);
        tapCell(a, 4);
        assertEquals(current, pl.getCurrentRhythm().Index); // swapping chooses nothing
        String[] swapped = shownNames(a);
        assertEquals(own[1], swapped[4]);
        assertEquals(own[4], swapped[1]);
        assertEquals(pl.getNextRhythmName(), shown(panel, R.id.txtNextRhythmName));
        tapCell(a, 4); // the swap is over: a tap chooses again
        // The tap after a completed swap chooses the rhythm at position 4 again.
        assertEquals(pl.getMenuRhythmsArray()[4], pl.getCurrentRhythm().Index);

        MainActivity restarted = AppRunner.start().get();
        assertEquals(Data.MENU_MODE_BYMYSELF, Player.getInstance().getMenuMode());
        // A new start still shows the own mode and the swapped order, so both are stored, not only
        // kept in memory.
        assertArrayEquals(swapped, shownNames(restarted));
    }

    @Test
    public void panelEventsReachRhythmFragment() throws Exception {
        MainActivity a = AppRunner.start().get();
        Player pl = Player.getInstance();
        View expanded = a.findViewById(R.id.linearLayoutSlidePanelRhythmExpanded);
        View collapsed = a.findViewById(R.id.relativeLayoutSlidePanelRhythmCollapsed);

        assertTrue(a.findViewById(R.id.rhythm_fragment_container).performClick());
        // The container tap starts the expansion; drawPanel draws frames until the panel settles.
        drawPanel(a, PanelState.EXPANDED);
        assertTrue(pl.IsExpandedRhythmFragment);
        // A difference of exactly 1 means the expanded layout is fully shown and the collapsed one
        // fully faded.
        assertEquals(1f, expanded.getAlpha() - collapsed.getAlpha(), 0.001f);
        assertTrue(a.findViewById(R.id.imageViewMore).isClickable());
        assertTrue(a.findViewById(R.id.imageViewSlideDown).isClickable()); // a tap reaches it
        View icon = a.findViewById(R.id.rhythm_fragment_container).findViewById(R.id.iconViewMainRhythm);
        assertTrue(icon.isShown());
        // The panel's icon describes itself with the current rhythm's name.
        assertEquals(pl.getCurrentRhythm().Name, icon.getContentDescription());

        assertTrue(a.findViewById(R.id.imageViewSlideDown).performClick());
        drawPanel(a, PanelState.COLLAPSED);
        assertFalse(pl.IsExpandedRhythmFragment);
        // Collapsed, the expanded layout's more button stops taking taps.
        assertFalse(a.findViewById(R.id.imageViewMore).isClickable());
        assertEquals(1f, collapsed.getAlpha(), 0.001f);
    }

    @Test
    public void eachDrawerItemOpensItsPart() throws Exception {
        MainActivity a = AppRunner.start().get();
        ListView drawer = (ListView) a.findViewById(R.id.drawer_list);
        // i runs from 1 to ITEM_LOGIN + 1 and the modulo maps the last value to 0, so item 0 is
        // visited last and leaves the rhythm grid on screen for the final check.
        for (int i = 1; i <= MainActivity.ITEM_LOGIN + 1; i++) {
            // Header rows come before the items, so their count is added to get the adapter
            // position.
            int item = i % (MainActivity.ITEM_LOGIN + 1), position = item + drawer.getHeaderViewsCount();
            drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            idle();
            // Pops the next recorded activity start; only the login and settings items are
            // expected to start one.
            Intent started = shadowOf(a).getNextStartedActivity();
            if (item == MainActivity.ITEM_LOGIN)
                assertEquals("com.velrotia.darbukarhythms.ui.AuthActivity", started.getComponent().getClassName());
            else if (item == MainActivity.ITEM_SETTINGS)
                assertEquals("com.velrotia.darbukarhythms.ui.SettingsActivity", started.getComponent().getClassName());
            else if (item == MainActivity.ITEM_NEWRHYTHM) // behind its purchase
                assertEquals(a.getString(R.string.rhythm_no_purchase), ShadowToast.getTextOfLatestToast());
            else
                assertEquals(drawer.getAdapter().getItem(position).toString(), a.getTitle().toString());
            if (item == MainActivity.ITEM_PLAYSELF) { // the volume toggle leaves the BPM label alone
                View panel = a.findViewById(R.id.rhythm_fragment_container);
                assertTrue(panel.findViewById(R.id.imageViewVolume).performClick());
                // The volume toggle drops the playself volume bar to 0 while the BPM label keeps
                // the Player's tempo.
                assertEquals(0, ((SeekBar) panel.findViewById(R.id.seekBarSlidePlayselfVolume)).getProgress());
                assertEquals(String.valueOf(Player.getInstance().BPM), shown(panel, R.id.textViewBPM));
            }
        }
        // The last item visited is 0, whose view is the rhythm grid.
        assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerViewRhythms).getVisibility());
    }

    @Test
    public void billingAtStartUnlocksOnlyWhatIsOwned() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding with the billing intent now connects to BillingStandIn, so the start sees a
        // purchase service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingStandInService.class.getName()), new BillingStandIn());
        AppRunner.start();
        assertNotNull(Player.getInstance().mPurchaseService);
        // Nothing is owned yet, so rhythm 2 stays locked even with the service bound.
        assertFalse(Player.getInstance().isAvailableRhythm(2));

        // Owning the rhythms item unlocks rhythm 2 at the next start, and its cell turns fully
        // opaque.
        BillingStandIn.setOwned(BillingStandIn.ITEM_TYPE_INAPP, Data.SKU_RHYTHMS);
        MainActivity a = AppRunner.start().get();
        assertTrue(Player.getInstance().getIsSkuRhythms());
        assertTrue(Player.getInstance().isAvailableRhythm(2));
        assertEquals(1f, cell(a, positionOf(2)).getAlpha(), 0.001f);

        BillingStandIn.reset(); // no longer owned: locked again at the next start
        AppRunner.start();
        assertFalse(Player.getInstance().getIsSkuRhythms());
        assertFalse(Player.getInstance().isAvailableRhythm(2));
    }

    @Test
    public void theLeaveCommentPromptAsksOnceAndKeepsTheAnswer() throws Exception {
        // A stored count of 9 starts makes this start show the prompt.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Data.KEY_PREF_LEAVECOMMENT_COUNTENTERS, 9).commit();
        MainActivity a = AppRunner.start().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.leavecomment), shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive answer is stored under the answer key as LEAVECOMMENT_ANSWER_YES.
        assertEquals(Data.LEAVECOMMENT_ANSWER_YES, PreferenceManager.getDefaultSharedPreferences(a).getInt(Data.KEY_PREF_LEAVECOMMENT_ANSWER, 0));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // It also opens a view intent whose data ends with this app's package id.
        assertTrue(store.getDataString().endsWith("id=" + a.getPackageName()));

        // Clears the recorded dialogs so that only a dialog from the next start could be found.
        ShadowAlertDialog.reset();
        AppRunner.start();
        // With the answer stored, a later start shows no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconViewRhythmDrawsOneMarkAStepAndHighlightsTheCurrentOne() {
        IconViewRhythm icon = new IconViewRhythm(RuntimeEnvironment.getApplication());
        icon.setRhythm("test", 2, 8, false);
        // "D-T-kD" fills only 6 of the 8 steps; steps 6 and 7 have no note and are drawn as rests.
        icon.setNotesForIcon(0, "D-T-kD", Data.NOTESMODE_DANCERS);
        // 400 px over 8 steps gives 50 px per step, so each step is sampled at its centre, i * 50
        // + 25.
        icon.layout(0, 0, 400, 50);
        // dum red, tek blue, other strokes amber, rests (also the missing steps) grey
        int[] expected = {0xffe53935, 0xff9e9e9e, 0xff1e88e5, 0xff9e9e9e, 0xffffb300, 0xffe53935, 0xff9e9e9e, 0xff9e9e9e};
        Bitmap bitmap = Bitmap.createBitmap(400, 50, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));
        for (int i = 0; i < 8; i++)
            assertEquals("step " + i, expected[i], bitmap.getPixel(i * 50 + 25, 25));
        // Row 3 lies above the marks, and stays transparent while nothing plays.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(2 * 50 + 25, 3));

        icon.setIsPlaying(true);
        icon.setCurrentNote(2);
        bitmap.eraseColor(Color.TRANSPARENT);
        icon.draw(new Canvas(bitmap));
        // While playing, the current step 2 gets a mark in that top row and step 0 does not.
        assertNotEquals(Color.TRANSPARENT, bitmap.getPixel(2 * 50 + 25, 3)); // the current step is highlighted
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(25, 3));
    }
}

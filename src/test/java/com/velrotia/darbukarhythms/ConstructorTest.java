/*
 * Exercises the rhythm constructor end to end under Robolectric. CapturingAudioTrack records every
 * buffer the Player writes, so playback can be checked sample by sample. Tests start the app
 * through start(), which answers MainActivity's billing bind with a BillingStandIn and registers a
 * PlayerService. They then drive the drawer, the ConstructorSlideActivity pager, the note-editor
 * dialogs and the rhythm list by view id. Saved results are checked through the Player's
 * DBManager, and for menu order and the schema upgrade by raw SQL on myDB. The Player is a
 * singleton shared by every step, so setUp and tearDown clear ownership and captured writes and
 * stop any playback left running.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.velrotia.darbukarhythms.adapter.AdapterConstructorPage;
import com.velrotia.darbukarhythms.other.DBManager;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Constructor;
import com.velrotia.darbukarhythms.player.LoaderSounds;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Rhythm;
import com.velrotia.darbukarhythms.ui.ConstructorFragment;
import com.velrotia.darbukarhythms.ui.ConstructorSlideActivity;
import com.velrotia.darbukarhythms.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.IntStream;

/** The constructor: a user rhythm is created, edited, saved, listed, played, reopened and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class ConstructorTest {

    /**
     * Cleared before each test, so ownership and captured audio from an earlier test cannot
     * satisfy this one's asserts.
     */
    @Before
    public void setUp() {
        BillingStandIn.reset();
        CapturingAudioTrack.WRITES.clear();
    }

    @After
    public void tearDown() {
        Player pl = Player.getInstance();
        // Stops only when playing; otherwise the singleton would keep playing into the next test.
        if (pl.IsPlay) pl.stop();
        BillingStandIn.reset();
    }

    @Test
    public void newRhythmIsWrittenSavedListedAndReopenedWithItsNotes() throws Exception {
        // The constructor is a paid in-app item. Without Data.SKU_CONSTRUCTOR owned, the drawer
        // item refuses to open it, as unpaidStandInKeepsNewRhythmLocked shows.
        BillingStandIn.setOwned(BillingStandIn.ITEM_TYPE_INAPP, Data.SKU_CONSTRUCTOR);
        ActivityController<MainActivity> main = start();
        ActivityController<ConstructorSlideActivity> csa = openConstructor(main.get());
        ViewPager pager = (ViewPager) csa.get().findViewById(R.id.pagerConstructor);

        // Page 0: name and size 3/4 (12 steps, a main line of 6 eighths)
        View page = page(pager, 0).getView();
        ((EditText) page.findViewById(R.id.editTextConstructorName)).setText("Test beat");
        // One press of minus takes the size to 3, giving 12 steps and a 6-note main line, as the
        // asserts further down confirm.
        page.findViewById(R.id.buttonConstructorCountMinus).performClick();
        page.findViewById(R.id.buttonConstructorNext).performClick();
        idle();

        // Page 1: the darbuka line, then the main line, in the note editors
        page = page(pager, 1).getView();
        page.findViewById(R.id.iconViewDarbuka).performClick();
        // D writes step 0 and moves the cursor to 1. Nine '>' move it to 10, where T is written,
        // leaving step 11 empty: D---------T-.
        writeNotes("D>>>>>>>>>T");
        page.findViewById(R.id.iconViewMainRhythm).performClick();
        // DT fills the first two of the main line's six steps; the other four stay rests.
        writeNotes("DT");
        Player pl = Player.getInstance();
        Rhythm r = pl.getCurrentRhythm();
        assertEquals("DT----", r.MainNotes);
        // the main line's OK reloads the rhythm from its preset: the darbuka line is kept
        assertEquals("D---------T-", r.getInstrument(0).getCurrentPatternNotes());

        // Back on the unsaved rhythm asks first; cancel stays
        csa.get().onBackPressed();
        // The negative button cancels. The activity must not finish, so the unsaved rhythm is
        // still open for editing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(csa.get().isFinishing());

        // Page 2: the preview plays the new rhythm and saves it
        page.findViewById(R.id.buttonConstructorNext).performClick();
        idle();
        ConstructorFragment preview = page(pager, 2);
        // The preview page is registered with the Player while it shows; after the activity is
        // destroyed it must be cleared again.
        assertSame(preview, pl.constructorFragment);
        preview.getView().findViewById(R.id.btnPlayStop).performClick();
        assertDarbukaDum(firstSound());
        preview.getView().findViewById(R.id.buttonConstructorSave).performClick();
        // Saving stops playback and gives the rhythm a database index; user rhythms get indexes of
        // 20 or more.
        assertFalse(pl.IsPlay);
        int index = r.Index;
        assertTrue(index >= 20);
        assertTrue(pl.getDBManager().userRhythmExist(index));

        // Saved: back leaves without asking, and the Player no longer draws on the page
        csa.get().onBackPressed();
        assertTrue(csa.get().isFinishing());
        csa.pause().stop().destroy();
        assertNull(pl.constructorFragment);
        // Pausing and resuming MainActivity reloads its list, so the saved rhythm appears with its
        // constructor badge visible.
        main.pause().resume();
        idle();
        assertEquals(View.VISIBLE, row(main.get(), "Test beat").findViewById(R.id.imageInConstructor).getVisibility());

        // After a new start it is read from the database with its notes, and plays them
        main = start();
        row(main.get(), "Test beat").findViewById(R.id.mainactivity_gridview_mainlinearlayout).performClick();
        idle();
        r = Player.getInstance().getCurrentRhythm();
        // Index, size 3, 12 steps and both note lines come back unchanged from the database.
        assertEquals(index, r.Index);
        assertEquals(3, r.mSizeCount);
        assertEquals(12, r.CountNotes);
        assertEquals("DT----", r.MainNotes);
        assertEquals("D---------T-", r.getInstrument(0).getCurrentPatternNotes());
        // Cleared so firstSound sees only this play's buffers.
        CapturingAudioTrack.WRITES.clear();
        main.get().findViewById(R.id.btnPlayStop).performClick();
        assertDarbukaDum(firstSound());
    }

    @Test
    public void deleteFromRhythmMenuRemovesItFromListAndDatabase() throws Exception {
        BillingStandIn.setOwned(BillingStandIn.ITEM_TYPE_INAPP, Data.SKU_CONSTRUCTOR);
        ActivityController<MainActivity> main = start();
        Player pl = Player.getInstance();
        DBManager db = pl.getDBManager();
        // Two rhythms are saved straight through Constructor, without the UI. Only the first is
        // deleted, so the second shows whether later positions close the gap.
        Constructor c = new Constructor(RuntimeEnvironment.getApplication(), db);
        c.createNewRhythm();
        c.newRhythm.Name = "To delete";
        c.saveRhythm();
        int index = c.newRhythm.Index;
        Constructor kept = new Constructor(RuntimeEnvironment.getApplication(), db);
        kept.createNewRhythm();
        kept.saveRhythm();
        assertArrayEquals(IntStream.range(0, 22).toArray(), storedMenuPositions()); // each new one after the last
        // Picks up the rhythms that were saved without going through the activity.
        main.get().refreshRhythmList();
        idle();
        row(main.get(), "To delete").findViewById(R.id.mainactivity_gridview_mainlinearlayout).performClick();
        // The rhythm is selected and the panel is opened before its more menu is used.
        expandPanel(main.get());

        main.get().findViewById(R.id.imageViewMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item; the confirmation dialog's
        // positive button then performs the delete.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete_rhythm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(main.get().isFinishing());
        // The deleted rhythm is neither current nor in the menu array any more.
        assertTrue(pl.getCurrentRhythm().Index != index);
        assertFalse(Arrays.stream(pl.getMenuRhythmsArray()).anyMatch(i -> i == index));
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.recyclerViewRhythms);
        // 21 entries remain, one fewer than the 22 positions that followed the two saves.
        assertEquals(21, list.getAdapter().getItemCount());
        assertArrayEquals(IntStream.range(0, 21).toArray(), storedMenuPositions()); // no gap where it was
        assertNull(findRow(main.get(), "To delete"));
        assertFalse(db.userRhythmExist(index));
        // The delete removes the rhythm row, its constructor presets and instrument 0's patterns.
        assertTrue(db.getPresetsByRhythmInConstructor(index).isEmpty());
        assertTrue(db.getUserPatterns(index, 0).isEmpty());
    }

    @Test
    public void unpaidStandInKeepsNewRhythmLocked() throws Exception {
        ActivityController<MainActivity> main = start();
        // the stand-in is bound and answered: nothing is owned
        assertNotNull(Player.getInstance().mPurchaseService);
        assertFalse(Player.getInstance().getIsAvialableConstructor());
        clickDrawerItem(main.get(), MainActivity.ITEM_NEWRHYTHM);
        // No activity is started; a toast saying the constructor is not purchased is shown
        // instead.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(main.get().getString(R.string.rhythm_no_purchase), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeToVersion3MovesAUserRhythmWithItsPatternsAndPresets() throws Exception {
        // The first start creates the database at the current version; the user rhythm saved next
        // gets index 20.
        start();
        Player pl = Player.getInstance();
        Constructor c = new Constructor(RuntimeEnvironment.getApplication(), pl.getDBManager());
        c.createNewRhythm();
        c.newRhythm.Name = "Mine";
        c.saveRhythm();
        // Made current so that the preset created from it holds the changed darbuka line.
        pl.setRhythm(20);
        pl.getCurrentRhythm().getInstrument(0).setCurrentPatternNotes("D-T-D-T-D-T-D-T-");
        pl.createPresetNew("kept");
        // as version 2 stored it: user rhythms from id 18, before built-in rhythms 18 and 19 came
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("myDB", 0, null)) {
            // Each pair is a table and its rhythm-id column; every reference to 20 is rewritten to
            // 18.
            for (String[] column : new String[][]{{"rhythm", "id"}, {"pattern", "rhythmid"}, {"preset", "rhythm"}, {"orderrhythmsinmenu", "rhythmindex"}})
                db.execSQL("update " + column[0] + " set " + column[1] + " = 18 where " + column[1] + " = 20");
            // Lowering the stored version makes the next open of the database run the upgrade.
            db.setVersion(2);
        }
        start();
        Rhythm mine = Player.getInstance().getRhythm(20);
        assertEquals("Mine", mine.Name);
        // The rhythm's patterns and its kept preset move with it to 20. Id 18 is left as a
        // built-in rhythm with no constructor presets.
        assertEquals(c.newRhythm.getInstrument(0).GetPatterns().get(0).getNotes(), mine.getInstrument(0).GetPatterns().get(0).getNotes());
        assertTrue(mine.getArrayRhythmPatterns().stream().anyMatch(
                p -> p.Name.equals("kept") && p.arrayPresetInstruments[0].Notes.equals("D-T-D-T-D-T-D-T-")));
        assertFalse(Player.getInstance().getRhythm(18).inConstructor);
        assertTrue(Player.getInstance().getDBManager().getPresetsByRhythmInConstructor(18).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** AppRunner.start with MainActivity's billing bind answered by the stand-in, and a PlayerService for the new Player. */
    private static ActivityController<MainActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new BillingStandIn());
        ActivityController<MainActivity> main = AppRunner.start();
        AppRunner.registerPlayerService();
        return main;
    }

    private static ActivityController<ConstructorSlideActivity> openConstructor(MainActivity main) {
        clickDrawerItem(main, MainActivity.ITEM_NEWRHYTHM);
        // The drawer starts the constructor by intent. Robolectric records the intent rather than
        // launching it, so the activity is built here from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConstructorSlideActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ConstructorSlideActivity> csa = Robolectric.buildActivity(ConstructorSlideActivity.class, intent).setup();
        idle();
        return csa;
    }

    private static void clickDrawerItem(MainActivity main, int item) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // ListView positions count header views, so the drawer item index is offset by them.
        drawer.performItemClick(null, item + drawer.getHeaderViewsCount(), 0);
        idle();
    }

    private static ConstructorFragment page(ViewPager pager, int position) {
        // The test expects this to be the same fragment the pager shows, as the assertSame against
        // the Player's page checks.
        return ((AdapterConstructorPage) pager.getAdapter()).getItem(position);
    }

    /** In the open note editor: a letter is its note button, '>' the cursor's next; then OK. */
    private static void writeNotes(String keys) {
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        for (char k : keys.toCharArray()) {
            // Any letter other than D or '>' presses T.
            int id = k == '>' ? R.id.button_next : k == 'D' ? R.id.button_D : R.id.button_T;
            editor.findViewById(id).performClick();
        }
        // OK closes the editor and applies the notes; idling runs the reload that follows.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first step written with sound in it (bounded wait). */
    private static short[] firstSound() throws Exception {
        // Playback writes from another thread, so the list is polled for up to 30 seconds, with
        // the main looper idled between checks.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            // A synchronized list must be locked by hand while it is iterated, because the player
            // may be appending at the same time.
            synchronized (CapturingAudioTrack.WRITES) {
                for (short[] step : CapturingAudioTrack.WRITES)
                    for (short s : step)
                        if (s != 0) return step;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing was played");
    }

    /** Only the darbuka plays, so the first sounding step begins with the darbuka's dum as it is. */
    private static void assertDarbukaDum(short[] step) {
        // Dum sample of sound bank 0, loaded the same way the player loads its sounds.
        short[] dum = new LoaderSounds(RuntimeEnvironment.getApplication(), 0).getAllSoundsArray()[LoaderSounds.getSoundIndex(0, 'D')];
        // At most 2000 samples are compared, fewer if the step or the sample is shorter, so only
        // the start of the step is checked.
        int n = Math.min(Math.min(step.length, dum.length), 2000);
        assertArrayEquals(Arrays.copyOf(dum, n), Arrays.copyOf(step, n));
    }

    private static View row(MainActivity main, String name) {
        View row = findRow(main, name);
        assertNotNull("no list entry " + name, row);
        return row;
    }

    private static View findRow(MainActivity main, String name) {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.recyclerViewRhythms);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its rows; before
        // a layout pass it may have no children to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.mainactivity_gridview_item_name);
            // Rows are matched by exact name. Null comes back when none matches, which the delete
            // test checks for.
            if (name.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** The panel slides only while it is drawn: draw and let 16 ms pass until it is open. */
    private static void expandPanel(MainActivity main) {
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout);
        // The state is requested first. The loop then draws and advances time until the panel
        // reaches it or 60 frames have passed.
        main.setPanelSlideState(SlidingUpPanelLayout.PanelState.EXPANDED);
        View root = main.findViewById(android.R.id.content);
        // Never smaller than 1 by 1, since createBitmap rejects zero sizes and the view may not be
        // laid out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; i++) {
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        idle();
        // Fails if 60 frames of 16 ms each were not enough to open the panel.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    /** The own-order positions as the database holds them, in order. */
    private static int[] storedMenuPositions() {
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("myDB", 0, null);
             Cursor c = db.rawQuery("select position from orderrhythmsinmenu order by position", null)) {
            int[] positions = new int[c.getCount()];
            // The array is sized from the row count, and moveToNext fills one slot per row.
            for (int i = 0; c.moveToNext(); i++) positions[i] = c.getInt(0);
            return positions;
        }
    }

    private static void idle() {
        // Runs only what is queued on the main looper now; work on other threads needs a poll such
        // as firstSound's.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

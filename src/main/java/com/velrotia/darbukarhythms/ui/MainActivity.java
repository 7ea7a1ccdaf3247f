/*
 * Runs the main screen. onCreate readies the shared Player, the drawer, the rhythm grid and the
 * sliding panel, then opens the rhythm list. showSection is the single switch between parts: it
 * removes the previous content fragment, adds the new one, and sets the RhythmFragment mode
 * through setRhythmFragmentMode, which creates a new panel fragment only when the mode changes.
 * Taps on the grid either pick a rhythm or, in own sort mode, swap two cells through the Player.
 * Login state is held in the static auth_flag and reaches a live screen through the static
 * instance used by finishAuth. Purchases are read from the billing service once it connects.
 */
package com.velrotia.darbukarhythms.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.adapter.AdapterListRhythms;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Rhythm;

import java.util.ArrayList;

/**
 * Main screen: a navigation drawer, the rhythm list (or another part) in content_main and
 * RhythmFragment in the sliding panel below it.
 */
public class MainActivity extends AppCompatActivity implements
        RhythmFragment.onChangeRhythmFromRhythmFragmentListener,
        RhythmFragment.RhythmFragmentLoadCallback,
        RhythmFragment.onChangeTestingFragmentListener,
        RhythmFragment.onSetSlidingPanelStateListener,
        AdapterListRhythms.ItemClickCallback {

    // Drawer items, in list order
    public static final int ITEM_RHYTHMS = 0;
    public static final int ITEM_PLAYLISTS = 1;
    public static final int ITEM_TESTING = 2;
    public static final int ITEM_PLAYSELF = 3;
    public static final int ITEM_NEWRHYTHM = 4;
    public static final int ITEM_CATALOGUE = 5;
    public static final int ITEM_ABOUTAUTHOR = 6;
    public static final int ITEM_SETTINGS = 7;
    /**
     * ITEM_LOGIN is also the index that showLoggedIn and logOut replace in drawerItems, so
     * initDrawer must add the login entry at this position.
     */
    public static final int ITEM_LOGIN = 8;

    /** Login state, written by AuthActivity and Purch_dialog. */
    public static boolean auth_flag = false;
    /** The live instance, for the static finishAuth. */
    private static MainActivity instance;

    private Player pl;
    private DrawerLayout drawer;
    private ListView drawerList;
    private TextView textViewDrawerHeader;
    /**
     * Backs drawerAdapter; entries are replaced in place and followed by notifyDataSetChanged.
     */
    private final ArrayList<String> drawerItems = new ArrayList<>();
    private ArrayAdapter<String> drawerAdapter;
    private SlidingUpPanelLayout slidingLayout;
    private RecyclerView recyclerViewRhythms;
    private AdapterListRhythms adapterListRhythms;
    private RhythmFragment rhythmFragment;
    /**
     * -1 until the first panel fragment is created.
     */
    private int rhythmFragmentMode = -1;
    /** The fragment shown in content_main instead of the rhythm list, or null. */
    private Fragment contentFragment;
    /**
     * -1 until the first showSection call; onPrepareOptionsMenu and onBackPressed test it against
     * ITEM_RHYTHMS.
     */
    private int section = -1;
    /** Own order: true while the next two taps on the list swap two cells. */
    private boolean swapping = false;
    /**
     * The menu position of the first tapped cell, or -1 while none has been chosen.
     */
    private int swapFirstPosition = -1;
    private ServiceConnection billingConnection;
    /**
     * True only when bindService succeeded; onDestroy unbinds only in that case.
     */
    private boolean billingBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before anything else, so that finishAuth can reach this screen as early as possible.
        instance = this;

        pl = Player.getInstance();
        // After process death the Player is empty; it reads the same default preferences as Splash.
        if (pl.isNull())
            pl.init(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        // The list highlights the current rhythm, so there must be one before it binds.
        if (pl.getCurrentRhythm() == null) {
            // This is a menu position; the menu array maps it to the rhythm index that setRhythm
            // takes, and both values are stored.
            int position = pl.findFirstAvailableRhythm();
            pl.setRhythm(pl.getMenuRhythmsArray()[position]);
            pl.CurrentPositionRhythmInMenu = position;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null at this point because setSupportActionBar was just
        // called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer_menu);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        recyclerViewRhythms = (RecyclerView) findViewById(R.id.recyclerViewRhythms);
        // Must run before showSection, which marks the current item in drawerList.
        initDrawer();

        adapterListRhythms = new AdapterListRhythms(this);
        adapterListRhythms.setItemClickCallback(this);
        // Needs both recyclerViewRhythms and the adapter, which are set just above.
        refreshRhythmList();

        // The panel must exist before showRhythms, because setRhythmFragmentMode changes its
        // state.
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Null until setRhythmFragmentMode has created the first fragment.
                if (rhythmFragment != null)
                    rhythmFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (rhythmFragment != null)
                    rhythmFragment.onPanelStateChanged(previousState, newState);
                // The expanded panel's previous / next do not report back, so the list is
                // re-highlighted when the panel closes.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED)
                    onChangeRhythmFromRhythmFragment();
            }
        });

        // After recreation the screen starts again on the rhythm list: a restored part is dropped.
        if (savedInstanceState != null)
            contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
        // Every start opens the rhythm list, which also places the first RhythmFragment in the
        // panel.
        showRhythms();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A non-empty user_id means a stored login; the drawer header shows the stored "login"
        // value.
        if (!prefs.getString("user_id", "").isEmpty())
            showLoggedIn(prefs.getString("login", ""));

        // readPurchases runs later, from the connection callback, not here.
        bindBilling();

        if (pl.mIsShowDialogLeaveComment)
            showDialogLeaveComment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pl.changeNoificationActivity(MainActivity.class);
        // The constructor and the settings change the rhythms and the number of columns.
        refreshRhythmList();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only a connection that was actually made.
        if (billingBound) {
            unbindService(billingConnection);
            billingBound = false;
        }
        // A newer MainActivity may already have replaced this one, so the field is cleared only
        // while it still points here.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes, in order: the drawer, the expanded panel, then any part other than the
        // rhythm list; only after that does the screen itself close.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else if (section != ITEM_RHYTHMS)
            showRhythms();
        else
            super.onBackPressed();
    }

    // ---------------------------------------------------------------- drawer

    private void initDrawer() {
        drawerItems.add(getString(R.string.main_nav_rhythms));
        drawerItems.add(getString(R.string.main_nav_playlists));
        drawerItems.add(getString(R.string.main_nav_testing));
        drawerItems.add(getString(R.string.playself));
        drawerItems.add(getString(R.string.main_nav_newrhythm));
        drawerItems.add(getString(R.string.main_nav_catalogue));
        drawerItems.add(getString(R.string.main_nav_aboutauthor));
        drawerItems.add(getString(R.string.main_nav_settings));
        drawerItems.add(getString(R.string.log_in));

        drawerList = (ListView) findViewById(R.id.drawer_list);
        textViewDrawerHeader = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        // The top padding is doubled compared with the other sides.
        textViewDrawerHeader.setPadding(padding, 2 * padding, padding, padding);
        textViewDrawerHeader.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        textViewDrawerHeader.setTextColor(getResources().getColor(R.color.colorTextOnDark));
        textViewDrawerHeader.setText(R.string.main_drawer_guest);
        // Passing false makes the header unselectable, but it still shifts every item position by
        // one.
        drawerList.addHeaderView(textViewDrawerHeader, null, false);

        drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the header so positions match ITEM_*; for example, the "Playlists" row
                // is at position 2 and gives 2 - 1 = ITEM_PLAYLISTS.
                onDrawerItemSelected(position - drawerList.getHeaderViewsCount());
            }
        });
    }

    /** Opens a drawer item (ITEM_*) and closes the drawer. */
    public void onDrawerItemSelected(int item) {
        drawer.closeDrawer(GravityCompat.START);
        switch (item) {
            case ITEM_RHYTHMS:
                showRhythms();
                break;
            case ITEM_PLAYLISTS:
                showPlaylists();
                break;
            case ITEM_TESTING:
                showTesting();
                break;
            case ITEM_PLAYSELF:
                showPlayself();
                break;
            case ITEM_NEWRHYTHM:
                openConstructor();
                break;
            case ITEM_CATALOGUE:
                showCatalogue();
                break;
            case ITEM_ABOUTAUTHOR:
                showAboutAuthor();
                break;
            case ITEM_SETTINGS:
                showSettings();
                break;
            case ITEM_LOGIN:
                // The same item logs out when a user is logged in and logs in otherwise;
                // showLoggedIn and logOut change its label to match.
                if (auth_flag)
                    logOut();
                else
                    logIn();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sorting belongs to the rhythm list only.
        MenuItem sort = menu.findItem(R.id.action_sort);
        if (sort != null)
            sort.setVisible(section == ITEM_RHYTHMS);
        // getMenuMode() is used as an index into these four ids, so it must be in 0..3, in the
        // order by index, by name, by size, own.
        int[] modeItems = {R.id.action_sort_byindex, R.id.action_sort_byname, R.id.action_sort_bysize, R.id.action_sort_own};
        MenuItem current = menu.findItem(modeItems[pl.getMenuMode()]);
        if (current != null)
            current.setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button toggles the drawer.
            case android.R.id.home:
                if (drawer.isDrawerOpen(GravityCompat.START))
                    drawer.closeDrawer(GravityCompat.START);
                else
                    drawer.openDrawer(GravityCompat.START);
                return true;
            case R.id.action_sort_byindex:
                setSortMode(Data.MENU_MODE_DEFAULT);
                return true;
            case R.id.action_sort_byname:
                setSortMode(Data.MENU_MODE_BYNAME);
                return true;
            case R.id.action_sort_bysize:
                setSortMode(Data.MENU_MODE_BYSIZE);
                return true;
            case R.id.action_sort_own:
                setSortMode(Data.MENU_MODE_BYMYSELF);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------- parts of the screen

    /**
     * Shows a part in content_main (the rhythm list for ITEM_RHYTHMS, else fragment) with
     * RhythmFragment in the given mode below.
     */
    private void showSection(int newSection, Fragment fragment, int mode, CharSequence title) {
        // The previous part is removed before the new one is added, so content_main holds at most
        // one part from this method.
        if (contentFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(contentFragment).commit();
            contentFragment = null;
        }
        section = newSection;
        // Changing parts cancels a pending cell swap.
        swapping = false;
        swapFirstPosition = -1;
        pl.IsFromListRhythms = newSection == ITEM_RHYTHMS;
        // The grid is hidden rather than removed, so its adapter and layout survive for the return
        // to the list.
        recyclerViewRhythms.setVisibility(newSection == ITEM_RHYTHMS ? View.VISIBLE : View.GONE);
        if (fragment != null) {
            contentFragment = fragment;
            getSupportFragmentManager().beginTransaction().add(R.id.content_main, fragment).commit();
        }
        // Adds the header offset, the reverse of the subtraction in the item click listener.
        drawerList.setItemChecked(newSection + drawerList.getHeaderViewsCount(), true);
        setTitle(title);
        // Makes onPrepareOptionsMenu run again, so sorting shows only for the rhythm list.
        invalidateOptionsMenu();
        setRhythmFragmentMode(mode);
    }

    /** Puts a new RhythmFragment in the panel when the mode changes. */
    private void setRhythmFragmentMode(int mode) {
        // Playlists, catalogue, about and the rhythm list all use the list mode, so moving between
        // them keeps the same panel fragment.
        if (rhythmFragment != null && mode == rhythmFragmentMode)
            return;
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        // Testing turns the panel's touch off while an answer is hidden; other modes open it.
        slidingLayout.setTouchEnabled(true);
        // A new fragment starts closed; onFinishCreateViewRhythmFragment then collapses the panel
        // from this flag.
        pl.IsExpandedRhythmFragment = false;
        rhythmFragmentMode = mode;
        rhythmFragment = new RhythmFragment();
        Bundle args = new Bundle();
        // The mode reaches the new fragment only through these arguments.
        args.putInt(Data.KEY_RHYTHMFRAGMENT_MODE, mode);
        rhythmFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.rhythm_fragment_container, rhythmFragment).commit();
    }

    public void showRhythms() {
        showSection(ITEM_RHYTHMS, null, Data.RHYTHMFRAGMENT_MODE_LISTRHYTHMS, getString(R.string.main_nav_rhythms));
        // Refreshes after showSection, so the list and the current position reflect any order
        // change made meanwhile.
        refreshRhythmList();
    }

    public void showPlaylists() {
        showSection(ITEM_PLAYLISTS, new PlaylistsFragment(), Data.RHYTHMFRAGMENT_MODE_LISTRHYTHMS, getString(R.string.main_nav_playlists));
    }

    public void showTesting() {
        showSection(ITEM_TESTING, new TestingFragment(), Data.RHYTHMFRAGMENT_MODE_TESTING, getString(R.string.main_nav_testing));
    }

    public void showPlayself() {
        showSection(ITEM_PLAYSELF, new PlayselfFragment(), Data.RHYTHMFRAGMENT_MODE_PLAYSELF, getString(R.string.playself));
    }

    public void showCatalogue() {
        showSection(ITEM_CATALOGUE, CatalogueFragment.newInstance(CatalogueFragment.ALL_TEACHERS),
                Data.RHYTHMFRAGMENT_MODE_LISTRHYTHMS, getString(R.string.main_nav_catalogue));
    }

    public void showAboutAuthor() {
        AboutAuthorFragment fragment = new AboutAuthorFragment();
        // The screen density is handed over through the fragment's dencity field before it is
        // shown.
        fragment.dencity = getResources().getDisplayMetrics().density;
        showSection(ITEM_ABOUTAUTHOR, fragment, Data.RHYTHMFRAGMENT_MODE_LISTRHYTHMS, getString(R.string.main_nav_aboutauthor));
    }

    /** The settings screen; onResume re-reads the columns when it closes. */
    public void showSettings() {
        // The drawer keeps marking the part that content_main still shows.
        drawerList.setItemChecked(section + drawerList.getHeaderViewsCount(), true);
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /** "New rhythm": the constructor, behind its purchase. */
    public void openConstructor() {
        // Without the purchase, only a toast appears and the constructor stays closed.
        if (!pl.getIsAvialableConstructor()) {
            Toast.makeText(this, getString(R.string.rhythm_no_purchase), Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, ConstructorSlideActivity.class));
    }

    // ---------------------------------------------------------------- rhythm list

    /** Re-reads the menu order and the number of columns (pref_countcols_int) into the list. */
    public void refreshRhythmList() {
        // Defaults to 2 columns when unset; Math.max turns a stored 0 or negative value into 1.
        int countCols = pl.sharedPreferences.getInt(Data.KEY_PREF_COUNTCOLS_INT, 2);
        recyclerViewRhythms.setLayoutManager(new GridLayoutManager(this, Math.max(1, countCols)));
        adapterListRhythms.setListData(pl.getMenuRhythmsArray());
        syncCurrentPosition();
        // Set again so that cells are inflated anew for a changed number of columns.
        recyclerViewRhythms.setAdapter(adapterListRhythms);
    }

    /** Points CurrentPositionRhythmInMenu at the current rhythm after the menu order changed. */
    private void syncCurrentPosition() {
        Rhythm current = pl.getCurrentRhythm();
        int[] menu = pl.getMenuRhythmsArray();
        // A null current rhythm skips the loop; when the rhythm is not in the menu, the stored
        // position stays as it was.
        for (int i = 0; current != null && i < menu.length; i++)
            if (menu[i] == current.Index) {
                pl.CurrentPositionRhythmInMenu = i;
                return;
            }
    }

    @Override
    public void onItemClick(View view, int position) {
        int[] menu = pl.getMenuRhythmsArray();
        // Positions outside the menu array are ignored.
        if (position < 0 || position >= menu.length)
            return;
        // Swap mode is checked first, so cells can be swapped even for rhythms that are not
        // available.
        if (swapping) {
            swapCell(position);
            return;
        }
        int rhythmIndex = menu[position];
        if (!pl.isAvailableRhythm(rhythmIndex)) {
            Toast.makeText(this, getString(R.string.rhythm_no_purchase), Toast.LENGTH_SHORT).show();
            return;
        }
        // Start the new rhythm from its first beat, as previous / next do.
        pl.mIsStartNewRhythmFromStartBeat = true;
        pl.setRhythm(rhythmIndex);
        pl.CurrentPositionRhythmInMenu = position;
        // Redraws the grid so the highlight moves to the new cell.
        adapterListRhythms.notifyDataSetChanged();
        // The panel is told only when its view exists.
        if (rhythmFragment != null && rhythmFragment.getView() != null)
            rhythmFragment.onChangeRhythm();
    }

    /** Sorts the list: Data.MENU_MODE_*, kept in pref_menumode. Own order then swaps the next two cells tapped. */
    public void setSortMode(int menuMode) {
        pl.setMenuMode(menuMode);
        // commit writes synchronously, so the mode is stored before the list is rebuilt.
        pl.sharedPreferences.edit().putInt(Data.KEY_PREF_MENUMODE, menuMode).commit();
        // Only own order arms the swap mode; choosing any other mode cancels a pending swap.
        swapping = menuMode == Data.MENU_MODE_BYMYSELF;
        swapFirstPosition = -1;
        if (swapping)
            Toast.makeText(this, getString(R.string.main_swap_hint), Toast.LENGTH_SHORT).show();
        adapterListRhythms.setListData(pl.getMenuRhythmsArray());
        syncCurrentPosition();
        adapterListRhythms.notifyDataSetChanged();
        // The panel names the previous / next rhythm of the new order.
        if (rhythmFragment != null && rhythmFragment.getView() != null)
            rhythmFragment.onChangeRhythm();
    }

    private void swapCell(int position) {
        if (swapFirstPosition < 0) {
            swapFirstPosition = position;
            // Maps the menu position to a rhythm index, then to that rhythm's name for the hint.
            String name = pl.getRhythm(pl.getMenuRhythmsArray()[position]).Name;
            Toast.makeText(this, getString(R.string.main_swap_first, name), Toast.LENGTH_SHORT).show();
            return;
        }
        // Player swaps the two entries in memory and in the database.
        if (position != swapFirstPosition)
            pl.changeMenuRhythmsArrayPosition(swapFirstPosition, position);
        swapping = false;
        swapFirstPosition = -1;
        adapterListRhythms.setListData(pl.getMenuRhythmsArray());
        syncCurrentPosition();
        adapterListRhythms.notifyDataSetChanged();
        if (rhythmFragment != null && rhythmFragment.getView() != null)
            rhythmFragment.onChangeRhythm();
    }

    // ---------------------------------------------------------------- RhythmFragment callbacks

    @Override
    public void onChangeRhythmFromRhythmFragment() {
        adapterListRhythms.notifyDataSetChanged();
    }

    @Override
    public void onFinishCreateViewRhythmFragment() {
        // RhythmFragment draws itself open or closed from pl.IsExpandedRhythmFragment; the panel follows.
        slidingLayout.setPanelState(pl.IsExpandedRhythmFragment
                ? SlidingUpPanelLayout.PanelState.EXPANDED : SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onNextGameRhythm() {
        // instanceof is false for null as well as for other parts, so the call is skipped unless
        // Testing is shown.
        if (contentFragment instanceof TestingFragment)
            ((TestingFragment) contentFragment).nextGame();
    }

    @Override
    public void onPlayPauseTesting() {
        if (contentFragment instanceof TestingFragment)
            ((TestingFragment) contentFragment).playPause();
    }

    @Override
    public void onShowAnswer() {
        // Records that the answer was shown through the rhythm panel.
        pl.mModeTestingShowAnswer = Data.TESTING_BUTTONSHOWANSWER_MODE_RHYTHM;
    }

    @Override
    public void setPanelSlideState(SlidingUpPanelLayout.PanelState panelState) {
        // Lets RhythmFragment open or close the panel.
        slidingLayout.setPanelState(panelState);
    }

    @Override
    public void setPanelSlideTouchEnabled(boolean IsEnabled) {
        slidingLayout.setTouchEnabled(IsEnabled);
    }

    // ---------------------------------------------------------------- account

    /** Called by AuthActivity and Purch_dialog once a user is logged in. */
    public static void finishAuth(final String email) {
        // Read once, so the Runnable uses the same instance even if the field changes before it
        // runs.
        final MainActivity activity = instance;
        if (activity == null)
            return;
        // Passes the work to the UI thread, since it changes views and may be called from another
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showLoggedIn(email);
            }
        });
    }

    private void showLoggedIn(String email) {
        auth_flag = true;
        textViewDrawerHeader.setText(email);
        // Relabels the login item as log out, at the ITEM_LOGIN index.
        drawerItems.set(ITEM_LOGIN, getString(R.string.log_out));
        drawerAdapter.notifyDataSetChanged();
    }

    private void logIn() {
        Intent intent = new Intent(this, AuthActivity.class);
        intent.putExtra("reg_flag", false);
        startActivity(intent);
    }

    private void logOut() {
        // Both keys are removed, so onCreate no longer finds a stored login.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("user_id").remove("login").commit();
        auth_flag = false;
        textViewDrawerHeader.setText(R.string.main_drawer_guest);
        drawerItems.set(ITEM_LOGIN, getString(R.string.log_in));
        drawerAdapter.notifyDataSetChanged();
        Toast.makeText(this, getString(R.string.main_logged_out), Toast.LENGTH_SHORT).show();
    }

    /** A tap on a teacher's name in the catalogue. */
    public void onTextClick(int teacherID, CharSequence teacherName, Context ctx) {
        // The part stays ITEM_CATALOGUE, so the drawer still marks the catalogue, with the
        // teacher's name as the title.
        showSection(ITEM_CATALOGUE, CatalogueFragment.newInstance(teacherID), Data.RHYTHMFRAGMENT_MODE_LISTRHYTHMS, teacherName);
    }

    // ---------------------------------------------------------------- purchases

    private void bindBilling() {
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A null binder leaves the service null, and readPurchases then returns at once.
                pl.mPurchaseService = binder == null ? null : IInAppBillingService.Stub.asInterface(binder);
                readPurchases();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                pl.mPurchaseService = null;
            }
        };
        // The intent names the store's package, as bindService requires an explicit intent on
        // current Android versions.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        try {
            // bindService returns false when nothing can be bound, and a SecurityException counts
            // as the same failure.
            billingBound = bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            billingBound = false;
        }
    }

    /**
     * Sets each of the Player's purchase flags to whether billing reports its item owned now. When
     * billing does not answer OK for both item types, the stored flags stay.
     */
    private void readPurchases() {
        IInAppBillingService service = pl.mPurchaseService;
        if (service == null)
            return;
        ArrayList<String> owned = new ArrayList<>();
        // Both item types are read in turn, and each may come back over several pages joined by a
        // continuation token.
        for (String type : new String[]{"inapp", "subs"}) {
            String continuationToken = null;
            do {
                Bundle answer;
                try {
                    // The first argument is billing API version 3; a null token asks for the first
                    // page.
                    answer = service.getPurchases(3, getPackageName(), type, continuationToken);
                } catch (Exception e) {
                    // A failure on any page abandons the whole read, even pages already collected.
                    return;
                }
                // A missing RESPONSE_CODE reads as 0 and is treated as OK.
                if (answer == null || answer.getInt("RESPONSE_CODE", 0) != 0)
                    return;
                ArrayList<String> skus = answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (skus != null)
                    owned.addAll(skus);
                // A null token means there is no further page, which ends the loop for this type.
                continuationToken = answer.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
        }
        // Player has no flag of its own for "all": it stands for the three items it contains.
        boolean all = owned.contains(Data.SKU_ALL);
        pl.setIsSkuRhythms(all || owned.contains(Data.SKU_RHYTHMS));
        pl.setIsSkuPlaylists(all || owned.contains(Data.SKU_PLAYLISTS));
        pl.setIsSkuTesting(all || owned.contains(Data.SKU_TESTING));
        // The constructor, all-new and both subscriptions depend only on their own item; SKU_ALL
        // does not grant them.
        pl.setIsSkuConstructor(owned.contains(Data.SKU_CONSTRUCTOR));
        pl.setIsSkuAllNew(owned.contains(Data.SKU_ALL_NEW));
        pl.setIsSkuSubscribeAll(owned.contains(Data.SKU_SUBSCRIBE_ALL));
        pl.setIsSkuSubscribeYearAll(owned.contains(Data.SKU_SUBSCRIBE_ALL_YEAR));
        // The grid is redrawn because which rhythms are available may have changed.
        adapterListRhythms.notifyDataSetChanged();
    }

    // ---------------------------------------------------------------- leave a comment

    private void showDialogLeaveComment() {
        // Asked once a start; Splash arms it again when the launch count says so.
        pl.mIsShowDialogLeaveComment = false;
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.leavecomment)
                .setMessage(R.string.main_leavecomment_message)
                .setCancelable(false)
                .setPositiveButton(R.string.main_leavecomment_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer is saved before the store opens.
                        saveLeaveCommentAnswer(Data.LEAVECOMMENT_ANSWER_YES);
                        openGooglePlay();
                    }
                })
                .setNegativeButton(R.string.main_leavecomment_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveLeaveCommentAnswer(Data.LEAVECOMMENT_ANSWER_NO);
                    }
                })
                .setNeutralButton(R.string.main_leavecomment_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveLeaveCommentAnswer(Data.LEAVECOMMENT_ANSWER_LATER);
                    }
                })
                .show();
    }

    private void saveLeaveCommentAnswer(int answer) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Every answer is stored; only "later" also resets the launch counter.
        editor.putInt(Data.KEY_PREF_LEAVECOMMENT_ANSWER, answer);
        // "Later" asks again after LEAVECOMMENT_OTHERLIMIT more starts, counted from now.
        if (answer == Data.LEAVECOMMENT_ANSWER_LATER)
            editor.putInt(Data.KEY_PREF_LEAVECOMMENT_COUNTENTERS, 0);
        // commit writes synchronously, before the dialog closes.
        editor.commit();
    }

    /** The app's store page: the store app, else its web page. */
    private void openGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        // When no app handles market: links, the same intent switches to the store's web address.
        if (getPackageManager().queryIntentActivities(intent, 0).isEmpty())
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.main_store_unavailable), Toast.LENGTH_SHORT).show();
        }
    }
}

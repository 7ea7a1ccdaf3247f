/*
 * Shows one playlist's presets as a list and drives the shared Player singleton in playlist mode,
 * with a RhythmFragment in a sliding panel for the playback controls. onCreate loads the playlist
 * and its presets into the Player, sets the playlist-mode flags and registers this activity with
 * the Player, whose progress arrives through selectItemFromPlayerService and
 * updateUIAfterFinishPlaylist on the UI thread. The checked row and
 * pl.mCurrentCheckedPositionInPlaylist are kept in step, and selectEntry also rebuilds the current
 * rhythm from the chosen preset. Edits, moves and deletions write to the database, change the
 * Player's in-memory preset list to match, then rebuild the rows with fillEntries.
 */
package com.velrotia.darbukarhythms.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Playlist;
import com.velrotia.darbukarhythms.player.Preset;
import com.velrotia.darbukarhythms.player.Rhythm;

import java.util.ArrayList;

/**
 * One playlist: its entries in a list, RhythmFragment (playlist mode) in the sliding panel
 * playing the whole playlist or showing the chosen entry.
 */
public class PlaylistActivity extends AppCompatActivity implements
        RhythmFragment.RhythmFragmentLoadCallback,
        RhythmFragment.onPlayPlaylistFromRhythmFragmentListener,
        RhythmFragment.onSetSlidingPanelStateListener {

    /** Intent extra: the playlist's database id (Playlist.ID). */
    public static final String EXTRA_PLAYLIST_ID = "playlist_id";

    // An entry's long-tap menu
    private static final int MENU_EDIT = 1;
    private static final int MENU_UP = 2;
    private static final int MENU_DOWN = 3;
    private static final int MENU_DELETE = 4;

    /**
     * Shared Player singleton; the flags set on it here outlive this activity, which is why
     * onDestroy resets them.
     */
    private Player pl;
    private Playlist playlist;
    private ListView listViewPlaylist;
    /**
     * One display line per preset in pl.getPlaylistPresets(), in the same order, so a row position
     * is also an index into that preset list.
     */
    private final ArrayList<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private SlidingUpPanelLayout slidingLayout;
    private RhythmFragment rhythmFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        pl = Player.getInstance();
        // Sets the Player up with the application context and default preferences when isNull
        // reports it is not ready, so the calls below have a database manager and preset storage.
        if (pl.isNull())
            pl.init(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        // A rhythm playing from the main screen stops; play here plays the playlist.
        if (pl.IsPlay)
            pl.stop();

        // The id comes from EXTRA_PLAYLIST_ID, or -1 if the extra is absent; the lines after it
        // read playlist fields directly, so a playlist row is expected here.
        playlist = pl.getDBManager().getPlaylist(getIntent().getIntExtra(EXTRA_PLAYLIST_ID, -1));
        pl.setCurrentPlaylist(playlist);
        pl.RepeatPlaylist = playlist.Repeat;
        // Fills the list that getPlaylistPresets returns; fillEntries and selectEntry further down
        // read that list, so this has to come first.
        pl.loadPlaylistPresets(playlist.ID);
        pl.IsFromPlaylist = true;
        pl.IsFromListRhythms = false;
        pl.IsExpandedRhythmFragment = false;
        pl.setPlaylistActivity(this);
        pl.changeNoificationActivity(PlaylistActivity.class);
        // -1 means no entry is checked; selectEntry(0) below replaces it when the playlist has
        // entries, and onPlayPausePlaylist treats -1 as 0.
        pl.mCurrentCheckedPositionInPlaylist = -1;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(playlist.Name);

        listViewPlaylist = (ListView) findViewById(R.id.listViewPlaylist);
        listViewPlaylist.setEmptyView(findViewById(R.id.textViewPlaylistEmpty));
        // The activated layout highlights the checked row, which is how the list marks the entry
        // that is current or playing.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, entries);
        listViewPlaylist.setAdapter(adapter);
        listViewPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(position);
            }
        });
        listViewPlaylist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showEntryMenu(view, position);
                return true;
            }
        });
        fillEntries();
        // RhythmFragment needs a current rhythm from this playlist.
        if (!pl.getPlaylistPresets().isEmpty())
            selectEntry(0);

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // rhythmFragment is assigned later in onCreate; these callbacks only run on later panel
        // events, after that assignment.
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                rhythmFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                rhythmFragment.onPanelStateChanged(previousState, newState);
                // The expanded panel's previous / next do not report back, so the entry that the
                // player will play is checked when the panel closes.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED)
                    listViewPlaylist.setItemChecked(pl.mCurrentCheckedPositionInPlaylist, true);
            }
        });

        rhythmFragment = new RhythmFragment();
        Bundle args = new Bundle();
        args.putInt(Data.KEY_RHYTHMFRAGMENT_MODE, Data.RHYTHMFRAGMENT_MODE_PLAYLIST);
        rhythmFragment.setArguments(args);
        // The arguments put the fragment in playlist mode; once its view exists it calls
        // onFinishCreateViewRhythmFragment, which sets the panel state.
        getSupportFragmentManager().beginTransaction().replace(R.id.rhythm_fragment_container, rhythmFragment).commit();
    }

    @Override
    protected void onDestroy() {
        // A recreated activity sets these again in onCreate; playback stops only when leaving.
        if (isFinishing() && pl.IsPlay)
            pl.stop();
        // Hands notifications back to MainActivity and leaves playlist mode, so the main screen's
        // rhythms behave normally afterwards.
        pl.IsFromPlaylist = false;
        pl.changeNoificationActivity(MainActivity.class);
        // Clears the registration only if it still points at this instance, so another
        // PlaylistActivity that registered meanwhile keeps getting player updates.
        if (pl.getPlaylistActivity() == this)
            pl.setPlaylistActivity(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel; only a second press leaves the activity.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else
            super.onBackPressed();
    }

    /** One line an entry: rhythm, pattern, BPM and beat count. */
    private void fillEntries() {
        entries.clear();
        for (Preset preset : pl.getPlaylistPresets()) {
            Rhythm rhythm = pl.getRhythm(preset.Rhythm);
            // The arguments are rhythm name, preset name, BPM and beat count; a preset whose
            // rhythm id no longer resolves shows an empty rhythm name instead of failing.
            entries.add(getString(R.string.main_playlist_entry, rhythm == null ? "" : rhythm.Name,
                    preset.Name, preset.BPM, preset.CountBeatsForPlaylist));
        }
        adapter.notifyDataSetChanged();
    }

    /** Makes entry position the current rhythm and marks it in the list. */
    private void selectEntry(int position) {
        // position must be 0..size-1 of the preset list, or get throws; the rhythm is rebuilt from
        // the preset, so that entry's BPM and beat values are the ones shown.
        pl.mCurrentCheckedPositionInPlaylist = position;
        pl.setCurrentRhythm(pl.createRhythmFromPreset(pl.getPlaylistPresets().get(position)));
        listViewPlaylist.setItemChecked(position, true);
    }

    private void onEntryClick(int position) {
        selectEntry(position);
        // While playing, the player jumps to the tapped entry; while stopped, the next play starts
        // from it because onPlayPausePlaylist starts at the checked position.
        if (pl.IsPlay)
            pl.setCurrentRhythmInPlaylist(position);
        refreshRhythmFragment();
    }

    private void refreshRhythmFragment() {
        // The fragment's view may not exist yet, for example during selectEntry(0) in onCreate, so
        // the refresh is skipped until it does.
        if (rhythmFragment != null && rhythmFragment.getView() != null) {
            rhythmFragment.onChangeRhythm();
            rhythmFragment.onChangeRhythmFromPlaylist();
        }
    }

    private void showEntryMenu(View anchor, final int position) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenu().add(0, MENU_EDIT, 1, R.string.playlists_entry_edit);
        // Up appears only above the first row and Down only above the last, so swapEntries always
        // gets two neighbouring positions in range; with 3 entries, row 0 offers Edit, Down and
        // Delete.
        if (position > 0)
            popupMenu.getMenu().add(0, MENU_UP, 2, R.string.playlists_entry_up);
        if (position < pl.getPlaylistPresets().size() - 1)
            popupMenu.getMenu().add(0, MENU_DOWN, 3, R.string.playlists_entry_down);
        popupMenu.getMenu().add(0, MENU_DELETE, 4, R.string.playlists_entry_delete);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_EDIT:
                        showEditEntryDialog(position);
                        return true;
                    case MENU_UP:
                        swapEntries(position, position - 1);
                        return true;
                    case MENU_DOWN:
                        swapEntries(position, position + 1);
                        return true;
                    case MENU_DELETE:
                        deleteEntry(position);
                        return true;
                }
                // Any other id is left unhandled and passed on.
                return false;
            }
        });
        popupMenu.show();
    }

    /** Tempo (60..160, as RhythmFragment's BPM dialog) and beat count of one entry, saved at once. */
    private void showEditEntryDialog(final int position) {
        // The Preset object is edited in place, so the Player's list holds the new values without
        // reloading.
        final Preset preset = pl.getPlaylistPresets().get(position);
        View view = getLayoutInflater().inflate(R.layout.dialog_playlist_entry, null);
        final NumberPicker pickerBpm = (NumberPicker) view.findViewById(R.id.numberPickerEntryBpm);
        pickerBpm.setMinValue(Data.BPMMIN);
        pickerBpm.setMaxValue(Data.BPMMAX);
        pickerBpm.setWrapSelectorWheel(false);
        pickerBpm.setValue(preset.BPM);
        final NumberPicker pickerBeats = (NumberPicker) view.findViewById(R.id.numberPickerEntryBeats);
        // Beat count ranges 1..32 and the wheel does not wrap, so the end values cannot jump to
        // the other end.
        pickerBeats.setMinValue(1);
        pickerBeats.setMaxValue(32);
        pickerBeats.setWrapSelectorWheel(false);
        pickerBeats.setValue(preset.CountBeatsForPlaylist);
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(entries.get(position))
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        preset.BPM = pickerBpm.getValue();
                        preset.CountBeatsForPlaylist = pickerBeats.getValue();
                        pl.getDBManager().updatePresetInPlaylist(preset.ID, preset.CountBeatsForPlaylist, preset.BPM);
                        fillEntries();
                        // A playing entry takes its new values when it comes round again.
                        if (position == pl.mCurrentCheckedPositionInPlaylist && !pl.IsPlay) {
                            selectEntry(position);
                            refreshRhythmFragment();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Swaps two neighbouring entries in the database and in the list; the checked entry stays
     * checked. The service reads the same list, so playback stops first.
     */
    private void swapEntries(int position, int other) {
        // Stops playback before the list is reordered, since playback reads the same preset list.
        stopPlaying();
        pl.changePositionPresetsFromPlaylist(position, other);
        ArrayList<Preset> presets = pl.getPlaylistPresets();
        // set returns the old element, so one line swaps: with A at position and B at other,
        // set(other, A) returns B, which set(position, B) stores.
        presets.set(position, presets.set(other, presets.get(position)));
        int checked = pl.mCurrentCheckedPositionInPlaylist;
        // The check follows its preset: swapping 1 and 2 with 2 checked leaves 1 checked; a check
        // on neither entry, or -1, is unchanged.
        if (checked == position || checked == other)
            checked = checked == position ? other : position;
        fillEntries();
        // At -1 nothing was checked, so nothing is selected.
        if (checked >= 0)
            selectEntry(checked);
    }

    /** Deletes an entry; the entries after it move up, and the checked one stays checked. */
    private void deleteEntry(int position) {
        stopPlaying();
        ArrayList<Preset> presets = pl.getPlaylistPresets();
        // Database positions run 0..n-1 in list order: deletePresetFromPlaylist closes the gap.
        pl.getDBManager().deletePresetFromPlaylist(presets.get(position).ID, playlist.ID, position);
        pl.deletePlaylistPreset(position);
        int checked = pl.mCurrentCheckedPositionInPlaylist;
        // Entries after the deleted one move up, so a check on them moves up too: deleting 1 with
        // 3 checked gives 2. A deleted checked entry keeps its index, now the next entry, unless
        // that index equals presets.size(), when it moves back one.
        if (checked > position || checked == presets.size())
            checked--;
        fillEntries();
        // checked is -1 when nothing was checked or the only entry was deleted (0 minus 1), and
        // then the choices are cleared.
        if (checked >= 0) {
            selectEntry(checked);
        } else {
            pl.mCurrentCheckedPositionInPlaylist = -1;
            listViewPlaylist.clearChoices();
        }
        // Always refreshed, so the panel shows the rhythm of the new checked entry.
        refreshRhythmFragment();
    }

    private void stopPlaying() {
        // Does nothing when already stopped, so callers can call it unconditionally.
        if (!pl.IsPlay)
            return;
        pl.stop();
        if (rhythmFragment != null && rhythmFragment.getView() != null)
            rhythmFragment.updateUI();
    }

    /** Player: the service moved on to entry position (its rhythm is already current). */
    public void selectItemFromPlayerService(final int position) {
        // Views may only be touched on the UI thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pl.mCurrentCheckedPositionInPlaylist = position;
                listViewPlaylist.setItemChecked(position, true);
                refreshRhythmFragment();
            }
        });
    }

    /** Player: the playlist has ended; the first entry is checked again, so play starts over. */
    public void updateUIAfterFinishPlaylist() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // IsPlay is cleared here so the play button shows stopped, and the next play
                // starts from entry 0.
                pl.IsPlay = false;
                if (!pl.getPlaylistPresets().isEmpty())
                    selectEntry(0);
                refreshRhythmFragment();
            }
        });
    }

    // ---------------------------------------------------------------- RhythmFragment callbacks

    @Override
    public void onFinishCreateViewRhythmFragment() {
        // Opens the panel to match IsExpandedRhythmFragment, which onCreate set to false, so the
        // panel starts collapsed.
        slidingLayout.setPanelState(pl.IsExpandedRhythmFragment
                ? SlidingUpPanelLayout.PanelState.EXPANDED : SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onPlayPausePlaylist() {
        if (pl.IsPlay) {
            pl.stop();
        } else {
            // An empty playlist gives nothing to play, so the tap is ignored.
            ArrayList<Preset> presets = pl.getPlaylistPresets();
            if (presets.isEmpty())
                return;
            pl.IsPlay = true;
            // Starts at the checked entry, or at 0 when none is checked (-1).
            pl.playPlaylist(presets, Math.max(0, pl.mCurrentCheckedPositionInPlaylist));
        }
    }

    @Override
    public void setPanelSlideState(SlidingUpPanelLayout.PanelState panelState) {
        // Lets RhythmFragment open or close the panel that holds it.
        slidingLayout.setPanelState(panelState);
    }

    @Override
    public void setPanelSlideTouchEnabled(boolean IsEnabled) {
        // Lets RhythmFragment turn off dragging of the panel.
        slidingLayout.setTouchEnabled(IsEnabled);
    }
}

package com.velrotia.darbukarhythms.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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

    private Player pl;
    private Playlist playlist;
    private ListView listViewPlaylist;
    private final ArrayList<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private SlidingUpPanelLayout slidingLayout;
    private RhythmFragment rhythmFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        pl = Player.getInstance();
        if (pl.isNull())
            pl.init(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        // A rhythm playing from the main screen stops; play here plays the playlist.
        if (pl.IsPlay)
            pl.stop();

        playlist = pl.getDBManager().getPlaylist(getIntent().getIntExtra(EXTRA_PLAYLIST_ID, -1));
        pl.setCurrentPlaylist(playlist);
        pl.RepeatPlaylist = playlist.Repeat;
        pl.loadPlaylistPresets(playlist.ID);
        pl.IsFromPlaylist = true;
        pl.IsFromListRhythms = false;
        pl.IsExpandedRhythmFragment = false;
        pl.setPlaylistActivity(this);
        pl.changeNoificationActivity(PlaylistActivity.class);
        pl.mCurrentCheckedPositionInPlaylist = -1;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(playlist.Name);

        listViewPlaylist = (ListView) findViewById(R.id.listViewPlaylist);
        listViewPlaylist.setEmptyView(findViewById(R.id.textViewPlaylistEmpty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, entries);
        listViewPlaylist.setAdapter(adapter);
        listViewPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(position);
            }
        });
        fillEntries();
        // RhythmFragment needs a current rhythm from this playlist.
        if (!pl.getPlaylistPresets().isEmpty())
            selectEntry(0);

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                rhythmFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                rhythmFragment.onPanelStateChanged(previousState, newState);
            }
        });

        rhythmFragment = new RhythmFragment();
        Bundle args = new Bundle();
        args.putInt(Data.KEY_RHYTHMFRAGMENT_MODE, Data.RHYTHMFRAGMENT_MODE_PLAYLIST);
        rhythmFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.rhythm_fragment_container, rhythmFragment).commit();
    }

    @Override
    protected void onDestroy() {
        // A recreated activity sets these again in onCreate; playback stops only when leaving.
        if (isFinishing() && pl.IsPlay)
            pl.stop();
        pl.IsFromPlaylist = false;
        pl.changeNoificationActivity(MainActivity.class);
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
            entries.add(getString(R.string.main_playlist_entry, rhythm == null ? "" : rhythm.Name,
                    preset.Name, preset.BPM, preset.CountBeatsForPlaylist));
        }
        adapter.notifyDataSetChanged();
    }

    /** Makes entry position the current rhythm and marks it in the list. */
    private void selectEntry(int position) {
        pl.mCurrentCheckedPositionInPlaylist = position;
        pl.setCurrentRhythm(pl.createRhythmFromPreset(pl.getPlaylistPresets().get(position)));
        listViewPlaylist.setItemChecked(position, true);
    }

    private void onEntryClick(int position) {
        selectEntry(position);
        if (pl.IsPlay)
            pl.setCurrentRhythmInPlaylist(position);
        refreshRhythmFragment();
    }

    private void refreshRhythmFragment() {
        if (rhythmFragment != null && rhythmFragment.getView() != null) {
            rhythmFragment.onChangeRhythm();
            rhythmFragment.onChangeRhythmFromPlaylist();
        }
    }

    /** Player: the service moved on to entry position (its rhythm is already current). */
    public void selectItemFromPlayerService(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pl.mCurrentCheckedPositionInPlaylist = position;
                listViewPlaylist.setItemChecked(position, true);
                refreshRhythmFragment();
            }
        });
    }

    /** Player: the playlist has ended. */
    public void updateUIAfterFinishPlaylist() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pl.IsPlay = false;
                if (rhythmFragment != null && rhythmFragment.getView() != null)
                    rhythmFragment.updateUI();
            }
        });
    }

    // ---------------------------------------------------------------- RhythmFragment callbacks

    @Override
    public void onFinishCreateViewRhythmFragment() {
        slidingLayout.setPanelState(pl.IsExpandedRhythmFragment
                ? SlidingUpPanelLayout.PanelState.EXPANDED : SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onPlayPausePlaylist() {
        if (pl.IsPlay) {
            pl.stop();
        } else {
            ArrayList<Preset> presets = pl.getPlaylistPresets();
            if (presets.isEmpty())
                return;
            pl.IsPlay = true;
            pl.playPlaylist(presets, Math.max(0, pl.mCurrentCheckedPositionInPlaylist));
        }
    }

    @Override
    public void setPanelSlideState(SlidingUpPanelLayout.PanelState panelState) {
        slidingLayout.setPanelState(panelState);
    }

    @Override
    public void setPanelSlideTouchEnabled(boolean IsEnabled) {
        slidingLayout.setTouchEnabled(IsEnabled);
    }
}

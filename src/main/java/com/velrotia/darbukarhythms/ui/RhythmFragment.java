/*
 * Shows the shared Player's current rhythm and lets the user play, stop, step between rhythms, set
 * tempo and volume, and edit notes, on a screen that a sliding-up panel opens from a small bar.
 * The outer fragment reads its mode once (rhythm list, playlist, testing or play-self), shows the
 * matching collapsed bar, and reports to its host activity through the listener interfaces
 * declared at the end. Two nested PlaceholderFragment pages, created by SectionsPagerAdapter,
 * register themselves in the Player so that refreshData and updateUI here can reach them. The
 * first page draws the whole rhythm; the second draws one line per instrument, with mute, solo and
 * pattern controls. Play state, BPM, volume, the current rhythm and the panel's expanded flag live
 * in the Player and are re-read on each refresh. Note edits in the constructor dialogs change only
 * a working string, which reaches the rhythm when the dialog's OK button is pressed.
 */
package com.velrotia.darbukarhythms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.customview.IconViewRhythm;
import com.velrotia.darbukarhythms.customview.IconViewScale;
import com.velrotia.darbukarhythms.dialog.DialogAboutInstrument;
import com.velrotia.darbukarhythms.dialog.DialogAboutRhythm;
import com.velrotia.darbukarhythms.dialog.DialogInstrumentPatterns;
import com.velrotia.darbukarhythms.dialog.DialogLegend;
import com.velrotia.darbukarhythms.dialog.DialogPlaylists;
import com.velrotia.darbukarhythms.dialog.DialogRhythmPatterns;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Constructor;
import com.velrotia.darbukarhythms.player.Instrument;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Playlist;
import com.velrotia.darbukarhythms.player.Rhythm;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Основной фрагмент приложения.Контсруктор ритмов,отображение ритма
 */
public class RhythmFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogPlaylists.MyDialogInterface {

//Параметры перехода на фрагмент

    private final String TAG_MODE = "TAG_MODE";

    /**
     * Bundle key for pl.IsExpandedRhythmFragment. It is written in onSaveInstanceState and read
     * back in onCreateView, so a recreated fragment comes back with the panel in the same open or
     * closed state.
     */
    private final String TAG_ISEXPANDED = "TAG_ISEXPANDED";

    /**
     * Bundle key under which onSaveInstanceState stores the Index of the rhythm on screen when the
     * fragment is torn down.
     */
    private final String TAG_CURRENTRHYTHMINDEX = "TAG_CURRENTRHYTHMINDEX";

    /**
     * Режим вызова фрагмента:0-RhythmActivity главный экран,1-PlaylistActivity,2-Testing,3-Playself
     */
    private int mMode = Data.RHYTHMFRAGMENT_MODE_LISTRHYTHMS;

    /**
     * Параметр указывающий на то,что текущий ритм из пресета
     */
    boolean IsPreset = false;

    public static final String ARG_ISPRESET = "ispreset";

//UI элементы

    //Sliding panel
    RelativeLayout slidingPanelCollapsed;
    /**
     * The face shown while the panel is open. onPanelSlide fades it in as slidingPanelCollapsed
     * fades out, and initializeSlidingPanels starts it at alpha 0 unless the player says the panel
     * was already open.
     */
    LinearLayout slidingPanelRhythmExpanded;

    //Основной фрагмент
    ImageView imageViewMore, imageViewSlideDown, imageViewVolume, btnPlayStop, imageViewMetronom;
    /**
     * Action-bar buttons for the previous and next rhythm. initializeSlidingPanels disables and
     * dims both when the player came from testing, and hides the neighbour names next to them.
     */
    RelativeLayout btnNext, btnPrevios;
    /**
     * textViewSlideRhythmRhythmName repeats the rhythm name on the rhythm-list bar.
     * textViewPatternName shows either the preset name or the current pattern name; refreshData
     * chooses which from the player's origin flags.
     */
    TextView textViewRhythmName, textViewRhythmSize, textViewSlideRhythmRhythmName, textViewPatternName;
    /**
     * linearLayoutPatternName opens the rhythm pattern dialog, but it is clickable only while the
     * panel is expanded, so taps on the collapsed bar never reach it.
     */
    LinearLayout linearLayoutMedia, linearLayoutPatternName;
    /**
     * Tempo label. setTextBPM writes to it and tolerates it being unbound, because seekBarBPM's
     * listener can fire while this field is still null.
     */
    TextView mTextViewBPM;
    /**
     * Names of the neighbouring rhythms beside btnPrevios and btnNext. Each refreshData takes them
     * from pl.getPreviosRhythmName and pl.getNextRhythmName, so they follow every step.
     */
    TextView txtPrevRhythmName, txtNextRhythmName;

    //SlidingPanelCollapsed
    LinearLayout slidePanelRhythmExpandedNonClick, slidePanelRhythmCollapsedNonClick, slidePanelTestingCollapsedNonClick;

    //SlidingPanel Rhythm
    ImageView btnSlideRhythmCollapsedPlayStop, btnSlideRhythmCollapsedPrevios, btnSlideRhythmCollapsedNext;
    //SlidingPanel Playlist
    ImageView btnSlidePlaylistCollapsedPlayPausePlaylist, btnSlidePlaylistCollapsedRepeatPlaylist;
    /**
     * Bound only in playlist mode. refreshData writes it only in that mode, and
     * onChangeRhythmFromPlaylist writes it unconditionally, so that method must only be called
     * when the fragment runs in playlist mode.
     */
    TextView textViewSlidePanelPlaylistRhythmName;
    //SlidingPanel Testing
    ImageView btnSlideTestingCollapsedPlayPause, btnSlideTestingCollapsedNextGame;
    /**
     * Both start hidden. updateUIFromTesting shows at most one of them, depending on
     * pl.mModeTestingShowAnswer, and a click on the rhythm name asks the host to open the panel.
     */
    TextView textViewSlidePanelTestingShowAnswer, textViewSlidePanelTestingRhythmName;

//SlidingPanel Playself

    ImageView btnSlidePlayselfCollapsedPlayStop, btnSlidePlayselfCollapsedPrevios, btnSlidePlayselfCollapsedNext;
    TextView textViewSlidePlayselfRhythmName;
    /**
     * Volume slider of the play-self bar, with a range of 0 to fMaxVolumeCoeff. Its position
     * mirrors pl.mPlayerVolume multiplied by that coefficient and rounded.
     */
    SeekBar seekBarSlidePlayselfVolume;
    /**
     * Scale between the slider's integer steps and the player's float volume: volume = progress /
     * 100. Progress 35 gives 0.35, and a volume of 0.5 shows as progress 50 after Math.round.
     */
    int fMaxVolumeCoeff = 100;
    // LinearLayout для нецикабельности на всю область
    LinearLayout llSlidePlayselfCollapsedCenter, llSlidePlayselfCollapsedRight;

//Вспомогательные переменные и интерфейсы

    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Pager holding the two PlaceholderFragment pages. mSectionsPagerAdapter supplies them through
     * the child fragment manager, and the tab strip is tied to this pager in initializeTabs.
     */
    private ViewPager mViewPager;
    /**
     * Текущий ритм
     */
    private Rhythm currentRhythm;
    /**
     * Tempo slider whose progress is BPM minus Data.BPMMIN, over a range of 0 to 100. Dragging
     * only updates the label; the player receives the new BPM when the touch ends.
     */
    SeekBar seekBarBPM;
    /**
     * Set from pl.getCurrentPlaylist only in playlist mode. updateUI and repeatPlaylist read its
     * Repeat flag only in that mode, and in every other mode it stays null.
     */
    Playlist currentPlaylist;
    /**
     * Taken from the player in onCreateView, so this fragment writes the same preferences the
     * player was initialised with, for example the "id" key after deleting a rhythm.
     */
    SharedPreferences sharedPreferences;
    /**
     * The Player singleton shared across screens. It owns the current rhythm, the play state, BPM,
     * volume and the two registered placeholder pages; this fragment re-reads them rather than
     * keeping its own copies, except currentRhythm, which refreshData renews.
     */
    private Player pl = Player.getInstance();

    //метод обратного вызова RhythmActivity:RhythmFragment создан
    private RhythmFragmentLoadCallback rhythmFragmentLoadCallback;
    //метод обратного вызова RhythmActivity:текущий ритм был изменён через sliding panel
    onChangeRhythmFromRhythmFragmentListener onChangeRhythmFromRhythmFragment;
    //метод обратного вызова PlaylistActivity:действие с воспроизведением плейлиста(PlayStop или Repeat)
    onPlayPlaylistFromRhythmFragmentListener onPlayPlaylistFromRhythmFragment;
    //методы обратного вызова TestingFragment:next,play\pause,show answer
    onChangeTestingFragmentListener onChangeTestingFragment;
    //метод обратного вызова MainActivity:изменить состояние sliding panel
    onSetSlidingPanelStateListener onSetSlidingPanelState;

    /**
     * Turns on options-menu participation for this fragment. The rhythm actions themselves are
     * offered through the popup menu built in onRhythmPopupMenu.
     */
    public RhythmFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Cross-fades the two panel faces while the host's panel is dragged. A slideOffset of 0.25
     * gives the collapsed bar alpha 0.75 and the expanded content alpha 0.25. Math.abs keeps the
     * collapsed alpha non-negative if the offset passes 1, so 1.2 gives 0.2. Before onCreateView
     * has bound the views, the null check makes this a no-op.
     */
    public void onPanelSlide(float slideOffset) {
        // 1 - полностью открыт,0-полностью закрыт
        float collapsed = 1 - slideOffset;
        float expanded = slideOffset;
        //скрываем на всё
        collapsed = Math.abs(collapsed);
        if (slidingPanelCollapsed != null) {
            slidingPanelCollapsed.setAlpha(collapsed);
            slidingPanelRhythmExpanded.setAlpha(expanded);
        }
    }


    /**
     * Only the two end states are forwarded; dragging and other intermediate states change nothing
     * here. Clickability therefore switches once, when the panel settles open or closed.
     */
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {



        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            onExpanded();

        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            onCollapsed();


        }
    }

    /**
     * Takes the host's listeners by casting the activity. A MainActivity host must supply the
     * rhythm-change, load, testing and panel-state listeners; a PlaylistActivity host must supply
     * the load, playlist and panel-state ones. A failed cast is rethrown with the activity's text.
     * With any other host, every listener field stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            Activity a = (Activity) context;
            try {
                onChangeRhythmFromRhythmFragment = (onChangeRhythmFromRhythmFragmentListener) a;
                rhythmFragmentLoadCallback = (RhythmFragmentLoadCallback) a;
                onChangeTestingFragment = (onChangeTestingFragmentListener) a;
                onSetSlidingPanelState = (onSetSlidingPanelStateListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement onSomeEventListener");
            }
        }

        if (context instanceof PlaylistActivity) {
            Activity a = (Activity) context;
            try {
                rhythmFragmentLoadCallback = (RhythmFragmentLoadCallback) a;
                onPlayPlaylistFromRhythmFragment = (onPlayPlaylistFromRhythmFragmentListener) a;
                onSetSlidingPanelState = (onSetSlidingPanelStateListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement onSomeEventListener");
            }
        }

    }


    /**
     * Stores the mode, the expanded flag and the shown rhythm's index; onCreateView reads the
     * first two back after recreation. currentRhythm must be set by now. When onCreateView left it
     * null, refreshData, run from onResume, fills it.
     */
    @Override public void onSaveInstanceState(Bundle Instate) {
        super.onSaveInstanceState(Instate);
        Instate.putInt(TAG_MODE, mMode);
        Instate.putBoolean(TAG_ISEXPANDED, pl.IsExpandedRhythmFragment);
        Instate.putInt(TAG_CURRENTRHYTHMINDEX, currentRhythm.Index);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the view in a fixed order: player, mode, data, tabs, play button, rhythm-info views,
     * sliding panels, then texts. initializeSlidingPanels reads mMode and may call onExpanded,
     * which touches linearLayoutPatternName. The texts at the end use views bound inside
     * initializeSlidingPanels. The steps therefore cannot be reordered freely.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rhythm, container, false);
        this.pl = Player.getInstance();
        {
            // The singleton can exist without its data. init gives it the application context and
            // the activity's private preferences before any getter below runs.
            if (pl.isNull())
                pl.init(getActivity().getApplicationContext(), getActivity().getPreferences(Context.MODE_PRIVATE));
        }
        //получаем режим вызова фрагмента 1 раз при создании this
        {
            // The mode is read only once. After recreation it comes from the saved state;
            // otherwise it comes from the arguments under KEY_RHYTHMFRAGMENT_MODE, with the rhythm
            // list as default. Without saved state, getArguments must not return null.
            if (savedInstanceState != null) {
                mMode = savedInstanceState.getInt(TAG_MODE);
                // Restoring the expanded flag before initializeSlidingPanels runs lets that method
                // reopen the panel look straight away.
                pl.IsExpandedRhythmFragment = savedInstanceState.getBoolean(TAG_ISEXPANDED);
            } else mMode = getArguments().getInt("KEY_RHYTHMFRAGMENT_MODE", Data.RHYTHMFRAGMENT_MODE_LISTRHYTHMS);
        }
        {
            sharedPreferences = pl.sharedPreferences;
            // Remembered so that onDestroy clears pl.IsFromPreset only if it was set when this
            // fragment was created.
            IsPreset = pl.IsFromPreset;
            currentRhythm = pl.getCurrentRhythm();
            // With no current rhythm, the player is pointed at the first available menu rhythm,
            // but this field stays null. The text-filling block below is then skipped, and
            // refreshData in onResume later reads the rhythm from the player.
            if (currentRhythm == null) {
                pl.setCurrentRhythm(pl.getRhythm(pl.getMenuRhythmsArray()[pl.findFirstAvailableRhythm()]));
            }
            // Only playlist mode has a playlist. updateUI and repeatPlaylist rely on
            // currentPlaylist being set whenever mMode is playlist.
            if (mMode == Data.RHYTHMFRAGMENT_MODE_PLAYLIST) {
                currentPlaylist = pl.getCurrentPlaylist();
            }
        }
        //создаем табы
        {
            initializeTabs(rootView);
        }

        //Override player buttons
        {
            //Play\stop
            btnPlayStop = (ImageView) rootView.findViewById(R.id.btnPlayStop);
            // The icon is chosen from pl.IsPlay, so a recreated view shows the real play state
            // instead of the layout's default icon.
            btnPlayStop.setOnClickListener(this);
            //Play\stop
            if (pl.IsPlay)
                btnPlayStop.setImageResource(R.drawable.ic_pause_vector);
            else
                btnPlayStop.setImageResource(R.drawable.ic_play_vector);
        }

        //initialize rhythminfo container
        {
            textViewRhythmName = (TextView) rootView.findViewById(R.id.textViewRhythmName);
            // Tapping the name opens the rhythm description; showDescriptionDialog ignores the tap
            // for constructor rhythms.
            textViewRhythmName.setOnClickListener(this);

            textViewSlideRhythmRhythmName = (TextView) rootView.findViewById(R.id.textViewSlideRhythmRhythmName);

            linearLayoutPatternName = (LinearLayout) rootView.findViewById(R.id.linearLayoutPatternName);
            // Starts unclickable. setSlideRhythmExpandedClick turns it on only while the panel is
            // open, so it cannot catch taps through the collapsed bar.
            linearLayoutPatternName.setOnClickListener(this);
            linearLayoutPatternName.setClickable(false);

            textViewRhythmSize = (TextView) rootView.findViewById(R.id.textViewRhythmSize);

            textViewPatternName = (TextView) rootView.findViewById(R.id.textViewPatternName);
        }

        //initialize sliding panels
        {
            // Must run after linearLayoutPatternName is bound, since it may call onExpanded, and
            // before the texts below, which use txtPrevRhythmName and txtNextRhythmName bound
            // inside it.
            initializeSlidingPanels(rootView);
        }

        linearLayoutMedia = (LinearLayout) rootView.findViewById(R.id.linearLayoutMedia);
        //Заполняем данные
        if (currentRhythm != null) {
            textViewRhythmName.setText(currentRhythm.Name);
            textViewSlideRhythmRhythmName.setText(currentRhythm.Name);
            txtPrevRhythmName.setText(pl.getPreviosRhythmName());
            txtNextRhythmName.setText(pl.getNextRhythmName());
            updateUI();
        }

        {
            // The host learns the view is ready only after every field above is bound, so its
            // callback may call straight back into this fragment. A host that supplied no such
            // listener is skipped.
            if (rhythmFragmentLoadCallback != null)
                rhythmFragmentLoadCallback.onFinishCreateViewRhythmFragment();
        }

        return rootView;
    }

    /**
     * The child fragment manager nests the two pages in this fragment, so they are kept and
     * destroyed with it. setupWithViewPager takes the tab titles from getPageTitle.
     */
    private void initializeTabs(View rootView) {
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPagerRhythmFragment);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayoutRhythmFragment);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Binds the buttons of all four collapsed bars whatever the mode, then hides the three bars
     * that do not belong to mMode. This lets onExpanded, onCollapsed and updateUIFromTesting reach
     * their buttons. mMode must be one of the four modes; otherwise slidingPanelCollapsed is never
     * assigned before it is used.
     */
    private void initializeSlidingPanels(View rootView) {
        slidingPanelRhythmExpanded = (LinearLayout) rootView.findViewById(R.id.linearLayoutSlidePanelRhythmExpanded);

        //sliding panel
        slidingPanelRhythmExpanded.setAlpha(0);

        //Определяем какую панель отобразить в случае mode

        switch (mMode) {
            // Rhythm-list mode keeps the bar with play, previous and next and hides the playlist,
            // testing and play-self bars.
            case Data.RHYTHMFRAGMENT_MODE_LISTRHYTHMS:
                slidingPanelCollapsed = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelRhythmCollapsed);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelPlaylistCollapsed)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelTestingCollapsed)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelPlayselfCollapsed)).setVisibility(View.GONE);
                break;
            // Playlist mode also binds the bar's rhythm-name text. It is the one view here that is
            // bound for a single mode only.
            case Data.RHYTHMFRAGMENT_MODE_PLAYLIST:
                slidingPanelCollapsed = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelPlaylistCollapsed);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelRhythmCollapsed)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelTestingCollapsed)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelPlayselfCollapsed)).setVisibility(View.GONE);
                //название ритма на панели плейлиста
                textViewSlidePanelPlaylistRhythmName = (TextView) rootView.findViewById(R.id.textViewSlidePanelPlaylistRhythmName);
                break;
            // Testing mode keeps the bar with play/pause, next game, show answer and the hidden
            // rhythm name.
            case Data.RHYTHMFRAGMENT_MODE_TESTING:
                slidingPanelCollapsed = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelTestingCollapsed);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelPlaylistCollapsed)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelRhythmCollapsed)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelPlayselfCollapsed)).setVisibility(View.GONE);
                break;
            // Play-self mode keeps the bar with play, previous, next and the volume controls.
            case Data.RHYTHMFRAGMENT_MODE_PLAYSELF:
                slidingPanelCollapsed = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelPlayselfCollapsed);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelRhythmCollapsed)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelPlaylistCollapsed)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.relativeLayoutSlidePanelTestingCollapsed)).setVisibility(View.GONE);
                break;
        }
        // Shown explicitly whatever its visibility in the layout. From here on, its alpha is
        // driven by onPanelSlide and by the expanded-state block at the end of this method.
        slidingPanelCollapsed.setVisibility(View.VISIBLE);

        //collapsed sliding panel
        imageViewMore = (ImageView) rootView.findViewById(R.id.imageViewMore);
        imageViewMore.setOnClickListener(this);
        // The more and slide-down buttons sit on the expanded face, so they start unclickable and
        // only onExpanded turns them on.
        imageViewMore.setClickable(false);

        imageViewSlideDown = (ImageView) rootView.findViewById(R.id.imageViewSlideDown);
        imageViewSlideDown.setOnClickListener(this);
        imageViewSlideDown.setClickable(false);

        //SlidingPanel Rhythm
        btnSlideRhythmCollapsedPlayStop = (ImageView) rootView.findViewById(R.id.btnSlideRhythmCollapsedPlayStop);
        btnSlideRhythmCollapsedPlayStop.setOnClickListener(this);
        // Same play-state check as the main button, so the collapsed bar agrees with it after
        // recreation.
        if (pl.IsPlay)
            btnSlideRhythmCollapsedPlayStop.setImageResource(R.drawable.ic_pause_vector);
        else
            btnSlideRhythmCollapsedPlayStop.setImageResource(R.drawable.ic_play_vector);

        btnSlideRhythmCollapsedPrevios = (ImageView) rootView.findViewById(R.id.btnSlideRhythmCollapsedPrevios);
        btnSlideRhythmCollapsedPrevios.setOnClickListener(this);
        btnSlideRhythmCollapsedNext = (ImageView) rootView.findViewById(R.id.btnSlideRhythmCollapsedNext);
        btnSlideRhythmCollapsedNext.setOnClickListener(this);

        // The same linearLayoutMedia is switched by setSlideRhythmExpandedClick as part of the
        // expanded face. slidePanelRhythmCollapsedNonClick belongs to the collapsed rhythm bar and
        // follows the collapsed state.
        slidePanelRhythmExpandedNonClick = (LinearLayout) rootView.findViewById(R.id.linearLayoutMedia);
        slidePanelRhythmCollapsedNonClick = (LinearLayout) rootView.findViewById(R.id.slidePanelRhythmCollapsedNonClick);

        //SlidingPanel Playlist
        btnSlidePlaylistCollapsedPlayPausePlaylist = (ImageView) rootView.findViewById(R.id.btnSlidePlaylistCollapsedPlayPausePlaylist);
        btnSlidePlaylistCollapsedPlayPausePlaylist.setOnClickListener(this);
        btnSlidePlaylistCollapsedRepeatPlaylist = (ImageView) rootView.findViewById(R.id.btnSlidePlaylistCollapsedRepeatPlaylist);
        btnSlidePlaylistCollapsedRepeatPlaylist.setOnClickListener(this);
        // White colour filter on the repeat icon. updateUI marks repeat on or off through the
        // button's alpha, not its colour.
        btnSlidePlaylistCollapsedRepeatPlaylist.setColorFilter(0xffffffff);

        //SlidingPanel Testing
        btnSlideTestingCollapsedPlayPause = (ImageView) rootView.findViewById(R.id.btnSlideTestingCollapsedPlayPause);
        btnSlideTestingCollapsedPlayPause.setOnClickListener(this);
        btnSlideTestingCollapsedNextGame = (ImageView) rootView.findViewById(R.id.btnSlideTestingCollapsedNextGame);
        btnSlideTestingCollapsedNextGame.setOnClickListener(this);
        slidePanelTestingCollapsedNonClick = (LinearLayout) rootView.findViewById(R.id.slidePanelTestingCollapsedNonClick);
        // The testing bar's non-click area gets this listener too. onClick has no case for its id,
        // so a tap there is taken in and does nothing; its clickability follows the panel state.
        slidePanelTestingCollapsedNonClick.setOnClickListener(this);
        textViewSlidePanelTestingShowAnswer = (TextView) rootView.findViewById(R.id.textViewSlidePanelTestingShowAnswer);
        textViewSlidePanelTestingShowAnswer.setOnClickListener(this);
        // Both testing texts start hidden; updateUIFromTesting decides which of them, if any,
        // becomes visible.
        textViewSlidePanelTestingShowAnswer.setVisibility(View.GONE);
        textViewSlidePanelTestingRhythmName = (TextView) rootView.findViewById(R.id.textViewSlidePanelTestingRhythmName);
        textViewSlidePanelTestingRhythmName.setOnClickListener(this);
        textViewSlidePanelTestingRhythmName.setVisibility(View.GONE);

        //SlidingPanel Playself
        textViewSlidePlayselfRhythmName = (TextView) rootView.findViewById(R.id.textViewSlidePlayselfRhythmName);

        btnSlidePlayselfCollapsedPlayStop = (ImageView) rootView.findViewById(R.id.btnSlidePlayselfCollapsedPlayStop);
        btnSlidePlayselfCollapsedPlayStop.setOnClickListener(this);

        btnSlidePlayselfCollapsedPrevios = (ImageView) rootView.findViewById(R.id.btnSlidePlayselfCollapsedPrevios);
        btnSlidePlayselfCollapsedPrevios.setOnClickListener(this);

        btnSlidePlayselfCollapsedNext = (ImageView) rootView.findViewById(R.id.btnSlidePlayselfCollapsedNext);
        btnSlidePlayselfCollapsedNext.setOnClickListener(this);

        imageViewVolume = (ImageView) rootView.findViewById(R.id.imageViewVolume);
        imageViewVolume.setOnClickListener(this);

        seekBarSlidePlayselfVolume = (SeekBar) rootView.findViewById(R.id.seekBarSlidePlayselfVolume);
        seekBarSlidePlayselfVolume.setOnSeekBarChangeListener(this);
        // The padding comes from a dimension resource and replaces the slider's left and right
        // padding; top and bottom are set to 0.
        int padding = (int)getResources().getDimension(R.dimen.playself_seekbarvolume_padding);
        seekBarSlidePlayselfVolume.setPadding(padding,0, padding, 0);
        seekBarSlidePlayselfVolume.setMax(fMaxVolumeCoeff);
        // The slider position mirrors the player volume, for example a volume of 0.8 becomes
        // progress 80.
        seekBarSlidePlayselfVolume.setProgress(Math.round(pl.mPlayerVolume * fMaxVolumeCoeff));

        llSlidePlayselfCollapsedCenter = (LinearLayout) rootView.findViewById(R.id.llSlidePlayselfCollapsedCenter);
        llSlidePlayselfCollapsedRight = (LinearLayout) rootView.findViewById(R.id.llSlidePlayselfCollapsedRight);



        //Обработчики Actionbar
        //actionbar
        btnNext = (RelativeLayout) rootView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        btnPrevios = (RelativeLayout) rootView.findViewById(R.id.btnPrevios);
        btnPrevios.setOnClickListener(this);
        txtPrevRhythmName = (TextView) rootView.findViewById(R.id.txtPrevRhythmName);
        txtNextRhythmName = (TextView) rootView.findViewById(R.id.txtNextRhythmName);
       // When the rhythm came from testing, both action-bar arrows are disabled and dimmed to
       // Data.BUTTON_ALPHA_DISABLED and the neighbour names are hidden, so neither arrow can
       // change the rhythm.
       if (pl.IsFromTesting)
        {
            btnNext.setEnabled(false);
            btnNext.setAlpha(Data.BUTTON_ALPHA_DISABLED);
            btnPrevios.setEnabled(false);
            btnPrevios.setAlpha(Data.BUTTON_ALPHA_DISABLED);
            txtNextRhythmName.setVisibility(View.GONE);
            txtPrevRhythmName.setVisibility(View.GONE);
        }

        //BPM actionbar
        seekBarBPM = (SeekBar) rootView.findViewById(R.id.seekBarBPM);
        seekBarBPM.setOnSeekBarChangeListener(this);
        //обновляем seekBarBPM
        seekBarBPM.setMax(100);
        seekBarBPM.setProgress(pl.BPM - Data.BPMMIN);
        mTextViewBPM = (TextView) rootView.findViewById(R.id.textViewBPM);
        setTextBPM(pl.BPM);
        mTextViewBPM.setOnClickListener(this);
        imageViewMetronom = (ImageView) rootView.findViewById(R.id.imageViewMetronom);
        imageViewMetronom.setOnClickListener(this);

        //если на предыдущем пейдже был раскрыт slidingpanel и перешли на другой,то раскрываем
        if (pl.IsExpandedRhythmFragment) {
            slidingPanelCollapsed.setAlpha(0.0f);
            slidingPanelRhythmExpanded.setAlpha(1f);
            onExpanded();
        }
    }

    /**
     * Constructor rhythms have no description dialog, so the request is ignored for them. Other
     * rhythms open DialogAboutRhythm through the activity's platform fragment manager.
     */
    void showDescriptionDialog() {
        if (pl.getCurrentRhythm().inConstructor)
            return;
        DialogAboutRhythm dialog = DialogAboutRhythm.newInstance();
        dialog.show(getActivity().getFragmentManager(), "dialogaboutrhythm");
    }

    /**
     * Called by DialogPlaylists with the position the user picked. pos indexes the list freshly
     * loaded from the database, so it must be below that list's size. The toast names the current
     * rhythm and the chosen playlist.
     */
    @Override
    public void onClickEvent(int pos) {
        ArrayList<Playlist> arrayPlaylists = pl.getDBManager().getArrayPlaylists();
        Playlist selectedPlaylist = arrayPlaylists.get(pos);
//окно Всплывающее для подтверждения выбранного плейлиста
        Toast.makeText(getActivity(), getString(R.string.addedtoplaylist1) + " " + currentRhythm.getName() + " " + getString(R.string.addedtoplaylist2) + " " + selectedPlaylist.Name
                , Toast.LENGTH_SHORT).show();
        Log.d("!!!", "onClickEvent");

    }

    /**
     * Has the player put back the current rhythm's pattern, then re-reads the player's BPM into
     * the slider and label. It refreshes the texts, tabs and buttons before showing the
     * confirmation toast.
     */
    void resetRhythm() {
        pl.reloadCurrentRhythmPattern();
        //обновляем seekBarBPM
        seekBarBPM.setProgress(pl.BPM - Data.BPMMIN);
        setTextBPM(pl.BPM);

        refreshData();
        updateUI();

        Toast.makeText(getActivity(), getString(R.string.reset_rhythm_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the player's preset flag only when this fragment saw it set at creation, so a
     * fragment opened without a preset leaves the flag alone.
     */
    @Override
    public void onDestroy() {
        if (IsPreset)
            pl.IsFromPreset = false;
        Log.d("!!!", "RhythmFragment_old" + " onDestroy");
        super.onDestroy();
    }

    /**
     * Обновляет изображения на кнопках главного макета и свайп панелей
     */
    public void updateUI() {

        // Redraws states only: the play icons, the repeat alpha, the volume controls and the
        // testing next button, then the buttons of both pages. Texts are refreshData's job. Only
        // the bar of the current mode is touched, because the other bars are bound but hidden.
        Resources res = getResources();
        //текущий режим проигрывания, воспроизведение или пауза
        if (pl.IsPlay)
            btnPlayStop.setImageResource(R.drawable.ic_pause_vector);
        else
            btnPlayStop.setImageResource(R.drawable.ic_play_vector);
        //определяем режим в котором находится sliding panel и согласно ему покраску
        switch (mMode) {
            case Data.RHYTHMFRAGMENT_MODE_LISTRHYTHMS:
                if (pl.IsPlay)
                    btnSlideRhythmCollapsedPlayStop.setImageResource(R.drawable.ic_pause_vector);
                else
                    btnSlideRhythmCollapsedPlayStop.setImageResource(R.drawable.ic_play_vector);
                break;
            case Data.RHYTHMFRAGMENT_MODE_PLAYLIST:
                if (pl.IsPlay)
                    btnSlidePlaylistCollapsedPlayPausePlaylist.setImageResource(R.drawable.ic_pause_vector);
                else
                    btnSlidePlaylistCollapsedPlayPausePlaylist.setImageResource(R.drawable.ic_play_vector);

                // Repeat is shown by alpha: full when on, Data.BUTTON_ALPHA_DISABLED when off.
                // currentPlaylist is set only in playlist mode, which is the only mode that
                // reaches this case.
                if (currentPlaylist.Repeat)
                    btnSlidePlaylistCollapsedRepeatPlaylist.setAlpha(Data.BUTTON_ALPHA_ENABLED);
                else
                    btnSlidePlaylistCollapsedRepeatPlaylist.setAlpha(Data.BUTTON_ALPHA_DISABLED);
                break;
            case Data.RHYTHMFRAGMENT_MODE_TESTING:


                if (pl.IsPlay)
                    btnSlideTestingCollapsedPlayPause.setImageResource(R.drawable.ic_pause_vector);
                else
                    btnSlideTestingCollapsedPlayPause.setImageResource(R.drawable.ic_play_vector);

                // In test mode the next-game button is disabled and made INVISIBLE, which keeps
                // its space in the bar. In the other testing modes it is shown and enabled.
                if (pl.getTestingMode() == Data.TESTING_MODE_TEST) {
                    btnSlideTestingCollapsedNextGame.setVisibility(View.INVISIBLE);
                    btnSlideTestingCollapsedNextGame.setEnabled(false);

                } else {
                    btnSlideTestingCollapsedNextGame.setVisibility(View.VISIBLE);
                    btnSlideTestingCollapsedNextGame.setEnabled(true);

                }
                break;
            case Data.RHYTHMFRAGMENT_MODE_PLAYSELF:
                if (pl.IsPlay)
                    btnSlidePlayselfCollapsedPlayStop.setImageResource(R.drawable.ic_pause_vector);
                else
                    btnSlidePlayselfCollapsedPlayStop.setImageResource(R.drawable.ic_play_vector);

                // Also resets the volume slider and the speaker icon from pl.mPlayerVolume, so a
                // volume changed elsewhere shows here. A volume of 0 gives the off icon; anything
                // above it gives the on icon.
                seekBarSlidePlayselfVolume.setProgress(Math.round(pl.mPlayerVolume * fMaxVolumeCoeff));
                if (pl.mPlayerVolume > 0)
                    imageViewVolume.setImageResource(R.drawable.ic_volumeon_vector);
                else
                    imageViewVolume.setImageResource(R.drawable.ic_volumeoff_vector);
                break;
        }
        //Обновление квадратиков
        if (pl.getRhythmFragmentPlaceholderFragment(0) != null) {
            pl.getRhythmFragmentPlaceholderFragment(0).updateUI();
            pl.getRhythmFragmentPlaceholderFragment(1).updateUI();
        }
    }


    /**
     * Flips playback: the player stops or plays first, and then the shared IsPlay flag is set to
     * match. updateUI then redraws every play icon from that flag.
     */
    public void PlayStop() {
        if (pl.IsPlay) {
            pl.stop();
            pl.IsPlay = false;
        } else {
            pl.play();
            pl.IsPlay = true;
        }
        updateUI();
    }

    @Override
    public void onClick(View v) {
        Log.d("!!!", "onClick");
        // Cases end with either break or return; nothing follows the switch, so the two behave the
        // same.
        switch (v.getId()) {
            case R.id.btnSlideRhythmCollapsedPlayStop: {
                Log.d("!!!!!", "onClick btnSlideRhythmCollapsedPlayStop");
                PlayStop();
                break;
            }
            case R.id.btnSlideRhythmCollapsedNext: {
                // Unlike the action-bar and play-self arrows, the collapsed rhythm bar's arrows
                // also send the change notice below. The notice goes out even when the player
                // refused the step.
                nextRhythm();
                //вызываем метод обратного вызова MainActivity для уведомления MainActivity --> RhythmPagerListFragment
                onChangeRhythmFromRhythmFragment.onChangeRhythmFromRhythmFragment();
                break;
            }
            case R.id.btnSlideRhythmCollapsedPrevios: {

                previosRhythm();
                //вызываем метод обратного вызова MainActivity для уведомления MainActivity --> RhythmPagerListFragment
                onChangeRhythmFromRhythmFragment.onChangeRhythmFromRhythmFragment();

                break;
            }


            case R.id.btnSlideTestingCollapsedPlayPause:
                playPauseTesting();
                break;

            case R.id.btnSlideTestingCollapsedNextGame:
                //вызываем метод обратного вызова TestingActivity для уведомления TestingActivity --> TestingPlaceholderFragment
                onChangeTestingFragment.onNextGameRhythm();
                // The refresh runs after the host's callback, so the texts and buttons are read
                // only after the host has acted on the next-game request.
                refreshData();
                //обновление кнопки play\pause
                updateUI();
                updateUIFromTesting();
                break;
            case R.id.textViewSlidePanelTestingRhythmName:
                // Redraws the testing bar before asking the host to open the panel. This text is
                // visible only in the show-rhythm state, which is also the only state where
                // updateUIFromTesting allows dragging the panel.
                updateUIFromTesting();
                onSetSlidingPanelState.setPanelSlideState(SlidingUpPanelLayout.PanelState.EXPANDED);
                break;
            case R.id.textViewSlidePanelTestingShowAnswer:
                // The host handles the request first, so updateUIFromTesting reads
                // pl.mModeTestingShowAnswer afterwards to choose which text to show.
                onChangeTestingFragment.onShowAnswer();
                updateUIFromTesting();
                break;
            case R.id.btnSlidePlaylistCollapsedRepeatPlaylist:
                repeatPlaylist();
                return;
//вызываем метод обратного вызова PlaylistActivity для уведомления PlaylistActivity --> PlaylistPlaceholderFragment

            case R.id.btnSlidePlaylistCollapsedPlayPausePlaylist:
                playPausePlaylist();
                break;
            case R.id.btnSlidePlayselfCollapsedPlayStop:
                Log.d("!!!!!", "onClick btnSlidePlayselfCollapsedPlayStop");
                {
                    PlayStop();
                    break;
                }

            case R.id.btnSlidePlayselfCollapsedNext: {
                nextRhythm();
                break;
            }
            case R.id.btnSlidePlayselfCollapsedPrevios: {
                previosRhythm();
                break;
            }
            case R.id.imageViewVolume: {
                // The speaker toggles between 0 and full volume 1, not back to the last slider
                // level, and the slider jumps to 0 or 100 to match. changeVolumeFromPlayself is
                // called only while playback runs.
                if (pl.mPlayerVolume > 0) {
                    pl.mPlayerVolume = 0;
                    imageViewVolume.setImageResource(R.drawable.ic_volumeoff_vector);
                    seekBarSlidePlayselfVolume.setProgress(0);
                } else {
                    pl.mPlayerVolume = 1;
                    imageViewVolume.setImageResource(R.drawable.ic_volumeon_vector);
                    seekBarSlidePlayselfVolume.setProgress(fMaxVolumeCoeff);
                }
                if (pl.IsPlay)
                    pl.changeVolumeFromPlayself();
                break;
            }
            //sliding panel
            case R.id.imageViewSlideDown: {
                slideDown();
                return;
            }
            case R.id.imageViewMore: {

                onRhythmPopupMenu();
                return;
            }
            case R.id.textViewRhythmName: {
                showDescriptionDialog();
                return;
            }

            //вызываем диалог RhythmPatterns
            case R.id.linearLayoutPatternName:
                openRhythmPatterns();
                return;
            //bpm
            case R.id.textViewBPM: {
                // The BPM label and the metronome icon both open the same number-picker dialog.
                showDialogEditBPM();
                break;
            }
            case R.id.imageViewMetronom: {
                showDialogEditBPM();
                break;
            }

            //actionbar

            case R.id.btnPrevios:
                previosRhythm();
                break;
            case R.id.btnNext:
                nextRhythm();
                return;
            case R.id.btnPlayStop:
                PlayStop();
                return;

        }
    }

    /**
     * Hands play/pause to the testing host, then redraws from pl.IsPlay. The host must have
     * changed the player state by the time it returns for the icons to be right.
     */
    private void playPauseTesting() {

        //вызываем метод обратного вызова TestingActivity для уведомления TestingActivity --> TestingPlaceholderFragment
        onChangeTestingFragment.onPlayPauseTesting();
        //обновление кнопки play\pause
        updateUI();
        updateUIFromTesting();
    }

    /**
     * Playlist play/pause is left to the PlaylistActivity host; the icon is redrawn from pl.IsPlay
     * afterwards.
     */
    private void playPausePlaylist() {
        //вызываем метод обратного вызова PlaylistActivity для уведомления PlaylistActivity --> PlaylistPlaceholderFragment
        onPlayPlaylistFromRhythmFragment.onPlayPausePlaylist();
        //обновление кнопки play\pause
        updateUI();
    }

    /**
     * Flips the playlist's Repeat flag, copies it to pl.RepeatPlaylist, saves the playlist to the
     * database and redraws the repeat alpha. A toast appears only when repeat is turned on.
     */
    private void repeatPlaylist() {
        //заменяем repeat
        if (currentPlaylist.Repeat) {
            currentPlaylist.Repeat = false;
        } else {
            currentPlaylist.Repeat = true;
            Toast.makeText(getActivity(), getResources().getString(R.string.repeat), Toast.LENGTH_SHORT).show();
        }
        //устанавливаем repeat плееру
        pl.RepeatPlaylist = currentPlaylist.Repeat;
        //обновляем плейлист в бд
        UpdatePlaylistDB();
        updateUI();
    }

    /**
     * Writes the whole currentPlaylist back through the player's database manager. It needs
     * playlist mode, where currentPlaylist is set.
     */
    void UpdatePlaylistDB() {
        pl.getDBManager().updatePlaylist(currentPlaylist);
    }

    /**
     * Asks the host to collapse its sliding panel.
     */
    private void slideDown() {
        {
            onSetSlidingPanelState.setPanelSlideState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Builds the menu on each call. A constructor rhythm gets notes legend, reset, add to
     * playlist, save preset and delete, but only when pl.getIsAvialableConstructor is true;
     * otherwise it gets no items. A stock rhythm gets its description first, then the same items
     * without delete. The order values 100 to 500 fix the display order.
     */
    private void onRhythmPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), imageViewMore);
        if (currentRhythm.inConstructor) {
            if (pl.getIsAvialableConstructor()) {
                popupMenu.getMenu().add(1, R.id.action_rhythm_notes_description, 100, getResources().getString(R.string.action_descriptionnotes));
                popupMenu.getMenu().add(1, R.id.action_set_default, 200, getResources().getString(R.string.action_reset));
                popupMenu.getMenu().add(1, R.id.action_addtoplaylist, 300, getResources().getString(R.string.action_addtoplaylist));
                popupMenu.getMenu().add(1, R.id.action_save_preset, 400, getResources().getString(R.string.action_save_preset));
                popupMenu.getMenu().add(1, R.id.action_delete_rhythm, 500, getResources().getString(R.string.constructor_delete));
            }
        } else {
            popupMenu.getMenu().add(1, R.id.action_descriptionrhythm, 100, getResources().getString(R.string.action_descriptionrhythm) + " " + currentRhythm.Name);
            popupMenu.getMenu().add(1, R.id.action_rhythm_notes_description, 200, getResources().getString(R.string.action_descriptionnotes));
            popupMenu.getMenu().add(1, R.id.action_set_default, 300, getResources().getString(R.string.action_reset));
            popupMenu.getMenu().add(1, R.id.action_addtoplaylist, 400, getResources().getString(R.string.action_addtoplaylist));
            popupMenu.getMenu().add(1, R.id.action_save_preset, 500, getResources().getString(R.string.action_save_preset));
        }
        // Each action is dispatched by item id. The return value only tells PopupMenu whether the
        // click was consumed.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_addtoplaylist:
                        // DialogPlaylists gets this fragment as its listener, so the chosen
                        // playlist comes back through onClickEvent.
                        DialogPlaylists dialog = DialogPlaylists.newInstance(RhythmFragment.this);
                        dialog.show(getActivity().getFragmentManager(), null);
                        return true;

                    case R.id.action_rhythm_notes_description:
                        openLegend(Data.LEGENDMAIN);
                        break;
                    case R.id.action_descriptionrhythm: {
                        showDescriptionDialog();
                        break;
                    }
                    case R.id.action_set_default:
                        resetRhythm();
                        return true;
                    case R.id.action_save_preset:
                        showDialogSavePreset();
                        return true;

                    case R.id.action_delete_rhythm: {
                        // Playback stops before the confirmation appears, and it is not restarted
                        // if the user cancels.
                        if (pl.IsPlay)
                            pl.stop();
                        // The message is HTML from a string resource, rendered by Html.fromHtml.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                        alertDialog.setCancelable(true);
                        alertDialog.setMessage(Html.fromHtml(getResources().getString(R.string.delete_rhythm_alert)));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteRhythm();

                            }
                        });
                        alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = alertDialog.create();
                        // AlertDialog has no buttons until it is shown, so their colour and bold
                        // type are set in the show listener rather than on the builder.
                        alert.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                AlertDialog d = (AlertDialog) dialogInterface;
                                Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                                positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                                positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                                positiveButton.invalidate();
                                Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                                negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                                negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                                negativeButton.invalidate();
                            }
                        });
                        alert.show();

                        break;
                    }
                    case R.id.action_save_rhythm: {
                        if (pl.IsPlay)
                            pl.stop();

                        Constructor c = new Constructor(getContext(), pl.getDBManager());
                        c.newRhythm = currentRhythm;
                        c.saveRhythm();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("id", currentRhythm.Index);
                        editor.commit();

                        getActivity().onBackPressed();
                        break;

                    }
                }
                return false;
            }
        });
        //отображаем всплывающее меню
        popupMenu.show();
    }

    /**
     * Deletes the current rhythm through a Constructor, moves the player to the first available
     * rhythm, redraws, saves that rhythm's index under "id" and leaves the screen. refreshData
     * runs before the preference write, so currentRhythm already holds the new rhythm and its
     * index, not the deleted one's, is stored.
     */
    public void deleteRhythm() {
        Constructor c = new Constructor(getContext(), pl.getDBManager());
        c.newRhythm = currentRhythm;
        c.deleteRhythm();
        //прогружаем 1 ритм
        pl.setCurrentRhythm(pl.getRhythm(pl.getMenuRhythmsArray()[pl.findFirstAvailableRhythm()]));
        textViewSlideRhythmRhythmName.setText(pl.getCurrentRhythm().Name);
        refreshData();
        updateUI();
        SharedPreferences.Editor editor = pl.sharedPreferences.edit();
        editor.putInt("id", currentRhythm.Index);
        editor.commit();
        // The rhythm list keeps the menu it was given: it takes the one without the deleted rhythm.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).refreshRhythmList();
        getActivity().onBackPressed();
    }


    /**
     * The main line, Data.LEGENDMAIN, gets a fixed title. Any other value must be a valid
     * instrument index of the current rhythm, and that instrument's name becomes the title.
     */
    public void openLegend(int instrumentIndex) {
        String instrumentName = instrumentIndex == Data.LEGENDMAIN ? getResources().getString(R.string.dialog_legend_mainrhytm) : pl.getCurrentRhythm().getInstrument(instrumentIndex).GetName();
        DialogLegend dialog = DialogLegend.newInstance(instrumentName, instrumentIndex, pl.getNotesMode());
        dialog.show(getActivity().getFragmentManager(), "dialoglegend");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only the label follows the slider, for user and programmatic changes alike; the player's BPM
     * changes in onStopTrackingTouch. For example, progress 60 shows BPMMIN + 60.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBarBPM)
            setTextBPM(seekBar.getProgress() + Data.BPMMIN);
    }

    /**
     * Commits a slider when the user's touch ends; programmatic setProgress calls never reach
     * here. The BPM slider sets pl.setBpm(progress + BPMMIN). On the volume slider, progress / 100
     * becomes the player volume (35 gives 0.35), pushed to audio only while playing, and the
     * speaker icon switches to off at exactly 0.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int bpm;
        switch (seekBar.getId()) {
            case R.id.seekBarBPM: {

                bpm = seekBar.getProgress() + Data.BPMMIN;
                Log.d("!!!", String.valueOf(bpm));
                pl.setBpm(bpm);
                setTextBPM(bpm);
                break;
            }
            case R.id.seekBarSlidePlayselfVolume: {
                pl.mPlayerVolume = (float) seekBarSlidePlayselfVolume.getProgress() / fMaxVolumeCoeff;
                if (pl.IsPlay)
                    pl.changeVolumeFromPlayself();
                if (pl.mPlayerVolume > 0)
                    imageViewVolume.setImageResource(R.drawable.ic_volumeon_vector);

                else
                    imageViewVolume.setImageResource(R.drawable.ic_volumeoff_vector);
                break;
            }
        }
    }

    private void setTextBPM(int bpm) {
        if (mTextViewBPM != null)
            mTextViewBPM.setText(String.valueOf(bpm));
    }

    /**
     * Resuming re-reads everything from the player. This picks up changes made by other screens
     * while this one was paused, and covers the case where onCreateView found no rhythm.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshData();

        updateUI();
    }

    /**
     * Re-reads currentRhythm from the player and rewrites every text: names, neighbours, BPM, the
     * current mode's bar, size and pattern name. It then asks both pages to reload their icons.
     * Icon states are left to updateUI, which callers run next.
     */
    private void refreshData() {

        //Обновляем главный ритм
        currentRhythm = pl.getCurrentRhythm();
        textViewRhythmName.setText(currentRhythm.Name);
        txtPrevRhythmName.setText(pl.getPreviosRhythmName());
        txtNextRhythmName.setText(pl.getNextRhythmName());

        //обновляем всё что находится в slidingPanel
        {
            //Обновляем бпм и название ритма
            textViewSlideRhythmRhythmName.setText(currentRhythm.Name);
            // Moving the slider fires onProgressChanged, which writes the same label, so the label
            // shows the player's BPM either way.
            seekBarBPM.setProgress(pl.BPM - Data.BPMMIN);
            setTextBPM(pl.BPM);
            switch (mMode) {
                case Data.RHYTHMFRAGMENT_MODE_PLAYLIST:
                    textViewSlidePanelPlaylistRhythmName.setText(currentRhythm.Name);
                    break;
                case Data.RHYTHMFRAGMENT_MODE_TESTING:
                    textViewSlidePanelTestingRhythmName.setText(currentRhythm.Name);
                    break;
                case Data.RHYTHMFRAGMENT_MODE_PLAYSELF:
                    textViewSlidePlayselfRhythmName.setText(currentRhythm.Name);
                    break;
            }
        }

        textViewRhythmSize.setText(pl.getCurrentRhythmSizeAsString());
        // Rhythms reached from a playlist or a test show their preset's name; all others show the
        // name of the currently chosen pattern.
        if (pl.IsFromPlaylist || pl.IsFromTesting) {
            textViewPatternName.setText(currentRhythm.PresetName);
        } else {
            textViewPatternName.setText(currentRhythm.getCurrentPatternName());
        }
        //обновляем вкладки
        if (pl.getRhythmFragmentPlaceholderFragment(0) != null) {
            pl.getRhythmFragmentPlaceholderFragment(0).RefreshData();
            pl.getRhythmFragmentPlaceholderFragment(1).RefreshData();
        }
    }

    /**
     * The player decides whether the step is allowed. If it refuses, nothing is redrawn and a
     * toast with the rhythm_no_purchase text appears.
     */
    public void previosRhythm() {
        if (pl.previosRhythm()) {
            refreshData();
            updateUI();
        }

        else
          Toast.makeText(getActivity(), getString(R.string.rhythm_no_purchase), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as previosRhythm, in the other direction.
     */
    public void nextRhythm() {
        if (pl.nextRhythm()) {
            refreshData();
            updateUI();
        }
     else
          Toast.makeText(getActivity(), getString(R.string.rhythm_no_purchase), Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for a preset name in a plain EditText. On OK, pl.createPresetNew receives the text
     * exactly as typed, empty or not, and the texts are refreshed.
     */
    private void showDialogSavePreset() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle(R.string.dialog_save_preset_title);
        alertDialogBuilder.setMessage(R.string.dialog_save_preset_message);
        final EditText input = new EditText(getActivity());
        alertDialogBuilder.setView(input);

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                String presetName = input.getText().toString();
                pl.createPresetNew(presetName);
                refreshData();
                //закрываем клавиатуру
                IBinder token = input.getWindowToken();
                InputMethodManager inputManager = (InputMethodManager) getActivity().
                        getSystemService(getActivity().INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(token, 0);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        Dialog dialog = alertDialogBuilder.create();
        // Window animation and background are set on the created dialog before it is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        //обходной путь цвета диалогов,стиля и кнопки
        dialog.getWindow().setBackgroundDrawableResource(R.color.colorBackgroundDialog);
        dialog.show();
    }

    /**
     * Opens DialogRhythmPatterns with the pattern number in use under "current_pattern", through
     * the support fragment manager.
     */
    public void openRhythmPatterns() {
        //Задаём диалоги для выбора паттерна
        DialogRhythmPatterns dialog = DialogRhythmPatterns.newInstance();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // While the player's deleted-pattern flag is set, the redraw is skipped; otherwise
                // texts are refreshed before icons.
                if (!pl.mIsDeletedRhythmPatternForPlaylist) {
                    refreshData();
                    updateUI();
                }
            }
        });
        Bundle args = new Bundle();
        args.putInt("current_pattern", pl.getCurrentRhythm().getCurrentPatternNumber());
        dialog.setArguments(args);

        getActivity().getFragmentManager();
        dialog.show(getActivity().getSupportFragmentManager(), "rhythmpatternsdialog");
    }

    /**
     * Lets the user pick a tempo in a NumberPicker limited to Data.BPMMIN through Data.BPMMAX,
     * without wrap-around, starting at the current BPM. The dialog is not cancelable, so only OK
     * or Cancel closes it; OK sets the player's BPM and moves the slider and label.
     */
    private void showDialogEditBPM() {
        RelativeLayout layout = new RelativeLayout(getActivity());

        final NumberPicker aNumberPicker = new NumberPicker(getActivity());
        aNumberPicker.setWrapSelectorWheel(false);
        aNumberPicker.setMaxValue(Data.BPMMAX);
        aNumberPicker.setMinValue(Data.BPMMIN);
        aNumberPicker.setValue(pl.BPM);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams np = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        np.addRule(RelativeLayout.CENTER_HORIZONTAL);

        layout.setLayoutParams(params);
        layout.addView(aNumberPicker, np);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle(getResources().getString(R.string.playlist_bpm));

        alertDialogBuilder.setView(layout);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pl.setBpm(aNumberPicker.getValue());
                                // A tempo above BPMMIN + 100 is set in the player, but the slider
                                // stops at its maximum of 100.
                                seekBarBPM.setProgress(pl.BPM - Data.BPMMIN);
                                setTextBPM(pl.BPM);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });


        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog d = (AlertDialog) dialogInterface;
                // Background and button styling happen in the show listener, because the buttons
                // exist only once the dialog is shown.
                d.getWindow().setBackgroundDrawableResource(R.color.colorBackgroundDialog);
                Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(getResources().getColor(R.color.colorAccent));
                positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                positiveButton.invalidate();
                Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(getResources().getColor(R.color.colorAccent));
                negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                negativeButton.invalidate();
            }
        });

        alertDialog.show();
    }

    /**
     * Вызывается из onPanelStateChanged по окончании раскрытия скользящей панели
     */
    public void onExpanded() {

        // Stored in the player so a newly built RhythmFragment can restore the open look in
        // initializeSlidingPanels, and onSaveInstanceState can keep it.
        pl.IsExpandedRhythmFragment = true;

        //SlidingPanel Rhythm
        if (btnSlideRhythmCollapsedPlayStop != null) {
            setSlideRhythmCollapsedClick(false);
        }
        //SlidingPanel Playlist
        if (mMode == Data.RHYTHMFRAGMENT_MODE_PLAYLIST)
            if (btnSlidePlaylistCollapsedPlayPausePlaylist != null) {
                setSlidePlaylistCollapsedClick(false);
            }
        //SlidingPanel Testing
        if (mMode == Data.RHYTHMFRAGMENT_MODE_TESTING)
            if (btnSlideTestingCollapsedPlayPause != null) {
                setSlideTestingCollapsedClick(false);
            }
        //SlidingPanel Playself
        if (mMode == Data.RHYTHMFRAGMENT_MODE_PLAYSELF)
        {
            // The play-self views have no null check, so this branch needs initializeSlidingPanels
            // to have run.
            setSlidePlayselfCollapsedClick(false);
        }
        if (imageViewMore != null) {
            // The expanded face's more button, slide-down button, media area and pattern name
            // become clickable.
            setSlideRhythmExpandedClick(true);
        }
    }

    /**
     * Mirror of onExpanded: the flag is cleared, the current mode's collapsed controls are enabled
     * and the expanded face's controls are disabled, so taps go only to the visible face.
     */
    public void onCollapsed() {
        pl.IsExpandedRhythmFragment = false;
        //SlidingPanel Rhythm
        if (btnSlideRhythmCollapsedPlayStop != null) {
            setSlideRhythmCollapsedClick(true);
        }
        //SlidingPanel Playlist
        if (mMode == Data.RHYTHMFRAGMENT_MODE_PLAYLIST)
            if (btnSlidePlaylistCollapsedPlayPausePlaylist != null) {
                setSlidePlaylistCollapsedClick(true);
            }
        //SlidingPanel Testing
        if (mMode == Data.RHYTHMFRAGMENT_MODE_TESTING)
            if (btnSlideTestingCollapsedPlayPause != null) {
                setSlideTestingCollapsedClick(true);
            }
        //SlidingPanel Playself
        if (mMode == Data.RHYTHMFRAGMENT_MODE_PLAYSELF)
        {
            setSlidePlayselfCollapsedClick(true);
        }
        if (imageViewMore != null) {
            setSlideRhythmExpandedClick(false);
        }
    }

    /**
     * The collapsed rhythm bar's play, previous and next buttons and its non-click area switch
     * clickability together.
     */
    private void setSlideRhythmCollapsedClick(boolean IsActivate) {
        btnSlideRhythmCollapsedPlayStop.setClickable(IsActivate);
        btnSlideRhythmCollapsedPrevios.setClickable(IsActivate);
        btnSlideRhythmCollapsedNext.setClickable(IsActivate);
        slidePanelRhythmCollapsedNonClick.setClickable(IsActivate);
    }

    /**
     * The playlist bar's play/pause and repeat buttons follow the collapsed state together.
     */
    private void setSlidePlaylistCollapsedClick(boolean IsActivate) {
        btnSlidePlaylistCollapsedPlayPausePlaylist.setClickable(IsActivate);
        btnSlidePlaylistCollapsedRepeatPlaylist.setClickable(IsActivate);
    }

    /**
     * The testing bar's play/pause button and its non-click area switch together; the next-game
     * button's enabled state is left to updateUIFromTesting.
     */
    private void setSlideTestingCollapsedClick(boolean IsActivate) {
        btnSlideTestingCollapsedPlayPause.setClickable(IsActivate);
        slidePanelTestingCollapsedNonClick.setClickable(IsActivate);
    }

    private void setSlidePlayselfCollapsedClick(boolean IsActivate) {
        btnSlidePlayselfCollapsedPlayStop.setClickable(IsActivate);
        seekBarSlidePlayselfVolume.setClickable(IsActivate);
        llSlidePlayselfCollapsedCenter.setClickable(IsActivate);
        llSlidePlayselfCollapsedRight.setClickable(IsActivate);

    }

    private void setSlideRhythmExpandedClick(boolean IsActivate) {
        imageViewMore.setClickable(IsActivate);
        imageViewSlideDown.setClickable(IsActivate);
        slidePanelRhythmExpandedNonClick.setClickable(IsActivate);
        linearLayoutPatternName.setClickable(IsActivate);
    }

    /**
     * Redraws the testing bar from the player: the play icon, then the next button and the two
     * texts according to the testing mode and pl.mModeTestingShowAnswer. It also locks or unlocks
     * dragging of the host's panel: dragging is allowed only in the show-rhythm state, and locked
     * in test mode and in the hidden and show-answer states. It needs a host that supplied
     * onSetSlidingPanelState.
     */
    public void updateUIFromTesting() {
        {
            if (btnSlideTestingCollapsedPlayPause != null) {
                if (pl.IsPlay)
                    btnSlideTestingCollapsedPlayPause.setImageResource(R.drawable.ic_pause_vector);
                else
                    btnSlideTestingCollapsedPlayPause.setImageResource(R.drawable.ic_play_vector);
                if (pl.getTestingMode() == Data.TESTING_MODE_TEST) {
                    btnSlideTestingCollapsedNextGame.setVisibility(View.INVISIBLE);
                    btnSlideTestingCollapsedNextGame.setEnabled(false);
                    textViewSlidePanelTestingRhythmName.setVisibility(View.GONE);
                    textViewSlidePanelTestingShowAnswer.setVisibility(View.GONE);

                    onSetSlidingPanelState.setPanelSlideTouchEnabled(false);

                } else {
                    btnSlideTestingCollapsedNextGame.setVisibility(View.VISIBLE);
                    btnSlideTestingCollapsedNextGame.setEnabled(true);
                    switch (pl.mModeTestingShowAnswer) {
                        case Data.TESTING_BUTTONSHOWANSWER_MODE_INVISIBLE:
                            textViewSlidePanelTestingRhythmName.setVisibility(View.GONE);
                            textViewSlidePanelTestingShowAnswer.setVisibility(View.GONE);
                            onSetSlidingPanelState.setPanelSlideTouchEnabled(false);
                            break;
                        case Data.TESTING_BUTTONSHOWANSWER_MODE_ANSWER:
                            textViewSlidePanelTestingRhythmName.setVisibility(View.GONE);
                            textViewSlidePanelTestingShowAnswer.setVisibility(View.VISIBLE);
                            onSetSlidingPanelState.setPanelSlideTouchEnabled(false);
                            break;
                        case Data.TESTING_BUTTONSHOWANSWER_MODE_RHYTHM:
                            textViewSlidePanelTestingRhythmName.setVisibility(View.VISIBLE);
                            textViewSlidePanelTestingShowAnswer.setVisibility(View.GONE);
                            onSetSlidingPanelState.setPanelSlideTouchEnabled(true);
                            break;
                    }
                }
                // Runs in every state, and it also writes the player's rhythm name into the
                // testing bar's name text.
                refreshData();//обновить название ритма
            }
        }
    }

    /**
     * Entry point for a host that changed the player's rhythm: texts first, then icon states.
     */
    public void onChangeRhythm() {
        refreshData();
        updateUI();
    }

    /**
     * Updates only the playlist bar's name; that view exists only in playlist mode.
     */
    public void onChangeRhythmFromPlaylist() {
        textViewSlidePanelPlaylistRhythmName.setText(pl.getCurrentRhythm().Name);
    }

    /**
     * Serves the two pages. getItem passes position + 1, so page 0 becomes section 1 and page 1
     * section 2. Each page registers in the player at its section minus one, which makes the slot
     * index equal the page index.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.rhythmfragment_section_main);
                case 1:
                    return getResources().getString(R.string.rhythmfragment_section_byinstruments);
            }
            // Positions beyond 1 get no title; getCount keeps the pager at two pages.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


    /**
     * One pager page. Section MAIN draws the whole rhythm in one icon with large mute buttons.
     * Section BYINSTRUMENTS draws eight instrument lines with small mute buttons, solo by long
     * press and a more menu each. The page also hosts the constructor's note editor dialogs, which
     * work on the Notes field and a cursor. Instrument indexes, as bound below, are 0 darbuka, 1
     * dohola, 2 bendir, 3 riq, 4 cymbals, 5 claps, 6 voice and 7 instructor.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Working copy of the note line being edited. onNotesEdit loads it, onInstrumentNotesEdit
         * changes one character at a time, and it reaches the rhythm only through
         * onInstrumentAllNotesEdit when OK is pressed.
         */
        public String Notes;
        /**
         * Index of the note last passed to SetCurrentNoteIconRhythm; -1 until then.
         */
        int mCurrentNote = -1;
        IconViewScale iconViewScale;
        ImageView btnDarbuka, btnDohola, btnBendir, btnRiq, btnCymbals, btnClaps, btnVoice, btnInstructor;
        ImageView btnDarbukaSmall, btnDoholaSmall, btnBendirSmall, btnRiqSmall, btnCymbalsSmall, btnClapsSmall, btnVoiceSmall, btnInstructorSmall;
        /**
         * Section number from the arguments. It decides which layout, buttons and icons this page
         * binds.
         */
        int mSectionNumber = Data.RHYTHMFRAGMENT_SECTION_MAIN;
        /**Текущий ритм*/
        Rhythm currentRhythm;
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        IconViewRhythm iconViewDarbuka, iconViewDohola, iconViewBendir, iconViewRiq, iconViewCymbals, iconViewClaps, iconViewVoice, iconViewInstructor, iconViewMainRhythm;
        /**
         * Each array has one slot per instrument. A page fills only the arrays of its own section,
         * so the others keep null slots, and the code checks mSectionNumber before using them.
         */
        ImageView[] arrayButtonInstruments = new ImageView[Data.COUNTINSTRUMENTS];
        ImageView[] arrayButtonInstrumentsSmall = new ImageView[Data.COUNTINSTRUMENTS];
        IconViewRhythm[] arrayIconViewInstruments = new IconViewRhythm[Data.COUNTINSTRUMENTS];
        ImageView[] arrayInstrumentsButtonMore = new ImageView[Data.COUNTINSTRUMENTS];
        TextView txtIconNameDarbuka, txtIconNameDohola, txtIconNameBendir, txtIconNameRiq, txtIconNameCymbals, txtIconNameClaps, txtIconNameVoice, txtIconNameInstructor;
        /**
         * Edit position in Notes; -1 until an editor opens, where onNotesEdit sets it to 0. The
         * arrow buttons keep it between 0 and the line length, and onInstrumentNotesEdit clamps it
         * before writing.
         */
        public int mCurrentCursor = -1;
        /**
         * Editor target: -1 for the main line, otherwise an instrument index.
         * onInstrumentNotesEdit and the forward arrow use this field to size the line.
         */
        public int instrumentIndex = 0;
        private Player pl = Player.getInstance();


        /**
         * Passes the section through the arguments, so it survives the pager recreating the page.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;
            // Registration comes first, so RhythmFragment can reach this page as soon as the view
            // exists; the slot is the section minus one.
            mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            Player.getInstance().setRhythmFragmentPlaceholderFragment(mSectionNumber - 1, this);
            currentRhythm = pl.getCurrentRhythm();
            // The adapter passes only sections 1 and 2, which must match the two section
            // constants. Any other value leaves rootView null, and the binding below cannot use
            // it.
            switch (mSectionNumber) {
                case Data.RHYTHMFRAGMENT_SECTION_MAIN:
                    rootView = inflater.inflate(R.layout.content_rhythmtabmain, container, false);
                    break;
                case Data.RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS:
                    rootView = inflater.inflate(R.layout.content_rhythmtabbyinstruments, container, false);
                    break;
                default:
                    rootView = null;
                    break;
            }

            //initialize buttons in controller
            initializeButtonsInstruments(rootView);

            //initialize Icons

            initializeIconViewsRhythm(rootView);

            if (mSectionNumber == Data.RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS) {
                initializeRecyclerViewsInstrumentsPatterns(rootView);
            }

            // Only the main page has instrument name labels. Tapping one opens that instrument's
            // description, using the indexes listed in onClick.
            if (mSectionNumber == Data.RHYTHMFRAGMENT_SECTION_MAIN) {
                txtIconNameDarbuka = (TextView) rootView.findViewById(R.id.txtIconNameDarbuka);
                txtIconNameDarbuka.setOnClickListener(this);
                txtIconNameDohola = (TextView) rootView.findViewById(R.id.txtIconNameDohola);
                txtIconNameDohola.setOnClickListener(this);
                txtIconNameBendir = (TextView) rootView.findViewById(R.id.txtIconNameBendir);
                txtIconNameBendir.setOnClickListener(this);
                txtIconNameRiq = (TextView) rootView.findViewById(R.id.txtIconNameRiq);
                txtIconNameRiq.setOnClickListener(this);
                txtIconNameCymbals = (TextView) rootView.findViewById(R.id.txtIconNameCymbals);
                txtIconNameCymbals.setOnClickListener(this);
                txtIconNameClaps = (TextView) rootView.findViewById(R.id.txtIconNameClaps);
                txtIconNameClaps.setOnClickListener(this);
                txtIconNameVoice = (TextView) rootView.findViewById(R.id.txtIconNameVoice);
                txtIconNameVoice.setOnClickListener(this);
                txtIconNameInstructor = (TextView) rootView.findViewById(R.id.txtIconNameInstructor);
                txtIconNameInstructor.setOnClickListener(this);
            }

            // Data is reloaded first, then states, in the same order RhythmFragment uses.
            RefreshData();
            updateUI();
            return rootView;
        }

        /**
         * One handler for every page control and for the buttons inside the note editor dialogs.
         * The ids map to instrument indexes 0 to 7 in the same order for names, mute buttons,
         * icons and more buttons.
         */
        @Override
        public void onClick(View v) {
            Log.d("!!!", "onClick");
            switch (v.getId()) {
                case R.id.txtIconNameDarbuka:
                    openInstrumentDescription(0);
                    break;
                case R.id.txtIconNameDohola:
                    openInstrumentDescription(1);
                    break;
                case R.id.txtIconNameBendir:
                    openInstrumentDescription(2);
                    break;
                case R.id.txtIconNameRiq:
                    openInstrumentDescription(3);
                    break;
                case R.id.txtIconNameCymbals:
                    openInstrumentDescription(4);
                    break;
                case R.id.txtIconNameClaps:
                    openInstrumentDescription(5);
                    break;

                case R.id.txtIconNameVoice:
                    openInstrumentDescription(6);
                    break;
                case R.id.txtIconNameInstructor:
                    openInstrumentDescription(7);
                    break;
                case R.id.iconViewMainRhythm: {
                    if (currentRhythm.inConstructor) {
                        instrumentIndex = -1;
                        openInstumentPatterns(instrumentIndex);
                    }
                    break;
                }
                //muteunmute instruments
                case R.id.btnDarbukaSmall:
                    // Large (main page) and small (instrument page) mute buttons share
                    // MuteUnMuteInstrument, which picks the array by section, not by the button
                    // that was pressed.
                    MuteUnMuteInstrument(0, (ImageView) v);
                    break;

                case R.id.btnDoholaSmall:
                    MuteUnMuteInstrument(1, (ImageView) v);
                    break;

                case R.id.btnBendirSmall:
                    MuteUnMuteInstrument(2, (ImageView) v);
                    break;

                case R.id.btnRiqSmall:
                    MuteUnMuteInstrument(3, (ImageView) v);
                    break;

                case R.id.btnCymbalsSmall:
                    MuteUnMuteInstrument(4, (ImageView) v);
                    break;


                case R.id.btnClapsSmall:
                    MuteUnMuteInstrument(5, (ImageView) v);
                    break;
                case R.id.btnVoiceSmall:
                    MuteUnMuteInstrument(6, (ImageView) v);
                    break;

                case R.id.btnInstructorSmall:
                    MuteUnMuteInstrument(7, (ImageView) v);
                    break;

                case R.id.btnDarbuka:
                    MuteUnMuteInstrument(0, (ImageView) v);
                    break;

                case R.id.btnDohola:
                    MuteUnMuteInstrument(1, (ImageView) v);
                    break;

                case R.id.btnBendir:
                    MuteUnMuteInstrument(2, (ImageView) v);
                    break;

                case R.id.btnRiq:
                    MuteUnMuteInstrument(3, (ImageView) v);
                    break;

                case R.id.btnCymbals:
                    MuteUnMuteInstrument(4, (ImageView) v);
                    break;


                case R.id.btnClaps:
                    MuteUnMuteInstrument(5, (ImageView) v);
                    break;
                case R.id.btnVoice:
                    MuteUnMuteInstrument(6, (ImageView) v);
                    break;

                case R.id.btnInstructor:
                    MuteUnMuteInstrument(7, (ImageView) v);
                    break;


                //iconViewRhythm click

                case R.id.iconViewDarbuka:
                    // Tapping an instrument line opens that instrument's pattern dialog.
                    openInstumentPatterns(0);
                    break;
                case R.id.iconViewDohola:
                    openInstumentPatterns(1);
                    break;
                case R.id.iconViewBendir:
                    openInstumentPatterns(2);
                    break;
                case R.id.iconViewRiq:
                    openInstumentPatterns(3);
                    break;
                case R.id.iconViewCymbals:
                    openInstumentPatterns(4);
                    break;

                case R.id.iconViewClaps:
                    openInstumentPatterns(5);
                    break;
                case R.id.iconViewVoice:
                    openInstumentPatterns(6);
                    break;

                case R.id.iconViewInstructor:
                    openInstumentPatterns(7);
                    break;

                //опции инструментов малые кнопки

                case R.id.btnDarbukaMore:
                    // More buttons exist only on the instrument page, where their menus are
                    // anchored.
                    openInstrumentPopupMenu(0);
                    break;
                case R.id.btnDoholaMore:
                    openInstrumentPopupMenu(1);
                    break;
                case R.id.btnBendirMore:
                    openInstrumentPopupMenu(2);
                    break;
                case R.id.btnRiqMore:
                    openInstrumentPopupMenu(3);
                    break;
                case R.id.btnCymbalsMore:
                    openInstrumentPopupMenu(4);
                    break;

                case R.id.btnClapsMore:
                    openInstrumentPopupMenu(5);
                    break;
                case R.id.btnVoiceMore:
                    openInstrumentPopupMenu(6);
                    break;

                case R.id.btnInstructorMore:
                    openInstrumentPopupMenu(7);
                    break;

                //конструктор обработчики
                //кнопки
                case R.id.button_D:
                    // Editor buttons find the preview icon through the tapped button's root view,
                    // which is the open dialog's window, and write their symbol at the cursor.
                    // button_pause writes '-'. button_DEL sends '&', which onInstrumentNotesEdit
                    // turns into '-' while moving left. button_10 writes '0'.
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 'D');
                    break;
                case R.id.button_T:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 'T');
                    break;
                case R.id.button_K:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 'K');
                    break;
                case R.id.button_t:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 't');
                    break;
                case R.id.button_k:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 'k');
                    break;

                case R.id.button_B:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 'B');
                    break;
                case R.id.button_d:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 'd');
                    break;
                case R.id.button_s:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 's');
                    break;
                case R.id.button_p:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 'p');
                    break;
                case R.id.button_X:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 'X');
                    break;
                case R.id.button_i:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), 'i');
                    break;
                case R.id.button_1:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '1');
                    break;
                case R.id.button_2:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '2');
                    break;
                case R.id.button_3:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '3');
                    break;
                case R.id.button_4:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '4');
                    break;
                case R.id.button_5:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '5');
                    break;
                case R.id.button_6:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '6');
                    break;
                case R.id.button_7:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '7');
                    break;
                case R.id.button_8:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '8');
                    break;
                case R.id.button_9:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '9');
                    break;
                case R.id.button_10:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '0');
                    break;
                case R.id.button_pause:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '-');
                    break;
                case R.id.button_DEL:
                    onInstrumentNotesEdit((IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument), '&');
                    break;
                case R.id.button_preview:
                    // Back arrow: one step left, stopping at 0, which also lifts -1 to 0. The
                    // player gets this page's rhythm again, and the preview gets notDraw and the
                    // new cursor before it is redrawn.
                    if (mCurrentCursor > 0)
                        mCurrentCursor--;
                    else
                        mCurrentCursor = 0;
                    pl.setCurrentRhythm(currentRhythm);
                    IconViewRhythm icon = (IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument);
                    icon.notDraw = true;
                    icon.currentCursor = mCurrentCursor;
                    icon.invalidate();
                    break;
                case R.id.button_next:
                    // Cursor limit, as in onInstrumentNotesEdit: an instrument line has the
                    // rhythm's note count; the main line has twice the beat count for 4 (eighths)
                    // and the beat count for 8 and 16.
                    int size = 0;
                    //четвертные и восьмые равномерные
                    if (currentRhythm.mSizeNote == 4)
                        size = currentRhythm.mSizeCount * 2;
                    else if (currentRhythm.mSizeNote == 8)
                        size = currentRhythm.mSizeCount;
                    else if (currentRhythm.mSizeNote == 16)
                        size = currentRhythm.mSizeCount;
                    else
                        size = currentRhythm.CountNotes;
                    // Any instrument line replaces the main-line length with the rhythm's note
                    // count.
                    if (instrumentIndex != -1)
                        size = currentRhythm.CountNotes;
                    // The cursor goes no further than size, one past the last slot;
                    // onInstrumentNotesEdit clamps it back to size-1.
                    if (mCurrentCursor >= size)
                        mCurrentCursor -= 1;
                    // Example with a line of 8: cursor 8 steps back to 7, then returns to 8;
                    // cursor 3 becomes 4; cursor -1 is lifted to 0 and becomes 1.
                    if (mCurrentCursor < 0)
                        mCurrentCursor = 0;
                    mCurrentCursor++;
                    pl.setCurrentRhythm(currentRhythm);
                    icon = (IconViewRhythm) v.getRootView().findViewById(R.id.iconViewInstrument);
                    icon.notDraw = true;
                    icon.currentCursor = mCurrentCursor;
                    icon.invalidate();
                    break;
            }
        }

        /**
         * Writes one symbol at the cursor of Notes and moves the cursor: right after a symbol,
         * left after a delete. The main line is mSizeCount long, doubled when mSizeNote is 4; an
         * instrument line is CountNotes long. Notes must be at least that long, since positions up
         * to size - 1 are written. Example, size 8: cursor 7 with 'D' writes position 7 and moves
         * to 8; the next symbol is clamped back to 7 and overwrites it; '&' at 0 writes '-' and
         * stays at 0.
         */
        private void onInstrumentNotesEdit(IconViewRhythm icon, char symbol) {
            int size = 0;
            //четвертные и восьмые равномерные
            if (instrumentIndex == -1) {
                if (currentRhythm.mSizeNote == 4)
                    size = currentRhythm.mSizeCount * 2;
                else if (currentRhythm.mSizeNote == 8)
                    size = currentRhythm.mSizeCount;
                else if (currentRhythm.mSizeNote == 16)
                    size = currentRhythm.mSizeCount;
                else
                    size = currentRhythm.mSizeCount;
            } else
                size = currentRhythm.CountNotes;
            // Lifts the initial -1 to 0.
            if (mCurrentCursor < 0)
                mCurrentCursor++;
            if (mCurrentCursor >= size)
                mCurrentCursor = size - 1;
            StringBuilder sb = new StringBuilder(Notes);
            if (symbol == '&')
                sb.setCharAt(mCurrentCursor, '-');
            else
                sb.setCharAt(mCurrentCursor, symbol);
            if (mCurrentCursor < size && symbol != '&')
                mCurrentCursor++;
            if (mCurrentCursor > 0 && symbol == '&') {
                mCurrentCursor--;

            }
            Notes = sb.toString();
            //обновляем IconView в диалоге редактирования
            icon.setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, size, false);
            icon.currentCursor = mCurrentCursor;
            icon.setNotesForConstructorIcon(instrumentIndex, sb.toString(), pl.getNotesMode());

        }

        /**
         * Both pages are redrawn afterwards, because the player's change can touch the mute state
         * of every instrument.
         */
        void instrumentSolo(int instrument) {
            //если инструмент Solo,возвращаем состояние всем, иначе mute все инструменты кроме одного(instrument)
            pl.soloUnSolo(instrument);
            updateSectionsUI();
        }

        /**
         * A long press on either kind of mute button solos that instrument. Returning true
         * consumes the press, so the click handler does not also mute it.
         */
        @Override
        public boolean onLongClick(View v) {
            Log.d("!!!", "onLongClick");
            switch (v.getId()) {
                case R.id.btnDarbuka:
                    instrumentSolo(0);
                    return true;
                case R.id.btnDohola:
                    instrumentSolo(1);
                    return true;
                case R.id.btnBendir:
                    instrumentSolo(2);
                    return true;

                case R.id.btnRiq:
                    instrumentSolo(3);
                    return true;

                case R.id.btnCymbals:
                    instrumentSolo(4);
                    return true;

                case R.id.btnClaps:
                    instrumentSolo(5);
                    return true;

                case R.id.btnVoice:
                    instrumentSolo(6);
                    return true;

                case R.id.btnInstructor:
                    instrumentSolo(7);
                    return true;

                //small
                case R.id.btnDarbukaSmall:
                    instrumentSolo(0);
                    return true;
                case R.id.btnDoholaSmall:
                    instrumentSolo(1);
                    return true;
                case R.id.btnBendirSmall:
                    instrumentSolo(2);
                    return true;

                case R.id.btnRiqSmall:
                    instrumentSolo(3);
                    return true;

                case R.id.btnCymbalsSmall:
                    instrumentSolo(4);
                    return true;

                case R.id.btnClapsSmall:
                    instrumentSolo(5);
                    return true;

                case R.id.btnVoiceSmall:
                    instrumentSolo(6);
                    return true;

                case R.id.btnInstructorSmall:
                    instrumentSolo(7);
                    return true;


                // Long presses on other views are not consumed.
                default:
                    return false;
            }
        }


        /**
         * Anchors the menu at the instrument's more button, which exists only on the instrument
         * page. It offers the description, titled with the instrument name, the notes legend and
         * the pattern variations, the last one in menu group 2.
         */
        private void openInstrumentPopupMenu(final int instrument) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), arrayInstrumentsButtonMore[instrument]);
            popupMenu.getMenu().add(1, R.id.action_instrument_description, 100, getResources().getString(R.string.action_descriptionrhythm) + " " + currentRhythm.getInstrument(instrument).GetName());
            popupMenu.getMenu().add(1, R.id.action_instrument_notes_description, 200, getResources().getString(R.string.action_descriptionnotes));
            popupMenu.getMenu().add(2, R.id.action_instrument_variations, 300, getResources().getString(R.string.action_variations));
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {

                        case R.id.action_instrument_description:
                            openInstrumentDescription(instrument);
                            return true;
                        case R.id.action_instrument_notes_description:
                            openLegend(instrument);
                            return true;
                        case R.id.action_instrument_variations:
                            openInstumentPatterns(instrument);
                            return true;
                        default:
                            return false;
                    }
                }
            });
            //отображаем всплывающее меню
            popupMenu.show();
        }


        /**
         * Binds only the controls of this page's section. Each mute button gets both listeners,
         * click for mute and long click for solo, and goes into its instrument's array slot.
         */
        private void initializeButtonsInstruments(View root) {
            switch (mSectionNumber) {
                case Data.RHYTHMFRAGMENT_SECTION_MAIN:
                    //initialize buttons(phone)
                    btnDarbuka = (ImageView) root.findViewById(R.id.btnDarbuka);
                    btnDarbuka.setOnClickListener(this);
                    btnDarbuka.setOnLongClickListener(this);
                    btnDohola = (ImageView) root.findViewById(R.id.btnDohola);
                    btnDohola.setOnClickListener(this);
                    btnDohola.setOnLongClickListener(this);
                    btnBendir = (ImageView) root.findViewById(R.id.btnBendir);
                    btnBendir.setOnClickListener(this);
                    btnBendir.setOnLongClickListener(this);
                    btnRiq = (ImageView) root.findViewById(R.id.btnRiq);
                    btnRiq.setOnClickListener(this);
                    btnRiq.setOnLongClickListener(this);
                    btnCymbals = (ImageView) root.findViewById(R.id.btnCymbals);
                    btnCymbals.setOnClickListener(this);
                    btnCymbals.setOnLongClickListener(this);
                    btnClaps = (ImageView) root.findViewById(R.id.btnClaps);
                    btnClaps.setOnClickListener(this);
                    btnClaps.setOnLongClickListener(this);
                    btnVoice = (ImageView) root.findViewById(R.id.btnVoice);
                    btnVoice.setOnClickListener(this);
                    btnVoice.setOnLongClickListener(this);
                    btnInstructor = (ImageView) root.findViewById(R.id.btnInstructor);
                    btnInstructor.setOnClickListener(this);
                    btnInstructor.setOnLongClickListener(this);

                    arrayButtonInstruments[0] = btnDarbuka;
                    arrayButtonInstruments[1] = btnDohola;
                    arrayButtonInstruments[2] = btnBendir;
                    arrayButtonInstruments[3] = btnRiq;
                    arrayButtonInstruments[4] = btnCymbals;
                    arrayButtonInstruments[5] = btnClaps;
                    arrayButtonInstruments[6] = btnVoice;
                    arrayButtonInstruments[7] = btnInstructor;
                    break;
                case Data.RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS:
                    //initialize buttons(by instruments)
                    btnDarbukaSmall = (ImageView) root.findViewById(R.id.btnDarbukaSmall);
                    btnDarbukaSmall.setOnClickListener(this);
                    btnDarbukaSmall.setOnLongClickListener(this);
                    btnDoholaSmall = (ImageView) root.findViewById(R.id.btnDoholaSmall);
                    btnDoholaSmall.setOnClickListener(this);
                    btnDoholaSmall.setOnLongClickListener(this);
                    btnBendirSmall = (ImageView) root.findViewById(R.id.btnBendirSmall);
                    btnBendirSmall.setOnClickListener(this);
                    btnBendirSmall.setOnLongClickListener(this);
                    btnRiqSmall = (ImageView) root.findViewById(R.id.btnRiqSmall);
                    btnRiqSmall.setOnClickListener(this);
                    btnRiqSmall.setOnLongClickListener(this);
                    btnCymbalsSmall = (ImageView) root.findViewById(R.id.btnCymbalsSmall);
                    btnCymbalsSmall.setOnClickListener(this);
                    btnCymbalsSmall.setOnLongClickListener(this);
                    btnClapsSmall = (ImageView) root.findViewById(R.id.btnClapsSmall);
                    btnClapsSmall.setOnClickListener(this);
                    btnClapsSmall.setOnLongClickListener(this);
                    btnVoiceSmall = (ImageView) root.findViewById(R.id.btnVoiceSmall);
                    btnVoiceSmall.setOnClickListener(this);
                    btnVoiceSmall.setOnLongClickListener(this);
                    btnInstructorSmall = (ImageView) root.findViewById(R.id.btnInstructorSmall);
                    btnInstructorSmall.setOnClickListener(this);
                    btnInstructorSmall.setOnLongClickListener(this);

                    arrayButtonInstrumentsSmall[0] = btnDarbukaSmall;
                    arrayButtonInstrumentsSmall[1] = btnDoholaSmall;
                    arrayButtonInstrumentsSmall[2] = btnBendirSmall;
                    arrayButtonInstrumentsSmall[3] = btnRiqSmall;
                    arrayButtonInstrumentsSmall[4] = btnCymbalsSmall;
                    arrayButtonInstrumentsSmall[5] = btnClapsSmall;
                    arrayButtonInstrumentsSmall[6] = btnVoiceSmall;
                    arrayButtonInstrumentsSmall[7] = btnInstructorSmall;

                    arrayInstrumentsButtonMore[0] = (ImageView) root.findViewById(R.id.btnDarbukaMore);
                    arrayInstrumentsButtonMore[1] = (ImageView) root.findViewById(R.id.btnDoholaMore);
                    arrayInstrumentsButtonMore[2] = (ImageView) root.findViewById(R.id.btnBendirMore);
                    arrayInstrumentsButtonMore[3] = (ImageView) root.findViewById(R.id.btnRiqMore);
                    arrayInstrumentsButtonMore[4] = (ImageView) root.findViewById(R.id.btnCymbalsMore);
                    arrayInstrumentsButtonMore[5] = (ImageView) root.findViewById(R.id.btnClapsMore);
                    arrayInstrumentsButtonMore[6] = (ImageView) root.findViewById(R.id.btnVoiceMore);
                    arrayInstrumentsButtonMore[7] = (ImageView) root.findViewById(R.id.btnInstructorMore);
                    // More buttons only need clicks; they open the instrument menu.
                    for (int i = 0; i < arrayInstrumentsButtonMore.length; i++)
                        arrayInstrumentsButtonMore[i].setOnClickListener(this);
                    break;
            }
        }


        /**
         * Main page: one icon for the whole rhythm, index -1, with the current notes and the
         * global play flag. Instrument page: a scale plus eight icons, each showing its
         * instrument's current pattern and animated only while that instrument is not muted.
         */
        private void initializeIconViewsRhythm(View root) {
            //initialize Icons
            switch (mSectionNumber) {
                case Data.RHYTHMFRAGMENT_SECTION_MAIN:
                    iconViewMainRhythm = (IconViewRhythm) root.findViewById(R.id.iconViewMainRhythm);
                    iconViewMainRhythm.setOnClickListener(this);
                    iconViewMainRhythm.setIsPlaying(pl.IsPlay);
                    iconViewMainRhythm.setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes, true);
                    iconViewMainRhythm.setNotesForIcon(-1, currentRhythm.getCurrentNotesForIcon(), pl.getNotesMode());
                    break;
                case Data.RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS:
                    iconViewScale = (IconViewScale) root.findViewById(R.id.iconViewScale);
                    iconViewDarbuka = (IconViewRhythm) root.findViewById(R.id.iconViewDarbuka);
                    iconViewDarbuka.setOnClickListener(this);
                    iconViewDohola = (IconViewRhythm) root.findViewById(R.id.iconViewDohola);
                    iconViewDohola.setOnClickListener(this);
                    iconViewBendir = (IconViewRhythm) root.findViewById(R.id.iconViewBendir);
                    iconViewBendir.setOnClickListener(this);
                    iconViewRiq = (IconViewRhythm) root.findViewById(R.id.iconViewRiq);
                    iconViewRiq.setOnClickListener(this);
                    iconViewCymbals = (IconViewRhythm) root.findViewById(R.id.iconViewCymbals);
                    iconViewCymbals.setOnClickListener(this);
                    iconViewClaps = (IconViewRhythm) root.findViewById(R.id.iconViewClaps);
                    iconViewClaps.setOnClickListener(this);
                    iconViewVoice = (IconViewRhythm) root.findViewById(R.id.iconViewVoice);
                    iconViewVoice.setOnClickListener(this);
                    iconViewInstructor = (IconViewRhythm) root.findViewById(R.id.iconViewInstructor);
                    iconViewInstructor.setOnClickListener(this);

                    arrayIconViewInstruments[0] = iconViewDarbuka;
                    arrayIconViewInstruments[1] = iconViewDohola;
                    arrayIconViewInstruments[2] = iconViewBendir;
                    arrayIconViewInstruments[3] = iconViewRiq;
                    arrayIconViewInstruments[4] = iconViewCymbals;
                    arrayIconViewInstruments[5] = iconViewClaps;
                    arrayIconViewInstruments[6] = iconViewVoice;
                    arrayIconViewInstruments[7] = iconViewInstructor;
                    iconViewScale.setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes, false);

                    for (int i = 0; i < arrayIconViewInstruments.length; i++) {
                        arrayIconViewInstruments[i].setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes, false);
                        arrayIconViewInstruments[i].setNotesForIcon(i, currentRhythm.getInstrument(i).getCurrentPatternNotes(), pl.getNotesMode());
                        arrayIconViewInstruments[i].setIsPlaying(!currentRhythm.getInstrument(i).IsMute());
                    }

                    break;
            }
        }

        /**
         * Redraws states only, no notes. On the main page, muted instruments' big buttons dim and
         * the rhythm icon takes pl.IsPlay. On the instrument page, the small buttons dim and each
         * muted line drops to alpha 0.3 and stops animating. Here the instrument playing flag
         * follows the mute state alone; setIsPlayingForIconRhythm also weighs pl.IsPlay.
         */
        public void updateUI() {
            switch (mSectionNumber) {
                case Data.RHYTHMFRAGMENT_SECTION_MAIN:

                    for (int i = 0; i < arrayButtonInstruments.length; i++) {
                        if (currentRhythm.getInstrument(i).IsMute())
                            arrayButtonInstruments[i].setAlpha(Data.BUTTON_ALPHA_DISABLED);
                        else
                            arrayButtonInstruments[i].setAlpha(Data.BUTTON_ALPHA_ENABLED);
                    }
                    iconViewMainRhythm.setIsPlaying(pl.IsPlay);
                    break;
                case Data.RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS: {

                    for (int i = 0; i < arrayButtonInstrumentsSmall.length; i++) {
                        if (currentRhythm.getInstrument(i).IsMute()) {
                            arrayButtonInstrumentsSmall[i].setAlpha(Data.BUTTON_ALPHA_DISABLED);
                        } else {
                            arrayButtonInstrumentsSmall[i].setAlpha(Data.BUTTON_ALPHA_ENABLED);
                        }
                    }


                    for (int i = 0; i < arrayIconViewInstruments.length; i++) {
                        if (currentRhythm.getInstrument(i).IsMute()) {
                            arrayIconViewInstruments[i].setAlpha(0.3f);
                            arrayIconViewInstruments[i].setIsPlaying(false);

                        } else {
                            arrayIconViewInstruments[i].setAlpha(1);
                            arrayIconViewInstruments[i].setIsPlaying(true);
                        }
                    }

                    break;
                }
            }
        }

        /**
         * Reloads only the notes into the icons, without touching names, sizes or states; used
         * after a pattern dialog closes.
         */
        void setNotesForIcons() {
            switch (mSectionNumber) {
                case Data.RHYTHMFRAGMENT_SECTION_MAIN:
                    iconViewMainRhythm.setNotesForIcon(-1, currentRhythm.getCurrentNotesForIcon(), pl.getNotesMode());
                    break;
                case Data.RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS:
                    for (int i = 0; i < arrayIconViewInstruments.length; i++)
                        arrayIconViewInstruments[i].setNotesForIcon(i, currentRhythm.getInstrument(i).getCurrentPatternNotes(), pl.getNotesMode());
                    break;
            }
        }

        /**
         * Flips the mute flag on the player's current rhythm and reads it back through
         * currentRhythm, which RefreshData keeps pointing at that rhythm. This page's button dims
         * or lights, and on the instrument page its line does too; then both pages are redrawn so
         * the other page's button matches.
         */
        void MuteUnMuteInstrument(final int instrument, ImageView button) {
            pl.getCurrentRhythm().getInstrument(instrument).setMute(!pl.getCurrentRhythm().getInstrument(instrument).IsMute());
            Resources res = getResources();

            if (currentRhythm.getInstrument(instrument).IsMute()) {
                if (mSectionNumber == Data.RHYTHMFRAGMENT_SECTION_MAIN)
                    arrayButtonInstruments[instrument].setAlpha(Data.BUTTON_ALPHA_DISABLED);
                else
                    arrayButtonInstrumentsSmall[instrument].setAlpha(Data.BUTTON_ALPHA_DISABLED);


                if (mSectionNumber == Data.RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS) {
                    arrayIconViewInstruments[instrument].setAlpha(0.3f);
                    arrayIconViewInstruments[instrument].setIsPlaying(false);
                }
            } else {

                if (mSectionNumber == Data.RHYTHMFRAGMENT_SECTION_MAIN)
                    arrayButtonInstruments[instrument].setAlpha(Data.BUTTON_ALPHA_ENABLED);
                else
                    arrayButtonInstrumentsSmall[instrument].setAlpha(Data.BUTTON_ALPHA_ENABLED);

                    if (mSectionNumber == Data.RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS) {
                        arrayIconViewInstruments[instrument].setAlpha(1f);
                        arrayIconViewInstruments[instrument].setIsPlaying(true);
                    }
            }
            updateSectionsUI();

        }

        /**
         * Opens the description for instrument index 0 to 7 through the platform fragment manager.
         */
        void openInstrumentDescription(int instrument) {
            DialogAboutInstrument dialog = DialogAboutInstrument.newInstance(instrument);
            dialog.show(getActivity().getFragmentManager(), "dialogaboutinstrument");
        }

        /**
         * Re-reads the player's current rhythm and resets the icons' name, size and notes. The
         * playing flags are set again after the icons have received their new data.
         */
        private void RefreshData() {
            currentRhythm = pl.getCurrentRhythm();
            setIsPlayingForIconRhythm(pl.IsPlay);
            switch (mSectionNumber) {
                case Data.RHYTHMFRAGMENT_SECTION_MAIN:
                    iconViewMainRhythm.setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes, true);
                    iconViewMainRhythm.setNotesForIcon(-1, currentRhythm.getCurrentNotesForIcon(), pl.getNotesMode());
                    break;
                case Data.RHYTHMFRAGMENT_SECTION_BYINSTRUMENTS:
                    iconViewScale.setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes, false);
                    for (int i = 0; i < arrayIconViewInstruments.length; i++) {
                        arrayIconViewInstruments[i].setRhythm(currentRhythm.Name, currentRhythm.mSizeCount, currentRhythm.CountNotes,false);
                        arrayIconViewInstruments[i].setNotesForIcon(i, currentRhythm.getInstrument(i).getCurrentPatternNotes(), pl.getNotesMode());

                    }

            }
            setIsPlayingForIconRhythm(pl.IsPlay);
        }

        /**
         * Moves the note highlight on every icon of this page. A non-null first instrument slot
         * marks the instrument page, and all eight of its icons get the same index.
         */
        public void SetCurrentNoteIconRhythm(int currentNote) {
            mCurrentNote = currentNote;
            if (iconViewMainRhythm != null)
                iconViewMainRhythm.setCurrentNote(mCurrentNote);
            if (arrayIconViewInstruments[0] != null)//для instruments
                for (int i = 0; i < arrayIconViewInstruments.length; i++)
                    arrayIconViewInstruments[i].setCurrentNote(mCurrentNote);
        }

        /**
         * An instrument icon animates only when playback runs and that instrument is not muted.
         * For example, playing with instrument 2 muted gives false for icon 2 and true for the
         * rest.
         */
        public void setIsPlayingForIconRhythm(boolean isPlaying) {
            if (iconViewMainRhythm != null)
                iconViewMainRhythm.setIsPlaying(isPlaying);

            if (arrayIconViewInstruments[0] != null) {

                for (int i = 0; i < arrayIconViewInstruments.length; i++)
                    arrayIconViewInstruments[i].setIsPlaying(isPlaying && !currentRhythm.getInstrument(i).IsMute());
            }
        }


        /**
         * The local rhythm is read from the player, not from the page's field, and index -1 opens
         * nothing. The dialog gets the instrument and its current pattern number; when it closes,
         * the icons reload their notes.
         */
        public void openInstumentPatterns(final int instrumentIndex) {
            Rhythm currentRhythm = pl.getCurrentRhythm();
            if (instrumentIndex == -1)
                return;
            DialogInstrumentPatterns dialog = DialogInstrumentPatterns.newInstance();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setNotesForIcons();
                }
            });
            Bundle args = new Bundle();
            args.putInt("instrument_number", instrumentIndex);

            args.putInt("current_pattern", currentRhythm.getInstrument(instrumentIndex).getCurrentPatternNumber());
            dialog.setArguments(args);

            dialog.show(getActivity().getFragmentManager(), "instrumentpatternsdialog");
        }

        /**
         * Opens the note editor for the main line (-1) or one instrument of rhythm. Notes is
         * loaded from rhythm.MainNotes or from the current preset's copy of that instrument, the
         * cursor starts at 0, and icon is the page view that OK redraws. Each case inflates a
         * layout with that instrument's symbol buttons, all routed to onClick, plus a preview
         * icon. Cancel drops the edits, because only OK passes Notes on.
         */
        void onNotesEdit(final int instrumentIndex, final Rhythm rhythm) {
            IconViewRhythm icon;
            if (instrumentIndex == -1) {
                Notes = rhythm.MainNotes;
                icon = iconViewMainRhythm;
            } else {
                // The instrument's notes come from the current preset, so getCurrentPatternNumber
                // must index an existing preset.
                Notes = rhythm.presets.get(rhythm.getCurrentPatternNumber()).arrayPresetInstruments[instrumentIndex].Notes;
                icon = arrayIconViewInstruments[instrumentIndex];
            }

            mCurrentCursor = 0;
            int size;
            switch (instrumentIndex) {
                // Main line: only D, T, pause, delete and the two arrows. The preview has size
                // slots, mSizeCount doubled when mSizeNote is 4, so 3 beats of quarters give 6
                // slots.
                case -1: {
                    LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.constructor_button_menu_main, null);
                    TextView txtInstrumentName = (TextView) layout.findViewById(R.id.textViewInstrumentName);
                    txtInstrumentName.setText(getResources().getString(R.string.dialog_legend_mainrhytm));
                    Button btnD = (Button) layout.findViewById(R.id.button_D);
                    btnD.setOnClickListener(this);
                    Button btnT = (Button) layout.findViewById(R.id.button_T);
                    btnT.setOnClickListener(this);
                    ImageView btnBack = (ImageView) layout.findViewById(R.id.button_preview);
                    btnBack.setImageResource(R.drawable.back);
                    btnBack.setOnClickListener(this);
                    ImageView btnForward = (ImageView) layout.findViewById(R.id.button_next);
                    btnForward.setImageResource(R.drawable.next);
                    btnForward.setOnClickListener(this);
                    Button btnPause = (Button) layout.findViewById(R.id.button_pause);
                    btnPause.setOnClickListener(this);
                    ImageView btnDel = (ImageView) layout.findViewById(R.id.button_DEL);
                    btnDel.setImageResource(R.drawable.delete);
                    btnDel.setScaleType(ImageView.ScaleType.CENTER);
                    btnDel.setOnClickListener(this);

                    LinearLayout linearLayoutButton = (LinearLayout) layout.findViewById(R.id.linearLayoutButton);
                    LinearLayout.LayoutParams linearLayoutButtonParams = (LinearLayout.LayoutParams) btnD.getLayoutParams();
                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                    builder.setView(layout);
                    //четвертные и восьмые равномерные
                    if (currentRhythm.mSizeNote == 4)
                        size = currentRhythm.mSizeCount * 2;
                    else if (currentRhythm.mSizeNote == 8)
                        size = currentRhythm.mSizeCount;
                    else if (currentRhythm.mSizeNote == 16)
                        size = currentRhythm.mSizeCount;
                    else
                        size = currentRhythm.mSizeCount;
                    //инициализация
                    //MainRhythm может быть вдвое больше при 8 ноты или 4 восьмые

                    IconViewRhythm iconView = (IconViewRhythm) layout.findViewById(R.id.iconViewInstrument);


                    // The main preview is sized by size rather than CountNotes.
                    iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, size, false);
                    iconView.currentCursor = mCurrentCursor;

                    iconView.setNotesForConstructorIcon(instrumentIndex, Notes, pl.getNotesMode());
                    // Add action buttons
                    builder.setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    // OK reads the field Notes at the moment it is pressed, so it commits
                    // everything typed in the dialog, not the string loaded when the dialog
                    // opened.
                    final IconViewRhythm view = icon;
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //обновление иконок происходит в этом методе
                                    onInstrumentAllNotesEdit(view, instrumentIndex, Notes, rhythm);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AlertDialog d = (AlertDialog) dialogInterface;
                            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                            positiveButton.invalidate();
                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                            negativeButton.invalidate();
                        }
                    });
                    alert.show();

                    break;
                }
                // Darbuka: D, T, K, t, k, B, d, s and p, plus pause, delete and the arrows. The
                // preview has one slot per rhythm note, CountNotes.
                case 0:
                    LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.constructor_button_menu_darbuka, null);
                    TextView txtInstrumentName = (TextView) layout.findViewById(R.id.textViewInstrumentName);
                    txtInstrumentName.setText(getResources().getString(R.string.darbuka_name));

                    Button btnD = (Button) layout.findViewById(R.id.button_D);
                    btnD.setOnClickListener(this);
                    Button btnT = (Button) layout.findViewById(R.id.button_T);
                    btnT.setOnClickListener(this);
                    Button btnK = (Button) layout.findViewById(R.id.button_K);
                    btnK.setOnClickListener(this);
                    Button btnt = (Button) layout.findViewById(R.id.button_t);
                    btnt.setOnClickListener(this);
                    Button btnk = (Button) layout.findViewById(R.id.button_k);
                    btnk.setOnClickListener(this);
                    Button btnB = (Button) layout.findViewById(R.id.button_B);
                    btnB.setOnClickListener(this);
                    Button btnd = (Button) layout.findViewById(R.id.button_d);
                    btnd.setOnClickListener(this);
                    Button btns = (Button) layout.findViewById(R.id.button_s);
                    btns.setOnClickListener(this);
                    Button btnp = (Button) layout.findViewById(R.id.button_p);
                    btnp.setOnClickListener(this);

                    ImageView btnBack = (ImageView) layout.findViewById(R.id.button_preview);
                    btnBack.setImageResource(R.drawable.back);
                    btnBack.setOnClickListener(this);
                    ImageView btnForward = (ImageView) layout.findViewById(R.id.button_next);
                    btnForward.setImageResource(R.drawable.next);
                    btnForward.setOnClickListener(this);
                    Button btnPause = (Button) layout.findViewById(R.id.button_pause);
                    btnPause.setOnClickListener(this);
                    ImageView btnDel = (ImageView) layout.findViewById(R.id.button_DEL);
                    btnDel.setImageResource(R.drawable.delete);
                    btnDel.setScaleType(ImageView.ScaleType.CENTER);
                    btnDel.setOnClickListener(this);

                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                    builder.setView(layout);
                    rhythm.getInstrument(instrumentIndex);

                    //инициализация
                    IconViewRhythm iconView = (IconViewRhythm) layout.findViewById(R.id.iconViewInstrument);
                    // Instrument previews span CountNotes slots, unlike the main line's size.
                    iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, false);
                    iconView.currentCursor = mCurrentCursor;
                    iconView.setNotesForConstructorIcon(instrumentIndex, Notes, pl.getNotesMode());
                    // Add action buttons
                    builder.setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final IconViewRhythm viewDarbuka = icon;
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onInstrumentAllNotesEdit(viewDarbuka, instrumentIndex, Notes, rhythm);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AlertDialog d = (AlertDialog) dialogInterface;
                            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                            positiveButton.invalidate();
                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                            negativeButton.invalidate();
                        }
                    });
                    alert.show();
                    break;
                // Dohola: D, T, K, t, k and B, plus pause, delete and the arrows.
                case 1:
                    layout = (LinearLayout) getLayoutInflater().inflate(R.layout.constructor_button_menu_dohola, null);
                    txtInstrumentName = (TextView) layout.findViewById(R.id.textViewInstrumentName);
                    txtInstrumentName.setText(getResources().getString(R.string.dohola_name));


                    btnD = (Button) layout.findViewById(R.id.button_D);
                    btnD.setOnClickListener(this);
                    btnT = (Button) layout.findViewById(R.id.button_T);
                    btnT.setOnClickListener(this);
                    btnK = (Button) layout.findViewById(R.id.button_K);
                    btnK.setOnClickListener(this);
                    btnt = (Button) layout.findViewById(R.id.button_t);
                    btnt.setOnClickListener(this);
                    btnk = (Button) layout.findViewById(R.id.button_k);
                    btnk.setOnClickListener(this);
                    btnB = (Button) layout.findViewById(R.id.button_B);
                    btnB.setOnClickListener(this);

                    btnBack = (ImageView) layout.findViewById(R.id.button_preview);
                    btnBack.setImageResource(R.drawable.back);
                    btnBack.setOnClickListener(this);
                    btnForward = (ImageView) layout.findViewById(R.id.button_next);
                    btnForward.setImageResource(R.drawable.next);
                    btnForward.setOnClickListener(this);
                    btnPause = (Button) layout.findViewById(R.id.button_pause);
                    btnPause.setOnClickListener(this);
                    btnDel = (ImageView) layout.findViewById(R.id.button_DEL);
                    btnDel.setImageResource(R.drawable.delete);
                    btnDel.setScaleType(ImageView.ScaleType.CENTER);
                    btnDel.setOnClickListener(this);

                    // Use the Builder class for convenient dialog construction
                    builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                    builder.setView(layout);
                    rhythm.getInstrument(instrumentIndex);

                    //инициализация
                    iconView = (IconViewRhythm) layout.findViewById(R.id.iconViewInstrument);
                    iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, false);
                    iconView.currentCursor = mCurrentCursor;
                    iconView.setNotesForConstructorIcon(instrumentIndex, Notes, pl.getNotesMode());
                    // Add action buttons
                    builder.setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final IconViewRhythm viewDohola = icon;
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onInstrumentAllNotesEdit(viewDohola, instrumentIndex, Notes, rhythm);
                                }
                            });
                    alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AlertDialog d = (AlertDialog) dialogInterface;
                            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                            positiveButton.invalidate();
                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                            negativeButton.invalidate();
                        }
                    });
                    alert.show();
                    break;
                // Bendir: the same six symbol buttons as dohola, in its own layout.
                case 2:
                    layout = (LinearLayout) getLayoutInflater().inflate(R.layout.constructor_button_menu_bendir, null);
                    txtInstrumentName = (TextView) layout.findViewById(R.id.textViewInstrumentName);
                    txtInstrumentName.setText(getResources().getString(R.string.bendir_name));


                    btnD = (Button) layout.findViewById(R.id.button_D);
                    btnD.setOnClickListener(this);
                    btnT = (Button) layout.findViewById(R.id.button_T);
                    btnT.setOnClickListener(this);
                    btnK = (Button) layout.findViewById(R.id.button_K);
                    btnK.setOnClickListener(this);
                    btnt = (Button) layout.findViewById(R.id.button_t);
                    btnt.setOnClickListener(this);
                    btnk = (Button) layout.findViewById(R.id.button_k);
                    btnk.setOnClickListener(this);
                    btnB = (Button) layout.findViewById(R.id.button_B);
                    btnB.setOnClickListener(this);

                    btnBack = (ImageView) layout.findViewById(R.id.button_preview);
                    btnBack.setImageResource(R.drawable.back);
                    btnBack.setOnClickListener(this);
                    btnForward = (ImageView) layout.findViewById(R.id.button_next);
                    btnForward.setImageResource(R.drawable.next);
                    btnForward.setOnClickListener(this);
                    btnPause = (Button) layout.findViewById(R.id.button_pause);
                    btnPause.setOnClickListener(this);
                    btnDel = (ImageView) layout.findViewById(R.id.button_DEL);
                    btnDel.setImageResource(R.drawable.delete);
                    btnDel.setScaleType(ImageView.ScaleType.CENTER);
                    btnDel.setOnClickListener(this);

                    // Use the Builder class for convenient dialog construction
                    builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                    builder.setView(layout);
                    rhythm.getInstrument(instrumentIndex);

                    //инициализация
                    iconView = (IconViewRhythm) layout.findViewById(R.id.iconViewInstrument);
                    iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, false);
                    iconView.currentCursor = mCurrentCursor;
                    iconView.setNotesForConstructorIcon(instrumentIndex, Notes, pl.getNotesMode());
                    // Add action buttons
                    builder.setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final IconViewRhythm viewBendir = icon;
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onInstrumentAllNotesEdit(viewBendir, instrumentIndex, Notes, rhythm);
                                }
                            });
                    alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AlertDialog d = (AlertDialog) dialogInterface;
                            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                            positiveButton.invalidate();
                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                            negativeButton.invalidate();
                        }
                    });
                    alert.show();
                    break;
                // Riq: D, T, t, k, B, d and s.
                case 3:
                    layout = (LinearLayout) getLayoutInflater().inflate(R.layout.constructor_button_menu_riq, null);
                    txtInstrumentName = (TextView) layout.findViewById(R.id.textViewInstrumentName);
                    txtInstrumentName.setText(getResources().getString(R.string.riq_name));


                    btnD = (Button) layout.findViewById(R.id.button_D);
                    btnD.setOnClickListener(this);
                    btnT = (Button) layout.findViewById(R.id.button_T);
                    btnT.setOnClickListener(this);
                    btnt = (Button) layout.findViewById(R.id.button_t);
                    btnt.setOnClickListener(this);
                    btnk = (Button) layout.findViewById(R.id.button_k);
                    btnk.setOnClickListener(this);
                    btnB = (Button) layout.findViewById(R.id.button_B);
                    btnB.setOnClickListener(this);
                    btnd = (Button) layout.findViewById(R.id.button_d);
                    btnd.setOnClickListener(this);
                    btns = (Button) layout.findViewById(R.id.button_s);
                    btns.setOnClickListener(this);

                    btnBack = (ImageView) layout.findViewById(R.id.button_preview);
                    btnBack.setImageResource(R.drawable.back);
                    btnBack.setOnClickListener(this);
                    btnForward = (ImageView) layout.findViewById(R.id.button_next);
                    btnForward.setImageResource(R.drawable.next);
                    btnForward.setOnClickListener(this);
                    btnPause = (Button) layout.findViewById(R.id.button_pause);
                    btnPause.setOnClickListener(this);
                    btnDel = (ImageView) layout.findViewById(R.id.button_DEL);
                    btnDel.setImageResource(R.drawable.delete);
                    btnDel.setScaleType(ImageView.ScaleType.CENTER);
                    btnDel.setOnClickListener(this);

                    // Use the Builder class for convenient dialog construction
                    builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                    builder.setView(layout);
                    rhythm.getInstrument(instrumentIndex);

                    //инициализация
                    iconView = (IconViewRhythm) layout.findViewById(R.id.iconViewInstrument);
                    iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, false);
                    iconView.currentCursor = mCurrentCursor;
                    iconView.setNotesForConstructorIcon(instrumentIndex, Notes, pl.getNotesMode());
                    // Add action buttons
                    builder.setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final IconViewRhythm viewRiq = icon;
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onInstrumentAllNotesEdit(viewRiq, instrumentIndex, Notes, rhythm);
                                }
                            });
                    alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AlertDialog d = (AlertDialog) dialogInterface;
                            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                            positiveButton.invalidate();
                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                            negativeButton.invalidate();
                        }
                    });
                    alert.show();
                    break;
                // Cymbals: T, K, t, k, s and p, with no D or B.
                case 4:
                    layout = (LinearLayout) getLayoutInflater().inflate(R.layout.constructor_button_menu_cymbals, null);
                    txtInstrumentName = (TextView) layout.findViewById(R.id.textViewInstrumentName);
                    txtInstrumentName.setText(getResources().getString(R.string.cymbals_name));

                    btnT = (Button) layout.findViewById(R.id.button_T);
                    btnT.setOnClickListener(this);
                    btnK = (Button) layout.findViewById(R.id.button_K);
                    btnK.setOnClickListener(this);
                    btnt = (Button) layout.findViewById(R.id.button_t);
                    btnt.setOnClickListener(this);
                    btnk = (Button) layout.findViewById(R.id.button_k);
                    btnk.setOnClickListener(this);
                    btns = (Button) layout.findViewById(R.id.button_s);
                    btns.setOnClickListener(this);
                    btnp = (Button) layout.findViewById(R.id.button_p);
                    btnp.setOnClickListener(this);

                    btnBack = (ImageView) layout.findViewById(R.id.button_preview);
                    btnBack.setImageResource(R.drawable.back);
                    btnBack.setOnClickListener(this);
                    btnForward = (ImageView) layout.findViewById(R.id.button_next);
                    btnForward.setImageResource(R.drawable.next);
                    btnForward.setOnClickListener(this);
                    btnPause = (Button) layout.findViewById(R.id.button_pause);
                    btnPause.setOnClickListener(this);
                    btnDel = (ImageView) layout.findViewById(R.id.button_DEL);
                    btnDel.setImageResource(R.drawable.delete);
                    btnDel.setScaleType(ImageView.ScaleType.CENTER);
                    btnDel.setOnClickListener(this);

                    // Use the Builder class for convenient dialog construction
                    builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                    builder.setView(layout);
                    rhythm.getInstrument(instrumentIndex);

                    //инициализация
                    iconView = (IconViewRhythm) layout.findViewById(R.id.iconViewInstrument);
                    iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, false);
                    iconView.currentCursor = mCurrentCursor;
                    iconView.setNotesForConstructorIcon(instrumentIndex, Notes, pl.getNotesMode());
                    // Add action buttons
                    builder.setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final IconViewRhythm viewCymbals = icon;
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onInstrumentAllNotesEdit(viewCymbals, instrumentIndex, Notes, rhythm);
                                }
                            });
                    alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AlertDialog d = (AlertDialog) dialogInterface;
                            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                            positiveButton.invalidate();
                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                            negativeButton.invalidate();
                        }
                    });
                    alert.show();
                    break;
                // Claps: only X besides pause, delete and the arrows.
                case 5:
                    layout = (LinearLayout) getLayoutInflater().inflate(R.layout.constructor_button_menu_claps, null);
                    txtInstrumentName = (TextView) layout.findViewById(R.id.textViewInstrumentName);
                    txtInstrumentName.setText(getResources().getString(R.string.claps_name));

                    Button btnX = (Button) layout.findViewById(R.id.button_X);
                    btnX.setOnClickListener(this);


                    btnBack = (ImageView) layout.findViewById(R.id.button_preview);
                    btnBack.setImageResource(R.drawable.back);
                    btnBack.setOnClickListener(this);
                    btnForward = (ImageView) layout.findViewById(R.id.button_next);
                    btnForward.setImageResource(R.drawable.next);
                    btnForward.setOnClickListener(this);
                    btnPause = (Button) layout.findViewById(R.id.button_pause);
                    btnPause.setOnClickListener(this);
                    btnDel = (ImageView) layout.findViewById(R.id.button_DEL);
                    btnDel.setImageResource(R.drawable.delete);
                    btnDel.setScaleType(ImageView.ScaleType.CENTER);
                    btnDel.setOnClickListener(this);

                    // Use the Builder class for convenient dialog construction
                    builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                    builder.setView(layout);
                    rhythm.getInstrument(instrumentIndex);

                    //инициализация
                    iconView = (IconViewRhythm) layout.findViewById(R.id.iconViewInstrument);
                    iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, false);
                    iconView.currentCursor = mCurrentCursor;
                    iconView.setNotesForConstructorIcon(instrumentIndex, Notes, pl.getNotesMode());
                    // Add action buttons
                    builder.setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final IconViewRhythm viewClaps = icon;
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onInstrumentAllNotesEdit(viewClaps, instrumentIndex, Notes, rhythm);
                                }
                            });
                    alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AlertDialog d = (AlertDialog) dialogInterface;
                            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                            positiveButton.invalidate();
                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                            negativeButton.invalidate();
                        }
                    });
                    alert.show();
                    break;
                // Voice: the D and T buttons only.
                case 6:
                    layout = (LinearLayout) getLayoutInflater().inflate(R.layout.constructor_button_menu_voice, null);
                    txtInstrumentName = (TextView) layout.findViewById(R.id.textViewInstrumentName);
                    txtInstrumentName.setText(getResources().getString(R.string.voice_name));

                    Button btnVoiceD = (Button) layout.findViewById(R.id.button_D);
                    btnVoiceD.setOnClickListener(this);
                    Button btnVoicet = (Button) layout.findViewById(R.id.button_T);
                    btnVoicet.setOnClickListener(this);

                    btnBack = (ImageView) layout.findViewById(R.id.button_preview);
                    btnBack.setImageResource(R.drawable.back);
                    btnBack.setOnClickListener(this);
                    btnForward = (ImageView) layout.findViewById(R.id.button_next);
                    btnForward.setImageResource(R.drawable.next);
                    btnForward.setOnClickListener(this);
                    btnPause = (Button) layout.findViewById(R.id.button_pause);
                    btnPause.setOnClickListener(this);
                    btnDel = (ImageView) layout.findViewById(R.id.button_DEL);
                    btnDel.setImageResource(R.drawable.delete);
                    btnDel.setScaleType(ImageView.ScaleType.CENTER);
                    btnDel.setOnClickListener(this);

                    // Use the Builder class for convenient dialog construction
                    builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                    builder.setView(layout);
                    rhythm.getInstrument(instrumentIndex);

                    //инициализация
                    iconView = (IconViewRhythm) layout.findViewById(R.id.iconViewInstrument);
                    iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, false);
                    iconView.currentCursor = mCurrentCursor;
                    iconView.setNotesForConstructorIcon(instrumentIndex, Notes, pl.getNotesMode());
                    // Add action buttons
                    builder.setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final IconViewRhythm viewVoice = icon;
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onInstrumentAllNotesEdit(viewVoice, instrumentIndex, Notes, rhythm);
                                }
                            });
                    alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AlertDialog d = (AlertDialog) dialogInterface;
                            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                            positiveButton.invalidate();
                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                            negativeButton.invalidate();
                        }
                    });
                    alert.show();
                    break;
                // Instructor: i and the digits 1 to 9 and 10, where 10 writes '0'.
                case 7:
                    layout = (LinearLayout) getLayoutInflater().inflate(R.layout.constructor_button_menu_instructor, null);
                    txtInstrumentName = (TextView) layout.findViewById(R.id.textViewInstrumentName);
                    txtInstrumentName.setText(getResources().getString(R.string.instructor_name));
                    btnD = (Button) layout.findViewById(R.id.button_i);
                    btnD.setOnClickListener(this);

                    btnT = (Button) layout.findViewById(R.id.button_1);
                    btnT.setOnClickListener(this);
                    btnK = (Button) layout.findViewById(R.id.button_2);
                    btnK.setOnClickListener(this);
                    btnt = (Button) layout.findViewById(R.id.button_3);
                    btnt.setOnClickListener(this);
                    btnk = (Button) layout.findViewById(R.id.button_4);
                    btnk.setOnClickListener(this);
                    btnB = (Button) layout.findViewById(R.id.button_5);
                    btnB.setOnClickListener(this);

                    Button btnK1 = (Button) layout.findViewById(R.id.button_6);
                    btnK1.setOnClickListener(this);
                    Button btnt1 = (Button) layout.findViewById(R.id.button_7);
                    btnt1.setOnClickListener(this);
                    Button btnk1 = (Button) layout.findViewById(R.id.button_8);
                    btnk1.setOnClickListener(this);
                    Button btnB1 = (Button) layout.findViewById(R.id.button_9);
                    btnB1.setOnClickListener(this);
                    Button btnB2 = (Button) layout.findViewById(R.id.button_10);
                    btnB2.setOnClickListener(this);


                    btnBack = (ImageView) layout.findViewById(R.id.button_preview);
                    btnBack.setImageResource(R.drawable.back);
                    btnBack.setOnClickListener(this);
                    btnForward = (ImageView) layout.findViewById(R.id.button_next);
                    btnForward.setImageResource(R.drawable.next);
                    btnForward.setOnClickListener(this);
                    btnPause = (Button) layout.findViewById(R.id.button_pause);
                    btnPause.setOnClickListener(this);
                    btnDel = (ImageView) layout.findViewById(R.id.button_DEL);
                    btnDel.setImageResource(R.drawable.delete);
                    btnDel.setScaleType(ImageView.ScaleType.CENTER);
                    btnDel.setOnClickListener(this);

                    LinearLayout linearLayoutButton = (LinearLayout) layout.findViewById(R.id.linearLayoutButton);
                    LinearLayout.LayoutParams linearLayoutButtonParams = (LinearLayout.LayoutParams) btnD.getLayoutParams();
                    // Use the Builder class for convenient dialog construction
                    builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyleConstructor);
                    builder.setView(layout);
                    rhythm.getInstrument(instrumentIndex);

                    //инициализация
                    iconView = (IconViewRhythm) layout.findViewById(R.id.iconViewInstrument);
                    iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, false);
                    iconView.currentCursor = mCurrentCursor;
                    iconView.setNotesForConstructorIcon(instrumentIndex, Notes, pl.getNotesMode());
                    // Add action buttons
                    builder.setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final IconViewRhythm viewInstructor = icon;
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onInstrumentAllNotesEdit(viewInstructor, instrumentIndex, Notes, rhythm);
                                }
                            });
                    alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AlertDialog d = (AlertDialog) dialogInterface;
                            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                            positiveButton.invalidate();
                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                            negativeButton.invalidate();

                        }
                    });
                    alert.show();
                    break;

            }


        }

        /**
         * Commits an edited line. For the main line it writes MainNotes, redraws iconView with
         * size slots and the play flag, and hands the rhythm to the player. For an instrument it
         * redraws that line's icon, stores the notes in the instrument's current pattern and in
         * the preset, then has the player recalculate.
         */
        private void onInstrumentAllNotesEdit(IconViewRhythm iconView, int instrumentIndex, String Notes, Rhythm rhythm) {
            int size;
            // The main-line length is taken from the page's currentRhythm field, not from the
            // rhythm parameter.
            if (instrumentIndex == -1) {
                //четвертные и восьмые равномерные
                if (currentRhythm.mSizeNote == 4)
                    size = currentRhythm.mSizeCount * 2;
                else if (currentRhythm.mSizeNote == 8)
                    size = currentRhythm.mSizeCount;
                else if (currentRhythm.mSizeNote == 16)
                    size = currentRhythm.mSizeCount;
                else
                    size = currentRhythm.mSizeCount;
                rhythm.MainNotes = Notes;
                //обновляем IconView
                iconView.setRhythm(rhythm.Name, rhythm.mSizeCount, size, true);
                iconView.setNotesForIcon(instrumentIndex, Notes, pl.getNotesMode());
                //обновляем иконку
                iconView.setIsPlaying(pl.IsPlay);
                // Unlike the instrument branch, the main line goes back to the player through
                // setCurrentRhythm.
                pl.setCurrentRhythm(rhythm);
            } else {
                Instrument instrument = rhythm.getInstrument(instrumentIndex);
                arrayIconViewInstruments[instrumentIndex].setRhythm(rhythm.Name, rhythm.mSizeCount, rhythm.CountNotes, false);
                arrayIconViewInstruments[instrumentIndex].setNotesForIcon(instrumentIndex, Notes, pl.getNotesMode());
                arrayIconViewInstruments[instrumentIndex].setIsPlaying(!rhythm.getInstrument(instrumentIndex).IsMute());
                //обновляем DataModel
                instrument.setCurrentPatternNotes(Notes);
                // Also into the preset the editor reads them from: setCurrentRhythm (the main
                // line's OK, the cursor buttons) reloads the instruments from the presets.
                if (rhythm.getCurrentPatternNumber() >= 0)
                    rhythm.presets.get(rhythm.getCurrentPatternNumber()).arrayPresetInstruments[instrumentIndex].Notes = Notes;
                //обновляем TrackData
                pl.calculateOnline();
            }
        }

        /**
         * Same legend logic as RhythmFragment.openLegend, used by the instrument menu on this
         * page.
         */
        public void openLegend(int instrumentIndex) {
            String instrumentName = instrumentIndex == Data.LEGENDMAIN ? getResources().getString(R.string.dialog_legend_mainrhytm) : pl.getCurrentRhythm().getInstrument(instrumentIndex).GetName();
            DialogLegend dialog = DialogLegend.newInstance(instrumentName, instrumentIndex, pl.getNotesMode());
            dialog.show(getActivity().getFragmentManager(), "dialoglegend");
        }

        /**
         * Redraws button states on both pages through the player's slots, with the same slot-0
         * check as RhythmFragment.updateUI.
         */
        void updateSectionsUI() {
            if (pl.getRhythmFragmentPlaceholderFragment(0) != null) {
                pl.getRhythmFragmentPlaceholderFragment(0).updateUI();
                pl.getRhythmFragmentPlaceholderFragment(1).updateUI();
            }
        }

        /**
         * Reloads the data of both pages the same way.
         */
        void updateSectionsRefreshData() {
            if (pl.getRhythmFragmentPlaceholderFragment(0) != null) {
                pl.getRhythmFragmentPlaceholderFragment(0).RefreshData();
                pl.getRhythmFragmentPlaceholderFragment(1).RefreshData();
            }
        }

        private void initializeRecyclerViewsInstrumentsPatterns(View root) {
        }

        /**
         * Builds a copy of src with a white blurred halo behind it. The alpha channel is extracted
         * through a normal blur of radius 40, painted white at the offset extractAlpha returns,
         * and the source is drawn on top. The result keeps src's size, so any halo outside those
         * bounds is cut off.
         */
        public Bitmap highlightImage(Bitmap src) {
            // create new bitmap, which will be painted and becomes result image
            Bitmap bmOut = Bitmap.createBitmap(src.getWidth() + 0, src.getHeight() + 0, Bitmap.Config.ARGB_8888);
            // setup canvas for painting
            Canvas canvas = new Canvas(bmOut);

            // create a blur paint for capturing alpha
            Paint ptBlur = new Paint();
            ptBlur.setMaskFilter(new BlurMaskFilter(40, BlurMaskFilter.Blur.NORMAL));
            int[] offsetXY = new int[2];
            // capture alpha into a bitmap
            Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
            // create a color paint
            Paint ptAlphaColor = new Paint();
            ptAlphaColor.setColor(0xFFFFFFFF);
            // paint color for captured alpha region (bitmap)
            canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);
            // free memory
            bmAlpha.recycle();

            // paint the image source
            canvas.drawBitmap(src, 0, 0, null);

            // return out final image
            return bmOut;
        }

    }

    /**
     * Sent by the collapsed rhythm bar's arrows after a step, so a MainActivity host can follow
     * the rhythm change.
     */
    public interface onChangeRhythmFromRhythmFragmentListener {
        void onChangeRhythmFromRhythmFragment();
    }

    /**
     * Lets the PlaylistActivity host play or pause the playlist; RhythmFragment redraws from
     * pl.IsPlay afterwards.
     */
    public interface onPlayPlaylistFromRhythmFragmentListener {
        void onPlayPausePlaylist();
    }

    /**
     * Testing actions forwarded to a MainActivity host: next game, play or pause, and show the
     * answer. updateUIFromTesting redraws the testing bar after each one.
     */
    public interface onChangeTestingFragmentListener {
        void onNextGameRhythm();

        void onPlayPauseTesting();

        void onShowAnswer();
    }

    /**
     * Control of the host's sliding panel: open or close it, and lock or unlock dragging, which
     * updateUIFromTesting uses in testing mode.
     */
    public interface onSetSlidingPanelStateListener {
        void setPanelSlideState(SlidingUpPanelLayout.PanelState panelState);

        void setPanelSlideTouchEnabled(boolean IsEnabled);
    }

    /**
     * Called at the end of onCreateView, once every view field of RhythmFragment is bound.
     */
    public interface RhythmFragmentLoadCallback {
        void onFinishCreateViewRhythmFragment();
    }
}

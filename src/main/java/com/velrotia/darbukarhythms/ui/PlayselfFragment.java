/*
 * Lets the user play a darbuka and other percussion by touch. A sound pool is filled in the
 * background, taps on the drum picture are turned into strokes by reading a hidden color-coded
 * area image, and separate buttons fire fixed sounds. onCreateView hides the activity toolbar,
 * starts the LoadData task and attaches every touch and click listener; onDestroy undoes the
 * layout change and releases the pool. The pool lives in the Player object, so this fragment, its
 * background task and other screens all read and write the same mSoundPool field. Sound ids are
 * plain integers that must line up with the order of the load calls in doInBackground.
 */
package com.velrotia.darbukarhythms.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.player.Player;

/**
 * Serves as the touch listener for the area image and the instrument buttons, and as the click
 * listener for the legend, orientation and drawer icons, choosing what to do from the view id.
 */
public class PlayselfFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
    RelativeLayout contentMain;
    Context context;
    DrawerLayout drawer;
    AnimatorSet mAnimationSet;
    /**
     * Background task that fills the pool; it is kept so onDestroy can cancel it.
     */
    LoadData mLoadData;
    /**
     * Pixel copy of the area image, used to look up the color under a finger; null until the first
     * touch or the end of loading, whichever comes first.
     */
    Bitmap hotspots;
    ProgressBar progressBar;
    SeekBar seekBarPlayselfVolume;
    TextView txtPlayselfRhythmName, txtLoadSounds;
    ImageView imageViewShowLegend,
            playselfDarbuka,
            playselfDarbukaAreas,
            imageViewPlayselfPlayPause,
            imageViewPlayselfVolume,
            imageViewPlayselfPrev,
            imageViewPlayselfNext,
            playselfDarbukaLegend;

    Toolbar toolbar;
    // id потока, возвращаемый SoundPool.play(), чтобы можно было управлять потоком после его запуска,
    // например менять громкость или остановить плей.
    private int mStreamId;
    /**
     * Top margin the content view had before the toolbar was hidden; onDestroy puts it back.
     */
    private int mTopMarginMainContent;
    // Id-шники звуков в звуковом пуле:_________________________________________________________________
    private int   mSoundDarbukaDum = 1,
            mSoundDarbukaTek = 2,
            mSoundDarbukaKaBig = 3,
            mSoundDarbukaTe = 4,
            mSoundDarbukaKaSmall = 5,
            mSoundDarbukaBek = 6,
            mSoundDarbukaSlap = 7,
            mSoundDarbukaKvintol = 8,
            mSoundDarbukaP = 9,
            mSoundDoholaDum = 10,
            mSoundDoholaTek = 11,
            mSoundBendirDum = 12,
            mSoundBendirTek = 13,
            mSoundRiqDum = 14,
            mSoundRiqTek = 15,
            mSoundCymbalsTek = 16,
            mSoundCymbalsTekClose = 17,
            mSoundClaps = 18,
            mSoundVoice = 19,
            mSoundInstructor = 20,
            mSoundCrash = 21;


    int fMaxVolumeCoeff = 100;

    /**
     * Shared player object; this screen reads and changes its mSoundPool, IsFromPlayself and
     * mPlayerVolume fields.
     */
    Player pl = Player.getInstance();

    public PlayselfFragment() {
        // Set as soon as the fragment is built and cleared again in onDestroy, marking the
        // playself screen as active for the player.
        pl.IsFromPlayself = true;
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_playself, container, false);

        // Трактуем title экшн бара как навигационный заголовок
        getActivity().setTitle(getResources().getString(R.string.playself));
        context = getActivity();

        // Убираем Toolbar, при выходе его нужно вернуть.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        // Убираем у контентного вью верхний margin, потому что Тул бар исчез.
        // Старое значение сохраняем, чтобы восстановить его при выходе.
        contentMain = getActivity().findViewById(R.id.content_main);
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) contentMain.getLayoutParams();
        // Saved before it is zeroed; otherwise onDestroy would restore 0 and the content would sit
        // under the toolbar once it reappears.
        mTopMarginMainContent = layoutParams.topMargin;
        layoutParams.topMargin = 0;
        // A change to the existing layout params only takes effect after a new layout pass.
        contentMain.requestLayout();

        // Инициализация с помощью getActivity потому что мы во фрагменте
        drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);

        // Создаем анимацию, невидимую легенду:____________________________________________________
        // Инициализация виджетов:
        playselfDarbukaLegend = view.findViewById(R.id.playselfDarbukaLegend);
        // Starts fully transparent, so the legend stays hidden until the animation or the legend
        // icon shows it.
        playselfDarbukaLegend.setAlpha(0.0f);
        // Создаем анимацию и значения перехода:
        ObjectAnimator animationFadeOut =
                ObjectAnimator.ofFloat(playselfDarbukaLegend, "alpha", 1f, 0f);
        animationFadeOut.setDuration(4000);
        ObjectAnimator animationFadeIn =
                ObjectAnimator.ofFloat(playselfDarbukaLegend, "alpha", 0f, 1f);
        // The set fades in over 1 s and then fades out over 4 s, so one run lasts 5 s and leaves
        // alpha at 0.
        animationFadeIn.setDuration(1000);
        // Создаем ансамбль анимации:
        mAnimationSet = new AnimatorSet();
        // Устанавливаем правила и плюшки ансамбля анимации:
        mAnimationSet.play(animationFadeOut).after(animationFadeIn);
        // The listener only calls the adapter, so the end of the set changes nothing beyond the
        // final alpha.
        mAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });


        //___________________________________________________________________________________________

        // Инициализация Дарбухи
        playselfDarbuka = view.findViewById(R.id.playselfDarbuka);

        // Инициализация невидимой карты областей:
        playselfDarbukaAreas = (ImageView) view.findViewById(R.id.playselfDarbukaAreas);
        // Подключаем к картинке обработчик:
        playselfDarbukaAreas.setOnTouchListener(this);

        Log.d("!!!", "Создали progressBar");
        progressBar = view.findViewById(R.id.progressBarPlayself);
        // The progress bar and the loading text stay visible until onPostExecute calls
        // hideProgressBar.
        progressBar.setVisibility(View.VISIBLE);

        txtLoadSounds = view.findViewById(R.id.txtLoadSounds);
        txtLoadSounds.setVisibility(View.VISIBLE);

        mLoadData = new LoadData();
        // The pool executor runs the task in parallel instead of queueing it behind other tasks on
        // the default serial executor.
        mLoadData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //_______________________________________________________________________________________________
        // Подключаем к кнопкам обработчик нажатий:
        view.findViewById(R.id.btnClaps).setOnTouchListener(this);
        // Every instrument button shares the one onTouch handler, which picks the sound from the
        // view id.
        view.findViewById(R.id.btnVoice).setOnTouchListener(this);
        view.findViewById(R.id.btnInstructor).setOnTouchListener(this);
        view.findViewById(R.id.btnCrash).setOnTouchListener(this);
        view.findViewById(R.id.btnDoholaDum).setOnTouchListener(this);
        view.findViewById(R.id.btnDoholaTek).setOnTouchListener(this);
        view.findViewById(R.id.btnBendirDum).setOnTouchListener(this);
        view.findViewById(R.id.btnBendirTek).setOnTouchListener(this);
        view.findViewById(R.id.btnRiqDum).setOnTouchListener(this);
        view.findViewById(R.id.btnRiqTek).setOnTouchListener(this);
        view.findViewById(R.id.btnCymbalsTekClose).setOnTouchListener(this);
        view.findViewById(R.id.btnCymbalsTek).setOnTouchListener(this);

        // Подключаем к imageViewShowLegend обработчик нажатий:
        imageViewShowLegend = view.findViewById(R.id.imageViewShowLegend);
        imageViewShowLegend.setOnClickListener(this);
        ImageView imageViewScreenOrientation = view.findViewById(R.id.imageViewScreenOrientation);
        imageViewScreenOrientation.setOnClickListener(this);

        ImageView imageViewDrawerMenu = view.findViewById(R.id.imageViewDrawerMenu);
        imageViewDrawerMenu.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Resets the shared player state so other screens get full volume back; the volume is
        // written before changeVolumeFromPlayself runs.
        pl.IsFromPlayself = false;
        pl.mPlayerVolume = 1f;
        pl.changeVolumeFromPlayself();
        // Освобождаем ресурсы. While the sounds are still loading, the cancelled task releases
        // them when it ends, and its onPostExecute does not run.
        if (!mLoadData.cancel(false)) {
            // cancel(false) returns false once the task has finished, so the pool is released here
            // only in that case. A successful cancel leaves the release to onCancelled, which runs
            // after doInBackground returns.
            pl.mSoundPool.release();
            pl.mSoundPool = null;
        }

        // Добавляем обратно Toolbar
        toolbar.setVisibility(View.VISIBLE);
        // Ставим назад нужный отступ контенту под Toolbar
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams)contentMain.getLayoutParams();
        // Restores the margin saved in onCreateView.
        layoutParams.topMargin = mTopMarginMainContent;
        contentMain.requestLayout();

        super.onDestroy();
    }

    /**
     * Compares the red, green and blue channels one at a time and ignores alpha; each must differ
     * by no more than tolerance. With tolerance 25, a pixel of (150,130,140) against Color.GRAY
     * (136,136,136) differs by 14, 6 and 4 and matches, while (170,136,136) differs by 34 in red
     * and fails.
     */
    public boolean closeMatch(int color1, int color2, int tolerance) {
        if (Math.abs(Color.red(color1) - Color.red(color2)) > tolerance) return false;
        else if (Math.abs(Color.green(color1) - Color.green(color2)) > tolerance) return false;
        else if (Math.abs(Color.blue(color1) - Color.blue(color2)) > tolerance) return false;
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Coordinates are in the area view's own pixels, which match the bitmap copied from its
     * drawing cache, so a touch maps straight to a pixel.
     */
    public int getHotspotColor(int x, int y) {
        //image dimensions should correspond to screen dimensions
        if (x < 0 || x >= hotspots.getWidth() || y < 0 || y >= hotspots.getHeight()) {
            // A point outside the bitmap, such as a finger near the edge, returns transparent. Its
            // RGB of 0,0,0 matches none of the colors in GetSoundIndex, so the result is -1.
            return Color.TRANSPARENT;
        }
        return hotspots.getPixel(x, y);
    }

    /**
     * Tests the tapped color against nine reference colors and returns the darbuka sound id of the
     * first match, or -1. Every pair of reference colors differs by at least 68 in some channel:
     * the grays are 0x44, 0x88 and 0xCC, and each pure color has a 0 channel. With a tolerance of
     * 25, no pixel can match two of them, so the order of the tests does not change the result.
     */
    public int GetSoundIndex(int colourTapped) {
        int soundIndex = -1;
        if (closeMatch(Color.GRAY, colourTapped, 25)) {
            soundIndex = mSoundDarbukaDum;
        } else if (closeMatch(Color.BLUE, colourTapped, 25)) {
            soundIndex = mSoundDarbukaTek;
        } else if (closeMatch(Color.GREEN, colourTapped, 25)) {
            soundIndex = mSoundDarbukaKaBig;
        } else if (closeMatch(Color.DKGRAY, colourTapped, 25)) {
            soundIndex = mSoundDarbukaTe;
        } else if (closeMatch(Color.LTGRAY, colourTapped, 25)) {
            soundIndex = mSoundDarbukaKaSmall;
        } else if (closeMatch(Color.YELLOW, colourTapped, 25)) {
            soundIndex = mSoundDarbukaKvintol;
        } else if (closeMatch(Color.RED, colourTapped, 25)) {
            soundIndex = mSoundDarbukaP;
        } else if (closeMatch(Color.MAGENTA, colourTapped, 25)) {
            soundIndex = mSoundDarbukaBek;
        } else if (closeMatch(Color.CYAN, colourTapped, 25)) {
            soundIndex = mSoundDarbukaSlap;
        }

        return soundIndex;
    }

    // Обработчик нажатий для кнопок:_________________________________________________________________
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stays false for views and actions not handled below.
        boolean result = false;
        int soundIndex;
        // Touches on the drum picture are resolved by the color under each finger; every other
        // view is one of the instrument buttons.
        if (v.getId() == R.id.playselfDarbukaAreas)
        {
            Log.d("!!!", "Зашли в onTouch");

            // Этот код выполняется при первом нажатии на экран,
            // если карта областей еще не снята с ImageView.
            // Т.к. кэш должен быть ненулевым
            if (hotspots == null) {
                // Builds the bitmap on demand if a touch arrives before onPostExecute has made it.
                // The drawing cache is switched on only around the capture, because
                // getDrawingCache needs it enabled to return the view's pixels.
                playselfDarbukaAreas.setDrawingCacheEnabled(true);
                hotspots = Bitmap.createBitmap(playselfDarbukaAreas.getDrawingCache());
                playselfDarbukaAreas.setDrawingCacheEnabled(false);
            }

            int action = event.getActionMasked();
            // For ACTION_POINTER_DOWN this is the index of the finger that just landed, so the new
            // finger's position is sampled rather than the first one's; for ACTION_DOWN it is 0.
            int pointerIndex = event.getActionIndex();
            // получаем общее число касаний (сколько пальцев на экране касаются сейчас).
            int pointerCount = event.getPointerCount();

            switch (action) {
                //_________________________________________________________________________________
                case MotionEvent.ACTION_DOWN: // Single touch only, first action
                    Log.d("!!!", "Зашли в ACTION_DOWN");
                    // Float coordinates are truncated to whole pixels, so 120.7 becomes 120.
                    int evX = (int) event.getX(pointerIndex);
                    int evY = (int) event.getY(pointerIndex);
                    Log.d("!!!", "pointerIndex = "+ String.valueOf(pointerIndex) + " evX = " + String.valueOf(evX) + " evY = " + String.valueOf(evY));
                    soundIndex = GetSoundIndex(getHotspotColor(evX,evY));
                    // Nothing plays while the pool is null, whether not yet created or already
                    // released, or when the tap misses every colored area. The play arguments give
                    // full left and right volume, priority 1, no loop and normal rate.
                    if (soundIndex != -1 && pl.mSoundPool != null) {
                        // Only the latest stream id is kept; each new stroke overwrites it.
                        mStreamId = pl.mSoundPool.play(soundIndex, 1, 1, 1, 0, 1f);
                    }
                    // Returning true on ACTION_DOWN keeps this view receiving the later move,
                    // pointer and up events of the same gesture.
                    result = true;
                    break;

                case MotionEvent.ACTION_MOVE: // touch and move, more than one action
                    Log.d("!!!", "Зашли в ACTION_MOVE");
                    result = true;
                    break;

                // A second or later finger landing while others are down, so several fingers on
                // the drum each trigger their own stroke.
                case MotionEvent.ACTION_POINTER_DOWN: // Second and up touch, any action
                    Log.d("!!!", "Зашли в ACTION_POINTER_DOWN");
                    soundIndex = GetSoundIndex(getHotspotColor((int)event.getX(pointerIndex),
                            (int)event.getY(pointerIndex)));
                    if (soundIndex != -1 && pl.mSoundPool != null) {
                        mStreamId = pl.mSoundPool.play(soundIndex, 1, 1, 1, 0, 1f);
                    }
                    result = false;
                    break;

                case MotionEvent.ACTION_UP: // Recognized final action
                    Log.d("!!!", "Зашли в ACTION_UP");
                    result = true;
                    break;
            }
        }
        else {
            // Maps each button id to its fixed sound id; any other id gets -1 and the event is
            // left unhandled.
            switch (v.getId()) {
                case R.id.btnClaps:
                    soundIndex = mSoundClaps;
                    break;
                case R.id.btnVoice:
                    soundIndex = mSoundVoice;
                    break;
                case R.id.btnInstructor:
                    soundIndex = mSoundInstructor;
                    break;
                case R.id.btnCrash:
                    soundIndex = mSoundCrash;
                    break;
                case R.id.btnDoholaDum:
                    soundIndex = mSoundDoholaDum;
                    break;
                case R.id.btnDoholaTek:
                    soundIndex = mSoundDoholaTek;
                    break;
                case R.id.btnBendirDum:
                    soundIndex = mSoundBendirDum;
                    break;
                case R.id.btnBendirTek:
                    soundIndex = mSoundBendirTek;
                    break;
                case R.id.btnRiqDum:
                    soundIndex = mSoundRiqDum;
                    break;
                case R.id.btnRiqTek:
                    soundIndex = mSoundRiqTek;
                    break;
                case R.id.btnCymbalsTekClose:
                    soundIndex = mSoundCymbalsTekClose;
                    break;
                case R.id.btnCymbalsTek:
                    soundIndex = mSoundCymbalsTek;
                    break;
                default:
                    soundIndex = -1;
            }

            // The pool is checked before the action switch, so while the pool is null every button
            // event returns false.
            if (soundIndex != -1 && pl.mSoundPool != null)
            {
                // Используем ACTION_DOWN и ACTION_POINTER_DOWN чтобы быстро реагировать на нажатие.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: // Single touch, first action
                        // The sound starts on press, not on release, which keeps the response
                        // fast.
                        mStreamId = pl.mSoundPool.play(soundIndex, 1, 1, 1, 0, 1f);
                        result = true;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN: // Second and up touch, any action
                        mStreamId = pl.mSoundPool.play(soundIndex, 1, 1, 1, 0, 1f);
                        result = false;
                        break;

                    case MotionEvent.ACTION_MOVE: // touch and move, more than one action
                        result = true;
                        break;

                    case MotionEvent.ACTION_UP: // Recognized final action
                        result = true;
                        break;
                }
            }


        }
        return result;
    }

    // Обработчик нажатий для иконок:__________________________________________________________________
    @Override
    public void onClick(View v) {
        // Each icon has one action; any other id does nothing.
        switch (v.getId()) {
            case R.id.imageViewShowLegend:
                showUnShowLegend();
                break;
            case R.id.imageViewScreenOrientation:
                // Opens the separate fullscreen activity.
                startActivity(new Intent(getActivity(), PlayselfFullscreenActivity.class));
                break;
            case R.id.imageViewDrawerMenu:
                openDrawerMenu();
                break;
        }
    }

    // Показать/спрятать легенду для Дарбухи:_________________________________________________________
    private void showUnShowLegend() {
        // Сброс состояния анимации!____
        mAnimationSet.cancel();
        // Сбрасываем значение VISIBILITY:
        if (playselfDarbukaLegend.getAlpha() != 1.0f) {
            // An alpha other than 1 means the fade animation has run or was cut short, or the
            // initial 0 is still in place. Forcing alpha to 1 and marking the view invisible makes
            // the toggle below show the legend in every such case. For example, after loading the
            // animation ends at alpha 0, so the first tap on the icon shows the legend fully
            // opaque with the on icon, and a second tap hides it.
            playselfDarbukaLegend.setAlpha(1.0f);
            playselfDarbukaLegend.setVisibility(View.INVISIBLE);
        }
        // Конец сброса состояния анимации!_
        if (playselfDarbukaLegend.getVisibility() == View.INVISIBLE) {
            // The icon image follows the legend's state, on when shown and off when hidden.
            playselfDarbukaLegend.setVisibility(View.VISIBLE);
            imageViewShowLegend.setImageResource(R.drawable.ic_playself_info_on_vector);
        } else {
            playselfDarbukaLegend.setVisibility(View.INVISIBLE);
            imageViewShowLegend.setImageResource(R.drawable.ic_playself_info_off_vector);
        }
    }

    // Открыть меню DrawerMenu на левой стороне:
    private void openDrawerMenu() {
        // Opens the drawer of the activity, found once in onCreateView.
        drawer.openDrawer(GravityCompat.START);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_playself, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called from onPostExecute on the UI thread once loading ends.
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
        txtLoadSounds.setVisibility(View.INVISIBLE);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////AsyncTask class//////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////
    class LoadData extends AsyncTask<Void, Void, Void> {

        /**
         * True only when this task created and loaded the pool; when a pool already exists, the
         * legend fade is skipped.
         */
        boolean mIsShowLegend = false;

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values[0]);
        }

        // OnPreExecute method which invoked at the time of start of AsyncTask.
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Загрузка звуков в фоне, если пул еще не создан.
        @Override
        protected Void doInBackground(Void... params) {
            // Reuses an existing pool left in Player, so the sounds are loaded only once while it
            // lives.
            if (pl.mSoundPool == null) {
                // загрузка аудиофайлов
                pl.mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                // The pool plays at most 10 streams at once. The n-th load call pairs with the
                // field constant holding n, so darbuka_dum is 1 and crash is 21. Inserting or
                // reordering a call shifts every later button and area.
                pl.mSoundPool.load(context, R.raw.darbuka_dum, 1);
                pl.mSoundPool.load(context, R.raw.darbuka_tek, 1);
                pl.mSoundPool.load(context, R.raw.darbuka_kabig, 1);
                pl.mSoundPool.load(context, R.raw.darbuka_te, 1);
                pl.mSoundPool.load(context, R.raw.darbuka_ka, 1);
                pl.mSoundPool.load(context, R.raw.darbuka_bek, 1);
                pl.mSoundPool.load(context, R.raw.darbuka_slap, 1);
                pl.mSoundPool.load(context, R.raw.darbuka_kvintol, 1);
                pl.mSoundPool.load(context, R.raw.darbuka_p, 1);
                pl.mSoundPool.load(context, R.raw.dohola_dum, 1);
                pl.mSoundPool.load(context, R.raw.dohola_bek, 1);
                pl.mSoundPool.load(context, R.raw.bendir_dum, 1);
                pl.mSoundPool.load(context, R.raw.bendir_bek, 1);
                pl.mSoundPool.load(context, R.raw.riq_dum, 1);
                pl.mSoundPool.load(context, R.raw.riq_bek, 1);
                pl.mSoundPool.load(context, R.raw.cymbals_tek, 1);
                pl.mSoundPool.load(context, R.raw.cymbals_tekclose, 1);
                pl.mSoundPool.load(context, R.raw.claps, 1);
                pl.mSoundPool.load(context, R.raw.voice_zaharit, 1);
                pl.mSoundPool.load(context, R.raw.instructor_ohyeah, 1);
                pl.mSoundPool.load(context, R.raw.crash, 1);
                mIsShowLegend = true;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after doInBackground returns when onDestroy has cancelled the
            // task. It releases whatever pool is set at that moment, including one this task did
            // not create, and onPostExecute is skipped.
            if (pl.mSoundPool != null) {
                pl.mSoundPool.release();
                pl.mSoundPool = null;
            }
        }

        // OnPostExecute method which invoked at the time of finish doInBackground() method.
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The area image is set only now and then captured as the hotspot bitmap, replacing
            // any capture made by an earlier touch.
            playselfDarbukaAreas.setImageResource(R.drawable.playself_darbuka_areas);
            playselfDarbukaAreas.setDrawingCacheEnabled(true);
            hotspots = Bitmap.createBitmap(playselfDarbukaAreas.getDrawingCache());
            playselfDarbukaAreas.setDrawingCacheEnabled(false);
            // Loading has ended, so the progress bar and text are hidden before the legend fade
            // starts.
            hideProgressBar();
            // Включаем анимацию:
            if (mIsShowLegend) mAnimationSet.start();
        }
    }


}

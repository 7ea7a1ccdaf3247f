/*
 * Runs a fullscreen practice screen where touching a drum picture or instrument buttons plays
 * samples through the shared Player's SoundPool, and where buttons drive the Player's rhythm
 * playback. Touches on the drum-areas view are resolved by reading the pixel colour of a bitmap
 * captured from that view, matching it to a reference colour and playing the sound ID tied to that
 * colour. Instrument buttons skip the colour lookup and map their view ID straight to a sound ID.
 * The legend image fades in and then out once at start-up, and the info button cancels that fade
 * and toggles the legend. After each control action updateUI re-reads the Player's rhythm, play
 * flag and volume so the icons match.
 */
package com.velrotia.darbukarhythms.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.player.Player;

public class PlayselfFullscreenActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {
    ImageView playselfDarbuka, playselfDarbukaLegend, playselfDarbukaAreas, imageViewShowLegend, imageViewPlayselfPlayPause,
            imageViewPlayselfPrev, imageViewPlayselfNext, imageViewPlayselfVolume;

    /**
     * Filled lazily on the first touch of the areas view and then reused, so it holds that view's
     * size and image as they were at that first touch; its pixels are in the same coordinates as
     * the touch event.
     */
    Bitmap hotspots;//Карта цветных зон поверхности дарбуки, по цвету точки определяется звук
    ProgressBar progressBar;
    TextView txtPlayselfRhythmName, txtLoadSounds;

    Context context;
    //Здесь будут храниться аудиоплеер
    Player pl;

    /**
     * Receives the stream ID returned by each SoundPool.play call in this class.
     */
    private int mStreamId;
    /**
     * These values are passed unchanged as sound IDs to pl.mSoundPool.play, so each must equal the
     * ID the Player's pool gave the matching sample when it was loaded.
     */
    private int mSoundDarbukaDum = 1;
    private int mSoundDarbukaTek = 2;
    private int mSoundDarbukaKaBig = 3;
    private int mSoundDarbukaTe = 4;
    private int mSoundDarbukaKaSmall = 5;
    private int mSoundDarbukaBek = 6;
    private int mSoundDarbukaSlap = 7;
    private int mSoundDarbukaKvintol = 8;
    private int mSoundDarbukaP = 9;
    private int mSoundDoholaDum = 10;
    private int mSoundDoholaTek = 11;
    private int mSoundBendirDum = 12;
    private int mSoundBendirTek = 13;
    private int mSoundRiqDum = 14;
    private int mSoundRiqTek = 15;
    private int mSoundCymbalsTek = 16;
    private int mSoundCymbalsTekClose = 17;
    private int mSoundClaps = 18;
    private int mSoundVoice = 19;
    private int mSoundInstructor = 20;
    private int mSoundCrash = 21;

    int fMaxVolumeCoeff = 100;


    /**
     * Legend start-up animation: a 1 s fade-in followed by a 4 s fade-out, which showUnShowLegend
     * cancels.
     */
    AnimatorSet mAnimationSet;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playself_fullscreen);
        pl = Player.getInstance();
        playselfDarbukaLegend = (ImageView)findViewById(R.id.playselfDarbukaLegend);
        // Starting at alpha 0 keeps the legend from showing at full opacity before the fade-in
        // begins.
        playselfDarbukaLegend.setAlpha(0f);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(playselfDarbukaLegend, "alpha", 1f, 0f);
        fadeOut.setDuration(4000);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(playselfDarbukaLegend, "alpha", 0f, 1f);
        fadeIn.setDuration(1000);
        mAnimationSet = new AnimatorSet();
        // The fade-out starts when the fade-in ends, so the alpha goes 0 to 1 over 1 s and back to
        // 0 over 4 s, 5 s in all; the view stays VISIBLE with alpha 0 at the end.
        mAnimationSet.play(fadeOut).after(fadeIn);
        mAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });





        playselfDarbuka = (ImageView)findViewById(R.id.playselfDarbuka);
        playselfDarbukaAreas = findViewById(R.id.playselfDarbukaAreas);
        // Drum strokes come only from this view, and its drawn image is also the source of the
        // hotspot colour map.
        playselfDarbukaAreas.setOnTouchListener(this);


        Log.d("!!!", "Создали progressBar");
        progressBar = (ProgressBar)findViewById(R.id.progressBarPlayself);
        progressBar.setVisibility(View.VISIBLE);
        txtLoadSounds = (TextView)findViewById(R.id.txtLoadSounds);
        txtLoadSounds.setVisibility(View.VISIBLE);

        // All instrument buttons share onTouch, which picks the sound from the view ID.
        findViewById(R.id.btnClaps).setOnTouchListener(this);//18
        findViewById(R.id.btnVoice).setOnTouchListener(this);//19
        findViewById(R.id.btnInstructor).setOnTouchListener(this);//20
        findViewById(R.id.btnCrash).setOnTouchListener(this);//21
        findViewById(R.id.btnDoholaDum).setOnTouchListener(this);//10
        findViewById(R.id.btnDoholaTek).setOnTouchListener(this);//11
        findViewById(R.id.btnBendirDum).setOnTouchListener(this);//12
        findViewById(R.id.btnBendirTek).setOnTouchListener(this);//13
        findViewById(R.id.btnRiqDum).setOnTouchListener(this);//14
        findViewById(R.id.btnRiqTek).setOnTouchListener(this);//15
        findViewById(R.id.btnCymbalsTekClose).setOnTouchListener(this);//17
        findViewById(R.id.btnCymbalsTek).setOnTouchListener(this);//16

        txtPlayselfRhythmName = findViewById(R.id.txtPlayselfRhythmName);
        // getCurrentRhythm must return non-null here, or building the screen fails.
        txtPlayselfRhythmName.setText(pl.getCurrentRhythm().getName());


        ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(this);

        imageViewShowLegend = (ImageView) findViewById(R.id.imageViewShowLegend);
        imageViewShowLegend.setOnClickListener(this);

        imageViewPlayselfPlayPause = (ImageView)findViewById(R.id.imageViewPlayselfPlayPause);
        imageViewPlayselfPlayPause.setOnClickListener(this);

        imageViewPlayselfPrev = (ImageView)findViewById(R.id.imageViewPlayselfPrev);
        imageViewPlayselfPrev.setOnClickListener(this);

        imageViewPlayselfNext = (ImageView)findViewById(R.id.imageViewPlayselfNext);
        imageViewPlayselfNext.setOnClickListener(this);

        imageViewPlayselfVolume = (ImageView) findViewById(R.id.imageViewPlayselfVolume);
        imageViewPlayselfVolume.setOnClickListener(this);

        // The loading views were made visible earlier in this same onCreate, so they are hidden
        // again before the first frame is drawn.
        hideProgressBar();

        mAnimationSet.start();
        // Syncs the icons with the Player, which may already be playing or muted when the screen
        // opens.
        updateUI();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewBack:
                onBackPressed();
                break;
            case R.id.imageViewShowLegend:
                showUnShowLegend();
                break;
            case R.id.imageViewPlayselfPrev:
                prevRhythm();
                break;
            case R.id.imageViewPlayselfPlayPause:
                playPause();
                break;
            case R.id.imageViewPlayselfNext:
                nextRhythm();
                break;
            case R.id.imageViewPlayselfVolume:
                //Если звук включен - то надо отключить и наоборот
                if (pl.mPlayerVolume > 0) {
                    pl.mPlayerVolume = 0;
                    imageViewPlayselfVolume.setImageResource(R.drawable.ic_playself_volumeoff_vector);
                } else {
                    pl.mPlayerVolume = 1;
                    imageViewPlayselfVolume.setImageResource(R.drawable.ic_playself_volumeon_vector);
                }

                // Running playback is told of the change only while IsPlay is true; otherwise only
                // the field changes.
                if (pl.IsPlay) {
                    pl.changeVolumeFromPlayself();
                }
                break;
        }
    }

    /**
     * Toggles the legend. The start-up fade is stopped; if it has left the alpha anywhere other
     * than 1, it is reset to 1 and the legend treated as hidden, so the first tap always shows it
     * fully opaque.
     */
    private void showUnShowLegend() {
        mAnimationSet.cancel();
        //Если прозрачность изменена анимацией - вернуть ее и скрыть картинку
        if (playselfDarbukaLegend.getAlpha() != 1f) {
            playselfDarbukaLegend.setAlpha(1f);
            playselfDarbukaLegend.setVisibility(View.INVISIBLE);
        }

        //Скрываем или показываем картинку
        if (playselfDarbukaLegend.getVisibility() == View.INVISIBLE) {
            playselfDarbukaLegend.setVisibility(View.VISIBLE);
            imageViewShowLegend.setImageResource(R.drawable.ic_playself_info_on_vector);
        } else {
            playselfDarbukaLegend.setVisibility(View.INVISIBLE);
            imageViewShowLegend.setImageResource(R.drawable.ic_playself_info_off_vector);
        }
    }

    /**
     * Reads the current rhythm name, IsPlay and mPlayerVolume from the Player; called at start-up
     * and after play/pause or a successful rhythm change.
     */
    public void updateUI() {
        txtPlayselfRhythmName.setText(pl.getCurrentRhythm().getName());
        if (pl.IsPlay) {
            imageViewPlayselfPlayPause.setImageResource(R.drawable.ic_playself_pause_vector);
        } else {
            imageViewPlayselfPlayPause.setImageResource(R.drawable.ic_playself_play_vector);
        }
        if (pl.mPlayerVolume > 0) {
            imageViewPlayselfVolume.setImageResource(R.drawable.ic_playself_volumeon_vector);
        } else {
            imageViewPlayselfVolume.setImageResource(R.drawable.ic_playself_volumeoff_vector);
        }
    }


    /**
     * Expects hotspots to be non-null, which onTouch ensures before calling. Points outside the
     * bitmap give Color.TRANSPARENT, whose RGB of 0,0,0 is more than 25 away from every colour
     * GetSoundIndex checks, so such touches play nothing.
     */
    public int getHotspotColor (int x, int y) {
        if (x >=0 && x < hotspots.getWidth() && y >= 0 && y < hotspots.getHeight()) {
            return hotspots.getPixel(x, y);
        } else {
            return Color.TRANSPARENT;
        }
    }

    /**
     * Alpha is ignored and each RGB channel must differ by at most tolerance, inclusive. Example:
     * 0xFF8A8080 against GRAY 0xFF888888 gives channel differences 2, 8 and 8, all within 25, so
     * true.
     */
    public boolean closeMatch(int color1, int color2, int tolerance) {
        if (Math.abs(Color.red(color1) - Color.red(color2)) > tolerance)
            return false;
        if (Math.abs(Color.green(color1) - Color.green(color2)) > tolerance)
            return false;
        if (Math.abs(Color.blue(color1) - Color.blue(color2)) > tolerance)
            return false;
        return true;
    }

    /**
     * Tests the reference colours in order and returns the first match, or -1 when none is within
     * 25 on every channel. Example: a pixel of (250, 250, 10) matches YELLOW and gives 8. Blended
     * pixels on zone borders can miss every colour and play nothing.
     */
    public int GetSoundIndex(int color) {
        int soundIndex = -1;
        if (closeMatch(Color.GRAY, color, 25)) {
            soundIndex = mSoundDarbukaDum;
        } else if (closeMatch(Color.BLUE, color, 25)) {
            soundIndex = mSoundDarbukaTek;
        } else if (closeMatch(Color.GREEN, color, 25)) {
            soundIndex = mSoundDarbukaKaBig;
        } else if (closeMatch(Color.DKGRAY, color, 25)) {
            soundIndex = mSoundDarbukaTe;
        } else if (closeMatch(Color.LTGRAY, color, 25)) {
            soundIndex = mSoundDarbukaKaSmall;
        } else if (closeMatch(Color.YELLOW, color, 25)) {
            soundIndex = mSoundDarbukaKvintol;
        } else if (closeMatch(Color.RED, color, 25)) {
            soundIndex = mSoundDarbukaP;
        } else if (closeMatch(Color.MAGENTA, color, 25)) {
            soundIndex = mSoundDarbukaBek;
        } else if (closeMatch(Color.CYAN, color, 25)) {
            soundIndex = mSoundDarbukaSlap;
        }

        return soundIndex;
    }


    /**
     * Returning true for ACTION_DOWN keeps the rest of the gesture coming to this listener;
     * returning false lets the view's own onTouchEvent handle that event too.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int soundIndex;

        switch (v.getId()) {
            case R.id.playselfDarbukaAreas:
                Log.d("!!!", "Зашли в onTouch");
                // The bitmap is taken on the first touch, when the view has been laid out, and
                // later touches reuse it.
                if (hotspots == null) {
                    playselfDarbukaAreas.setDrawingCacheEnabled(true);
                    hotspots = Bitmap.createBitmap(playselfDarbukaAreas.getDrawingCache());
                    playselfDarbukaAreas.setDrawingCacheEnabled(false);
                }


                int action = event.getActionMasked();
                // Get the index of the pointer associated with the action.
                int index = event.getActionIndex();
                int evX = 0;
                int evY = 0;

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.d("!!!", "Зашли в ACTION_DOWN");
                        // getX and getY are relative to the touched view, which matches the
                        // bitmap's pixel grid.
                        evX = (int) event.getX(index);
                        evY = (int) event.getY(index);

                        Log.d("!!!", "pointerIndex = " + String.valueOf(index) + " evX = " + String.valueOf(evX) + " evY = " + String.valueOf(evY));
                        soundIndex = GetSoundIndex(getHotspotColor(evX, evY));
                        // Nothing plays for an unmatched colour or before the Player has a
                        // SoundPool.
                        if (soundIndex != -1 && pl.mSoundPool != null) {
                            // Both channel volumes 1.0, priority 1, loop 0 for a single play, rate
                            // 1.0 for normal pitch.
                            mStreamId = pl.mSoundPool.play(soundIndex, 1.0F, 1.0F, 1, 0, 1.0F);
                        }
                        break;
                    }

                    // Sliding or lifting a finger plays nothing; these cases fall through to
                    // return true.
                    case MotionEvent.ACTION_MOVE: {
                        Log.d("!!!", "Зашли в ACTION_MOVE");
                        break;
                    }


                    case MotionEvent.ACTION_UP: {
                        Log.d("!!!", "Зашли в ACTION_UP");
                        break;
                    }

                    // Each further finger is read at its own pointer index, so several fingers can
                    // strike different zones.
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        Log.d("!!!", "Зашли в ACTION_POINTER_DOWN");
                        evX = (int) event.getX(index);
                        evY = (int) event.getY(index);
                        soundIndex = GetSoundIndex(getHotspotColor(evX, evY));
                        if (soundIndex != -1 && pl.mSoundPool != null) {
                            mStreamId = pl.mSoundPool.play(soundIndex, 1.0F, 1.0F, 1, 0, 1.0F);
                        }

                        return false;
                    }

                    // Other actions, such as a pointer going up or a cancel, are not consumed.
                    default:
                        return false;
                }
                break;
            // Instrument buttons; the drum-areas view never reaches this branch.
            default:
                switch(v.getId()) {
                    case R.id.btnCrash:
                        soundIndex = mSoundCrash;
                        break;
                    case R.id.btnInstructor:
                        soundIndex = mSoundInstructor;
                        break;
                    case R.id.btnVoice:
                        soundIndex = mSoundVoice;
                        break;
                    case R.id.btnClaps:
                        soundIndex = mSoundClaps;
                        break;

                    case R.id.btnRiqTek:
                        soundIndex = mSoundRiqTek;
                        break;
                    case R.id.btnRiqDum:
                        soundIndex = mSoundRiqDum;
                        break;
                    case R.id.btnBendirTek:
                        soundIndex = mSoundBendirTek;
                        break;
                    case R.id.btnBendirDum:
                        soundIndex = mSoundBendirDum;
                        break;
                    case R.id.btnDoholaTek:
                        soundIndex = mSoundDoholaTek;
                        break;
                    case R.id.btnDoholaDum:
                        soundIndex = mSoundDoholaDum;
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

                if (soundIndex != -1 && pl.mSoundPool != null) {
                    // Sound starts on the first finger and on each added finger; move and up are
                    // consumed without playing.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            mStreamId = pl.mSoundPool.play(soundIndex, 1.0F, 1.0F, 1, 0, 1.0F);
                            return true;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            mStreamId = pl.mSoundPool.play(soundIndex, 1.0F, 1.0F, 1, 0, 1.0F);
                            return false;
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            return true;
                        default:
                            return false;
                    }
                } else {
                    // Unknown views, or a missing SoundPool, leave the event to the view itself.
                    return false;
                }
        }
        return true;
    }

    /**
     * IsPlay is set here after calling stop or play, and updateUI reads it to pick the icon.
     */
    private void playPause() {
        if (pl.IsPlay) {
            pl.stop();
            pl.IsPlay = false;
        } else {
            pl.play();
            pl.IsPlay = true;
        }
        updateUI();
    }

    /**
     * When previosRhythm returns false the current rhythm stays and a short toast shows the
     * rhythm_no_purchase string; nextRhythm below does the same.
     */
    private void prevRhythm() {
        if (pl.previosRhythm()) {
            updateUI();
        } else {
            String noPurchase = getString(R.string.rhythm_no_purchase);
            Toast.makeText(this, noPurchase, Toast.LENGTH_SHORT).show();
        }
    }

    private void nextRhythm() {
        if (pl.nextRhythm()) {
            updateUI();
        } else {
            String noPurchase = getString(R.string.rhythm_no_purchase);
            Toast.makeText(this, noPurchase, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides both loading views together.
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
        txtLoadSounds.setVisibility(View.INVISIBLE);
    }
}

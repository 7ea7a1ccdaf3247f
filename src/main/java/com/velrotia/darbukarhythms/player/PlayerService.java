/*
 * Plays audio on a worker thread and keeps a foreground notification showing while it does. play()
 * and playPlaylist() first end any earlier worker by raising mGeneration, then start the Player's
 * tracks and a thread at urgent-audio priority. Each worker loops over playStep, which writes one
 * step through the Player and then paces itself. The worker keeps going only while isRunning holds
 * for the number it was given. The volatile fields let other threads restart the rhythm or jump
 * within the playlist while a worker is running, and every UI change is posted to the main looper.
 */
package com.velrotia.darbukarhythms.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.Data;

import java.util.ArrayList;

/**
 * Plays the Player's current rhythm, or a playlist, on a worker thread: each step is mixed and
 * written by Player.playMoment (playMomentNew for constructor rhythms) while Player.IsPlay is
 * true. A foreground notification shows while playing; tapping it opens
 * Player.currentActivityClass.
 */
public class PlayerService extends Service {

    private static final String CHANNEL_ID = "darbukarhythms_player";

    /**
     * Clients that bind get this service itself through getService and call play, stop and the
     * playlist methods on it directly.
     */
    private final IBinder mBinder = new MyBinder();
    private Player pl;
    private Handler mHandler;
    private Thread mWorker;
    //Each worker plays only while this is its own number, so a new play or a stop ends the old one
    private volatile int mGeneration = 0;
    /**
     * Set from another thread by startNewRhythm; the rhythm worker reads and clears it before
     * writing each step.
     */
    private volatile boolean mRestart = false;
    /**
     * -1 means no jump is waiting; the playlist worker takes the value before its next step and
     * resets it to -1.
     */
    private volatile int mNewPlaylistPosition = -1;
    //When the audio written so far ends, in System.nanoTime() terms
    private long mWrittenUntil;

    public class MyBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pl = Player.getInstance();
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The worker sees a changed number on its next isRunning check, leaves its loop and
        // releases the tracks itself.
        mGeneration++;
        super.onDestroy();
    }

    public void play() {
        // The number is captured as final so the new thread compares its own number against
        // mGeneration, not whatever mGeneration later becomes.
        final int generation = endWorker();
        startForeground(Data.NOTIFY_ID, buildNotification(pl.currentActivityClass));
        pl.startPlayTracks(false);
        // Clears a request left over from an earlier play, so the new worker does not treat it as
        // a restart.
        mRestart = false;
        mWorker = new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                playRhythm(generation);
            }
        };
        mWorker.start();
    }

    public void playPlaylist() {
        final int generation = endWorker();
        // IsPlay must already be true when the worker first checks isRunning; otherwise it exits
        // without playing anything.
        pl.IsPlay = true;
        startForeground(Data.NOTIFY_ID, buildNotification(pl.currentActivityClass));
        pl.startPlayTracks(true);
        mNewPlaylistPosition = -1;
        mWorker = new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                playPlaylist(generation);
            }
        };
        mWorker.start();
    }

    /**
     * Ends the worker (it releases the tracks on its way out) and the notification. Safe to call
     * when nothing plays.
     */
    public void stop() {
        // This does not wait for the worker; the worker stops at its next isRunning check, which
        // pace also makes every 20 ms at most.
        mGeneration++;
        stopForegroundNotification();
        stopSelf();
    }

    //The next step played is step 0
    public void startNewRhythm() {
        mRestart = true;
    }

    /**
     * The playlist worker goes on with this entry, from its first beat.
     */
    public void setPlaylistCurrentRhythm(int position) {
        pl.playPlaylistCurrentRhythm = position;
        // The worker picks this up between steps and jumps to it with continue playlist, which
        // skips position++ and starts the entry's beats again; a negative position starts the list
        // over at entry 0.
        mNewPlaylistPosition = position;
    }

    public void changeNoificationActivity(Class cl) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(Data.NOTIFY_ID, buildNotification(cl));
    }

    private boolean isRunning(int generation) {
        // Playback stops when the UI clears IsPlay, or when a newer play or stop has raised
        // mGeneration.
        return pl.IsPlay && generation == mGeneration;
    }

    private void playRhythm(int generation) {
        mWrittenUntil = System.nanoTime();
        postIsPlaying(true);
        int step = 0;
        while (isRunning(generation)) {
            if (mRestart || pl.mIsChangingRhythmFromTesting) {
                mRestart = false;
                pl.mIsChangingRhythmFromTesting = false;
                step = 0;
            }
            // CountNotes can shrink when the rhythm changes during playback, so a step past the
            // end wraps to 0.
            if (step >= pl.CountNotes) {
                step = 0;
            }
            // The step advances only when notes were written; while the Player recomputes its
            // table, the same step is tried again after one step of silence.
            if (playStep(step, generation)) {
                step++;
            }
        }
        finishWorker();
    }

    private void playPlaylist(int generation) {
        mWrittenUntil = System.nanoTime();
        ArrayList<Preset> presets = pl.playPlaylistArrayPresets;
        int position = pl.playPlaylistCurrentRhythm;
        boolean finished = false;
        postIsPlaying(true);
        playlist:
        while (isRunning(generation)) {
            if (presets == null || presets.size() == 0) {
                finished = true;
                break;
            }
            // With 3 entries, position becomes 3 after the last one: if RepeatPlaylist is set it
            // goes back to 0, otherwise the playlist is finished. Only a negative position always
            // restarts at 0.
            if (position < 0 || position >= presets.size()) {
                if (position >= 0 && !pl.RepeatPlaylist) {
                    finished = true;
                    break;
                }
                position = 0;
            }
            Preset preset = presets.get(position);
            //keep the preset's notes and mutes: no default pattern is loaded for a playlist rhythm
            boolean isFromPlaylist = pl.IsFromPlaylist;
            pl.IsFromPlaylist = true;
            pl.setCurrentRhythm(pl.createRhythmFromPreset(preset));
            pl.IsFromPlaylist = isFromPlaylist;
            // Steps are not written until the new rhythm's table has been computed.
            while (pl.IsCalc && isRunning(generation)) {
                sleepMillis(2);
            }
            pl.mCurrentCheckedPositionInPlaylist = position;
            pl.playPlaylistCurrentRhythm = position;
            // The entry number is copied because position keeps changing after the post is queued.
            final int selected = position;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pl.getPlaylistActivity() != null) {
                        pl.updatePlaylistSelectedItem(selected);
                    }
                }
            });
            // Each entry plays at least one beat, even if its stored count is 0 or negative; 4
            // beats of 8 notes make 32 steps.
            pl.playPlaylistCountBeats = Math.max(1, preset.CountBeatsForPlaylist);
            for (int beat = 0; beat < pl.playPlaylistCountBeats; beat++) {
                pl.playPlaylistCurrentBeat = beat;
                int step = 0;
                while (step < pl.CountNotes) {
                    if (!isRunning(generation)) {
                        break playlist;
                    }
                    if (mNewPlaylistPosition != -1) {
                        position = mNewPlaylistPosition;
                        mNewPlaylistPosition = -1;
                        continue playlist;
                    }
                    if (playStep(step, generation)) {
                        step++;
                    }
                }
            }
            position++;
        }
        // The generation check keeps a worker that has already been replaced from clearing IsPlay
        // or removing the notification for its successor.
        if (finished && generation == mGeneration) {
            //let the queued audio play out
            sleepMillis(Math.max(0, pl.getMillisForSleepForCurrentRhythm()));
            pl.IsPlay = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pl.getPlaylistActivity() != null) {
                        pl.updatePlaylistUI();
                    }
                    stopForegroundNotification();
                    stopSelf();
                }
            });
        }
        // This runs on every way out of the loop, so the tracks are always released by the thread
        // that wrote to them.
        finishWorker();
    }

    /**
     * Plays one step and returns true, or, while the Player recomputes its table, one step of
     * silence and returns false.
     */
    private boolean playStep(final int step, int generation) {
        if (pl.IsCalc) {
            pl.playSilenceOneStep();
            pace(generation);
            return false;
        }
        Rhythm rhythm = pl.getCurrentRhythm();
        // Constructor rhythms are mixed by playMomentNew and all other rhythms by playMoment.
        if (rhythm != null && rhythm.inConstructor) {
            pl.playMomentNew(step);
        } else {
            pl.playMoment(step);
        }
        if (pl.mIsChangingRhythmForIconDraw) {
            pl.mIsChangingRhythmForIconDraw = false;
            postIsPlaying(true);
        }
        if (pl.getIsShowCurrentNote()) {
            int count = Math.max(1, pl.CountNotes);
            // The double modulo keeps the index from going negative: with 8 notes, a skip of 3 and
            // step 1, (1-3)%8 is -2, and (-2+8)%8 gives 6.
            final int note = ((step - pl.getCountSkipForDrawIcon()) % count + count) % count;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pl.updateCurrentNoteInIconView(note);
                }
            });
        }
        pace(generation);
        return true;
    }

    /**
     * AudioTrack.write blocks once the track's buffer is full, which keeps a device in real time.
     * Where it returns at once, this sleeps so that no more than the buffer is written ahead.
     */
    private void pace(int generation) {
        // With 125 ms steps and a 500 ms rhythm sleep, writing may run at most 625 ms ahead of
        // now; each call moves mWrittenUntil 125 ms later and sleeps off any excess in slices of 1
        // to 20 ms.
        long stepNanos = Math.max(1, pl.getMillisInOneStepForCurrentBPM()) * 1000000L;
        long aheadNanos = Math.max(0, pl.getMillisForSleepForCurrentRhythm()) * 1000000L + stepNanos;
        long now = System.nanoTime();
        // Starting from now after a stall means lost time is not made up later by writing a burst
        // of steps with no sleep in between.
        mWrittenUntil = Math.max(mWrittenUntil, now) + stepNanos;
        long sleepNanos = mWrittenUntil - now - aheadNanos;
        while (sleepNanos > 0 && isRunning(generation)) {
            sleepMillis(Math.min(20, Math.max(1, sleepNanos / 1000000L)));
            sleepNanos = mWrittenUntil - System.nanoTime() - aheadNanos;
        }
    }

    private void finishWorker() {
        pl.releaseAudioTracks();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pl.setIsPlayingForNoteInIconView(false);
                pl.updateCurrentNoteInIconView(-1);
            }
        });
    }

    //Ends the running worker and returns the number of the next one
    private int endWorker() {
        mGeneration++;
        if (mWorker != null) {
            try {
                // If the old worker has not finished within 2 s, it still exits on its own,
                // because its number no longer matches.
                mWorker.join(2000);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so code further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            mWorker = null;
        }
        return mGeneration;
    }

    private void postIsPlaying(final boolean isPlaying) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pl.setIsPlayingForNoteInIconView(isPlaying);
            }
        });
    }

    private void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void stopForegroundNotification() {
        // STOP_FOREGROUND_REMOVE exists from API 24; older versions take the boolean form, which
        // also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotification(Class activityClass) {
        Intent intent = new Intent(this, activityClass);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the PendingIntent is made immutable.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not make a second one, so it is safe to
            // do this every time a notification is built.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                // Built once a play: a rhythm's name would go stale on a change, and would give
                // away a testing question's answer.
                .setContentTitle(getString(R.string.player_channel_name))
                .setContentText(getString(R.string.player_playing))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}

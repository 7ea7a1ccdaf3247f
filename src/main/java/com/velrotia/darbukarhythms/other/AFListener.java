/*
 * Reacts to Android audio focus changes on behalf of one Player: a permanent or transient loss
 * stops playback, while a gain or a duck request is only logged.
 */
package com.velrotia.darbukarhythms.other;

import android.media.AudioManager;
import android.util.Log;

import com.velrotia.darbukarhythms.player.Player;

public class AFListener implements AudioManager.OnAudioFocusChangeListener {
    private Player player;
    public AFListener(Player player) {
        this.player = player;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String info = "";
        switch (focusChange) {
            case (AudioManager.AUDIOFOCUS_GAIN):
                info = "AUDIOFOCUS_GAIN";
                break;
            case (AudioManager.AUDIOFOCUS_LOSS):
                info = "AUDIOFOCUS_LOSS";
                // A permanent loss stops only when IsPlay is set, but the transient case below
                // calls stop without that check, and a later gain never restarts playback.
                if (player.IsPlay) player.stop();
                break;
            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                info = "AUDIOFOCUS_LOSS_TRANSIENT";
                player.stop();
                break;
            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                info = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
        }
        Log.d(Data.LOG, " onAudioFocusChange: " + info);
    }
}

package com.velrotia.darbukarhythms;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Keeps every step that the Player writes to its AudioTrack (Robolectric has no shadow for the short write). */
@Implements(AudioTrack.class)
public class CapturingAudioTrack extends ShadowAudioTrack {
    /**
     * Synchronized because the player's worker thread appends while the test thread reads; code
     * that iterates it must hold its lock.
     */
    public static final List<short[]> WRITES = Collections.synchronizedList(new ArrayList<short[]>());

    @Implementation
    protected int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // A copy of just the written range, so later changes to the caller's array cannot alter a
        // captured step.
        WRITES.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        // Reports every short as written, as a full write would.
        return sizeInShorts;
    }
}

package com.velrotia.darbukarhythms.player;

import android.content.Context;
import android.util.Log;

import com.velrotia.darbukarhythms.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the res/raw WAV sounds into interleaved 16-bit stereo at 44100 Hz, one array per sound.
 * Index 0 is an empty sound (the leading rest of calcSounds). The layout is the same for every
 * instructor language: only the instructor's count sounds differ.
 */
public class LoaderSounds {

    /**
     * Output rate of every sound; a WAV with another rate is resampled to it.
     */
    private static final int SAMPLE_RATE = 44100;

    //Sounds 1..24, the same for every language
    private static final int[] SOUNDS = {
            R.raw.darbuka_dum, R.raw.darbuka_tek, R.raw.darbuka_kabig, R.raw.darbuka_te, R.raw.darbuka_ka,
            R.raw.darbuka_bek, R.raw.darbuka_kvintol, R.raw.darbuka_slap, R.raw.darbuka_p,
            R.raw.dohola_dum, R.raw.dohola_bek, R.raw.dohola_ka,
            R.raw.bendir_dum, R.raw.bendir_bek, R.raw.bendir_ka,
            R.raw.riq_dum, R.raw.riq_bek, R.raw.riq_ka, R.raw.riq_slap,
            R.raw.cymbals_tek, R.raw.cymbals_tekclose,
            R.raw.claps,
            R.raw.voice_dum, R.raw.voice_tek};

    //Sounds 25..35: the instructor's "and", 1..9 and 10, per language (0 en, 1 es, 2 ru)
    private static final int[][] INSTRUCTOR_SOUNDS = {
            {R.raw.instructor_en_i, R.raw.instructor_en_1, R.raw.instructor_en_2, R.raw.instructor_en_3,
                    R.raw.instructor_en_4, R.raw.instructor_en_5, R.raw.instructor_en_6, R.raw.instructor_en_7,
                    R.raw.instructor_en_8, R.raw.instructor_en_9, R.raw.instructor_en_0},
            {R.raw.instructor_es_i, R.raw.instructor_es_1, R.raw.instructor_es_2, R.raw.instructor_es_3,
                    R.raw.instructor_es_4, R.raw.instructor_es_5, R.raw.instructor_es_6, R.raw.instructor_es_7,
                    R.raw.instructor_es_8, R.raw.instructor_es_9, R.raw.instructor_es_0},
            {R.raw.instructor_ru_i, R.raw.instructor_ru_1, R.raw.instructor_ru_2, R.raw.instructor_ru_3,
                    R.raw.instructor_ru_4, R.raw.instructor_ru_5, R.raw.instructor_ru_6, R.raw.instructor_ru_7,
                    R.raw.instructor_ru_8, R.raw.instructor_ru_9, R.raw.instructor_ru_0}};

    //Note letters of each instrument (0 darbuka .. 7 instructor) and the sound index of each letter
    private static final String[] NOTE_LETTERS = {
            "DTKtkBdsp", "DTBKtk", "DTBKtk", "DdTBtks", "TtpKks", "X", "DT", "i1234567890"};
    /**
     * Row i has one entry per letter of NOTE_LETTERS[i], in the same order. Entries index
     * getAllSoundsArray(): 1..24 are SOUNDS[0..23] and 25..35 are the instructor sounds. For
     * example, darbuka 'T' is at position 1, maps to 2, and gives darbuka_tek.
     */
    private static final int[][] NOTE_SOUNDS = {
            {1, 2, 3, 4, 5, 6, 7, 8, 9},
            {10, 11, 11, 12, 12, 12},
            {13, 14, 14, 15, 15, 15},
            {16, 16, 17, 17, 18, 18, 19},
            {20, 20, 20, 21, 21, 21},
            {22},
            {23, 24},
            {25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35}};

    private short[][] mAllSoundsArray;

    public LoaderSounds(Context context, int instructorLanguage) {
        // An unknown language falls back to 0, the English instructor.
        if (instructorLanguage < 0 || instructorLanguage >= INSTRUCTOR_SOUNDS.length) {
            instructorLanguage = 0;
        }
        int[] instructor = INSTRUCTOR_SOUNDS[instructorLanguage];
        // 1 + 24 + 11 = 36 entries, so every value in NOTE_SOUNDS is a valid index.
        mAllSoundsArray = new short[1 + SOUNDS.length + instructor.length][];
        // Index 0 holds no samples, so it plays as silence.
        mAllSoundsArray[0] = new short[0];
        for (int i = 0; i < SOUNDS.length; i++) {
            mAllSoundsArray[1 + i] = readWav(context, SOUNDS[i]);
        }
        for (int i = 0; i < instructor.length; i++) {
            mAllSoundsArray[1 + SOUNDS.length + i] = readWav(context, instructor[i]);
        }
    }

    /**
     * Returns the array itself, so callers share it with this loader.
     */
    public short[][] getAllSoundsArray() {
        return mAllSoundsArray;
    }

    /**
     * The index into getAllSoundsArray() of the sound of this note letter on this instrument, or
     * -1 for a rest or a letter the instrument does not play.
     */
    public static int getSoundIndex(int instrumentIndex, char note) {
        if (instrumentIndex < 0 || instrumentIndex >= NOTE_LETTERS.length) {
            return -1;
        }
        // Case matters: on the darbuka, 'D' maps to 1 and 'd' maps to 7. Any letter not listed,
        // such as a rest, gives -1.
        int position = NOTE_LETTERS[instrumentIndex].indexOf(note);
        return position == -1 ? -1 : NOTE_SOUNDS[instrumentIndex][position];
    }

    /**
     * 16-bit PCM WAV to interleaved stereo at 44100 Hz: mono is written to both channels, another
     * sample rate is resampled to the nearest sample. Anything unreadable gives an empty sound.
     */
    static short[] readWav(Context context, int resId) {
        byte[] b;
        try {
            InputStream in = context.getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // Stops at end of stream (-1). A read of 0 also ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            b = out.toByteArray();
        } catch (IOException e) {
            Log.e("LoaderSounds", "cannot read sound " + resId);
            return new short[0];
        }
        int channels = 0, rate = 0, bits = 0, dataStart = -1, dataLength = 0;
        // Skips the 12-byte RIFF header. Each chunk then has a 4-byte id and a 4-byte
        // little-endian size, followed by its body.
        int pos = 12;
        while (pos + 8 <= b.length) {
            int chunkSize = readInt(b, pos + 4);
            String id = new String(b, pos, 4);
            if (id.equals("fmt ")) {
                // Inside "fmt ", channels is at body offset 2, rate at 4 and bits per sample at
                // 14.
                channels = readShort(b, pos + 10);
                rate = readInt(b, pos + 12);
                bits = readShort(b, pos + 22);
            } else if (id.equals("data")) {
                dataStart = pos + 8;
                // A size that runs past the end of the file is cut to the bytes actually present.
                dataLength = Math.min(chunkSize, b.length - dataStart);
                break;
            }
            // An odd-sized chunk is followed by one pad byte.
            pos += 8 + chunkSize + (chunkSize & 1);
        }
        // Only 16-bit mono or stereo is accepted. Any other format, or a file with no data chunk,
        // becomes an empty sound.
        if (dataStart < 0 || bits != 16 || channels < 1 || channels > 2 || rate <= 0) {
            Log.e("LoaderSounds", "unsupported sound " + resId);
            return new short[0];
        }
        // Each frame is 2 bytes per channel. For example, 88200 bytes of stereo are 22050 frames.
        int frames = dataLength / (2 * channels);
        // Uses long so the product cannot overflow. For example, 22050 frames at 22050 Hz give
        // 44100 output frames.
        int outFrames = (int) ((long) frames * SAMPLE_RATE / rate);
        short[] result = new short[outFrames * 2];
        for (int i = 0; i < outFrames; i++) {
            // Takes the source frame at or below the exact position. At 22050 Hz, output frames 2
            // and 3 both read source frame 1.
            int frame = (int) ((long) i * rate / SAMPLE_RATE);
            int offset = dataStart + frame * 2 * channels;
            short left = (short) readShort(b, offset);
            short right = channels == 2 ? (short) readShort(b, offset + 2) : left;
            result[2 * i] = left;
            result[2 * i + 1] = right;
        }
        return result;
    }

    /**
     * Little-endian, 0..65535; the (short) casts turn it into a signed sample.
     */
    private static int readShort(byte[] b, int pos) {
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit value from two 16-bit halves.
     */
    private static int readInt(byte[] b, int pos) {
        return readShort(b, pos) | (readShort(b, pos + 2) << 16);
    }
}

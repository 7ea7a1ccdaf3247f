/*
 * Checks the player's model layer against the app's raw resources and database: the sound index of
 * each instrument letter and its stereo sample data, the built-in and user rhythm lists and their
 * two sort orders, pattern selection and preset add/delete, and solo/unsolo mute bookkeeping.
 * Before each test, initPlayer resets the Player singleton through AppRunner and initializes it
 * with the application and its default shared preferences. The tests then reach the loaders, the
 * database and the current rhythm through that one instance.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.*;

import android.app.Application;
import android.preference.PreferenceManager;

import com.velrotia.darbukarhythms.player.Constructor;
import com.velrotia.darbukarhythms.player.LoaderRhythms;
import com.velrotia.darbukarhythms.player.LoaderSounds;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Preset;
import com.velrotia.darbukarhythms.player.Rhythm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/** The rules that playback rests on: sounds of the note letters, the rhythm list, patterns, presets, solo. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private Application app;
    private Player pl;

    @Before
    public void initPlayer() throws Exception {
        AppRunner.resetPlayer();
        app = RuntimeEnvironment.getApplication();
        // getInstance is called after the reset, so pl is the instance the tests drive.
        pl = Player.getInstance();
        pl.init(app, PreferenceManager.getDefaultSharedPreferences(app));
    }

    /** A mono 16-bit WAV resource as the loader must give it: each sample on both channels. */
    private short[] widened(int resId) throws Exception {
        InputStream in = app.getResources().openRawResource(resId);
        ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        in.close();
        // A RIFF header is 12 bytes, so the chunk scan starts there; each chunk is an 8-byte
        // header (id, then little-endian length) plus its body, so pos jumps by 8 + length until
        // it reaches the data chunk.
        int pos = 12;
        while (b.getInt(pos) != 0x61746164) pos += 8 + b.getInt(pos + 4); // "data"
        // The array length is the data chunk's byte count, which for 16-bit mono is twice the
        // sample count: one short per channel per sample. For example, 26460 bytes hold 13230
        // samples and give 26460 shorts.
        short[] s = new short[b.getInt(pos + 4)];
        // Sample i, read little-endian at byte pos + 8 + 2i, is written into both slot 2i and slot
        // 2i + 1.
        for (int i = 0; i < s.length / 2; i++) s[2 * i] = s[2 * i + 1] = b.getShort(pos + 8 + 2 * i);
        return s;
    }

    @Test
    public void noteLettersMapToTheirSoundsWidenedToStereo() throws Exception {
        // The second constructor argument selects the instructor's recordings: with 0 the
        // instructor slot holds instructor_en_1 and with 2 it holds instructor_ru_1, as asserted
        // below.
        short[][] en = new LoaderSounds(app, 0).getAllSoundsArray();
        short[][] ru = new LoaderSounds(app, 2).getAllSoundsArray();
        // the letters of the constructor's buttons, per instrument
        String[] letters = {"DTKtkBdsp", "DTKtkB", "DTKtkB", "DTtkBds", "TKtksp", "X", "DT", "i1234567890"};
        for (int i = 0; i < 8; i++) {
            for (char c : letters[i].toCharArray()) {
                int index = LoaderSounds.getSoundIndex(i, c);
                // Index 0 is never a letter's sound, and each sound has at least 13230 stereo
                // frames.
                assertTrue(i + " " + c, index > 0 && en[index].length >= 2 * 13230);
            }
            // '-' is in no instrument's letter set and gives -1 for all eight.
            assertEquals(-1, LoaderSounds.getSoundIndex(i, '-'));
        }
        // A letter outside an instrument's set also gives -1; instrument 5 knows only 'X'.
        assertEquals(-1, LoaderSounds.getSoundIndex(5, 'D'));
        // a dum is another sound on another drum
        assertNotEquals(LoaderSounds.getSoundIndex(0, 'D'), LoaderSounds.getSoundIndex(1, 'D'));

        assertArrayEquals(widened(R.raw.darbuka_dum), en[LoaderSounds.getSoundIndex(0, 'D')]);
        // the same layout in every language; only the instructor speaks it
        assertEquals(en.length, ru.length);
        assertArrayEquals(widened(R.raw.instructor_en_1), en[LoaderSounds.getSoundIndex(7, '1')]);
        assertArrayEquals(widened(R.raw.instructor_ru_1), ru[LoaderSounds.getSoundIndex(7, '1')]);
    }

    @Test
    public void rhythmsSortAndUserRhythmsJoinTheBuiltIns() {
        LoaderRhythms loader = pl.getLoaderRhythms();
        String[] names = pl.getRhythmsNamesForTesting();
        Rhythm[] all = loader.getAllRhythms();
        // There are 20 built-ins, stored in index order, each with Index equal to its position,
        // the name from the player's list and at most 40 notes.
        assertEquals(20, all.length);
        for (int i = 0; i < 20; i++) {
            assertEquals(i, all[i].Index);
            assertEquals(names[i], all[i].Name);
            assertTrue(all[i].CountNotes <= 40);
        }
        // Two rhythms with a 7/8 bar are saved through the constructor, deliberately in reverse
        // name order.
        for (String name : new String[]{"Zz mine", "Aa mine"}) {
            Constructor c = new Constructor(app, pl.getDBManager());
            c.createNewRhythm();
            c.newRhythm.Name = name;
            c.newRhythm.mSizeCount = 7;
            c.newRhythm.mSizeNote = 8;
            c.saveRhythm();
        }
        all = loader.getAllRhythms();
        // User rhythms follow the built-ins in save order, not name order: "Zz mine" is at 20 and
        // "Aa mine" at 21.
        assertEquals(22, all.length);
        assertEquals("Zz mine", all[20].Name);
        assertEquals("Aa mine", all[21].Name);
        // inConstructor marks user rhythms; their Index continues past the built-ins and grows
        // with save order.
        assertTrue(all[20].inConstructor && all[20].Index >= 20 && all[21].Index > all[20].Index);

        Rhythm[] byName = loader.getAllRhythmsByName();
        Rhythm[] bySize = loader.getAllRhythmsBySize();
        assertEquals(22, byName.length);
        assertEquals("Aa mine", byName[0].Name);
        // Each adjacent pair must be ordered both by name, ignoring case, and by bar length.
        // Cross-multiplying compares a/b with c/d without division: 7/8 against 4/4 gives 7·4 = 28
        // ≤ 4·8 = 32.
        for (int i = 1; i < 22; i++) {
            assertTrue(byName[i - 1].Name.compareToIgnoreCase(byName[i].Name) <= 0);
            // bar lengths as fractions: 2/4 before 7/8 before 4/4
            assertTrue(bySize[i - 1].mSizeCount * bySize[i].mSizeNote <= bySize[i].mSizeCount * bySize[i - 1].mSizeNote);
        }
    }

    @Test
    public void patternSelectionAndPresetsAddDelete() {
        pl.setRhythm(0);
        Rhythm maksum = pl.getCurrentRhythm();
        ArrayList<Preset> patterns = maksum.getArrayRhythmPatterns();
        int count = patterns.size();
        Preset third = patterns.get(3);
        // Selecting pattern 3 copies its BPM into the player and its notes and mute flag into each
        // of the eight instruments.
        pl.setCurrentRhythmPatternNumber(3);
        assertEquals(3, maksum.getCurrentPatternNumber());
        assertEquals(third.BPM, pl.BPM);
        for (int i = 0; i < 8; i++) {
            assertEquals(third.arrayPresetInstruments[i].Notes, maksum.getInstrument(i).getCurrentPatternNotes());
            assertEquals(third.arrayPresetInstruments[i].Mute, maksum.getInstrument(i).IsMute());
        }

        // The new preset is appended after the existing patterns and becomes current; a rhythm
        // freshly created by the loader also shows it at index count, so it was stored.
        pl.createPresetNew("mine");
        assertEquals(count + 1, maksum.getArrayRhythmPatterns().size());
        assertEquals("mine", maksum.getCurrentPatternName());
        assertEquals("mine", pl.getLoaderRhythms().createRhythm(0).getArrayRhythmPatterns().get(count).Name);
        // a built-in pattern cannot be deleted; the preset can, and its notes stay under its name
        pl.deletePreset(0);
        assertEquals(count + 1, maksum.getArrayRhythmPatterns().size());
        pl.deletePreset(count);
        assertEquals(count, maksum.getArrayRhythmPatterns().size());
        // After the current preset is deleted, no pattern number is selected (-1), yet the name
        // and instrument 0's notes remain, and the loader no longer lists it.
        assertEquals(-1, maksum.getCurrentPatternNumber());
        assertEquals("mine", maksum.getCurrentPatternName());
        assertEquals(third.arrayPresetInstruments[0].Notes, maksum.getInstrument(0).getCurrentPatternNotes());
        assertEquals(count, pl.getLoaderRhythms().createRhythm(0).getArrayRhythmPatterns().size());
    }

    @Test
    public void unsoloRestoresOnlyTheMutesThatSoloSet() {
        pl.setRhythm(0);
        Rhythm r = pl.getCurrentRhythm();
        // Instrument 1 is muted by hand before the solo, so the unsolo must leave it muted.
        r.getInstrument(1).setMute(true);
        boolean[] before = new boolean[8];
        for (int i = 0; i < 8; i++) before[i] = r.getInstrument(i).IsMute();
        pl.soloUnSolo(0);
        assertTrue(r.getInstrument(0).IsSolo());
        // Soloing instrument 0 mutes every other instrument.
        for (int i = 0; i < 8; i++) assertEquals(i != 0, r.getInstrument(i).IsMute());
        pl.soloUnSolo(0);
        assertFalse(r.getInstrument(0).IsSolo());
        // Unsoloing returns each instrument to its pre-solo mute flag, including instrument 1.
        for (int i = 0; i < 8; i++) assertEquals(before[i], r.getInstrument(i).IsMute());
    }
}

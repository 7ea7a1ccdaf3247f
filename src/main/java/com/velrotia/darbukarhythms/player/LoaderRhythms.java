/*
 * Builds each built-in rhythm once from the RHYTHMS table in the constructor and keeps those
 * objects. generateAllRhythms then asks DBManager for the full array, passing the built-ins in,
 * and resets every entry after them to its first preset. Each RhythmDef becomes a Rhythm whose
 * presets are its PatternDefs. A preset's notes are either given or generated by RhythmDef.notes
 * from the main line, and each instrument's variations are the distinct notes found among those
 * presets. The sorted getters sort copies and leave the order of getAllRhythms untouched, while
 * createRhythm returns a freshly built rhythm that is not one of the shared objects.
 */
package com.velrotia.darbukarhythms.player;

import android.content.Context;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.DBManager;
import com.velrotia.darbukarhythms.other.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The 20 built-in rhythms (Index 0..19 in the order of Player.getRhythmsNamesForTesting),
 * followed by the user's constructor rhythms from the database.
 *
 * Steps are sixteenth notes: 4 per quarter, 2 per eighth. A main line (D dum, T tek, - rest) is
 * spread evenly over the steps. Where a pattern gives no notes for an instrument (null), they
 * are made from the main line: darbuka D/B with te-ka in every empty pair of steps that starts
 * on an eighth (PLAIN: without them), dohola/bendir/riq D/B, cymbals T-TK on each quarter (on
 * eighths: T on the main strokes, K between), claps X on each quarter (on eighths: on the main
 * strokes), voice D/T, instructor counting each quarter (on eighths: each eighth).
 */
public class LoaderRhythms {

    //Rhythms that play without a purchase
    public static int[] FREE_RHYTHMS = {0, 1, 3, 5};

    /**
     * This marker is compared with equals in notes(). It generates from the main line like null
     * does, but for darbuka it skips the te-ka fill, which is added only when the given value is
     * null.
     */
    private static final String PLAIN = "*";
    /**
     * One character per instrument in index order, with '1' meaning muted: here positions 5 to 7
     * are muted.
     */
    private static final String MUTES_CLASSIC = "00000111";
    /**
     * Here positions 1 to 5 are muted, while positions 0, 6 and 7 play.
     */
    private static final String MUTES_COUNTING = "01111100";

    /**
     * A RhythmDef's position in this array becomes its rhythm's Index in buildRhythm, and
     * FREE_RHYTHMS lists such positions. Within each entry, the patterns become presets in the
     * order they are listed.
     */
    private static final RhythmDef[] RHYTHMS = {
            new RhythmDef(R.string.maksum_name, R.string.maksum_description, 4, 4, "DT-TD-T-", 120)
                    .pattern(R.string.pattern_classic, 120, "00000011")
                    .pattern(R.string.pattern_variation1, 120, MUTES_COUNTING, PLAIN)
                    .pattern(R.string.pattern_variation2, 120, MUTES_CLASSIC, "D-BkkkB-D-kkB-kk", null, null, "D-B-tkB-D-tkB-tk")
                    .pattern(R.string.pattern_variation3, 120, "01100111", "d-s-k-s-d-k-s-kk", null, null,
                            "d-t-tst-d-tst-ts", "p-psp-psp-psp-ps"),
            new RhythmDef(R.string.baladi_name, R.string.baladi_description, 4, 4, "DD-TD-T-", 100)
                    .pattern(R.string.pattern_classic, 100, MUTES_CLASSIC, null, null, null, null, "T-T-TKT-T-TKT-TK")
                    .pattern(R.string.pattern_variation1, 100, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.saidi_name, R.string.saidi_description, 4, 4, "DT-DD-T-", 110)
                    .pattern(R.string.pattern_classic, 110, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 110, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.malfuf_name, R.string.malfuf_description, 2, 4, "D--T--T-", 130)
                    .pattern(R.string.pattern_classic, 130, MUTES_CLASSIC, "DkkBkkBk")
                    .pattern(R.string.pattern_variation1, 130, "01011111", "DkkBkkBk", "DkkBkkBk", null, "DkkBkkBk", "T---TKTK"),
            new RhythmDef(R.string.falahi_name, R.string.falahi_description, 2, 4, "D-TTD-T-", 140)
                    .pattern(R.string.pattern_classic, 140, MUTES_CLASSIC, "DkBBD-Bk")
                    .pattern(R.string.pattern_variation1, 140, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.ayoub_name, R.string.ayoub_description, 2, 4, "D---D-T-", 100)
                    .pattern(R.string.pattern_classic, 100, "00011111", "D--kD-B-", null, null, null, "T--KT-K-")
                    .pattern(R.string.pattern_fast, 130, MUTES_CLASSIC, "D-tkD-B-", null, null, "D-tkD-B-"),
            new RhythmDef(R.string.masmoudi_name, R.string.masmoudi_description, 8, 4, "DD--T-D-D---T---", 80)
                    .pattern(R.string.pattern_classic, 80, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 80, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.khaleegy_name, R.string.khaleegy_description, 2, 4, "D--D-T--", 100)
                    .pattern(R.string.pattern_classic, 100, MUTES_CLASSIC, "D-kD-Btk")
                    .pattern(R.string.pattern_variation1, 100, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.wahda_name, R.string.wahda_description, 4, 4, "D---T-T-", 90)
                    .pattern(R.string.pattern_classic, 90, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 90, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.wahdakebira_name, R.string.wahdakebira_description, 8, 4, "D-------T---T---", 70)
                    .pattern(R.string.pattern_classic, 70, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 70, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.chifteteli_name, R.string.chifteteli_description, 8, 4, "D--TT-T-D-D-T---", 80)
                    .pattern(R.string.pattern_classic, 80, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 80, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.samai_name, R.string.samai_description, 10, 8, "D--T-DDT--", 70)
                    .pattern(R.string.pattern_classic, 70, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 70, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.sombati_name, R.string.sombati_description, 8, 4, "D-T-T-D-DTD-T---", 80)
                    .pattern(R.string.pattern_classic, 80, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 80, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.dabka_name, R.string.dabka_description, 4, 4, "D-TD-T--", 120)
                    .pattern(R.string.pattern_classic, 120, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 120, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.karachi_name, R.string.karachi_description, 2, 4, "T--T-D-T", 120)
                    .pattern(R.string.pattern_classic, 120, MUTES_CLASSIC, "B-kB-DkB")
                    .pattern(R.string.pattern_variation1, 120, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.waltz_name, R.string.waltz_description, 3, 4, "D-T-T-", 100)
                    .pattern(R.string.pattern_classic, 100, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 100, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.zaffa_name, R.string.zaffa_description, 4, 4, "D-TTT-T-", 100)
                    .pattern(R.string.pattern_classic, 100, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 100, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.karsilama_name, R.string.karsilama_description, 9, 8, "D-T-D-TT-", 120)
                    .pattern(R.string.pattern_classic, 120, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 120, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.jerk_name, R.string.jerk_description, 4, 4, "D-TD--T-", 120)
                    .pattern(R.string.pattern_classic, 120, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 120, MUTES_COUNTING, PLAIN),
            new RhythmDef(R.string.conga_name, R.string.conga_description, 4, 4, "D-D-D-T-", 120)
                    .pattern(R.string.pattern_classic, 120, MUTES_CLASSIC)
                    .pattern(R.string.pattern_variation1, 120, MUTES_COUNTING, PLAIN)};

    private Context context;
    private DBManager dbManager;
    /**
     * Built once in the constructor and reused by every call to generateAllRhythms.
     */
    private Rhythm[] mBuiltInRhythms;
    /**
     * Replaced by a new array on each regeneration; the built-in rhythms are passed in so that
     * DBManager can put them in it.
     */
    private Rhythm[] mAllRhythms;

    public LoaderRhythms(Context context, LoaderSounds loaderSounds, DBManager dbManager) {
        this.context = context;
        this.dbManager = dbManager;
        mBuiltInRhythms = new Rhythm[RHYTHMS.length];
        for (int i = 0; i < RHYTHMS.length; i++) {
            mBuiltInRhythms[i] = buildRhythm(i);
        }
        generateAllRhythms();
    }

    /**
     * Built-in rhythms keep their objects; the user rhythms are read again from the database.
     */
    public void generateAllRhythms() {
        // The loop starts past the built-in count, so only the entries after them, the user
        // rhythms, are reset to preset 0. The built-ins keep whatever pattern state they already
        // had.
        mAllRhythms = dbManager.getUserRhythms(mBuiltInRhythms);
        for (int i = mBuiltInRhythms.length; i < mAllRhythms.length; i++) {
            mAllRhythms[i].LoadDefaultValues(0);
        }
    }

    public Rhythm[] getAllRhythms() {
        return mAllRhythms;
    }

    public Rhythm[] getAllRhythmsByName() {
        // The copy is sorted, so mAllRhythms keeps its order for index-based callers.
        Rhythm[] array = Arrays.copyOf(mAllRhythms, mAllRhythms.length);
        Arrays.sort(array, new Comparator<Rhythm>() {
            @Override
            public int compare(Rhythm a, Rhythm b) {
                // String.valueOf turns a null Name into "null" instead of throwing. Ties fall back
                // to Index, so two rhythms with the same name always come out in the same order.
                int c = String.valueOf(a.Name).compareToIgnoreCase(String.valueOf(b.Name));
                return c != 0 ? c : Integer.compare(a.Index, b.Index);
            }
        });
        return array;
    }

    /**
     * Sorted by the length of the bar (2/4 before 9/8 before 4/4... compared as fractions), then
     * by the note value, then by Index.
     */
    public Rhythm[] getAllRhythmsBySize() {
        Rhythm[] array = Arrays.copyOf(mAllRhythms, mAllRhythms.length);
        Arrays.sort(array, new Comparator<Rhythm>() {
            @Override
            public int compare(Rhythm a, Rhythm b) {
                // The bar lengths sizeCount/sizeNote are compared by cross-multiplying in long:
                // 2/4 against 9/8 gives 2*8=16 against 9*4=36, so 2/4 comes first. 4/4 and 8/8
                // tie, and the note value then puts 4/4 first.
                int c = Long.compare((long) a.mSizeCount * b.mSizeNote, (long) b.mSizeCount * a.mSizeNote);
                if (c == 0) {
                    c = Integer.compare(a.mSizeNote, b.mSizeNote);
                }
                return c != 0 ? c : Integer.compare(a.Index, b.Index);
            }
        });
        return array;
    }

    /**
     * A new rhythm object, independent of the shared ones, on its first pattern.
     */
    public Rhythm createRhythm(int index) {
        // Indices 0 to RHYTHMS.length-1 are rebuilt from the table. Any other index, including a
        // negative one, is read from the database.
        Rhythm r = index >= 0 && index < RHYTHMS.length ? buildRhythm(index) : dbManager.getUserRhythm(index);
        r.LoadDefaultValues(0);
        return r;
    }

    private Rhythm buildRhythm(int index) {
        RhythmDef def = RHYTHMS[index];
        Rhythm r = new Rhythm(context, false);
        r.Index = index;
        r.Name = context.getString(def.name);
        r.ResIDDescription = def.description;
        r.mSizeCount = def.sizeCount;
        r.mSizeNote = def.sizeNote;
        r.CountNotes = def.countNotes();
        r.MainNotes = def.mainNotes;
        r.BPM = def.bpm;

        ArrayList<Preset> patterns = new ArrayList<>();
        for (PatternDef patternDef : def.patterns) {
            Preset p = new Preset();
            p.Name = context.getString(patternDef.name);
            p.Rhythm = index;
            p.BPM = patternDef.bpm;
            // The icon notes are the raw main line, not the step line.
            p.NotesForIcon = def.mainNotes;
            for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
                // The varargs may name fewer instruments than exist; the rest get null and are
                // generated. A pattern that gives no notes, like masmoudi's classic, generates all
                // of its lines.
                String notes = i < patternDef.notes.length ? patternDef.notes[i] : null;
                // mutes must have a character for every instrument, or charAt throws.
                p.setPresetInstrument(i, patternDef.mutes.charAt(i) == '1', def.notes(i, notes));
            }
            patterns.add(p);
        }
        // The built-in presets are set before the user's presets are read from the database for
        // this Index.
        r.setDefaultPatterns(patterns);
        r.reloadUserPresets(dbManager);

        //Each instrument's variations: its distinct notes among the patterns
        for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
            ArrayList<Pattern> variations = new ArrayList<>();
            ArrayList<String> seen = new ArrayList<>();
            // A variation takes the name of the first preset that has its notes. For maksum,
            // dohola is never given notes, so all four presets produce the same generated line and
            // dohola gets one variation, named after the classic pattern. Darbuka gets four
            // variations: the te-ka line, the PLAIN line and the two given lines.
            for (Preset p : patterns) {
                String notes = p.arrayPresetInstruments[i].Notes;
                if (!seen.contains(notes)) {
                    seen.add(notes);
                    variations.add(new Pattern(p.Name, notes));
                }
            }
            r.getInstrument(i).setDefaultPatterns(variations);
        }
        return r;
    }

    /**
     * One preset in the table: a string resource for its name, its BPM, its mute string and its
     * given notes.
     */
    private static class PatternDef {
        int name;
        int bpm;
        String mutes;
        String[] notes;
    }

    private static class RhythmDef {
        int name;
        int description;
        int sizeCount;
        int sizeNote;
        String mainNotes;
        int bpm;
        ArrayList<PatternDef> patterns = new ArrayList<>();

        RhythmDef(int name, int description, int sizeCount, int sizeNote, String mainNotes, int bpm) {
            this.name = name;
            this.description = description;
            this.sizeCount = sizeCount;
            this.sizeNote = sizeNote;
            this.mainNotes = mainNotes;
            this.bpm = bpm;
        }

        /**
         * A named pattern: BPM, mutes of the 8 instruments ('1' muted) and the notes of the first
         * instruments (null or missing: made from the main line).
         */
        RhythmDef pattern(int name, int bpm, String mutes, String... notes) {
            // Returns this, so calls chain inside the array literal. A call with no notes stores
            // an empty array, not null.
            PatternDef p = new PatternDef();
            p.name = name;
            p.bpm = bpm;
            p.mutes = mutes;
            p.notes = notes;
            patterns.add(p);
            return this;
        }

        int countNotes() {
            // Examples: 4/4 gives 16 steps, 9/8 gives 18 and 2/4 gives 8.
            return sizeCount * Constructor.stepsPerBeat(sizeNote);
        }

        //main line on the steps: D, T or -
        char[] mainSteps() {
            // Character j lands on step j*n/len, rounded down. For maksum, 8 characters on 16
            // steps fill steps 0, 2, 4 and so on up to 14, and the odd steps stay rests.
            char[] steps = new char[countNotes()];
            Arrays.fill(steps, '-');
            for (int j = 0; j < mainNotes.length(); j++) {
                steps[j * steps.length / mainNotes.length()] = mainNotes.charAt(j);
            }
            return steps;
        }

        String notes(int instrument, String given) {
            // Given notes are returned unchanged, with no check of their length against
            // countNotes.
            if (given != null && !given.equals(PLAIN)) {
                return given;
            }
            char[] main = mainSteps();
            int n = main.length;
            int beat = Constructor.stepsPerBeat(sizeNote);
            char[] s = new char[n];
            Arrays.fill(s, '-');
            for (int i = 0; i < n; i++) {
                boolean hit = main[i] != '-';
                switch (instrument) {
                    case Data.DARBUKA:
                    case Data.DOHOLA:
                    case Data.BENDIR:
                    case Data.RIQ:
                        if (hit) {
                            // A main-line T becomes B on the drums.
                            s[i] = main[i] == 'D' ? 'D' : 'B';
                        }
                        break;
                    case Data.CYMBALS:
                        // On quarters, the cymbal line repeats T-TK from step 0, so 16 steps give
                        // "T-TKT-TKT-TKT-TK". Otherwise the cymbals play T on the main strokes and
                        // K on the other even steps.
                        if (beat == 4) {
                            s[i] = "T-TK".charAt(i % 4);
                        } else if (hit) {
                            s[i] = 'T';
                        } else if (i % 2 == 0) {
                            s[i] = 'K';
                        }
                        break;
                    case Data.CLAPS:
                        // On quarters, claps fall on every fourth step; otherwise they fall only
                        // on the main strokes.
                        if (beat == 4 ? i % 4 == 0 : hit) {
                            s[i] = 'X';
                        }
                        break;
                    case Data.VOICE:
                        // The voice copies the main steps as they are: D, T or a rest.
                        s[i] = main[i];
                        break;
                    case Data.INSTRUCTOR:
                        // The count digit is (i/countStep + 1) % 10, so a tenth count wraps to
                        // '0'. Samai's 20 steps, counted every 2 steps, give 1 to 9 and then 0.
                        int countStep = beat == 4 ? 4 : 2;
                        if (i % countStep == 0) {
                            s[i] = (char) ('0' + (i / countStep + 1) % 10);
                        }
                        break;
                }
            }
            // The te-ka fill runs only when the given value is null. It fills each pair of steps
            // that starts on an even step and is empty in both. For maksum, D-B---B-D---B---
            // becomes D-B-tkB-D-tkB-tk.
            if (instrument == Data.DARBUKA && given == null) {
                for (int i = 0; i + 1 < n; i += 2) {
                    if (s[i] == '-' && s[i + 1] == '-') {
                        s[i] = 't';
                        s[i + 1] = 'k';
                    }
                }
            }
            return new String(s);
        }
    }
}

/*
 * Keeps the app's presets, playlists, rhythm menu order, user rhythms and their per-instrument
 * patterns in one local SQLite database, reached through the inner SQLiteOpenHelper. Most methods
 * open the database from that helper into the shared db field, run a query or a short transaction,
 * and close the helper before returning. A method that calls others, such as createUserRhythm,
 * deleteRhythm, addPresetToPlayist or getUserRhythm, therefore opens and closes the helper several
 * times in one call. Preset rows are flattened: each instrument index maps to a
 * muteinstrumentN/notesinstrumentN column pair, with booleans stored as 1 or 0. Playlist
 * membership and order live in the preset table itself, through idplaylist, position and rows of
 * type 2. The helper builds the schema, seeds a demo playlist and migrates databases from versions
 * 1 and 2.
 */
package com.velrotia.darbukarhythms.other;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.player.Instrument;
import com.velrotia.darbukarhythms.player.Pattern;
import com.velrotia.darbukarhythms.player.Playlist;
import com.velrotia.darbukarhythms.player.Preset;
import com.velrotia.darbukarhythms.player.Rhythm;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Every method reuses one helper and overwrites the single db field, so calls made on one instance
 * from several threads share that handle and the helper's open or closed state.
 */
public class DBManager {

    private Context context;
    /**
     * Created once per manager; methods close it after use, and the next getWritableDatabase or
     * getReadableDatabase call opens the database again.
     */
    private DBConnect dbConnect;
    /**
     * Holds whatever handle the last method opened; getMaxOrder reads it without opening anything,
     * so it works only while a caller still has it open.
     */
    private SQLiteDatabase db;

    /**
     * Only builds the helper; SQLiteOpenHelper opens the file, and runs onCreate or onUpgrade, on
     * the first getWritableDatabase or getReadableDatabase call. The context is kept for building
     * Rhythm objects and reading string resources.
     */
    public DBManager(Context context) {
        this.context = context;
        dbConnect = new DBConnect(this.context);
    }

    /**
     * Writes every preset field except patternnumber, including type, position and playlist id, so
     * the caller must set those first. Returns the new row id, or -1 when SQLiteDatabase.insert
     * fails.
     */
    public long insertPreset(Preset preset) {

        db = dbConnect.getWritableDatabase();

        ContentValues cv = new ContentValues();
        Log.d("!!!", "--- Insert in preset: ---");

        cv.put("name", preset.Name);
        cv.put("idplaylist", preset.IDPlaylist);
        cv.put("type", preset.Type);
        cv.put("position", preset.Position);
        cv.put("countbeat", preset.CountBeatsForPlaylist);
        cv.put("rhythm", preset.Rhythm);
        cv.put("bpm", preset.BPM);
        cv.put("notesforicon", preset.NotesForIcon);

        // Instrument i goes to the columns muteinstrument{i} and notesinstrument{i}; the table
        // defines them only for 0 through 7, so Data.COUNTINSTRUMENTS must stay within eight.
        for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
            cv.put("muteinstrument" + String.valueOf(i),
                    booleanAsInt(preset.arrayPresetInstruments[i].Mute));
            cv.put("notesinstrument" + String.valueOf(i),
                    preset.arrayPresetInstruments[i].Notes);
        }

        // endTransaction in the finally block commits only when setTransactionSuccessful was
        // reached; if insert throws, the transaction is rolled back.
        db.beginTransaction();
        long rowID;
        try {
            rowID = db.insert("preset", null, cv);
            Log.d("!!!", "row inserted, ID = " + rowID);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        dbConnect.close();
        return rowID;
    }

    /**
     * Removes one preset row by id without renumbering the remaining playlist positions;
     * deletePresetFromPlaylist is the variant that closes the gap.
     */
    public void DeletePreset(long id){
        db = dbConnect.getWritableDatabase();

        db.beginTransaction();
        try {
            Log.d("!!!", "--- Delete from id: " + id);
            int cnt = db.delete("preset", "id = " + id, null);
            Log.d("!!!", "deleted rows count = " + cnt);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        dbConnect.close();
    }

    /**
     * Matches on the rhythm column alone, so presets of every type for that rhythm are removed,
     * playlist entries included; deleteRhythm depends on this.
     */
    private void DeletePresetsByRhythm(long id){
        db = dbConnect.getWritableDatabase();

        db.beginTransaction();
        try {
            Log.d("!!!", "--- Delete from id: " + id);
            int cnt = db.delete("preset", "rhythm = " + id, null);
            Log.d("!!!", "deleted rows count = " + cnt);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        dbConnect.close();
    }

    /**
     * Deletes the row, then moves each later entry of the same playlist down by one so positions
     * stay contiguous from 0. Example: with positions 0, 1, 2, 3 and position 1 removed, the rows
     * at 2 and 3 become 1 and 2, which keeps getMaxOrderByPlaylist plus one and the swaps in
     * changePositionPresetsFromPlaylist aimed at real rows. The caller must pass the position that
     * row held, because it is not read back.
     */
    public void deletePresetFromPlaylist(long id, long idPlaylist, int position){
        db = dbConnect.getWritableDatabase();

        db.beginTransaction();
        try {
            Log.d("!!!", "--- Delete from id: " + id);
            int cnt = db.delete("preset", "id = " + id, null);
            Log.d("!!!", "deleted rows count = " + cnt);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.execSQL("update preset " +
                "set position = position - 1 " +
                "where idplaylist = " + idPlaylist +  " and position > " + position);
        dbConnect.close();
    }

    /**
     * Rewrites only name, bpm, countbeat, the optional pattern number and the instrument columns;
     * type, rhythm, playlist id, position and icon notes keep their stored values.
     */
    public void updatePreset(Preset preset) {

        db = dbConnect.getWritableDatabase();

        long rowID = preset.ID;

        ContentValues cv = new ContentValues();
        Log.d("!!!", "--- Update in preset: ---");

        cv.put("name", preset.Name);
        cv.put("bpm", preset.BPM);
        cv.put("countbeat", preset.CountBeatsForPlaylist);

        // A value of -1 in mPatternNumber leaves the stored patternnumber as it is instead of
        // writing -1 over it.
        if (preset.mPatternNumber != -1)
            cv.put("patternnumber", preset.mPatternNumber);

        for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
            cv.put("muteinstrument" + String.valueOf(i),
                    booleanAsInt(preset.arrayPresetInstruments[i].Mute));
            cv.put("notesinstrument" + String.valueOf(i),
                    preset.arrayPresetInstruments[i].Notes);
        }

        db.beginTransaction();
        try {
            db.update ("preset",cv,
                    "id = " + rowID , null);

            Log.d("!!!", "row inserted, ID = " + rowID);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        dbConnect.close();
    }

    /**
     * Touches just countbeat and bpm of one row, for changes made to a preset inside a playlist;
     * every other column of the row stays as stored.
     */
    public void updatePresetInPlaylist(int preset_id, int countBeats, int bpm){
        db = dbConnect.getWritableDatabase();

        long rowID = preset_id;

        ContentValues cv = new ContentValues();
        Log.d("!!!", "--- Update in preset: ---");

        cv.put("countbeat", countBeats);
        cv.put("bpm", bpm);

        db.beginTransaction();
        try {
            db.update ("preset",cv,
                    "id = " + rowID , null);

            Log.d("!!!", "row inserted, ID = " + rowID);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        dbConnect.close();
    }

    /**
     * Returns the type-0 presets of one rhythm in id order, or an empty list when none match.
     * Type, countbeat, position and patternnumber are not read, so those fields keep whatever new
     * Preset() gives them.
     */
    public ArrayList<Preset> getPresetsByRhythm(int indexRhythm) {

        ArrayList<Preset> arrPresets = new ArrayList<>();

        db = dbConnect.getWritableDatabase();
        Cursor c = db.query("preset", null, "rhythm = " +
                indexRhythm + " and type = 0"
                , null, null, null, "id");

        if (c.moveToFirst()) {

            // Column indexes are looked up once before the loop, since every row of the cursor has
            // the same layout.
            int idColIndex = c.getColumnIndex("id");
            int nameColIndex = c.getColumnIndex("name");
            int rhythmColIndex = c.getColumnIndex("rhythm");
            int bpmColIndex = c.getColumnIndex("bpm");
            int notesForIconColIndex = c.getColumnIndex("notesforicon");

            do {

                Preset preset = new Preset();

                preset.ID = c.getInt(idColIndex);
                preset.Name = c.getString(nameColIndex);
                preset.Rhythm = c.getInt(rhythmColIndex);
                preset.BPM = c.getInt(bpmColIndex);
                preset.NotesForIcon = c.getString(notesForIconColIndex);

                for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
                    // intAsBoolean maps only a stored 1 to muted; any other number reads as
                    // unmuted.
                    preset.arrayPresetInstruments[i].Mute = intAsBoolean(c.getInt(c.getColumnIndex("muteinstrument" + String.valueOf(i))));
                    preset.arrayPresetInstruments[i].Notes = c.getString(c.getColumnIndex("notesinstrument" + String.valueOf(i)));
                }

                arrPresets.add(preset);

            } while (c.moveToNext());

        } else
            Log.d("!!!", "0 rows");

        c.close();
        dbConnect.close();

        return arrPresets;
    }

    /**
     * Like getPresetsByRhythm but takes rows of any type other than 2, types 0 and 1 included, and
     * fills Type so callers can tell them apart. Id order puts the oldest row first; getUserRhythm
     * and getUserRhythms take the tempo from the entry at Data.FIRSTPRESET of this list.
     */
    public ArrayList<Preset> getPresetsByRhythmInConstructor(int indexRhythm) {

        ArrayList<Preset> arrPresets = new ArrayList<>();

        db = dbConnect.getWritableDatabase();
        Cursor c = db.query("preset", null, "rhythm = " +
                indexRhythm + " and type != 2"
                , null, null, null, "id");

        if (c.moveToFirst()) {

            int idColIndex = c.getColumnIndex("id");
            int nameColIndex = c.getColumnIndex("name");
            int rhythmColIndex = c.getColumnIndex("rhythm");
            int bpmColIndex = c.getColumnIndex("bpm");
            int notesForIconColIndex = c.getColumnIndex("notesforicon");
            int typeColIndex = c.getColumnIndex("type");

            do {

                Preset preset = new Preset();

                preset.ID = c.getInt(idColIndex);
                preset.Name = c.getString(nameColIndex);
                preset.Rhythm = c.getInt(rhythmColIndex);
                preset.BPM = c.getInt(bpmColIndex);
                preset.NotesForIcon = c.getString(notesForIconColIndex);
                preset.Type = c.getInt(typeColIndex);

                for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
                    preset.arrayPresetInstruments[i].Mute = intAsBoolean(c.getInt(c.getColumnIndex("muteinstrument" + String.valueOf(i))));
                    preset.arrayPresetInstruments[i].Notes = c.getString(c.getColumnIndex("notesinstrument" + String.valueOf(i)));
                }

                arrPresets.add(preset);

            } while (c.moveToNext());

        } else
            Log.d("!!!", "0 rows");

        c.close();
        dbConnect.close();

        return arrPresets;
    }

    /**
     * Starts a playlist with repeat off and returns its row id, or -1 if the insert fails. The
     * Boolean is bound as the integer 0 or 1, which getArrayPlaylists and getPlaylist read back
     * with getInt() > 0.
     */
    public long insertPlaylist(String name) {
        db = dbConnect.getWritableDatabase();

        ContentValues cv = new ContentValues();
        Log.d("!!!", "--- Insert in playlist: ---");

        cv.put("name", name);
        cv.put("repeat", false);

        db.beginTransaction();
        long rowID;
        try {
            rowID = db.insert("playlist", null, cv);
            Log.d("!!!", "row inserted, ID = " + rowID);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        dbConnect.close();
        return rowID;
    }

    public void deletePlaylist(long id){
        db = dbConnect.getWritableDatabase();

        db.beginTransaction();
        try {
            Log.d("!!!", "--- Delete from id: " + id);
            int cnt = db.delete("playlist", "id = " + id, null);
            Log.d("!!!", "deleted rows count = " + cnt);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        dbConnect.close();
    }

    /**
     * Copies name and repeat from the object onto the row with its ID; the playlist's presets are
     * separate rows and are not changed here.
     */
    public void updatePlaylist(Playlist playlist){
        db = dbConnect.getWritableDatabase();

        long rowID = playlist.ID;

        ContentValues cv = new ContentValues();
        Log.d("!!!", "--- Update in preset: ---");

        cv.put("name", playlist.Name);
        cv.put("repeat", playlist.Repeat);

        db.beginTransaction();
        try {
            db.update ("playlist",cv,
                    "id = " + rowID , null);

            Log.d("!!!", "row inserted, ID = " + rowID);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        dbConnect.close();
    }

    /**
     * Lists all playlists sorted by name, not by id; an empty table gives an empty list, and any
     * nonzero repeat value reads as true.
     */
    public ArrayList<Playlist> getArrayPlaylists() {

        ArrayList<Playlist> arrPlaylists = new ArrayList<>();

        db = dbConnect.getWritableDatabase();
        Cursor c = db.query("playlist", null, null
                , null, null, null, "name");

        if (c.moveToFirst()) {

            int idColIndex = c.getColumnIndex("id");
            int nameColIndex = c.getColumnIndex("name");
            int repeatColIndex = c.getColumnIndex("repeat");

            do {

                Playlist playlist = new Playlist();
                playlist.ID = c.getInt(idColIndex);
                playlist.Name = c.getString(nameColIndex);
                playlist.Repeat = c.getInt(repeatColIndex) > 0;

                arrPlaylists.add(playlist);

            } while (c.moveToNext());

        }

        c.close();
        dbConnect.close();

        return arrPlaylists;
    }

    /**
     * If no row has that id, the returned object keeps the values new Playlist() gave it.
     */
    public Playlist getPlaylist(long idPlaylist){

        Playlist playlist = new Playlist();

        db = dbConnect.getWritableDatabase();
        Cursor c = db.query("playlist", null, "id = " + idPlaylist
                , null, null, null, null);

        if (c.moveToFirst()) {

            int idColIndex = c.getColumnIndex("id");
            int nameColIndex = c.getColumnIndex("name");
            int repeatColIndex = c.getColumnIndex("repeat");

            playlist.ID = c.getInt(idColIndex);
            playlist.Name = c.getString(nameColIndex);
            playlist.Repeat = c.getInt(repeatColIndex) > 0;
        }

        c.close();
        dbConnect.close();

        return  playlist;
    }

    /**
     * Appends a copy of the preset to its playlist: position becomes the playlist's highest
     * position plus one, which is 0 for an empty playlist, and type is set to the playlist value
     * whatever the preset held. Rhythm, pattern number, tempo, beat count, icon notes and
     * instrument columns are copied into a new row, so later edits to the source preset do not
     * reach it.
     */
    public void addPresetToPlayist(Preset preset){
        ContentValues cv = new ContentValues();
        Log.d("!!!", "--- Insert in preset: ---");

        cv.put("idplaylist", preset.IDPlaylist);
        cv.put("rhythm", preset.Rhythm);
        cv.put("name", preset.Name);
        cv.put("patternnumber", preset.mPatternNumber);
        cv.put("bpm", preset.BPM);
        cv.put("notesforicon", preset.NotesForIcon);
        cv.put("countbeat", preset.CountBeatsForPlaylist);

        Log.d("!!!", "Ставим пресету позицию = " + String.valueOf(getMaxOrderByPlaylist(preset.IDPlaylist) + 1));

        // Each getMaxOrderByPlaylist call opens and closes the helper itself, so this method opens
        // its own handle only after these lookups, just before the insert.
        cv.put("position", getMaxOrderByPlaylist(preset.IDPlaylist) + 1);
        cv.put("type", Data.RHYTHM_PATTERN_TYPE_PLAYLIST);

        for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
            cv.put("muteinstrument" + String.valueOf(i),
                    booleanAsInt(preset.arrayPresetInstruments[i].Mute));
            cv.put("notesinstrument" + String.valueOf(i),
                    preset.arrayPresetInstruments[i].Notes);
        }

        db = dbConnect.getWritableDatabase();
        db.beginTransaction();
        try {
            long rowID;
            rowID = db.insert("preset", null, cv);
            Log.d("!!!", "row inserted, ID = " + rowID);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        dbConnect.close();
    }

    /**
     * Swaps two entries of one playlist, touching only type-2 rows. Example with positions 2 and
     * 5: the row at 2 moves to -1, the row at 5 moves to 2, then the row at -1 moves to 5. If
     * nothing sits at position1, the first step moves nothing and the row at position2 simply
     * takes position1. All three updates share one transaction, so a failure part way commits
     * neither move.
     */
    public void changePositionPresetsFromPlaylist(int idPlaylist, int position1, int position2){
        db = dbConnect.getWritableDatabase();
        Log.d("!!!", "idPlaylist = " + idPlaylist + " position1 = " + position1 + " position2 = " + position2);

        // swap the two positions using -1 as a temporary slot
        ContentValues cv1 = new ContentValues();
        cv1.put("position", -1);

        ContentValues cv2 = new ContentValues();
        cv2.put("position", position1);

        ContentValues cv3 = new ContentValues();
        cv3.put("position", position2) ;

        db.beginTransaction();
        try {

            db.update("preset",cv1,
                    "idplaylist = " + idPlaylist + " and position = " + position1 + " and type = 2", null);
            db.update("preset",cv2,
                    "idplaylist = " + idPlaylist + " and position = " + position2 + " and type = 2", null);
            db.update("preset",cv3,
                    "idplaylist = " + idPlaylist + " and position = -1 and type = 2", null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        dbConnect.close();
    }

    /**
     * An aggregate max() returns one row even for an empty playlist, with NULL as its value; the
     * isNull check keeps -1 then, so a caller adding one gets position 0. Only type-2 rows count.
     */
    private int getMaxOrderByPlaylist(long idPlaylist){
        int result = -1;
        db = dbConnect.getWritableDatabase();
        String sql = "select max(position) as position " +
                "from preset " +
                "where idplaylist = " + idPlaylist +  " and type = 2";

        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            int colPosition = c.getColumnIndex("position");
            if (!c.isNull(colPosition)) {
                result = c.getInt(colPosition);
            }
            Log.d("position", "result = " + result);
        }

        c.close();
        dbConnect.close();
        return result;
    }

    /**
     * Returns the playlist's type-2 rows in position order, which is play order, with beat count,
     * pattern number and position filled in; an empty playlist gives an empty list.
     */
    public ArrayList<Preset> getArrayPresetsByPlaylist(long playlistId) {

        ArrayList<Preset> arrPresets = new ArrayList<>();

        db = dbConnect.getWritableDatabase();
        Cursor c = db.query("preset", null, "idplaylist = " + playlistId + " and type = 2"
                , null, null, null, "position");

        if (c.moveToFirst()) {

            int idColIndex = c.getColumnIndex("id");
            int nameColIndex = c.getColumnIndex("name");

            int bpmColIndex = c.getColumnIndex("bpm");
            int notesColIndex = c.getColumnIndex("notesforicon");
            int countBeatColIndex = c.getColumnIndex("countbeat");
            int rhythmColIndex = c.getColumnIndex("rhythm");
            int numberPatternColIndex = c.getColumnIndex("patternnumber");
            int positionColIndex = c.getColumnIndex("position");

            do {

                Preset preset = new Preset();

                preset.Name = c.getString(nameColIndex);
                preset.ID = c.getInt(idColIndex);
                preset.BPM = c.getInt(bpmColIndex);
                preset.NotesForIcon = c.getString(notesColIndex);
                preset.CountBeatsForPlaylist = c.getInt(countBeatColIndex);
                preset.Rhythm = c.getInt(rhythmColIndex);
                preset.mPatternNumber = c.getInt(numberPatternColIndex);
                preset.Position = c.getInt(positionColIndex);

                for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
                    preset.arrayPresetInstruments[i].Mute = intAsBoolean(c.getInt(c.getColumnIndex("muteinstrument" + String.valueOf(i))));
                    preset.arrayPresetInstruments[i].Notes = c.getString(c.getColumnIndex("notesinstrument" + String.valueOf(i)));
                }

                arrPresets.add(preset);

            } while (c.moveToNext());

        } else
            Log.d("!!!", "0 rows");

        c.close();
        dbConnect.close();

        return arrPresets;
    }

    /**
     * True as soon as the menu order table holds at least one row, whatever its content.
     */
    public boolean isExistOrderRhythmsInMenu(){
        db = dbConnect.getWritableDatabase();
        Cursor c = db.rawQuery("select position " +
                "from orderrhythmsinmenu", null);
        boolean isExist = c.moveToFirst();
        c.close();
        dbConnect.close();
        return isExist;
    }

    /**
     * Adds one menu entry; nothing checks whether the position or rhythm index is already present,
     * so the caller must keep them unique.
     */
    public void insertOrderRhythmsInMenu(int position, int rhythmindex) {

        db = dbConnect.getWritableDatabase();

        ContentValues cv = new ContentValues();
        Log.d("!!!", "--- Insert in orderrhythmsinmenu: ---");

        cv.put("position", position);
        cv.put("rhythmindex", rhythmindex);

        db.beginTransaction();
        try {
            long rowID;
            rowID = db.insert("orderrhythmsinmenu", null, cv);
            Log.d("!!!", "row inserted, ID = " + rowID);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        dbConnect.close();
    }

    /**
     * Swaps the rhythms at two menu positions through the same -1 slot. Example with 0 and 3: the
     * entry at 0 goes to -1, the entry at 3 goes to 0, then the entry at -1 goes to 3. Any real
     * entry stored at -1 would also be moved in the last step, so positions must never be
     * negative.
     */
    public void changeMenuRhythmsArrayPosition(int position1, int position2){
        db = dbConnect.getWritableDatabase();
        Log.d("!!!", "position1 = " + position1 + " position2 = " + position2);

        // swap the two positions using -1 as a temporary slot
        ContentValues cv1 = new ContentValues();
        cv1.put("position", -1);

        ContentValues cv2 = new ContentValues();
        cv2.put("position", position1);

        ContentValues cv3 = new ContentValues();
        cv3.put("position", position2) ;

        db.beginTransaction();
        try {

            db.update("orderrhythmsinmenu",cv1,
                    "position = " + position1, null);
            db.update("orderrhythmsinmenu",cv2,
                    "position = " + position2, null);
            db.update("orderrhythmsinmenu",cv3,
                    "position = -1" , null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        dbConnect.close();
    }

    /**
     * Returns rhythm indexes in menu order. The map key is a running counter rather than the
     * stored position, so gaps cannot leave holes: stored positions 0, 1 and 3 holding rhythms 5,
     * 2 and 9 give [5, 2, 9]. An empty table gives an empty array.
     */
    public int[] getOrderRhythmsInMenu() {

        LinkedHashMap<Integer, Integer> MenuRhythms = new LinkedHashMap<>();

        db = dbConnect.getWritableDatabase();
        Cursor c = db.query("orderrhythmsinmenu", null, null,
                null, null, null, "position");

        if (c.moveToFirst()) {

            int rhythmIndexColIndex = c.getColumnIndex("rhythmindex");
            int i = 0;

            do {

                MenuRhythms.put(i, c.getInt(rhythmIndexColIndex));
                i++;

            } while (c.moveToNext());

        } else
            Log.d("!!!", "0 rows");

        c.close();
        dbConnect.close();

        int[] mRhythms = new int[MenuRhythms.size()];
        for (int i = 0; i < MenuRhythms.size(); i++) {
            mRhythms[i] = MenuRhythms.get(i);
        }

        return mRhythms;
    }

    // Shifts user rhythm ids above 17 by two, with their patterns and presets, and adds menu
    // entries for rhythms 18 and 19.
    public void update_db_version_3(SQLiteDatabase database){
        // The ids are gathered into an array and the cursor is closed before any update touches
        // the rhythm table.
        Cursor cursor = database.rawQuery("select id as id from rhythm where id>17", null);
        int[] idOlds = new int[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()){
            idOlds[index] = cursor.getInt(cursor.getColumnIndex("id"));
            index += 1;
        }
        cursor.close();

        // Going from the last id back to the first moves the highest id first when the ids came
        // back ascending, so each target is already free: 18, 19 and 20 become 22, then 21, then
        // 20. Moving 18 first would aim it at the existing id 20, which the primary key rejects.
        for (int i = idOlds.length-1; i > -1; i--) {
            ContentValues cv = new ContentValues();
            cv.put("id", idOlds[i] + 2);
            database.update("rhythm", cv, "id=" + Integer.toString(idOlds[i]), null);
            String[] idOld = {Integer.toString(idOlds[i])};
            ContentValues cvPattern = new ContentValues();
            cvPattern.put("rhythmid", idOlds[i] + 2);
            // Pattern and preset rows follow their rhythm to the new id so their references keep
            // matching; presets of every type are moved.
            database.update("pattern", cvPattern, "rhythmid=?", idOld);
            ContentValues cvPreset = new ContentValues();
            cvPreset.put("rhythm", idOlds[i] + 2);
            database.update("preset", cvPreset, "rhythm=?", idOld);
        }

        // Menu entries are renumbered and extended below only when the largest stored position is
        // above 0.
        int maxPosition = -1;
        Cursor cursorPositions = database.rawQuery("select max(position) as position " +
                "from orderrhythmsinmenu", null);
        if (cursorPositions.moveToFirst()){
            maxPosition = cursorPositions.getInt(cursorPositions.getColumnIndex("position"));
            cursorPositions.close();
        }

        if (maxPosition > 0){
            // Menu entries that show a shifted rhythm get the same +2 on rhythmindex and keep
            // their position, so they still point at the renamed rhythm rows.
            Cursor cursorMenu = database.rawQuery("select *from orderrhythmsinmenu where rhythmindex > 17", null);
            while (cursorMenu.moveToNext()){
                int rhythmindex = cursorMenu.getInt(cursorMenu.getColumnIndex("rhythmindex"));

                ContentValues cv = new ContentValues();
                cv.put("rhythmindex", rhythmindex + 2);
                cv.put("position", cursorMenu.getInt(cursorMenu.getColumnIndex("position")));
                database.update("orderrhythmsinmenu", cv, "id=" + Integer.toString(cursorMenu.getInt(cursorMenu.getColumnIndex("id"))), null);
            }
            cursorMenu.close();

            // The two new entries go after the current last one: with a largest position of 17
            // they land at 18 and 19, showing rhythms 18 and 19.
            ContentValues cv = new ContentValues();
            cv.put("rhythmindex", 18);
            cv.put("position", maxPosition + 1);
            database.insert("orderrhythmsinmenu", null, cv);

            cv = new ContentValues();
            cv.put("rhythmindex", 19);
            cv.put("position", maxPosition + 2);
            database.insert("orderrhythmsinmenu", null, cv);
        }
    }

    /**
     * Uses the db field as it stands, without opening or closing it; createUserRhythm calls it
     * while its own handle is open. Returns the largest menu position.
     */
    public int getMaxOrder(){
        int result = -1;

        Cursor c = db.rawQuery("select max(position) as position " +
                "from orderrhythmsinmenu", null);
        if (c.moveToFirst()) {
            result = c.getInt(c.getColumnIndex("position"));

            c.close();
        }

        return result;
    }

    /**
     * Reads the menu order into a local list that is then dropped.
     */
    public void getData(){
        db = dbConnect.getWritableDatabase();
        int position_tmp, rhythmindex_tmp;

        ArrayList<String> array_list = new ArrayList<String>();

        Cursor c = db.query("orderrhythmsinmenu", null, "" ,
                null, "","", "position");

        while (c.moveToNext()) {
            position_tmp = c.getInt(c.getColumnIndex("position"));
            rhythmindex_tmp = c.getInt(c.getColumnIndex("rhythmindex"));
            // Each entry has the form position, " index", rhythm index: position 3 holding rhythm
            // 7 gives "3 index7".
            array_list.add(Integer.toString(position_tmp).concat(" index").concat(Integer.toString(rhythmindex_tmp)));
        }
        c.close();
        dbConnect.close();
    }

    /**
     * Gives a new user rhythm the next id after the largest in the rhythm table, with a floor: a
     * largest id of 0, or a query yielding no row, leads to 19, so that rhythm gets 20, while a
     * largest id of 23 gives 24. Once the row is stored it adds a menu entry, one pattern per
     * instrument and the rhythm's first preset.
     */
    public void createUserRhythm(Rhythm rhythm){
        db = dbConnect.getWritableDatabase();

        int id = 0;

        String sqlMaxID = "select max(id) as id " +
                "from rhythm";
        Cursor c = db.rawQuery(sqlMaxID, null);

        if (c.moveToFirst()) {
            int colIndex = c.getColumnIndex("id");
            if (colIndex < 0){
                id = 19;
            }else {
                id = c.getInt(colIndex);

            }
            c.close();
        } else
            id = 19;

        if (id == 0){
            id = 19;
        }
        id += 1;
        // Index is set before the insert so the caller's object carries the new id; the insert's
        // return value is not handed back.
        rhythm.Index = id;

        ContentValues rhythmValues = new ContentValues();
        rhythmValues.put("id", id);
        rhythmValues.put("name",  rhythm.Name);
        rhythmValues.put("sizecount",  rhythm.mSizeCount);
        rhythmValues.put("sizenote",  rhythm.mSizeNote);
        rhythmValues.put("mainnotes",  rhythm.MainNotes);

        long rhythmID = 0;

        db.beginTransaction();
        try {
            // A -1 from insert is turned into an exception and caught below, so
            // setTransactionSuccessful is skipped, the insert rolls back, and rhythmID stays
            // negative, which skips the menu, pattern and preset steps.
            rhythmID = db.insert("rhythm", null, rhythmValues);
            if (rhythmID < 0){
                throw new SQLException("Failed to insert row into ");
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex){
            Log.e("errorSave", "error save");
        }
        db.endTransaction();

        if (rhythmID >= 0){
            // getMaxOrder runs on the db this method opened, before any later call closes the
            // helper. The new rhythm goes after the last position; a result of 0 or less (an
            // empty menu) uses position 20.
            int maxOrder = getMaxOrder();
            if (maxOrder <= 0)
                maxOrder = 19;
            // insertOrderRhythmsInMenu closes the helper on return; createPattern and insertPreset
            // below each open it again for their own insert.
            insertOrderRhythmsInMenu(maxOrder + 1, id);

            for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
                // Only the first pattern of each instrument is stored, as the rhythm's initial
                // user pattern.
                createPattern(id, i, rhythm.getInstrument(i).GetPatterns().get(0).getNotes());
            }

            // The preset at Data.FIRSTPRESET is pointed at the new id and given the rhythm's main
            // notes as its icon before being stored; its type and position are written as the
            // object holds them.
            Preset preset = rhythm.presets.get(Data.FIRSTPRESET);

            preset.Rhythm = id;
            preset.NotesForIcon = rhythm.MainNotes;

            insertPreset(preset);
        }

        dbConnect.close();

    }

    /**
     * Rewrites the rhythm row's name, sizes and main notes, matched by Index; patterns and presets
     * are stored through their own methods.
     */
    public void saveUserRhythm(Rhythm rhythm){
        db = dbConnect.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name", rhythm.Name);
        cv.put("sizecount", rhythm.mSizeCount);
        cv.put("sizenote", rhythm.mSizeNote);
        cv.put("mainnotes", rhythm.MainNotes);

        db.beginTransaction();

        try {
            db.update ("rhythm",cv,
                    "id = " + Integer.toString(rhythm.Index), null);
        }
        finally {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        dbConnect.close();
    }

    /**
     * Rebuilds a user rhythm from its row, its patterns and its presets. If no row has the id, the
     * Rhythm keeps only Index and what its constructor set.
     */
    public Rhythm getUserRhythm(int id){

        Rhythm rhythm = new Rhythm(context, true);
        rhythm.Index = id;

        db = dbConnect.getReadableDatabase();

        Cursor cursor = db.query("rhythm", null,
                "id = " + Integer.toString(id), null, null, null, null);

        if (cursor.moveToNext()) {
            rhythm.Name = cursor.getString(cursor.getColumnIndex("name"));
            rhythm.mSizeCount = cursor.getInt(cursor.getColumnIndex("sizecount"));
            rhythm.mSizeNote = cursor.getInt(cursor.getColumnIndex("sizenote"));

            // SizeBeatScale lists the counts 1 to mSizeCount - 1, each followed by a dash: a count
            // of 4 gives "1-2-3-", a count of 1 gives "".
            rhythm.SizeBeatScale = "";

            // beatScale is 4, 2 or 1 for a note value of 4, 8 or 16, and 0 for any other value,
            // which makes CountNotes 0.
            int beatScale = 0;
            if (rhythm.mSizeNote == 4){
                beatScale = 4;
            }
            else if (rhythm.mSizeNote == 8){
                beatScale = 2;
            }
            else if (rhythm.mSizeNote == 16){
                beatScale = 1;
            }

            for (int i = 1; i < rhythm.mSizeCount; i++) {
                rhythm.SizeBeatScale = rhythm.SizeBeatScale.concat(Integer.toString(i)).concat("-");
            }

            // CountNotes is count times beatScale: 4 counts of quarter notes give 16, 7 counts of
            // eighth notes give 14.
            rhythm.CountNotes = rhythm.mSizeCount * beatScale;

            rhythm.MainNotes = cursor.getString(cursor.getColumnIndex("mainnotes"));

            // For each instrument the stored user patterns are loaded and handed over with
            // setUserPatterns, and updatePatterns is called only after that.
            for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
                Instrument instrument = rhythm.getInstrument(i);
                ArrayList<Pattern> array = getUserPatterns(rhythm.Index, i);
                instrument.setUserPatterns(array);
                instrument.updatePatterns();
            }

            // Presets come from rows of any type other than 2; the tempo is that of the entry at
            // Data.FIRSTPRESET, or Data.DEFAULT_BPM when the rhythm has no preset.
            rhythm.presets = getPresetsByRhythmInConstructor(rhythm.Index);

            if (rhythm.presets.size() > 0)
                rhythm.BPM = rhythm.presets.get(Data.FIRSTPRESET).BPM;
            else
                rhythm.BPM = Data.DEFAULT_BPM;
        }

        cursor.close();
        dbConnect.close();
        return rhythm;
    }

    /**
     * Returns true as soon as the query yields a row with that id and false otherwise; the cursor
     * and helper are closed on both paths.
     */
    public Boolean userRhythmExist(int id){

        Rhythm rhythm = new Rhythm(context, true);
        rhythm.Index = id;

        db = dbConnect.getReadableDatabase();

        Cursor cursor = db.query("rhythm", null,
                "id = " + Integer.toString(id), null, null, null, null);

        while (cursor.moveToNext()) {
            cursor.close();
            dbConnect.close();
            return true;
        }

        cursor.close();
        dbConnect.close();

        return false;
    }

    /**
     * Returns a new array holding the given rhythms first, then one Rhythm per user row in id
     * order. It is sized from the cursor count: 18 given rhythms and 3 rows give length 21, with
     * the user rhythms at 18, 19 and 20. The input array itself is not changed.
     */
    public Rhythm[] getUserRhythms(Rhythm[] mArrRhythms){

        db = dbConnect.getReadableDatabase();

        Cursor cursor = db.query("rhythm", null,
                null, null, null, null, "id");

        Rhythm[] arr = new Rhythm[mArrRhythms.length +
            cursor.getCount()];

        for (int i = 0; i < mArrRhythms.length; i++){
            arr[i] = mArrRhythms[i];
        }

        // index starts one below the first free slot because it is incremented before each store.
        int index = mArrRhythms.length - 1;
        while (cursor.moveToNext()) {
            index += 1;
            Rhythm rhythm = new Rhythm(context, true);
            rhythm.Name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            rhythm.Index = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            rhythm.mSizeCount = cursor.getInt(cursor.getColumnIndexOrThrow("sizecount"));
            rhythm.mSizeNote = cursor.getInt(cursor.getColumnIndexOrThrow("sizenote"));
            rhythm.MainNotes = cursor.getString(cursor.getColumnIndexOrThrow("mainnotes"));

            rhythm.SizeBeatScale = "";
            int beatScale = 0;
            if (rhythm.mSizeNote == 4){
                beatScale = 4;
            }
            else if (rhythm.mSizeNote == 8){
                beatScale = 2;
            }
            else if (rhythm.mSizeNote == 16){
                beatScale = 1;
            }

            for (int i = 1; i < rhythm.mSizeCount; i++) {
                rhythm.SizeBeatScale = rhythm.SizeBeatScale.concat(Integer.toString(i)).concat("-");
            }

            // Same rule as getUserRhythm: 4 counts of eighth notes give 8.
            rhythm.CountNotes = rhythm.mSizeCount * beatScale;

            rhythm.SizeBeatScale = "";

            for (int i = 1; i < rhythm.mSizeCount; i++) {
                rhythm.SizeBeatScale = rhythm.SizeBeatScale.concat(Integer.toString(i)).concat("-");
            }

           // Unlike getUserRhythm, presets and tempo are filled here before the instrument
           // patterns are loaded.
           rhythm.presets = getPresetsByRhythmInConstructor(rhythm.Index);

            if (rhythm.presets.size() > 0)
                rhythm.BPM = rhythm.presets.get(Data.FIRSTPRESET).BPM;
            else
                rhythm.BPM = Data.DEFAULT_BPM;

            for (int i = 0; i < Data.COUNTINSTRUMENTS; i++) {
                Instrument instrument = rhythm.getInstrument(i);
                ArrayList<Pattern> array = getUserPatterns(rhythm.Index, i);
                instrument.setUserPatterns(array);
                instrument.updatePatterns();
            }

            arr[index] = rhythm;
        }

        cursor.close();
        dbConnect.close();

        return arr;
    }

    /**
     * Removes a user rhythm in four separate transactions: the rhythm row, then its menu entry
     * with later positions moved up, then presets of every type for that rhythm, then its
     * patterns. Each step opens and closes the helper on its own.
     */
    public void deleteRhythm(int index_rhythm){

        db = dbConnect.getWritableDatabase();

        db.beginTransaction();
        try {

            db.delete("rhythm",
                    "id = " + index_rhythm, null);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        dbConnect.close();

        deleteOrderRhythmsInMenu(index_rhythm);
        DeletePresetsByRhythm(index_rhythm);
        deletePatternsByRhythm(index_rhythm);
    }

    /**
     * Deletes every pattern of the rhythm, for all instruments.
     */
    private void deletePatternsByRhythm(int index_rhythm){
        db = dbConnect.getWritableDatabase();

        db.beginTransaction();
        try {

            db.delete("pattern",
                    "rhythmid = " + index_rhythm, null);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        dbConnect.close();

    }

    /**
     * Reads the entry's position first, since the shift needs it after the row is gone; if the
     * rhythm has no entry, Integer.MAX_VALUE makes the shift match nothing. Example: with
     * positions 0 to 4 and the entry at 2 removed, the entries at 3 and 4 become 2 and 3. Read,
     * delete and shift share one transaction.
     */
    private void deleteOrderRhythmsInMenu(int index_rhythm){
        db = dbConnect.getWritableDatabase();

        db.beginTransaction();
        try {
            Cursor c = db.rawQuery("select position from orderrhythmsinmenu where rhythmindex = ?",
                    new String[]{String.valueOf(index_rhythm)});
            int position = c.moveToFirst() ? c.getInt(0) : Integer.MAX_VALUE;
            c.close();

            db.delete("orderrhythmsinmenu",
                    "rhythmindex = " + index_rhythm, null);
            // The entries after it move up one, so stored positions stay list positions.
            db.execSQL("update orderrhythmsinmenu set position = position - 1 where position > ?",
                    new Object[]{position});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        dbConnect.close();
    }

    /**
     * Stores one pattern row; a failed insert is logged and rolled back, and the caller gets no
     * signal of it.
     */
    public void createPattern(int rhythmIndex, int instrument_index, String notes){
        db = dbConnect.getWritableDatabase();

        ContentValues patternValues = new ContentValues();
        patternValues.put("rhythmid", rhythmIndex);
        patternValues.put("instrumentid",  instrument_index);
        patternValues.put("notesinstrument",  notes);

        db.beginTransaction();
        try {
            long id = db.insert("pattern", null, patternValues);
            if (id < 0){
                throw new SQLException("Failed to insert row into ");
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex){
            Log.e("errorSave", "error save");
        }
        db.endTransaction();

        dbConnect.close();
    }

    /**
     * Deletes by the pattern's own row id, the value getUserPatterns stores in id_pattern.
     */
    public void deletePattern(int id){

        db = dbConnect.getWritableDatabase();

        db.beginTransaction();
        try {

            db.delete("pattern",
                    "id = " + id, null);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        dbConnect.close();
    }

    /**
     * Returns the stored patterns of one rhythm and instrument with no ORDER BY, so their order is
     * whatever SQLite yields. Each Pattern gets its row id as text for its first constructor
     * argument and is marked as a user pattern with that id in id_pattern, so it can later be
     * passed to deletePattern. No matching rows give an empty list.
     */
    public ArrayList<Pattern> getUserPatterns(int rhythm_id, int instrument_id){

        ArrayList<Pattern> arr = new ArrayList<>();

        db = dbConnect.getReadableDatabase();

        Cursor cursor = db.query("pattern", null,
                "rhythmid = " + Integer.toString(rhythm_id) + " and instrumentid = " +
                        Integer.toString(instrument_id)
                , null, null, null, null);

        if (cursor.moveToFirst()) {

            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                int instrument_index = cursor.getInt(cursor.getColumnIndexOrThrow("instrumentid"));
                int rhythm_id_ob = cursor.getInt(cursor.getColumnIndexOrThrow("rhythmid"));
                String notes = cursor.getString(cursor.getColumnIndexOrThrow("notesinstrument"));

                Pattern pattern = new Pattern(Integer.toString(id), notes);
                pattern.id_pattern = id;
                pattern.user_pattern = true;

                arr.add(pattern);
            } while (cursor.moveToNext());
        }

        cursor.close();
        dbConnect.close();

        return arr;
    }

    /**
     * Returns false when a pattern of the same rhythm and instrument already has exactly these
     * notes, compared with case-sensitive String.equals; true when none matches or none exists.
     * The early return also closes the cursor and helper.
     */
    public Boolean isUniquePattern(int rhythm_id, int instrument_id, String notes){

        db = dbConnect.getReadableDatabase();

        Cursor cursor = db.query("pattern", null,
                "rhythmid = " + Integer.toString(rhythm_id) + " and instrumentid = " +
                        Integer.toString(instrument_id)
                , null, null, null, null);

        if (cursor.moveToFirst()) {

            do {
                String saved_notes = cursor.getString(cursor.getColumnIndexOrThrow("notesinstrument"));

                if (saved_notes.equals(notes)) {
                    cursor.close();
                    dbConnect.close();
                    return false;
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        dbConnect.close();

        return true;
    }

    private int booleanAsInt(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Only 1 counts as true; 0, 2 or -1 all give false.
     */
    private boolean intAsBoolean(int b) {
        return b == 1;
    }

    /**
     * Names the file myDB at version 3; opening an older file runs onUpgrade, and opening when no
     * file exists runs onCreate.
     */
    class DBConnect extends SQLiteOpenHelper {

        /**
         * Used by createDemoPlaylist to read the localized playlist and preset names.
         */
        Context context;

        public DBConnect(Context context) {
            super(context, "myDB", null, 3);
            this.context = context;
        }

        /**
         * Builds the five tables in their version 3 layout, seeds the demo playlist, then runs the
         * same version 3 step that onUpgrade runs. The rhythm id is a plain primary key;
         * createUserRhythm and update_db_version_3 set its values explicitly.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            Log.d("!!!", "--- onCreate database ---");
            String table_orderrhythmsinmenu = "create table orderrhythmsinmenu (" +
                    "id integer primary key autoincrement," +
                    "position integer," +
                    "rhythmindex integer" +
                    ");";

            String table_playlist = "create table playlist (" +
                    "id integer primary key autoincrement," +
                    "name text," +
                    "repeat boolean" +
                    ");";

            // createDemoPlaylist inserts VALUES lists in exactly this column order, so a new
            // column must be added to both places.
            String table_preset =
                    "create table preset (" +
                            "id integer primary key autoincrement," +
                            "idplaylist integer," +
                            "type integer," + // 0 - стандарт, 1 - юзер, 2 - из плейлиста
                            "position integer," + // порядковый номер пресета в плейлисте
                            "name text," +
                            "rhythm integer," +
                            "bpm integer," +
                            "notesforicon text," +
                            "countbeat integer," +
                            "patternnumber integer," +
                            "muteinstrument0 integer,notesinstrument0 text," +
                            "muteinstrument1 integer,notesinstrument1 text," +
                            "muteinstrument2 integer,notesinstrument2 text," +
                            "muteinstrument3 integer,notesinstrument3 text," +
                            "muteinstrument4 integer,notesinstrument4 text," +
                            "muteinstrument5 integer,notesinstrument5 text," +
                            "muteinstrument6 integer,notesinstrument6 text," +
                            "muteinstrument7 integer,notesinstrument7 text" +
                            ");";

            String table_rhythm =
                    "create table rhythm (" +
                            "id integer primary key," +
                            "name text," +
                            "mainnotes text," +
                            "sizecount integer," +
                            "sizenote integer" +
                            ");";

            String table_pattern =
                    "create table pattern (" +
                            "id integer primary key autoincrement," +
                            "rhythmid integer," +
                            "instrumentid integer," +
                            "notesinstrument text" +
                            ");";

            db.execSQL(table_orderrhythmsinmenu);
            db.execSQL(table_playlist);
            db.execSQL(table_preset);
            db.execSQL(table_rhythm);
            db.execSQL(table_pattern);
            createDemoPlaylist(db);
            update_db_version_3(db);
            Log.d("!!!", "--- After onCreate database ---");
        }

        /**
         * Three paths: 1 to 2 creates the rhythm and pattern tables and moves type-1 presets to
         * the playlist type; 1 to 3 does the same and then the version 3 step; 2 to 3 runs only
         * the version 3 step. Any other pair of versions changes nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("create table rhythm (" +
                        "id integer primary key," +
                        "name text," +
                        "mainnotes text," +
                        "sizecount integer," +
                        "sizenote integer" +
                        ");");
                db.execSQL("create table pattern (" +
                        "id integer primary key autoincrement," +
                        "rhythmid integer," +
                        "instrumentid integer," +
                        "notesinstrument text" +
                        ");");
                upgradePlaylists(db);
            } else if (oldVersion < 3 && newVersion == 3) {
                // A version 1 file first gets the same steps as the 1 to 2 branch, because the
                // version 3 step updates the rhythm and pattern tables.
                if (oldVersion == 1) {
                    db.execSQL("create table rhythm (" +
                            "id integer primary key," +
                            "name text," +
                            "mainnotes text," +
                            "sizecount integer," +
                            "sizenote integer" +
                            ");");
                    db.execSQL("create table pattern (" +
                            "id integer primary key autoincrement," +
                            "rhythmid integer," +
                            "instrumentid integer," +
                            "notesinstrument text" +
                            ");");
                    upgradePlaylists(db);
                }

                update_db_version_3(db);
            }

        }

        /**
         * Inserts playlist 0 with repeat 0 and nine presets for it. The rows use fixed ids 0 to 8
         * with type 2 and position equal to the id, so positions are contiguous from 0 as the
         * playlist methods expect, and patternnumber is whatever new Preset() leaves in
         * mPatternNumber.
         */
        private void createDemoPlaylist(SQLiteDatabase db){
            String demo_playlist = context.getResources().getString(R.string.demo_playlist);
            ArrayList<Preset> arrPresets = new ArrayList<>();
            String query;

            // The playlist gets the explicit id 0, the idplaylist value every demo preset below is
            // stored with.
            query = "insert into playlist VALUES(" +
                    "0, '" +
                    demo_playlist +
                    "', " +
                    "0" + ");";
            db.execSQL(query);

            // Each demo preset sets rhythm, name, beat count, tempo, icon notes and, for every
            // instrument index 0 to 7, a mute flag and a note string.
            Preset preset = new Preset();
            preset.Rhythm = 3;
            preset.Name = context.getResources().getString(R.string.demo_playlist_malfuf_variation1);
            preset.CountBeatsForPlaylist = 4;
            preset.BPM = 130;
            preset.NotesForIcon = "D--T--T-";
            preset.setPresetInstrument(0, false, "DkkBkkBk");
            preset.setPresetInstrument(1, true, "DkkBkkBk");
            preset.setPresetInstrument(2, false, "D--B--B-");
            preset.setPresetInstrument(3, true, "DkkBkkBk");
            preset.setPresetInstrument(4, true, "T---TKTK");
            preset.setPresetInstrument(5, true, "X---X---");
            preset.setPresetInstrument(6, true, "D--T--T-");
            preset.setPresetInstrument(7, true, "1---2---");
            arrPresets.add(preset);

            preset = new Preset();
            preset.Rhythm = 3;
            preset.Name = context.getResources().getString(R.string.demo_playlist_malfuf_classic);
            preset.CountBeatsForPlaylist = 4;
            preset.BPM = 130;
            preset.NotesForIcon = "D--T--T-";
            preset.setPresetInstrument(0, false, "DkkBkkBk");
            preset.setPresetInstrument(1, false, "D--B--B-");
            preset.setPresetInstrument(2, false, "D--B--B-");
            preset.setPresetInstrument(3, false, "D--B--B-");
            preset.setPresetInstrument(4, false, "T-TKT-TK");
            preset.setPresetInstrument(5, true, "X---X---");
            preset.setPresetInstrument(6, true, "D--T--T-");
            preset.setPresetInstrument(7, true, "1---2---");
            arrPresets.add(preset);

            preset = new Preset();
            preset.Rhythm = 0;
            preset.Name = context.getResources().getString(R.string.demo_playlist_maksum_classic);
            preset.CountBeatsForPlaylist = 4;
            preset.BPM = 130;
            preset.NotesForIcon = "DT-TD-T-";
            preset.setPresetInstrument(0, false, "D-B-tkB-D-tkB-tk");
            preset.setPresetInstrument(1, false, "D-B---B-D---B---");
            preset.setPresetInstrument(2, false, "D-B---B-D---B---");
            preset.setPresetInstrument(3, false, "D-B---B-D---B---");
            preset.setPresetInstrument(4, false, "T-TKT-TKT-TKT-TK");
            preset.setPresetInstrument(5, false, "X---X---X---X---");
            preset.setPresetInstrument(6, true, "D-T---T-D---T---");
            preset.setPresetInstrument(7, true, "1---2---3---4---");
            arrPresets.add(preset);

            preset = new Preset();
            preset.Rhythm = 0;
            preset.Name = context.getResources().getString(R.string.demo_playlist_maksum_variation3);
            preset.CountBeatsForPlaylist = 4;
            preset.BPM = 130;
            preset.NotesForIcon = "DT-TD-T-";
            preset.setPresetInstrument(0, false, "d-s-k-s-d-k-s-kk");
            preset.setPresetInstrument(1, true, "D-B---B-D---B---");
            preset.setPresetInstrument(2, true, "D-B---B-D---B---");
            preset.setPresetInstrument(3, false, "d-t-tst-d-tst-ts");
            preset.setPresetInstrument(4, false, "p-psp-psp-psp-ps");
            preset.setPresetInstrument(5, true, "X---X---X---X---");
            preset.setPresetInstrument(6, true, "D-T---T-D---T---");
            preset.setPresetInstrument(7, true, "1---2---3---4---");
            arrPresets.add(preset);

            preset = new Preset();
            preset.Rhythm = 1;
            preset.Name = context.getResources().getString(R.string.demo_playlist_baladi_classic);
            preset.CountBeatsForPlaylist = 4;
            preset.BPM = 100;
            preset.NotesForIcon = "DD-TD-T-";
            preset.setPresetInstrument(0, false, "D-D-tkB-D-tkB-tk");
            preset.setPresetInstrument(1, false, "D-D---B-D---B---");
            preset.setPresetInstrument(2, false, "D-D---B-D---B---");
            preset.setPresetInstrument(3, false, "D-D---B-D---B---");
            preset.setPresetInstrument(4, false, "T-T-TKT-T-TKT-TK");
            preset.setPresetInstrument(5, true, "X---X---X---X---");
            preset.setPresetInstrument(6, true, "D-D---T-D---T---");
            preset.setPresetInstrument(7, true, "1---2---3---4---");
            arrPresets.add(preset);

            preset = new Preset();
            preset.Rhythm = 1;
            preset.Name = context.getResources().getString(R.string.demo_playlist_baladi_classic);
            preset.CountBeatsForPlaylist = 4;
            preset.BPM = 100;
            preset.NotesForIcon = "DD-TD-T-";
            preset.setPresetInstrument(0, false, "D-D-tkB-D-tkB-tk");
            preset.setPresetInstrument(1, false, "D-D---B-D---B---");
            preset.setPresetInstrument(2, false, "D-D---B-D---B---");
            preset.setPresetInstrument(3, true, "D-D---B-D---B---");
            preset.setPresetInstrument(4, true, "T-T-TKT-T-TKT-TK");
            preset.setPresetInstrument(5, false, "X---X---X---X---");
            preset.setPresetInstrument(6, false, "D-D---T-D---T---");
            preset.setPresetInstrument(7, true, "1---2---3---4---");
            arrPresets.add(preset);

            preset = new Preset();
            preset.Rhythm = 5;
            preset.Name = context.getResources().getString(R.string.demo_playlist_ayoub_classic);
            preset.CountBeatsForPlaylist = 4;
            preset.BPM = 80;
            preset.NotesForIcon = "D---D-T-";
            preset.setPresetInstrument(0, false, "D--kD-B-");
            preset.setPresetInstrument(1, false, "D---D-B-");
            preset.setPresetInstrument(2, false, "D---D-B-");
            preset.setPresetInstrument(3, true, "D---D-B-");
            preset.setPresetInstrument(4, true, "T--KT-K-");
            preset.setPresetInstrument(5, true, "X---X---");
            preset.setPresetInstrument(6, true, "D---D-T-");
            preset.setPresetInstrument(7, true, "1---2---");
            arrPresets.add(preset);

            preset = new Preset();
            preset.Rhythm = 5;
            preset.Name = context.getResources().getString(R.string.demo_playlist_ayoub_classic);
            preset.CountBeatsForPlaylist = 4;
            preset.BPM = 110;
            preset.NotesForIcon = "D---D-T-";
            preset.setPresetInstrument(0, false, "D--kD-B-");
            preset.setPresetInstrument(1, false, "D---D-B-");
            preset.setPresetInstrument(2, false, "D---D-B-");
            preset.setPresetInstrument(3, true, "D---D-B-");
            preset.setPresetInstrument(4, true, "T--KT-K-");
            preset.setPresetInstrument(5, true, "X---X---");
            preset.setPresetInstrument(6, true, "D---D-T-");
            preset.setPresetInstrument(7, true, "1---2---");
            arrPresets.add(preset);

            preset = new Preset();
            preset.Rhythm = 5;
            preset.Name = context.getResources().getString(R.string.demo_playlist_ayoub_fast);
            preset.CountBeatsForPlaylist = 8;
            preset.BPM = 130;
            preset.NotesForIcon = "D---D-T-";
            preset.setPresetInstrument(0, false, "D-tkD-B-");
            preset.setPresetInstrument(1, false, "D---D-B-");
            preset.setPresetInstrument(2, false, "D---D-B-");
            preset.setPresetInstrument(3, false, "D-tkD-B-");
            preset.setPresetInstrument(4, false, "T-TKT-TK");
            preset.setPresetInstrument(5, true, "X---X---");
            preset.setPresetInstrument(6, true, "D---D-T-");
            preset.setPresetInstrument(7, true, "1---2---");
            arrPresets.add(preset);


            // VALUES without column names must follow the table's column order: id, idplaylist,
            // type, position, name, rhythm, bpm, notesforicon, countbeat, patternnumber, then the
            // eight mute and notes pairs.
            for (int i = 0; i < arrPresets.size(); i++) {
                query = "insert into preset VALUES(" +
                        Integer.toString(i) +
                        ",0," + //idplaylist = 0
                        "2," + //Type
                        Integer.toString(i) + ", '" +
                        arrPresets.get(i).Name + "', " +
                        arrPresets.get(i).Rhythm + ", " +
                        arrPresets.get(i).BPM + ", '" +
                        arrPresets.get(i).NotesForIcon + "', " +
                        arrPresets.get(i).CountBeatsForPlaylist + ", " +
                        arrPresets.get(i).mPatternNumber + ", " +

                        booleanAsInt(arrPresets.get(i).arrayPresetInstruments[0].Mute) + ", '" +
                        arrPresets.get(i).arrayPresetInstruments[0].Notes + "', " +
                        booleanAsInt(arrPresets.get(i).arrayPresetInstruments[1].Mute) + ", '" +
                        arrPresets.get(i).arrayPresetInstruments[1].Notes + "', " +
                        booleanAsInt(arrPresets.get(i).arrayPresetInstruments[2].Mute) + ", '" +
                        arrPresets.get(i).arrayPresetInstruments[2].Notes + "', " +
                        booleanAsInt(arrPresets.get(i).arrayPresetInstruments[3].Mute) + ", '" +
                        arrPresets.get(i).arrayPresetInstruments[3].Notes + "', " +
                        booleanAsInt(arrPresets.get(i).arrayPresetInstruments[4].Mute) + ", '" +
                        arrPresets.get(i).arrayPresetInstruments[4].Notes + "', " +
                        booleanAsInt(arrPresets.get(i).arrayPresetInstruments[5].Mute) + ", '" +
                        arrPresets.get(i).arrayPresetInstruments[5].Notes + "', " +
                        booleanAsInt(arrPresets.get(i).arrayPresetInstruments[6].Mute) + ", '" +
                        arrPresets.get(i).arrayPresetInstruments[6].Notes + "', " +
                        booleanAsInt(arrPresets.get(i).arrayPresetInstruments[7].Mute) + ", '" +
                        arrPresets.get(i).arrayPresetInstruments[7].Notes + "'" +
                        ");";

                db.execSQL(query);
            }
        }

        /**
         * Same 1/0 mapping as the outer helper, so demo rows read back as expected through
         * intAsBoolean.
         */
        int booleanAsInt(boolean b) {
            return b ? 1 : 0;
        }

        /**
         * Turns each type-1 preset into a playlist preset, one transaction per row; a row that
         * fails is logged and skipped while the rest continue. Only type changes; playlist id and
         * position keep their stored values.
         */
        private void upgradePlaylists(SQLiteDatabase db){
            int id;

            Cursor c = db.query("preset", null, " type = 1"
                    , null, null, null, null);

            if (c.moveToFirst()) {

                int idColIndex = c.getColumnIndex("id");

                do {

                    id = c.getInt(idColIndex);

                    ContentValues cv = new ContentValues();
                    cv.put("type", Data.RHYTHM_PATTERN_TYPE_PLAYLIST);

                    try {
                        db.beginTransaction();
                        db.update("preset",cv,
                                "id = " + id, null);
                        db.setTransactionSuccessful();
                    }
                    catch (Exception ex){
                        Log.e("error", "error playlist");
                    }
                    db.endTransaction();

                } while (c.moveToNext());

            }
            c.close();
        }
    }
}

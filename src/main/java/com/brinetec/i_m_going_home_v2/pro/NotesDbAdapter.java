/*
 * Stores saved points, named tracks with their points, two temporary point buffers, the current
 * navigation target and speech settings in a local SQLite database named "data", and mirrors
 * waypoints to Firebase Realtime Database under the signed-in user. A caller constructs the
 * adapter with a Context, calls open() before any other method because the database handle is only
 * set there, and calls close() when done. The nested DatabaseHelper builds all eight tables on a
 * fresh install and adds the newer tables when an older file is found. Query methods hand back
 * cursors that the caller has to close. Settings are seeded by insert_setting only while their
 * table is empty and are later changed row by row through UpdateSettingPreference.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class NotesDbAdapter {
    /**
     * Текущая версия базы
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * KEY_ID, KEY_NAME_TRACK and KEY_DATE_TRACK are public so callers can look up cursor columns
     * by name; KEY_DATE_TRACK is also the timestamp column of every table except notes.
     */
    public static final String KEY_ID = "key_id";
    private static final String KEY_ID_TRACK_POINTS = "key_id_track_points";
    private static final String KEY_TITLE = "title";
    private static final String KEY_LAT = "keylat";
    /**
     * Primary key of the notes table; the delete, lookup and update methods for saved points all
     * match on it.
     */
    private static final String KEY_ROWID = "_id";
    private static final String KEY_LON = "keylon";
    /**
     * These five temporary-track column names are shared by TABLE_TEMP_CURRENT_TRACK and
     * TABLE_TEMP_FOR_WAY, which have identical layouts.
     */
    private static final String KEY_ID_TEMP_CURRENT_TRACK = "id_current_track";
    private static final String KEY_ID_FROM_TABLE_TRACK_NAME = "key_id_from_table_track_name";
    private static final String KEY_LAT_TRACK_POINTS = "key_latitude";
    private static final String KEY_LON_TRACK_POINTS = "key_longitude";
    private static final String KEY_ACCURACY = "key_accuracy";
    private static final String KEY_ALTITUDE = "key_altitude";
    private static final String KEY_NAME_TRACK_FROM_TABLE_TRACK_NAME = "key_name_track_from_table_track_name";
    public static final String KEY_NAME_TRACK = "key_name_track";
    public static final String KEY_DATE_TRACK = "key_date_track";
    private static final String KEY_LAT_TEMP_CURRENT_TRACK = "key_latitude_current_track";
    private static final String KEY_LON_TEMP_CURRENT_TRACK = "key_longitude_current_track";
    private static final String KEY_ACCURACY_TEMP_CURRENT_TRACK = "key_accuracy_current_track";
    private static final String KEY_ALTITUDE_TEMP_CURRENT_TRACK = "key_altitude_current_track";
    private static final String KEY_SATELLITE = "key_satellites";
    private static final String KEY_SATELLITE_FIX = "key_satellites_fix";
    private static final String KEY_TARGET_NAME = "key_target_name";
    private static final String KEY_TARGET_ID_FROM_OTHER_TABLE = "key_target_id_from_other_table";
    private static final String KEY_TARGET_LAT = "key_target_lat";
    private static final String KEY_TARGET_LON = "key_target_lon";
    private static final String KEY_TARGET_IS_WAY_FLAG = "key_target_is_way_flag";
    private static final String KEY_SETTING = "key_setting";
    private static final String KEY_SETTING_VALUE = "key_setting_value";
    /**
     * Parallel arrays: entry i of name_setting is stored with entry i of value_setting, e.g. index
     * 8 pairs "Speak_interval_key" with "50". Both hold 11 entries, the fixed bound of the loop in
     * insert_setting, and every value is kept as text.
     */
    String[] name_setting = {"Speak_degrees_key", "Speak_hours_key", "Speak_distans_key", "Speak_speed_key", "Speak_distance_traveled_key", "Speak_passed_time_key", "Speak_remaining_time_key", "Speak_altitude_above_sea_level_key", "Speak_interval_key", "precision_finishing_key", "shake_key"};
    String[] value_setting = {"true", "false", "true", "true", "true", "true", "true", "false", "50", "10", "false"};
    private static final String TAG = "NotesDbAdapter";
    static boolean calledAlready;
    /**
     * Both handles stay null until open() runs, so any data method called earlier throws a
     * NullPointerException.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private static final String DATABASE_TABLE_OLD = "notes";
    private static final String LOG = "DatabaseHelper";
    private static final String DATABASE_NAME = "data";
    private static final String TABLE_TRACK_NAME = "TABLE_TRACK_NAME";
    private static final String TABLE_TRACK_POINTS = "TABLE_TRACK_POINTS";
    private static final String TABLE_TEMP_CURRENT_TRACK = "TABLE_TEMP_CURRENT_TRACK";
    private static final String TABLE_SATELLITE = "TABLE_SATELLITE";
    private static final String TABLE_TEMP_FOR_WAY = "TABLE_TEMP_FOR_WAY";
    private static final String TABLE_TARGET = "TABLE_TARGET";
    private static final String TABLE_SETTING = "TABLE_SETTING";
    /**
     * Notes is the only table declaring its coordinates as text, so the doubles that
     * InsertToOldTable binds are converted and stored as text through SQLite column affinity.
     */
    private static final String CREATE_DATABASE_TABLE_OLD = "create table notes (_id integer primary key autoincrement, "
            + "title text not null, keylon text not null, keylat text not null);";
    /**
     * key_id is assigned by autoincrement and the date defaults to local time at insert, so
     * insertNewNameTrack only has to supply the name.
     */
    private static final String CREATE_TABLE_TRACK_NAME = "CREATE TABLE " + TABLE_TRACK_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY autoincrement NOT NULL," + KEY_NAME_TRACK + " TEXT," + KEY_DATE_TRACK + " DATETIME DEFAULT (datetime('now','localtime')))";
    /**
     * key_id_from_table_track_name holds a TABLE_TRACK_NAME key_id, but no foreign key is
     * declared, so removing a track name leaves its points until DeleteTrakPoint removes them.
     */
    private static final String CREATE_TABLE_TRACK_POINTS = "CREATE TABLE " + TABLE_TRACK_POINTS + "(" + KEY_ID_TRACK_POINTS + " INTEGER PRIMARY KEY autoincrement NOT NULL," + KEY_ID_FROM_TABLE_TRACK_NAME + " INTEGER," + KEY_LAT_TRACK_POINTS + " REAL," + KEY_LON_TRACK_POINTS + " REAL," + KEY_ACCURACY + " REAL," + KEY_ALTITUDE + " REAL, " + KEY_NAME_TRACK_FROM_TABLE_TRACK_NAME + " TEXT," + KEY_DATE_TRACK + " DATETIME DEFAULT (datetime('now','localtime')))";
    private static final String CREATE_TABLE_TEMP_CURRENT_TRACK = "CREATE TABLE " + TABLE_TEMP_CURRENT_TRACK + "(" + KEY_ID_TEMP_CURRENT_TRACK + " INTEGER PRIMARY KEY autoincrement NOT NULL," + KEY_LAT_TEMP_CURRENT_TRACK + " REAL," + KEY_LON_TEMP_CURRENT_TRACK + " REAL," + KEY_ACCURACY_TEMP_CURRENT_TRACK + " REAL," + KEY_ALTITUDE_TEMP_CURRENT_TRACK + " REAL," + KEY_DATE_TRACK + " DATETIME DEFAULT (datetime('now','localtime')))";
    /**
     * The target table has no primary key; the flag column receives "point" or "way" from the two
     * insert methods.
     */
    private static final String CREATE_TABLE_TARGET = "CREATE TABLE " + TABLE_TARGET + "(" + KEY_TARGET_ID_FROM_OTHER_TABLE + " INTEGER," + KEY_TARGET_NAME + " TEXT," + KEY_TARGET_LAT + " REAL," + KEY_TARGET_LON + " REAL," + KEY_TARGET_IS_WAY_FLAG + " TEXT," + KEY_DATE_TRACK + " DATETIME DEFAULT (datetime('now','localtime')))";
    private static final String CREATE_TABLE_SATELLITE = "CREATE TABLE " + TABLE_SATELLITE + "(" + KEY_SATELLITE + " INTEGER," + KEY_SATELLITE_FIX + " INTEGER," + KEY_DATE_TRACK + " DATETIME DEFAULT (datetime('now','localtime')))";
    private static final String CREATE_TABLE_TEMP_FOR_WAY = "CREATE TABLE " + TABLE_TEMP_FOR_WAY + "(" + KEY_ID_TEMP_CURRENT_TRACK + " INTEGER PRIMARY KEY autoincrement NOT NULL," + KEY_LAT_TEMP_CURRENT_TRACK + " REAL," + KEY_LON_TEMP_CURRENT_TRACK + " REAL," + KEY_ACCURACY_TEMP_CURRENT_TRACK + " REAL," + KEY_ALTITUDE_TEMP_CURRENT_TRACK + " REAL," + KEY_DATE_TRACK + " DATETIME DEFAULT (datetime('now','localtime')))";
    private static final String CREATE_TABLE_SETTING = "CREATE TABLE " + TABLE_SETTING + "(" + KEY_SETTING + " TEXT," + KEY_SETTING_VALUE + " TEXT," + KEY_DATE_TRACK + " DATETIME DEFAULT (datetime('now','localtime')))";
    private final Context mCtx;

    /**
     * Seeds default settings only when the table has no rows, so repeated calls do not duplicate
     * them; if any row exists, nothing is added even when some names are absent.
     */
    public void insert_setting() {
        Cursor settingCursor = mDb.query(TABLE_SETTING, null,
                null, null, null,
                null, null);
        if (settingCursor.getCount() == 0){
            ContentValues cv = new ContentValues();
            // The same ContentValues is reused, and both keys are overwritten on each pass before
            // insert, so each of the 11 rows gets its own pair.
            for (int i = 0; i < 11; i++) {
                cv.put("key_setting",name_setting[i]);
                cv.put("key_setting_value", value_setting[i]);
                mDb.insert(TABLE_SETTING, null, cv);
            }
        }
        settingCursor.close();
    }
    /**
     * Changes every row whose key_setting equals name and returns false when none matches, for
     * example before insert_setting has run; it never inserts a missing setting.
     */
    public boolean UpdateSettingPreference(String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_SETTING_VALUE, value);
        return mDb.update(TABLE_SETTING, cv, KEY_SETTING + " = ?", new String[]{name}) > 0;
    }
    /**
     * Opens or creates the file "data" at DATABASE_VERSION and builds or extends its schema.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file does not yet exist, so a fresh install gets the full version
            // 3 schema in one step.
            db.execSQL(CREATE_DATABASE_TABLE_OLD);
            db.execSQL(CREATE_TABLE_TRACK_NAME);
            db.execSQL(CREATE_TABLE_TRACK_POINTS);
            db.execSQL(CREATE_TABLE_TEMP_CURRENT_TRACK);
            db.execSQL(CREATE_TABLE_TARGET);
            db.execSQL(CREATE_TABLE_SATELLITE);
            db.execSQL(CREATE_TABLE_TEMP_FOR_WAY);
            db.execSQL(CREATE_TABLE_SETTING);
        }

        /**
         * The step from version 1 or 2 to 3 keeps the notes table and its rows and creates only the
         * seven tables added in version 3. Any other version pair changes nothing but the log.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(LOG, " --- onUpgrade database from " + oldVersion + " to " + newVersion + " version --- ");
            if ((oldVersion < 3) && (newVersion == 3)) {
                Log.e(LOG, "  NOT ERROR!!!-- onUpgrade database from " + oldVersion + " to " + newVersion + " version --- ");
                db.execSQL(CREATE_TABLE_TRACK_NAME);
                db.execSQL(CREATE_TABLE_TRACK_POINTS);
                db.execSQL(CREATE_TABLE_TEMP_CURRENT_TRACK);
                db.execSQL(CREATE_TABLE_TARGET);
                db.execSQL(CREATE_TABLE_SATELLITE);
                db.execSQL(CREATE_TABLE_TEMP_FOR_WAY);
                db.execSQL(CREATE_TABLE_SETTING);

            }
        }

    }

    public NotesDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * getWritableDatabase creates the file or runs onUpgrade at this moment. Returning this allows
     * new NotesDbAdapter(ctx).open() in a single expression.
     */
    public NotesDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the database through the helper; calling it before open() throws because mDbHelper is
     * still null.
     */
    public void close() {
        mDbHelper.close();
    }


    /**
     * Appends one fix to the current-track buffer with an automatic timestamp and returns the new
     * row id, or -1 when the insert fails.
     */
    public long InsertToTempTable(double latTrackPoints, double lonTrackPoints, double currentAccuracy, double currentAltitude) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_LAT_TEMP_CURRENT_TRACK, latTrackPoints);
        cv.put(KEY_LON_TEMP_CURRENT_TRACK, lonTrackPoints);
        cv.put(KEY_ACCURACY_TEMP_CURRENT_TRACK, currentAccuracy);
        cv.put(KEY_ALTITUDE_TEMP_CURRENT_TRACK, currentAltitude);
        return mDb.insert(TABLE_TEMP_CURRENT_TRACK, null, cv);
    }

    /**
     * Saves a named point in the notes table; its returned row id is the _id that later deletes
     * and updates use.
     */
    public long InsertToOldTable(String name, double latOldTabl, double lonOldTabl) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TITLE, name);
        cv.put(KEY_LON, lonOldTabl);
        cv.put(KEY_LAT, latOldTabl);
        return mDb.insert(DATABASE_TABLE_OLD, null, cv);

    }
    /**
     * Does nothing when no user is signed in. Otherwise push().getKey() makes a new unique child
     * key under Waypoint/<uid>/MyWayPoint, so each call adds a separate record. Every numeric
     * field is stored as a string, and a null email becomes the text "null". setValue runs
     * asynchronously and its outcome is not observed here.
     */
    public void insertToFireBase(String pointName, double buttonLatOldTable, double buttonLonOldTable, double buttonAccOldTable, double buttonAltOldTable) {
        FirebaseAuth mAuth;
        mAuth = FirebaseAuth.getInstance();
        FirebaseDatabase mFDB = FirebaseDatabase.getInstance();
        if (mAuth.getCurrentUser() != null) {
            FirebaseUser user = mAuth.getCurrentUser();
            String userId = user.getUid();
            DatabaseReference firebaseWay = mFDB.getReference("Waypoint").child(userId).child("MyWayPoint");
            firebaseWay.keepSynced(true);
            String usId = firebaseWay.push().getKey();
            DatabaseReference firebasePost;
            firebasePost = firebaseWay.child(usId);
            Map map = new HashMap();
            map.put("name", pointName);
            map.put("lat", String.valueOf(buttonLatOldTable));
            map.put("lon", String.valueOf(buttonLonOldTable));
            map.put("acc", String.valueOf(buttonAccOldTable));
            map.put("alt", String.valueOf(buttonAltOldTable));
            map.put("user", String.valueOf(user.getEmail()));
            firebasePost.setValue(map);

        }
    }

    /**
     * The child key is the decimal form of the integer, so an argument of 7 targets the child "7"
     * under the user's MyWayPoint node; nothing happens without a signed-in user.
     */
    public void deletToFireBase(int number_trak_key_from_position) {
        FirebaseAuth mAuth;
        mAuth = FirebaseAuth.getInstance();
        FirebaseDatabase mFDB = FirebaseDatabase.getInstance();
        if (mAuth.getCurrentUser() != null) {
            FirebaseUser user = mAuth.getCurrentUser();
            String userId = user.getUid();
            DatabaseReference firebaseWay = mFDB.getReference("Waypoint").child(userId).child("MyWayPoint");
            firebaseWay.keepSynced(true);
            String usId = String.valueOf(number_trak_key_from_position);
            DatabaseReference firebasePost;
            firebasePost = firebaseWay.child(usId);
            // An empty map deletes the waypoint stored under that key.
            Map map = new HashMap();
            firebasePost.setValue(map);
        }
    }

    /**
     * Same layout and result as InsertToTempTable, but it writes to the separate
     * TABLE_TEMP_FOR_WAY buffer.
     */
    public long InsertToTempWayTable(double curentLat, double currentLong, double currentAccuracy, double currentAltitude) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_LAT_TEMP_CURRENT_TRACK, curentLat);
        cv.put(KEY_LON_TEMP_CURRENT_TRACK, currentLong);
        cv.put(KEY_ACCURACY_TEMP_CURRENT_TRACK, currentAccuracy);
        cv.put(KEY_ALTITUDE_TEMP_CURRENT_TRACK, currentAltitude);
        return mDb.insert(TABLE_TEMP_FOR_WAY, null, cv);
    }


    /**
     * Return a Cursor over all points of the temporary current track
     */
    public Cursor fetchAllNotesTempTable() {
        // No ORDER BY is given, so rows come back in SQLite's own order, which for a plain scan
        // usually follows the autoincrement id.
        return mDb.query(TABLE_TEMP_CURRENT_TRACK, new String[]{KEY_LAT_TEMP_CURRENT_TRACK, KEY_LON_TEMP_CURRENT_TRACK},
                null, null, null, null, null);
    }

    public Cursor fetchAllNotesTempTableForService() {
        // Unlike fetchAllNotesTempTable, this reads the way buffer and also includes accuracy as
        // the third column.
        return mDb.query(TABLE_TEMP_FOR_WAY, new String[]{KEY_LAT_TEMP_CURRENT_TRACK, KEY_LON_TEMP_CURRENT_TRACK, KEY_ACCURACY_TEMP_CURRENT_TRACK},
                null, null, null, null, null);
    }

    /**
     * Clears the whole buffer and returns false when it was already empty; autoincrement ids keep
     * growing after the clear.
     */
    public boolean DeletToTempTable() {
        return mDb.delete(TABLE_TEMP_CURRENT_TRACK, null, null) > 0;
    }

    /**
     * Clears the whole way buffer and returns false when it was already empty.
     */
    public boolean DeletToTempTableForWay() {
        return mDb.delete(TABLE_TEMP_FOR_WAY, null, null) > 0;
    }

    /**
     * Returns the new key_id, or -1 on failure; that id is what InsertNewPoint and the track
     * delete methods take.
     */
    public long insertNewNameTrack(String newNameTrack) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_NAME_TRACK, newNameTrack);
        return mDb.insert(TABLE_TRACK_NAME, null, cv);
    }

    /**
     * Returns only the track names, without ids or dates.
     */
    public Cursor fetchNameTrack() {
        return mDb.query(TABLE_TRACK_NAME, new String[]{KEY_NAME_TRACK},
                null, null, null, null, null);
    }

    public Cursor fetchSetting() {
        return mDb.query(TABLE_SETTING, new String[]{KEY_SETTING, KEY_SETTING_VALUE},
                null, null, null, null, null);
    }

    public Cursor fetchNamePoint() {
        return mDb.query(DATABASE_TABLE_OLD, new String[]{KEY_TITLE}, null, null,
                null, null, null);
    }

    /**
     * Returns id, name and creation time for every track, in no declared order.
     */
    public Cursor fetchNameAndDateTrack() {
        return mDb.query(TABLE_TRACK_NAME, new String[]{KEY_ID, KEY_NAME_TRACK, KEY_DATE_TRACK},
                null, null, null, null, null);
    }

    /**
     * Return a Cursor over the list of all saved points in the database
     */
    public Cursor fetchPoints() {
        // Returns every saved point with id, title and coordinates, in no declared order.
        return mDb.query(DATABASE_TABLE_OLD, new String[]{KEY_ROWID, KEY_TITLE, KEY_LAT, KEY_LON},
                null, null, null, null, null);
    }

    public Cursor fetchPointsAlphabetically() {
        // Sorts by title with SQLite's default binary collation, so uppercase titles come before
        // lowercase ones.
        return mDb.query(DATABASE_TABLE_OLD, new String[]{KEY_ROWID, KEY_TITLE, KEY_LAT, KEY_LON},
                null, null, null, null, KEY_TITLE);
    }

    /**
     * Returns every track's name and id with no ordering or MAX clause, so the caller has to scan
     * the rows for the largest id.
     */
    public Cursor extract_max_int_name_track() {
        return mDb.query(TABLE_TRACK_NAME, new String[]{KEY_NAME_TRACK, KEY_ID},
                null, null, null, null, null);
    }

    /**
     * Add a point to the track with the given id.
     *
     * @param extract_max_int_name_track - id of the track
     * @param name_track                 - name of the track
     * @return rowId or -1 if failed
     */
    public long InsertNewPoint(int extract_max_int_name_track, double lat, double lon,
                               double accuracy, double altitude, String name_track) {
        // The track name is copied into each point row next to the track id.
        ContentValues cv = new ContentValues();
        cv.put(KEY_ID_FROM_TABLE_TRACK_NAME, extract_max_int_name_track);
        cv.put(KEY_LAT_TRACK_POINTS, lat);
        cv.put(KEY_LON_TRACK_POINTS, lon);
        cv.put(KEY_ACCURACY, accuracy);
        cv.put(KEY_ALTITUDE, altitude);
        cv.put(KEY_NAME_TRACK_FROM_TABLE_TRACK_NAME, name_track);
        return mDb.insert(TABLE_TRACK_POINTS, null, cv);
    }

    /**
     * Delete all points of the track with the given id
     *
     * @param number_trak_key_from_position id of the track whose points are deleted
     * @return true if deleted, false otherwise
     */
    public boolean DeleteTrakPoint(int number_trak_key_from_position) {
        // The condition is built from the int, e.g. 5 gives "key_id_from_table_track_name=5"; it
        // returns false when the track had no points.
        return mDb.delete(TABLE_TRACK_POINTS, KEY_ID_FROM_TABLE_TRACK_NAME + "=" + number_trak_key_from_position, null) > 0;
    }

    /**
     * Removes only the name row; the track's points need a separate DeleteTrakPoint call.
     */
    public boolean DeleteTrakName(int number_trak_key_from_position) {
        return mDb.delete(TABLE_TRACK_NAME, KEY_ID + "=" + number_trak_key_from_position, null) > 0;
    }

    /**
     * Removes the saved point whose _id equals the argument and returns false when no such row
     * exists.
     */
    public boolean DeletePointTablet(int number_trak_key_from_position) {
        return mDb.delete(DATABASE_TABLE_OLD, KEY_ROWID + "=" + number_trak_key_from_position, null) > 0;
    }

    public boolean DeleteFromCurrentTarget(int number_trak_key_from_position) {
        // The argument is not used: every row of the target table is removed, and the result is
        // false when the table was already empty.
        return mDb.delete(TABLE_TARGET, null, null) > 0;
    }

    /**
     * Neither insert clears the target table, so rows accumulate unless a delete runs first; this
     * one flags the row as "point".
     */
    public long InsertFromCurrentTargetPoints(int id_Point_table_from_position, String name_point_key_from_position, double LAT_point_key_from_position, double LON_point_key_from_position) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TARGET_ID_FROM_OTHER_TABLE, id_Point_table_from_position);
        cv.put(KEY_TARGET_NAME, name_point_key_from_position);
        cv.put(KEY_TARGET_LAT, LAT_point_key_from_position);
        cv.put(KEY_TARGET_LON, LON_point_key_from_position);
        cv.put(KEY_TARGET_IS_WAY_FLAG, "point");
        return mDb.insert(TABLE_TARGET, null, cv);
    }

    /**
     * Same as InsertFromCurrentTargetPoints except that it stores the flag "way", marking the id
     * as a track id.
     */
    public long InsertFromCurrentTarget(int id_Point_table_from_position, String name_point_key_from_position, double LAT_point_key_from_position, double LON_point_key_from_position) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TARGET_ID_FROM_OTHER_TABLE, id_Point_table_from_position);
        cv.put(KEY_TARGET_NAME, name_point_key_from_position);
        cv.put(KEY_TARGET_LAT, LAT_point_key_from_position);
        cv.put(KEY_TARGET_LON, LON_point_key_from_position);
        cv.put(KEY_TARGET_IS_WAY_FLAG, "way");
        return mDb.insert(TABLE_TARGET, null, cv);
    }

    public boolean DeleteFromCurrentTarget_if_target_is_current(int number_trak_key_from_position) {
        // Matches only the source id and ignores the flag, so a point and a way sharing the same
        // number are both removed.
        return mDb.delete(TABLE_TARGET, KEY_TARGET_ID_FROM_OTHER_TABLE + "=" + number_trak_key_from_position, null) > 0;
    }

    /**
     * Returns the columns in the order name, source id, flag, lat, lon; callers choose what to do
     * by reading the flag.
     */
    public Cursor fetch_Current_target() {
        return mDb.query(TABLE_TARGET, new String[]{KEY_TARGET_NAME, KEY_TARGET_ID_FROM_OTHER_TABLE, KEY_TARGET_IS_WAY_FLAG, KEY_TARGET_LAT, KEY_TARGET_LON},
                null, null, null, null, null);
    }

    public Cursor fetch_Current_target_point() {
        // Runs exactly the same query as fetch_Current_target, so it also returns rows of both
        // flags.
        return mDb.query(TABLE_TARGET, new String[]{KEY_TARGET_NAME, KEY_TARGET_ID_FROM_OTHER_TABLE, KEY_TARGET_IS_WAY_FLAG, KEY_TARGET_LAT, KEY_TARGET_LON},
                null, null, null, null, null);
    }

    /**
     * Returns the recorded points of the track whose key_id is current_target_id, i.e. the source
     * id stored in a "way" target row.
     */
    public Cursor fetch_Current_way(int current_target_id) {
        return mDb.query(TABLE_TRACK_POINTS, new String[]{KEY_LAT_TRACK_POINTS, KEY_LON_TRACK_POINTS, KEY_ACCURACY},
                KEY_ID_FROM_TABLE_TRACK_NAME + "=" + current_target_id, null, null, null, null);
    }

    public Cursor fetchPointsForUpdate(int key_point) {
        // Because _id is the primary key, the cursor holds at most one row.
        return mDb.query(DATABASE_TABLE_OLD, new String[]{KEY_ROWID, KEY_TITLE, KEY_LAT, KEY_LON},
                KEY_ROWID + "=" + key_point, null, null, null, null);
    }

    public boolean UpdatePoint(int rowId, String titleTrack, double latitude_manually, double longitude_manually) {
        // The id is passed as a bound argument rather than concatenated; the result is false when
        // no point has that _id.
        String Id = String.valueOf(rowId);
        ContentValues cv = new ContentValues();
        cv.put(KEY_TITLE, titleTrack);
        cv.put(KEY_LAT, latitude_manually);
        cv.put(KEY_LON, longitude_manually);
        return mDb.update(DATABASE_TABLE_OLD, cv, KEY_ROWID + " = ?", new String[]{Id}) > 0;
    }
}

/*
 * Creates and manages a local SQLite database holding one push-identity row and a fixed table of
 * US state names and abbreviations. Each constructor generates a random UUID first. onCreate
 * writes that UUID into the row with id '1' when the database is first built, so that value
 * persists across later helper instances. getUuId and getUserId read from that row and
 * updateUserId writes its user-id column. Each read and write opens the database through
 * SQLiteOpenHelper and closes it again before returning, while the test_info table and its insert
 * helper take effect only when textInfo is true.
 */
package com.taltador.android.qis.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * On-disk database name; changing it makes SQLiteOpenHelper build a fresh database, so the
     * stored UUID and user id would start over.
     */
    private static final String DATABASE_NAME = "database_qis_push";

    /**
     * Schema version used by the one-argument constructor; raising it makes SQLiteOpenHelper call
     * onUpgrade, which drops and rebuilds the tables and so discards the stored UUID and user id.
     */
    private static final int VERSION = 1;
    /**
     * Generated in the constructors, before any database is opened, because onCreate only runs
     * later when getReadableDatabase or getWritableDatabase first finds no database; it reaches
     * disk only on that first creation.
     */
    private String tempUUid;
    /**
     * Gates the test_info table in onCreate, its drop in onUpgrade and every insert in
     * insertTextDb.
     */
    private boolean textInfo = false;
    /**
     * Table names shared by the DDL and the queries so both refer to the same tables.
     */
    public interface Tables {
        String PUSHINFO = "push_info";
        String TestInfo = "test_info";
    }

    /**
     * Column names of push_info; id is a text column, so lookups bind the id as the string '1'
     * rather than a number.
     */
    public interface PushColumns {
        String ID = "id";
        String PUSH_US_ID = "us_id";
        String PUSH_UU_ID = "uu_id";
    }
    /**
     * Columns of test_info: id receives a formatted timestamp string and content the logged text.
     */
    public interface TsetColumns {
        String ID = "id";
        String CONTENT = "content";
    }
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        setTempUUid(context);
    }

    /**
     * Lets the caller choose the schema version and cursor factory; a version higher than the one
     * on disk routes through onUpgrade and wipes stored data.
     */
    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, version);
        setTempUUid(context);
    }

    public DatabaseHelper(Context context, int version) {
        this(context, null, version);
        setTempUUid(context);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // push_info has no key constraint, so the single row inserted below is the only thing that
        // keeps id '1' unique.
        db.execSQL("create table " + Tables.PUSHINFO + "("
                + PushColumns.ID + " varchar(10),"
                + PushColumns.PUSH_US_ID + " varchar(64),"
                + PushColumns.PUSH_UU_ID + " varchar(64)"
                + ")");
        // Uses the UUID generated when this helper was constructed; later instances generate their
        // own but never store them, because onCreate does not run again.
        String uuid = tempUUid;
        db.execSQL("insert into  " + Tables.PUSHINFO + "("
                + PushColumns.ID + ","
                + PushColumns.PUSH_US_ID+","
                + PushColumns.PUSH_UU_ID
                + ") values('1', '','"+uuid+"')");
        if (textInfo) {
            db.execSQL("create table " + Tables.TestInfo + "("
                    + TsetColumns.ID + " varchar(20),"
                    + TsetColumns.CONTENT + " varchar(128)"
                    + ")");
        }

        //存放美国各个州的缩写
        db.execSQL("create table t_state(" +
                "id integer primary key autoincrement," +
                "name varchar(50)," +
                "abbr varchar(10))");

        // Fills 51 rows, the 50 states plus the District of Columbia; the autoincrement id follows
        // insertion order, so Alabama gets 1 and Wyoming 51.
        db.execSQL("insert into t_state(name,abbr) values('Alabama', 'AL')");
        db.execSQL("insert into t_state(name,abbr) values('Alaska', 'AK')");
        db.execSQL("insert into t_state(name,abbr) values('Arizona', 'AZ')");
        db.execSQL("insert into t_state(name,abbr) values('Arkansas', 'AR')");
        db.execSQL("insert into t_state(name,abbr) values('California', 'CA')");
        db.execSQL("insert into t_state(name,abbr) values('Colorado', 'CO')");
        db.execSQL("insert into t_state(name,abbr) values('Connecticut', 'CT')");
        db.execSQL("insert into t_state(name,abbr) values('Delaware', 'DE')");
        db.execSQL("insert into t_state(name,abbr) values('District of Columbia', 'DC')");
        db.execSQL("insert into t_state(name,abbr) values('Florida', 'FL')");
        db.execSQL("insert into t_state(name,abbr) values('Georgia', 'GA')");
        db.execSQL("insert into t_state(name,abbr) values('Hawaii', 'HI')");
        db.execSQL("insert into t_state(name,abbr) values('Idaho', 'ID')");
        db.execSQL("insert into t_state(name,abbr) values('Illinois', 'IL')");
        db.execSQL("insert into t_state(name,abbr) values('Indiana', 'IN')");
        db.execSQL("insert into t_state(name,abbr) values('Iowa', 'IA')");
        db.execSQL("insert into t_state(name,abbr) values('Kansas', 'KS')");
        db.execSQL("insert into t_state(name,abbr) values('Kentucky', 'KY')");
        db.execSQL("insert into t_state(name,abbr) values('Louisiana', 'LA')");
        db.execSQL("insert into t_state(name,abbr) values('Maine', 'ME')");
        db.execSQL("insert into t_state(name,abbr) values('Maryland', 'MD')");
        db.execSQL("insert into t_state(name,abbr) values('Massachusetts', 'MA')");
        db.execSQL("insert into t_state(name,abbr) values('Michigan', 'MI')");
        db.execSQL("insert into t_state(name,abbr) values('Minnesota', 'MN')");
        db.execSQL("insert into t_state(name,abbr) values('Mississippi', 'MS')");
        db.execSQL("insert into t_state(name,abbr) values('Missouri', 'MO')");
        db.execSQL("insert into t_state(name,abbr) values('Montana', 'MT')");
        db.execSQL("insert into t_state(name,abbr) values('Nebraska', 'NE')");
        db.execSQL("insert into t_state(name,abbr) values('Nevada', 'NV')");
        db.execSQL("insert into t_state(name,abbr) values('New Hampshire', 'NH')");
        db.execSQL("insert into t_state(name,abbr) values('New Jersey', 'NJ')");
        db.execSQL("insert into t_state(name,abbr) values('New Mexico', 'NM')");
        db.execSQL("insert into t_state(name,abbr) values('New York', 'NY')");
        db.execSQL("insert into t_state(name,abbr) values('North Carolina', 'NC')");
        db.execSQL("insert into t_state(name,abbr) values('North Dakota', 'ND')");
        db.execSQL("insert into t_state(name,abbr) values('Ohio', 'OH')");
        db.execSQL("insert into t_state(name,abbr) values('Oklahoma', 'OK')");
        db.execSQL("insert into t_state(name,abbr) values('Oregon', 'OR')");
        db.execSQL("insert into t_state(name,abbr) values('Pennsylvania', 'PA')");
        db.execSQL("insert into t_state(name,abbr) values('Rhode Island', 'RI')");
        db.execSQL("insert into t_state(name,abbr) values('South Carolina', 'SC')");
        db.execSQL("insert into t_state(name,abbr) values('South Dakota', 'SD')");
        db.execSQL("insert into t_state(name,abbr) values('Tennessee', 'TN')");
        db.execSQL("insert into t_state(name,abbr) values('Texas', 'TX')");
        db.execSQL("insert into t_state(name,abbr) values('Utah', 'UT')");
        db.execSQL("insert into t_state(name,abbr) values('Vermont', 'VT')");
        db.execSQL("insert into t_state(name,abbr) values('Virginia', 'VA')");
        db.execSQL("insert into t_state(name,abbr) values('Washington', 'WA')");
        db.execSQL("insert into t_state(name,abbr) values('West Virginia', 'WV')");
        db.execSQL("insert into t_state(name,abbr) values('Wisconsin', 'WI')");
        db.execSQL("insert into t_state(name,abbr) values('Wyoming', 'WY')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates rather than migrating, so an upgrade replaces the stored UUID with a
        // new one and resets the user id to the empty value seeded in onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PUSHINFO);
        db.execSQL("DROP TABLE IF EXISTS t_state");
        if (textInfo) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TestInfo);
        }
        onCreate(db);
    }

    /**
     * Thin wrapper over getWritableDatabase; on a device without the database, the first call also
     * triggers onCreate.
     */
    public SQLiteDatabase openWriteDB() {
        return getWritableDatabase();
    }

    /**
     * Convenience overloads that target the single row seeded with id '1'.
     */
    public String getUserId() {
        return getUserId("1");
    }

    public void updateUserId(String us_id) {
        updateUserId("1", us_id);
    }

    /**
     * Returns the uu_id of the row with id '1', or null if that row is missing. The loop keeps the
     * last match, which is the only one while the table holds just the seeded row. The database is
     * closed before returning, so callers should not keep a database obtained from this helper
     * across the call.
     */
    public String getUuId() {
        String uuId = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] param = {"1"};
        Cursor c = db.rawQuery("select * from " + Tables.PUSHINFO + " where " + PushColumns.ID + "=?", param);
        while (c.moveToNext()) {
            uuId = c.getString(c.getColumnIndex(PushColumns.PUSH_UU_ID));
        }
        c.close();
        db.close();
        return uuId;
    }

    /**
     * Same lookup as getUuId but reads us_id for any id; the seeded row holds an empty user id
     * until updateUserId stores one.
     */
    public String getUserId(String id) {
        String usrID = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] param = {id};
        Cursor c = db.rawQuery("select * from " + Tables.PUSHINFO + " where " + PushColumns.ID + "=?", param);
        while (c.moveToNext()) {
            usrID = c.getString(c.getColumnIndex(PushColumns.PUSH_US_ID));
        }
        c.close();
        db.close();
        return usrID;
    }

    /**
     * Updates us_id on rows whose id matches; if none match, nothing changes and no row is
     * inserted.
     */
    public void updateUserId(String id, String us_id) {
        SQLiteDatabase db = openWriteDB();
        ContentValues cv = new ContentValues();
        cv.put(PushColumns.PUSH_US_ID, us_id);
        db.update(Tables.PUSHINFO, cv, PushColumns.ID + " = ?", new String[]{id});
        db.close();
    }

    /**
     * Synchronized so concurrent callers take turns through the open, insert and close; it does
     * nothing unless textInfo is true.
     */
    public synchronized void insertTextDb(String content) {
        if (textInfo) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuffer sb = new StringBuffer("insert into " + Tables.TestInfo + "(");
            sb.append(TsetColumns.ID + ",");
            sb.append(TsetColumns.CONTENT);
            sb.append(")values(");
            // The id column receives the current local time as text in this pattern, so two
            // entries written in the same second share an id; both values are bound as parameters
            // rather than concatenated.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sb.append("?,");
            sb.append("?)");
            db.execSQL(sb.toString(), new Object[]{formatter.format(new Date()), content});
            db.close();
        }
    }

    /**
     * The context argument is not used; the result is a random version-4 UUID of 36 characters,
     * which fits the varchar(64) column.
     */
    private String generateUuId(Context context) {
        String result = UUID.randomUUID().toString();
        return result;
    }

    private void setTempUUid(Context context) {
        tempUUid = generateUuId(context);
    }
}

/*
 * Keeps a local SQLite database with four kinds of data. push_info holds one row with id '1' for a
 * user id and a UUID, t_state is a lookup of US state names and abbreviations, and t_order stores
 * order and billing details. A test_info log table exists only when textInfo is true. Every
 * constructor stores a fresh random UUID in tempUUid, but that value is written only when onCreate
 * runs, so the stored uu_id comes from the helper that first created or last upgraded the
 * database. The getters and updateUserId each open the database, touch the row for their id and
 * close it again.
 */
package com.taltador.android.qis.orderUtils;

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
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which drops and
     * reseeds push_info and t_state but keeps t_order.
     */
    private static final int VERSION = 2;
    private static final String DATABASE_NAME = "database_sweetfrog_push";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        // SQLiteOpenHelper runs onCreate only when the database is first opened, not in its
        // constructor, so tempUUid is set before onCreate can read it.
        setTempUUid(context);

    }

    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, version);
        setTempUUid(context);
    }


    /**
     * this(...) has already set tempUUid, so this call draws a second UUID that replaces the
     * first; only the last value can reach onCreate.
     */
    public DatabaseHelper(Context context, int version) {
        this(context, null, version);
        setTempUUid(context);
    }

    /**
     * Column names shared by onCreate, the queries and updateUserId; a change affects only newly
     * created tables, since an existing push_info keeps its columns until onUpgrade drops it.
     */
    public interface PushColumns {
        public static final String ID = "id";
        public static final String PUSH_US_ID = "us_id";
        public static final String PUSH_UU_ID = "uu_id";
    }

    public interface TsetColumns {
        public static final String ID = "id";
        public static final String CONTENT = "content";
    }

    public interface Tables {
        public static final String PUSHINFO = "push_info";
        public static final String TestInfo = "test_info";
    }

    /**
     * No method here changes this false value, so test_info is never created, dropped or written;
     * onCreate, onUpgrade and insertTextDb all read this flag and must agree on it.
     */
    private boolean textInfo = false;

    /**
     * SQLiteOpenHelper calls this inside a transaction when the database file is first opened;
     * onUpgrade also calls it after dropping tables.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + Tables.PUSHINFO + "("
                + PushColumns.ID + " varchar(10),"
                + PushColumns.PUSH_US_ID + " varchar(64),"
                + PushColumns.PUSH_UU_ID + " varchar(64)"
                + ")");
        // insert id
        db.execSQL("insert into " + " " + Tables.PUSHINFO + "(" + PushColumns.ID + "," + PushColumns.PUSH_US_ID + ","
                + PushColumns.PUSH_UU_ID + ") values('1', '','" + tempUUid + "')");

        if (textInfo) {
            db.execSQL("create table " + Tables.TestInfo + "("
                    + TsetColumns.ID + " varchar(20),"
                    + TsetColumns.CONTENT + " varchar(128)"
                    + ")");
        }
        // Fills 51 rows, the 50 states plus District of Columbia. On a new table the autoincrement
        // ids follow insertion order, so Alabama is 1 and District of Columbia is 9.
        db.execSQL("create table t_state(" + "id integer primary key autoincrement," + "name varchar(50)," +
                "abbr varchar(10))");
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

        // if not exists is needed because onUpgrade keeps t_order and then calls onCreate; a plain
        // create table would fail there because the table already exists.
        StringBuffer orderBuffer = new StringBuffer("create table if not exists t_order(");
        orderBuffer.append("id integer primary key autoincrement,");
        orderBuffer.append("order_id varchar(32),");
        orderBuffer.append("payment float,");
        orderBuffer.append("card_num varchar(16),");
        orderBuffer.append("transaction_id varchar(32),");
        orderBuffer.append("favorite_id varchar(32),");
        orderBuffer.append("customerProfileId varchar(60),");
        orderBuffer.append("customerPaymentProfileId varchar(60),");
        orderBuffer.append("firstName varchar(32),");
        orderBuffer.append("lastName varchar(32),");
        orderBuffer.append("phone varchar(32),");
        orderBuffer.append("address varchar(60),");
        orderBuffer.append("zipCode varchar(16),");
        orderBuffer.append("city varchar(32),");
        orderBuffer.append("state varchar(16),");
        orderBuffer.append("order_type int,");
        orderBuffer.append("billingId varchar(32)");
        orderBuffer.append(")");

        db.execSQL(orderBuffer.toString());

    }

    /**
     * The user id stored in push_info is lost and uu_id is replaced by this instance's tempUUid,
     * because the table is dropped and onCreate seeds it again.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PUSHINFO);
        db.execSQL("DROP TABLE IF EXISTS t_state");

        if (textInfo) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TestInfo);
        }
        // A version 1 t_order has no billingId column; it is added here, before onCreate, whose
        // if-not-exists create then leaves the existing table as it is. Other old versions skip
        // this step.
        if (oldVersion == 1) {
            db.execSQL("alter table t_order add billingId varchar(32);");
        }
        onCreate(db);
    }

    public SQLiteDatabase openWriteDB() {
        return getWritableDatabase();
    }

    public String getUserId() {
        return getUserId("1");
    }

    public void updateUserId(String userId) {
        updateUserId("1", userId);
    }

    /**
     * If several rows matched, the last one read wins; if none did, null is returned. The database
     * is closed before returning.
     */
    public String getUuId() {
        String uuId = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] params = new String[]{"1"};
        Cursor c = db.rawQuery("select * from push_info where id=?", params);
        while (c.moveToNext()) {
            uuId = c.getString(c.getColumnIndex(PushColumns.PUSH_UU_ID));
        }
        c.close();
        db.close();
        return uuId;
    }

    /**
     * Returns us_id, which is an empty string until updateUserId stores a value, or null when no
     * row has this id.
     */
    public String getUserId(String id) {
        String usrID = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] params = new String[]{id};
        Cursor c = db.rawQuery("select * from push_info where id=?", params);
        while (c.moveToNext()) {
            usrID = c.getString(c.getColumnIndex(PushColumns.PUSH_US_ID));
        }
        c.close();
        db.close();
        return usrID;
    }

    /**
     * Only changes an existing row; an id with no row changes nothing and inserts nothing.
     */
    public void updateUserId(String id, String userId) {
        SQLiteDatabase db = openWriteDB();
        ContentValues cv = new ContentValues();
        cv.put(PushColumns.PUSH_US_ID, userId);
        db.update(Tables.PUSHINFO, cv, PushColumns.ID + " = ?", new String[]{id});

        db.close();
    }

    /**
     * Does nothing while textInfo is false. synchronized keeps concurrent callers on this helper
     * from interleaving. The row id is the current local time to the second, 19 characters and
     * within varchar(20). Two inserts in the same second therefore get the same id, which the
     * table allows because id has no key constraint. content is bound as a parameter.
     */
    public synchronized void insertTextDb(String content) {
        if (textInfo) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuffer sb = new StringBuffer("insert into " + Tables.TestInfo + "(");
            sb.append(TsetColumns.ID + ",");
            sb.append(TsetColumns.CONTENT);
            sb.append(")values(");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sb.append("'" + formatter.format(new Date()) + "',");
            sb.append("?)");
            db.execSQL(sb.toString(), new Object[]{content});
            db.close();
        }
    }

    /**
     * Set by each constructor and read only by onCreate.
     */
    private String tempUUid;

    /**
     * The context is not used; each call returns a new random version 4 UUID as a 36-character
     * string.
     */
    private String generateUuId(Context con) {
        return UUID.randomUUID().toString();
    }

    private void setTempUUid(Context context) {
        tempUUid = generateUuId(context);
    }
}

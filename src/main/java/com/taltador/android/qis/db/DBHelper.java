/*
 * Creates and versions a single SQLite table of user profile data in sweetFrog.db. First creation
 * and every version change run the same script, which drops the table, recreates it and seeds one
 * row, so an upgrade discards existing rows. The script is one semicolon-joined string that
 * execSQL splits into separate statements, because SQLiteDatabase.execSQL runs one statement per
 * call.
 */
package com.taltador.android.qis.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltador.android.utils.Logger;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, "sweetFrog.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.i(TAG, "Bootstrapping database");
        execSQL(db, getUserDate(0, 0));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i(TAG, "Upgrading from version " +
                oldVersion + " to " +
                newVersion + ", data will be lost!");
        execSQL(db, getUserDate(oldVersion, newVersion));
    }

    public interface Tables {
        /**
         * Queries elsewhere share these table and column names, so they must match the schema
         * built in getUserDate.
         */
        final static String USER_DATA = "tbl_user_date";
    }

    public interface UserDateColumns {
        final static String ID = "id";
        final static String USID = "us_id";
        final static String EMAIL = "email";
        final static String ZIPCODE = "zipcode";
        final static String GENDER = "gender";
        final static String FIRST_NAME = "first_name";
        final static String LAST_NAME = "last_name";
        final static String PHONE = "phone";
        final static String POINTS =  "points";
        final static String TYPE =  "type";
    }

    /**
     * Builds three statements: DROP, CREATE and INSERT. The INSERT has no trailing semicolon, so
     * splitting yields exactly three commands.
     */
    private static String getUserDate(int oldVersion, int newVersion) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DROP TABLE IF EXISTS "+Tables.USER_DATA+";");
        buffer.append(String.format("CREATE TABLE %s(", Tables.USER_DATA));
        buffer.append(String.format("%s INTEGER PRIMARY KEY AUTOINCREMENT, ", UserDateColumns.ID));
        buffer.append(String.format("%s varchar(128), ", UserDateColumns.USID));
        buffer.append(String.format("%s varchar(512), ", UserDateColumns.EMAIL));
        buffer.append(String.format("%s varchar(64), ", UserDateColumns.ZIPCODE));
        buffer.append(String.format("%s varchar(128), ", UserDateColumns.GENDER));
        buffer.append(String.format("%s varchar(512), ", UserDateColumns.FIRST_NAME));
        buffer.append(String.format("%s varchar(512),", UserDateColumns.LAST_NAME));
        buffer.append(String.format("%s varchar(128),", UserDateColumns.PHONE));
        buffer.append(String.format("%s int,", UserDateColumns.POINTS));
        buffer.append(String.format("%s varchar(128));", UserDateColumns.TYPE));
        // Leaves the table holding one row, id 1, with every other column null.
        buffer.append(String.format("INSERT INTO %s (%s) values('1')",Tables.USER_DATA, UserDateColumns.ID));
        return buffer.toString();
    }


    private void execSQL(SQLiteDatabase db, String sql) {
        // The split is plain text, so no statement may contain a semicolon inside a quoted value,
        // or it would be cut in two.
        if(sql.contains(";")){
            for(String command:sql.split(";")){
                db.execSQL(command);
            }
        }else{
            db.execSQL(sql);
        }
    }
}

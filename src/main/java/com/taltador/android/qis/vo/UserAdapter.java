/*
 * Stores and loads one user profile row in the SQLite table tbl_user_date through DBHelper,
 * encoding each column except id and points on write and reversing that on read. updateUser and
 * getUser each open the database, do one operation and close it. encrypt flips every byte with XOR
 * 0xFF and Base64-encodes the result without newlines; decrypt reverses both steps, since XOR 0xFF
 * applied twice restores the byte.
 */
package com.taltador.android.qis.vo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltador.android.qis.db.DBHelper;
import com.taltador.utils.Base64;

public class UserAdapter {
	private DBHelper dbHelp;

	public UserAdapter(Context context) {
		dbHelp = new DBHelper(context);
	}

	public int updateUser(UserDb u) {
		SQLiteDatabase sdb = dbHelp.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", "1");
		values.put("us_id", encrypt(u.getUsId()));
		values.put("zipcode", encrypt(u.getZipcode()));
		values.put("email", encrypt(u.getEmail()));
		values.put("gender", encrypt(u.getGender()));
		values.put("first_name", encrypt(u.getFirstName()));
		values.put("last_name", encrypt(u.getLastName()));
		values.put("phone", encrypt(u.getPhone()));
		values.put("points", Integer.toString(u.getPoints()));
		values.put("type", encrypt(u.getType()));
		// A null where clause updates every existing row and never inserts, so on an empty table
		// nothing is stored and 0 is returned.
		int num = sdb.update("tbl_user_date", values, null, null);
		sdb.close();
		return num;
	}

	public UserDb getUser() {
		SQLiteDatabase sdb = dbHelp.getReadableDatabase();
		String sql = "select * from tbl_user_date where id='1'";
		Cursor c = sdb.rawQuery(sql, null);
		UserDb u = new UserDb();
		// When no row has id '1', the returned UserDb is fresh with nothing set from the table.
		if (c.moveToFirst()) {
			u.setUsId(decrypt(c.getString(c.getColumnIndex("us_id"))));
			u.setEmail(decrypt(c.getString(c.getColumnIndex("email"))));
			u.setPhone(decrypt(c.getString(c.getColumnIndex("phone"))));
			u.setFirstName(decrypt(c.getString(c.getColumnIndex("first_name"))));
			u.setZipcode(decrypt(c.getString(c.getColumnIndex("zipcode"))));
			u.setLastName(decrypt(c.getString(c.getColumnIndex("last_name"))));
			u.setGender(decrypt(c.getString(c.getColumnIndex("gender"))));
			u.setPoints(c.getInt(c.getColumnIndex("points")));
			u.setType(decrypt(c.getString(c.getColumnIndex("type"))));
		}
		closeDB(c);
		sdb.close();
		return u;
	}

	public void closeDB(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public static String encrypt(String pwd) {
		String s = "";
		if (pwd != null && pwd.length() != 0) {
			byte[] bs = pwd.getBytes();
			for (int i = 0; i < bs.length; i++) {
				// Example: byte 0x41 ('A') XOR 0xFF gives 0xBE.
				Integer b1 = bs[i] ^ 0xFF;
				bs[i] = b1.byteValue();
			}

			s = Base64.encodeBytes(bs).replaceAll("\n", "");
		}
		return s;
	}

	public static String decrypt(String pwd) {
		String s = "";
		// Null or empty input, and any decoding failure caught below, give an empty string; the
		// result is also trimmed, so leading or trailing spaces of the original text are lost.
		if (pwd == null || pwd.length() == 0) {
			return "";
		}
		try {
			byte[] bss = Base64.decode(pwd);
			for (int i = 0; i < bss.length; i++) {
				Integer b1 = bss[i] ^ 0xFF;
				bss[i] = b1.byteValue();
			}
			s = new String(bss);
			s = s.trim();
		} catch (Exception e) {
		}
		return s;
	}

}

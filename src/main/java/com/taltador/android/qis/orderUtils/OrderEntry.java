/*
 * Reads and deletes rows of t_order through a DatabaseHelper. Each static method opens its own
 * database handle. getMaxId gives the upper bound that getOrders pages up to, and delete removes
 * one row by the id an entry carries. Rows are turned into immutable objects column by column.
 */
package com.taltador.android.qis.orderUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of table t_order in DatabaseHelper: a paid order kept until the server has taken it.
 */
public class OrderEntry {

	private static final String TABLE = "t_order";

	private int id;
	private String orderId;
	private String cardNum;
	private String transactionId;
	private String customerProfileId;
	private String customerPaymentProfileId;
	private String firstName;
	private String lastName;
	private String phone;
	private String address;
	private String zipCode;
	private String city;
	private String state;
	private String billingId;
	private int orderType;

	/**
	 * The highest row id as text, or null when the table is empty.
	 */
	public static String getMaxId(DatabaseHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select max(id) from " + TABLE, null);
		try {
			// max() over an empty table still returns one row holding NULL, so the null check is
			// what separates "no orders" from a real id.
			if (c.moveToFirst() && !c.isNull(0)) {
				// The id is returned as text because getOrders binds it straight in as a query
				// argument.
				return c.getString(0);
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Up to limit rows with id <= maxId, oldest first.
	 */
	public static List<OrderEntry> getOrders(DatabaseHelper dbHelper, String maxId, int limit) {
		List<OrderEntry> list = new ArrayList<OrderEntry>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Rows added after maxId was read are left out. For example, maxId "42" and limit 10 give
		// the ten lowest ids up to 42.
		Cursor c = db.rawQuery("select * from " + TABLE + " where id <= ? order by id limit ?",
				new String[] { maxId, String.valueOf(limit) });
		try {
			while (c.moveToNext()) {
				list.add(fromCursor(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Deletes the row with this id and returns the number of rows deleted.
	 */
	public static int delete(DatabaseHelper dbHelper, int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns 0 when no row has this id.
		return db.delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
	}

	private static OrderEntry fromCursor(Cursor c) {
		OrderEntry o = new OrderEntry();
		// getColumnIndexOrThrow throws IllegalArgumentException when the result has no such
		// column. For integer columns, SQLite's getInt gives 0 for a NULL value.
		o.id = c.getInt(c.getColumnIndexOrThrow("id"));
		o.orderId = string(c, "order_id");
		o.cardNum = string(c, "card_num");
		o.transactionId = string(c, "transaction_id");
		o.customerProfileId = string(c, "customerProfileId");
		o.customerPaymentProfileId = string(c, "customerPaymentProfileId");
		o.firstName = string(c, "firstName");
		o.lastName = string(c, "lastName");
		o.phone = string(c, "phone");
		o.address = string(c, "address");
		o.zipCode = string(c, "zipCode");
		o.city = string(c, "city");
		o.state = string(c, "state");
		o.billingId = string(c, "billingId");
		o.orderType = c.getInt(c.getColumnIndexOrThrow("order_type"));
		return o;
	}

	// null for a NULL value
	private static String string(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	public int getId() {
		return id;
	}

	public int getOrderType() {
		return orderType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getCardNum() {
		return cardNum;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getCustomerProfileId() {
		return customerProfileId;
	}

	public String getCustomerPaymentProfileId() {
		return customerPaymentProfileId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getBillingId() {
		return billingId;
	}
}

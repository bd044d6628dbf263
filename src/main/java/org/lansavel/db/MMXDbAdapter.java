/*
 * Opens an SQLite database with three tables, offers generic row helpers that take a table name,
 * and reads or replaces the remote office list as Contacts. open must be called before any other
 * method, and close sets mDb to null, so calls after close have no database.
 */
package org.lansavel.db;

import java.util.ArrayList;

import org.lansavel.util.ApplicationContext;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's own lists: the last remote office setting (roSettings), the white list and
 * the remote office numbers (roList).
 */
public class MMXDbAdapter {

	private static final String DB_NAME = "mmx.db";
	private static final String RO_LIST = "roList";

	private SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDb;

	public MMXDbAdapter open() {
		// onCreate runs only when the database file does not exist yet, creating all three tables
		// at version 1; onUpgrade does nothing.
		mHelper = new SQLiteOpenHelper(ApplicationContext.get(), DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE roSettings (_id INTEGER PRIMARY KEY, roStatus TEXT, number TEXT)");
				db.execSQL("CREATE TABLE whiteList (_id INTEGER PRIMARY KEY, name TEXT, number TEXT)");
				db.execSQL("CREATE TABLE " + RO_LIST
						+ " (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, active INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Opening the database here is what triggers onCreate on first use.
		mDb = mHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (mHelper != null) {
			mHelper.close();
			mHelper = null;
			mDb = null;
		}
	}

	public Cursor fetchAllRows(String table, String[] columns) {
		return mDb.query(table, columns, null, null, null, null, null);
	}

	public long createRow(String table, ContentValues values) {
		return mDb.insert(table, null, values);
	}

	public void deletAllRows(String table) {
		mDb.delete(table, null, null);
	}

	/**
	 * The remote office numbers in the order they were stored; empty when there are none.
	 */
	public ArrayList<Contact> getROList() {
		ArrayList<Contact> list = new ArrayList<Contact>();
		// Rows are ordered by _id, which is their insertion order. active is read back as true
		// only for 1, matching the 1 or 0 that setROList writes.
		Cursor c = mDb.query(RO_LIST, new String[] { "name", "number", "active" }, null, null,
				null, null, "_id");
		try {
			while (c.moveToNext()) {
				list.add(new Contact(c.getString(0), c.getString(1), c.getInt(2) == 1));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Replaces the stored remote office numbers with list.
	 */
	public void setROList(ArrayList<Contact> list) {
		// The delete and the inserts share one transaction: if anything throws before
		// setTransactionSuccessful, endTransaction rolls back and the previous list stays.
		mDb.beginTransaction();
		try {
			mDb.delete(RO_LIST, null, null);
			for (Contact contact : list) {
				ContentValues values = new ContentValues();
				values.put("name", contact.getName());
				values.put("number", contact.getNumber());
				values.put("active", contact.isActive() ? 1 : 0);
				mDb.insert(RO_LIST, null, values);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
}

package org.lansavel.db;

import org.lansavel.util.ApplicationContext;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The configuration store: one row a field, by name. The configuration document itself is the
 * field CONFIGURATION; the other fields are values changed on the phone, which override it.
 */
public class StorageHandler {

	public static final String CONFIGURATION = "configuration";

	private static final String DB_NAME = "config.db";
	private static final String TABLE = "config";

	private static StorageHandler instance;
	private SQLiteDatabase mDb;

	public static synchronized StorageHandler getInstance() {
		if (instance == null) {
			instance = new StorageHandler();
		}
		return instance;
	}

	private synchronized SQLiteDatabase db() {
		if (mDb == null || !mDb.isOpen()) {
			Context context = ApplicationContext.get();
			mDb = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, value TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			}.getWritableDatabase();
		}
		return mDb;
	}

	/**
	 * Stores value under name; a null value removes the field.
	 */
	public synchronized void updateField(String name, String value) {
		if (value == null) {
			db().delete(TABLE, "name=?", new String[] { name });
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The stored value, or null when the field is absent.
	 */
	public synchronized String getField(String name) {
		Cursor c = db().query(TABLE, new String[] { "value" }, "name=?", new String[] { name },
				null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Removes every field.
	 */
	synchronized void clear() {
		db().delete(TABLE, null, null);
	}

	/**
	 * Closes the database; the next call opens it again.
	 */
	public synchronized void closeDB() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}
}

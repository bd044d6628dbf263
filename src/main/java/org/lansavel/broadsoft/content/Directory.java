/*
 * Keeps a local SQLite copy of a directory in one of two tables of directories.db, which share one
 * schema and are both created on first open. An instance is bound to one table, and open() must
 * run before any query, since every query goes through mDb. setNameSelection and
 * selectAll(String[]) store a filter and a projection that later selectAll() calls reuse, so a
 * list can be re-queried with the same settings. replaceAll reloads the table from the server
 * while carrying monitoring flags over by userId. selectByPhoneNumber opens and closes an instance
 * of its own.
 */
package org.lansavel.broadsoft.content;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lansavel.broadsoft.Person;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A directory kept on the phone: the group's (enterprise_table) or the user's personal one
 * (personal_table). Beside the directory's columns each row has monitoring (1 while the user's
 * presence is watched), offhook and dnd (1 or 0, -1 unknown). Monitored people come first.
 */
public class Directory {

	private static final String DATABASE_NAME = "directories.db";
	private static final int DATABASE_VERSION = 1;
	private static final String COLUMNS = "(_id INTEGER PRIMARY KEY, last_name TEXT, first_name TEXT, name TEXT,"
			+ " number TEXT, extension TEXT, mobile TEXT, emailAddress TEXT, department TEXT, userId TEXT,"
			+ " title TEXT, date INTEGER, monitoring INTEGER DEFAULT 0, offhook INTEGER DEFAULT -1,"
			+ " dnd INTEGER DEFAULT -1)";
	/**
	 * Monitored rows (1) sort before unmonitored ones (0), then by name ignoring case through
	 * UPPER: for example "bob" and "Alice" come out as Alice, bob.
	 */
	private static final String ORDER = "monitoring DESC, UPPER(name) ASC";

	private final Context mContext;
	private final String mTable;
	private SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDb;
	private String[] mColumns;
	private String mSelection;
	private String[] mSelectionArgs;

	public Directory(Context context, String table) {
		mContext = context;
		mTable = table;
	}

	public Directory open() {
		// onCreate makes both tables at once, so whichever table is opened first, the other exists
		// too.
		mHelper = new SQLiteOpenHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + Directories.ENTERPRISE_TABLE_NAME + COLUMNS);
				db.execSQL("CREATE TABLE " + Directories.PERSONAL_TABLE_NAME + COLUMNS);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Creates the database file on the first call; calls made before open() find mDb null.
		mDb = mHelper.getWritableDatabase();
		return this;
	}

	/**
	 * A second close does nothing, because mHelper is null after the first.
	 */
	public void close() {
		if (mHelper != null) {
			mHelper.close();
			mHelper = null;
			mDb = null;
		}
	}

	/**
	 * Rows whose name, first or last name starts with pattern; null or "" selects all.
	 */
	public void setNameSelection(String pattern) {
		// An empty pattern clears the filter, so the next selectAll() returns every row.
		if (pattern == null || pattern.length() == 0) {
			mSelection = null;
			mSelectionArgs = null;
		} else {
			mSelection = "name LIKE ? OR first_name LIKE ? OR last_name LIKE ?";
			// Prefix match on any of the three names: "Jo" becomes "Jo%" and matches "John" in
			// name, first_name or last_name.
			String like = pattern + "%";
			mSelectionArgs = new String[] { like, like, like };
		}
	}

	/**
	 * The selected rows with the given columns, and with offhook and dnd for the presence icon.
	 */
	public Cursor selectAll(String[] columns) {
		// Starts from the caller's columns and appends each of _id, monitoring, offhook and dnd
		// that is absent: {"name", "number"} becomes {name, number, _id, monitoring, offhook,
		// dnd}. CursorAdapter needs _id, and PresenceViewBinder reads the other three.
		List<String> projection = new ArrayList<String>();
		for (String column : columns) {
			projection.add(column);
		}
		for (String column : new String[] { "_id", "monitoring", "offhook", "dnd" }) {
			if (!projection.contains(column)) {
				projection.add(column);
			}
		}
		// Kept so that a later selectAll() without arguments reuses this projection.
		mColumns = projection.toArray(new String[projection.size()]);
		return selectAll();
	}

	/**
	 * The selected rows with the columns of the last selectAll(String[]), or all of them.
	 */
	public Cursor selectAll() {
		// A null mColumns, before any selectAll(String[]), returns every column.
		return mDb.query(mTable, mColumns, mSelection, mSelectionArgs, null, null, ORDER);
	}

	public Person select(int rowId) {
		// All columns are read, because toPerson looks up each one by name; the cursor is closed
		// even when toPerson throws.
		Cursor c = mDb.query(mTable, null, "_id=?", new String[] { String.valueOf(rowId) }, null, null, null);
		try {
			return c.moveToFirst() ? toPerson(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * All columns, in table order, of the rows of userId; positioned on the first.
	 */
	public Cursor cursorByUserId(String userId) {
		// The caller owns the returned cursor and must close it; with no match it is empty, and
		// the false result of moveToFirst is dropped.
		Cursor c = mDb.query(mTable, null, "userId=?", new String[] { userId }, null, null, null);
		c.moveToFirst();
		return c;
	}

	public int update(ContentValues values, String where) {
		return update(values, where, null);
	}

	public int update(ContentValues values, String where, String[] whereArgs) {
		return mDb.update(mTable, values, where, whereArgs);
	}

	/**
	 * offhook and dnd are not set, so a new row takes their default of -1. SQLite assigns _id; the
	 * returned row id is -1 on failure.
	 */
	public long insert(Person person) {
		ContentValues values = new ContentValues();
		values.put("last_name", person.getLastName());
		values.put("first_name", person.getFirstName());
		values.put("name", person.getName());
		values.put("number", person.getNumber());
		values.put("extension", person.getExtension());
		values.put("mobile", person.getMobile());
		values.put("emailAddress", person.getEmailAddress());
		values.put("department", person.getDepartment());
		values.put("userId", person.getUserId());
		values.put("title", person.getTitle());
		values.put("date", person.getDate());
		values.put("monitoring", person.getPresence());
		return mDb.insert(mTable, null, values);
	}

	public int delete(String where, String[] whereArgs) {
		return mDb.delete(mTable, where, whereArgs);
	}

	/**
	 * Replaces every row with people; those monitored before stay monitored.
	 */
	public void replaceAll(List<Person> people) {
		// Read before the delete below, which would otherwise erase the flags that are to be kept.
		Set<String> monitored = new HashSet<String>(getMonitoredUserIds());
		// Inside the transaction the delete and the inserts commit together; if anything throws
		// before setTransactionSuccessful, endTransaction rolls back and the old rows remain.
		mDb.beginTransaction();
		try {
			mDb.delete(mTable, null, null);
			for (Person person : people) {
				// Presence is rewritten from the saved set, and offhook and dnd fall back to -1
				// for every row.
				person.setPresence(monitored.contains(person.getUserId()) ? 1 : 0);
				insert(person);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public List<String> getMonitoredUserIds() {
		List<String> ids = new ArrayList<String>();
		// One entry per matching row, so a userId held by two monitored rows appears twice.
		Cursor c = mDb.query(mTable, new String[] { "userId" }, "monitoring=1", null, null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/**
	 * The first person whose number, extension or mobile ends in the last seven digits of
	 * number (equals a shorter number), monitored people first; null when none does.
	 */
	public static Person selectByPhoneNumber(Context context, String table, String number) {
		String selection;
		String[] args;
		// With seven or more characters only the last seven must match at the end: "0123456789"
		// gives "%3456789", which also matches "+33123456789". Shorter input, such as "1234", must
		// equal a field exactly.
		if (number.length() >= 7) {
			String like = "%" + number.substring(number.length() - 7);
			selection = "number LIKE ? OR extension LIKE ? OR mobile LIKE ?";
			args = new String[] { like, like, like };
		} else {
			selection = "number=? OR extension=? OR mobile=?";
			args = new String[] { number, number, number };
		}
		Directory directory = new Directory(context, table).open();
		try {
			// Uses ORDER, so a monitored match wins over an unmonitored one, and ties go by name.
			Cursor c = directory.mDb.query(table, null, selection, args, null, null, ORDER);
			try {
				return c.moveToFirst() ? toPerson(c) : null;
			} finally {
				c.close();
			}
		} finally {
			directory.close();
		}
	}

	/**
	 * The cursor must carry every column read here; the monitoring column becomes the person's
	 * presence, and offhook and dnd are not read.
	 */
	private static Person toPerson(Cursor c) {
		Person person = new Person();
		person.setId(c.getLong(c.getColumnIndex("_id")));
		person.setLastName(c.getString(c.getColumnIndex("last_name")));
		person.setFirstName(c.getString(c.getColumnIndex("first_name")));
		person.setName(c.getString(c.getColumnIndex("name")));
		person.setNumber(c.getString(c.getColumnIndex("number")));
		person.setExtension(c.getString(c.getColumnIndex("extension")));
		person.setMobile(c.getString(c.getColumnIndex("mobile")));
		person.setEmailAddress(c.getString(c.getColumnIndex("emailAddress")));
		person.setDepartment(c.getString(c.getColumnIndex("department")));
		person.setUserId(c.getString(c.getColumnIndex("userId")));
		person.setTitle(c.getString(c.getColumnIndex("title")));
		person.setDate(c.getLong(c.getColumnIndex("date")));
		person.setPresence(c.getInt(c.getColumnIndex("monitoring")));
		return person;
	}
}

package org.lansavel.util;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * The phone's call log, which the host has and Robolectric lacks: calls kept in an in-memory
 * database; a change is told to the observers of the call log.
 */
public class CallLogProviderRig extends ContentProvider {

	private SQLiteDatabase mDb;

	public static CallLogProviderRig install() {
		return Robolectric.setupContentProvider(CallLogProviderRig.class, CallLog.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each provider starts with an empty calls
		// table.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER)");
		return true;
	}

	/** The phone logs a call that came in from number. */
	public void logIncomingCall(String number) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		// Goes through the resolver rather than the table, so insert runs and the call log's
		// observers are told.
		getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	/** The calls logged from number. */
	public long count(String number) {
		// Reads the table directly, with no resolver and no notification.
		return DatabaseUtils.queryNumEntries(mDb, "calls", "number = ?", new String[] { number });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// The URI is ignored, so every query reads the one calls table.
		return mDb.query("calls", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert("calls", null, values);
		// Notifies the call log's content URI whatever URI was inserted into.
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = mDb.delete("calls", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

package org.lansavel.util;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

/**
 * The phone's contacts provider, which the host has and Robolectric lacks: contacts kept as data
 * rows in an in-memory database, answered for the URIs the app reads.
 */
public class ContactsProviderRig extends ContentProvider {

	private SQLiteDatabase mDb;

	/** Installs the provider for the contacts authority. */
	public static ContactsProviderRig install() {
		return Robolectric.setupContentProvider(ContactsProviderRig.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data4 TEXT, data5 TEXT, data7 TEXT, data8 TEXT,"
				+ " data9 TEXT, data10 TEXT)");
		return true;
	}

	/** Adds a phone number of a contact; the URI of the number, as a contact pick returns it. */
	public Uri addPhone(long contactId, String name, String number, int type) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("display_name", name);
		values.put("mimetype", CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put("data1", number);
		values.put("data2", String.valueOf(type));
		long id = mDb.insert("data", null, values);
		return Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_URI, String.valueOf(id));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		String table = "data";
		String where = selection;
		if (path.startsWith("/contacts")) {
			table = "(SELECT contact_id AS _id, contact_id, display_name, contact_id AS lookup,"
					+ " MAX(mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
					+ " FROM data GROUP BY contact_id)";
			if (path.startsWith("/contacts/lookup/")) {
				where = and(where, "_id = " + Long.parseLong(uri.getLastPathSegment()));
			}
		} else if (path.startsWith("/data/phones")) {
			where = and(where, "mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
		} else if (path.startsWith("/data/emails")) {
			where = and(where, "mimetype = '" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
		} else if (path.startsWith("/phone_lookup/")) {
			where = and(where, "mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND data1 = "
					+ android.database.DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
		}
		if (path.matches("/data(/phones)?/\\d+")) {
			where = and(where, "_id = " + Long.parseLong(uri.getLastPathSegment()));
		}
		if (projection != null) {
			// The contact lookup asks for the lookup key, which is the contact id here.
			projection = projection.clone();
			for (int i = 0; i < projection.length; i++) {
				if (projection[i].equals(ContactsContract.Data.LOOKUP_KEY)) {
					projection[i] = "contact_id AS lookup";
				}
			}
		}
		return mDb.query(table, projection, where, args, null, null, sortOrder);
	}

	private static String and(String selection, String condition) {
		return selection == null ? condition : "(" + selection + ") AND " + condition;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}

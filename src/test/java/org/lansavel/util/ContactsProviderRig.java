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
		ContactsProviderRig rig = Robolectric.setupContentProvider(ContactsProviderRig.class, ContactsContract.AUTHORITY);
		// The older API's authority reaches the same contacts.
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("contacts", rig);
		return rig;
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
		// Returns the phone content URI with the new row's id, for example .../data/phones/3 for
		// row 3. The single-row branch of query answers such a URI.
		return Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_URI, String.valueOf(id));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		String table = "data";
		String where = selection;
		if (path.startsWith("/contacts") || path.startsWith("/people")) {
			// Collapses the data rows into one row per contact, with the contact id as both _id
			// and lookup key. The comparison gives 0 or 1, so MAX makes has_phone_number 1 as soon
			// as any of the contact's rows is a phone, e.g. a name row plus a phone row gives 1.
			table = "(SELECT contact_id AS _id, contact_id, display_name, contact_id AS lookup,"
					+ " MAX(mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
					+ " FROM data GROUP BY contact_id)";
			// A lookup URI or /people/ID names one contact; its last segment is parsed into an _id
			// condition, so a non-numeric segment throws NumberFormatException.
			if (path.startsWith("/contacts/lookup/") || path.matches("/people/\\d+")) {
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
		// Runs after the branches above: /data/7 or /data/phones/7 selects the data row with _id
		// 7, on top of the phone-mimetype condition already added for the latter.
		if (path.matches("/data(/phones)?/\\d+")) {
			where = and(where, "_id = " + Long.parseLong(uri.getLastPathSegment()));
		}
		// A null projection means all columns and is passed through as it is.
		if (projection != null) {
			// The contact lookup asks for the lookup key, which is the contact id here.
			projection = projection.clone();
			// Works on a clone, so the caller's array keeps its LOOKUP_KEY entry.
			for (int i = 0; i < projection.length; i++) {
				if (projection[i].equals(ContactsContract.Data.LOOKUP_KEY)) {
					projection[i] = "contact_id AS lookup";
				}
			}
		}
		return mDb.query(table, projection, where, args, null, null, sortOrder);
	}

	private static String and(String selection, String condition) {
		// Wraps an existing selection in parentheses so that an OR inside it stays grouped: "a OR
		// b" with "_id = 5" gives "(a OR b) AND _id = 5". A null selection gives the condition
		// alone.
		return selection == null ? condition : "(" + selection + ") AND " + condition;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * A contact: a person of the older API (/people, then /people/ID/phones) or a raw contact; a
	 * data row of a raw contact: its name, its organization or a phone.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String path = uri.getPath();
		if (path.equals("/people") || path.equals("/raw_contacts")) {
			// A new contact gets the next free id and one row of mimetype "name" that holds its
			// display name. The returned URI ends with that id, and later /people/ID/phones
			// inserts read it from there.
			long id = nextContactId();
			String name = values.getAsString("name");
			ContentValues row = new ContentValues();
			row.put("contact_id", id);
			row.put("display_name", name);
			row.put("mimetype", "name");
			mDb.insert("data", null, row);
			return Uri.withAppendedPath(uri, String.valueOf(id));
		}
		long contact = path.startsWith("/people/") ? Long.parseLong(uri.getPathSegments().get(1))
				: values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
		String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
		if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
			ContentValues name = new ContentValues();
			name.put("display_name", values.getAsString(CommonDataKinds.StructuredName.DISPLAY_NAME));
			// A structured name renames every row of the contact instead of adding a row.
			mDb.update("data", name, "contact_id = ?", new String[] { String.valueOf(contact) });
			return uri;
		}
		if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
			ContentValues row = new ContentValues();
			row.put("contact_id", contact);
			// Copies the contact's current name, so the grouped contact view shows the same name
			// whichever row it takes it from.
			row.put("display_name", nameOf(contact));
			row.put("mimetype", mimetype);
			row.put("data1", values.getAsString(CommonDataKinds.Organization.COMPANY));
			mDb.insert("data", null, row);
			return uri;
		}
		// The older API passes a phone as number and type, the newer one as data1 and data2. A
		// missing type makes Integer.parseInt throw NumberFormatException.
		String number = values.containsKey("number") ? values.getAsString("number") : values.getAsString("data1");
		String type = values.containsKey("type") ? values.getAsString("type") : values.getAsString("data2");
		return addPhone(contact, nameOf(contact), number, Integer.parseInt(type));
	}

	private long nextContactId() {
		// One more than the highest contact id in use, or 1 when the table is empty.
		Cursor c = mDb.rawQuery("SELECT IFNULL(MAX(contact_id), 0) + 1 FROM data", null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private String nameOf(long contact) {
		Cursor c = mDb.rawQuery("SELECT display_name FROM data WHERE contact_id = ?", new String[] { String.valueOf(contact) });
		try {
			// The display name of the contact's first row, or null if the contact has no rows.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Deletes raw contacts, all their rows with them. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The selection is applied to the data table as given; the URI is not consulted.
		return mDb.delete("data", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}

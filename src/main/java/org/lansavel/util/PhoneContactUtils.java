package org.lansavel.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.Vector;

import org.lansavel.util.contactsapi.ContactsApi;
import org.lansavel.util.contactsapi.Phone;

/**
 * The phone book as the screens use it, over the contacts provider through ContactsApi.
 */
public class PhoneContactUtils {

	/**
	 * The name the phone book gives this number, or null when the number is unknown.
	 */
	public static String getContactNameFromNumber(Context context, String number) {
		if (number == null || number.length() == 0) {
			return null;
		}
		return ContactsApi.getApi().getContactNameFromNumber(number);
	}

	public static void saveContact(Context context, String name, String number) {
		ContactsApi.getApi().saveContact(context, name, number);
	}

	public static void saveContact(Context context, String name, String number, String organization) {
		ContactsApi.getApi().saveContact(context, name, number, organization);
	}

	/**
	 * The id of the contact with this display name, or null when there is none.
	 */
	public static String isContactInAddressBook(Context context, String name) {
		Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.DISPLAY_NAME + " = ?",
				new String[] { name }, null);
		try {
			return cur != null && cur.moveToFirst() ? cur.getString(0) : null;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * The numbers of a contact, each as { number, label }, the label in the phone's language
	 * ("Mobile", "Work", ...).
	 */
	public static Vector<String[]> getNumbers(Context context, String contactId) {
		Vector<String[]> numbers = new Vector<String[]>();
		for (Phone phone : ContactsApi.getApi().getPhoneNumbers(contactId)) {
			int type = phone.getType() == null ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
					: Integer.parseInt(phone.getType());
			String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, null)
					.toString();
			numbers.add(new String[] { phone.getNumber(), label });
		}
		return numbers;
	}

	/**
	 * Deletes the contacts with this display name; false when there was none.
	 */
	public static boolean removeContactFromAddressBook(Context context, String name) {
		ContentResolver cr = context.getContentResolver();
		String id;
		int deleted = 0;
		while ((id = isContactInAddressBook(context, name)) != null) {
			int rows = cr.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID
					+ " = ?", new String[] { id });
			if (rows == 0) {
				break;
			}
			deleted += rows;
		}
		return deleted > 0;
	}
}

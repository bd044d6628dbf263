/*
 * Reads and writes the device address book through the ContactsContract provider and the legacy
 * Contacts tables. Each read starts from a cursor over one contact or over all contacts. For each
 * contact id, per-kind helpers run their own queries for phones, e-mails, notes, postal addresses,
 * IM and organization, and the results are attached to an AndroidContact. Every query cursor is
 * closed in a finally block. The saveContact overloads either insert a legacy person row followed
 * by its phone rows, or apply one batch that creates a raw contact and its data rows.
 */
package org.lansavel.util.contactsapi;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class Sdk5ContactsAPI extends ContactsApi{

	/**
	 * Picks from phone data rows rather than whole contacts, so the chosen item is one phone entry
	 * that getPhoneFromPhoneUri can read.
	 */
	public Intent getPhoneNumbersIntent() {
		Intent phoneNumberIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		return phoneNumberIntent;
	}
	
	/**
	 * Picks from whole contacts, so the chosen item suits getContactFromContactUri.
	 */
	public Intent getContactsIntent() {
		Intent contactsIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		return contactsIntent;
	}
	
	/**
	 * Reads the number and type from the first row at phoneUri, then attaches the owning contact
	 * through a second lookup. Returns null when the URI yields no row; the finally block still
	 * closes the cursor on that early return.
	 */
	public Phone getPhoneFromPhoneUri(Uri phoneUri) {
		Phone phone = null;
		Cursor cur = mContentResolver.query(phoneUri, null, null, null, null);
		try {
			if (cur.moveToFirst() == false) {
				return null;
			}
			phone = new Phone(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),
					cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
			// getContactFromPhoneUri loads the owner in full, so this one call also fetches every
			// data kind of that contact.
			phone.setContact(getContactFromPhoneUri(phoneUri));
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return phone;
	}

	/**
	 * Looks up aNumber through the phone lookup filter. The number is URI-encoded so characters
	 * such as '+' are not read as URI syntax. Returns the first match's display name, or null when
	 * nothing matches or the query returns no cursor.
	 */
	public String getContactNameFromNumber(String aNumber) {
		String name = null;
		Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(aNumber));
		Cursor cur = null;
		try {
			cur = mContentResolver.query(personUri, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
		} finally {
			if(cur != null) {
				cur.close();
			}
		}
		return name;
	}
	
	/**
	 * Converts a data-row URI, such as one picked from phone entries, into the lookup URI of the
	 * contact that owns it, then loads that contact in full.
	 */
	public AndroidContact getContactFromPhoneUri(Uri uri) {
		return getContactFromContactUri(ContactsContract.Data.getContactLookupUri(mContentResolver, uri));
	}

	/**
	 * Loads one contact row and fills it with phones, e-mails, notes, addresses, IM and
	 * organization, each by a separate query keyed on the contact id. Phones are loaded only when
	 * HAS_PHONE_NUMBER is positive. Returns null when the URI yields no row.
	 */
	public AndroidContact getContactFromContactUri(Uri uri) {
		AndroidContact contact = null;
		Cursor cur = mContentResolver.query(uri, null, null, null, null);
		try {
			if (cur.moveToFirst() == false)
				return null;

			contact = new AndroidContact();
			String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			contact.setId(contactId);
			contact.setDisplayName(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
			// HAS_PHONE_NUMBER is read as text and parsed, so any value of 1 or more counts as
			// having numbers.
			if (Integer.parseInt(cur.getString(cur
					.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
				contact.setPhones(getPhoneNumbers(contactId));
			}

			contact.setEmail(getEmailAddresses(contactId));
			contact.setNotes(getContactNotes(contactId));
			contact.setAddresses(getContactAddresses(contactId));
			contact.setImAddresses(getIM(contactId));
			contact.setOrganization(getContactOrg(contactId));
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return contact;
	}

	/**
	 * 31 is 0x1F, which sets bits 1, 2, 4, 8 and 0x10, so notes (0x20) and organization (0x40) are
	 * not loaded.
	 */
	public ContactList getContactList() {
		// numbers, e-mails, addresses, IM and contacts without numbers
		return getContactList(31);
	}

	/**
	 * Walks every contact and loads extra data according to the select bit mask: 1 phones, 2
	 * e-mails, 4 addresses, 8 IM, 0x20 notes, 0x40 organization, while 0x10 keeps contacts that
	 * have no phone number. Phones and organization are loaded only for contacts with numbers.
	 * Example: select 0x12 loads e-mails for every contact and keeps those without numbers, but no
	 * contact gets phones.
	 */
	public ContactList getContactList(int select) {
		ContactList contacts = new ContactList();
		AndroidContact contact;
		int numberAvailable;

		Cursor cur = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null,
				null, null);
		try {
			// moveToNext starts before the first row, so each row is visited once; the count check
			// only skips the loop for an empty table.
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					contact = new AndroidContact();
					String contactId = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					contact.setId(contactId);
					contact.setDisplayName(cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
					// Parsed once per contact and reused by the phone, organization and inclusion
					// checks below.
					numberAvailable = Integer.parseInt(cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
					if(((select & 1) != 0) && (numberAvailable > 0)) {
						contact.setPhones(getPhoneNumbers(contactId));
					}
					if((select & 2) > 0) {
						contact.setEmail(getEmailAddresses(contactId));
					}
					if((select & 0x20) > 0) {
						contact.setNotes(getContactNotes(contactId));
					}
					if((select & 4) > 0) {
						contact.setAddresses(getContactAddresses(contactId));
					}
					if((select & 8) > 0) {
						contact.setImAddresses(getIM(contactId));
					}
					if(((select & 0x40) > 0) && (numberAvailable > 0)) {
						contact.setOrganization(getContactOrg(contactId));
					}
					
					// A contact with a number is always added; one without a number is added only
					// when bit 0x10 is set.
					if(numberAvailable > 0) {
						contacts.addContact(contact);
					}else if((select & 0x10) > 0) {
						contacts.addContact(contact);
					}
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return contacts;
	}

	/**
	 * Returns every phone row bound to this contact id, in provider order, or an empty list when
	 * there are none. The id is passed as a selection argument rather than joined into the where
	 * clause.
	 */
	public ArrayList<Phone> getPhoneNumbers(String id) {
		ArrayList<Phone> phones = new ArrayList<Phone>();
		Cursor pCur = mContentResolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id },
				null);
		try {
			while (pCur.moveToNext()) {
				// TYPE is read with getString, so the numeric type code arrives in its text form.
				phones.add(new Phone(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
			}
		} finally {
			if (pCur != null) {
				pCur.close();
			}
		}
		return phones;
	}

	/**
	 * Returns every e-mail row of the contact. DATA1 and DATA2 are generic column names that, for
	 * the e-mail kind, hold the address and its type.
	 */
	public ArrayList<Email> getEmailAddresses(String id) {
		Email e;
		ArrayList<Email> emails = new ArrayList<Email>();

		Cursor emailCur = mContentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				null, 
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
				new String[] { id }, null);
		try {
			while (emailCur.moveToNext()) {
				e = new Email(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)),
						emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2)));
				emails.add(e);
			}
		} finally {
			if (emailCur != null) {
				emailCur.close();
			}
		}
		return emails;
	}

	/**
	 * Filters the generic data table by contact id and the note MIME type, but reads only the
	 * first row. The list therefore holds at most one note, and stays empty when that note is null
	 * or empty.
	 */
	public ArrayList<String> getContactNotes(String id) {
		ArrayList<String> notes = new ArrayList<String>();
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
			ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParameters = new String[]{id, 
				ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
		
		Cursor noteCur = mContentResolver.query(
			ContactsContract.Data.CONTENT_URI, 
			null,
			where, 
			whereParameters, 
			null);
		try {
		if (noteCur.moveToFirst()) {
	    String note = noteCur.getString(
	    	noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
		    if(note != null && note.length() > 0) {
		    	notes.add(note);
		    }
		}
		} finally {
			if(noteCur != null) {
				noteCur.close();
			}
		}
		return notes;
	}
	
	/**
	 * Returns one Address per postal row of the contact, in provider order; any of the seven
	 * fields may be null when the row leaves it unset.
	 */
	public ArrayList<Address> getContactAddresses(String id) {
		Address a;
		ArrayList<Address> addrList = new ArrayList<Address>();
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
			ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParameters = new String[]{id, 
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
		
		Cursor addrCur = mContentResolver.query(
			ContactsContract.Data.CONTENT_URI, 
			null,
			where, 
			whereParameters, 
			null);
		try {
		while (addrCur.moveToNext()) {
			String poBox = addrCur.getString(addrCur.getColumnIndex(
				ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
			String street = addrCur.getString(addrCur.getColumnIndex(
				ContactsContract.CommonDataKinds.StructuredPostal.STREET));
			String city = addrCur.getString(addrCur.getColumnIndex(
				ContactsContract.CommonDataKinds.StructuredPostal.CITY));
			String state = addrCur.getString(addrCur.getColumnIndex(
				ContactsContract.CommonDataKinds.StructuredPostal.REGION));
			String postalCode = addrCur.getString(addrCur.getColumnIndex(
				ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
			String country = addrCur.getString(addrCur.getColumnIndex(
				ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
			String type = addrCur.getString(addrCur.getColumnIndex(
					ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
			a = new Address(poBox, street, city, state, postalCode, country, type);
			addrList.add(a);
		}
		} finally {
			if(addrCur != null) {
				addrCur.close();
			}
		}
		return addrList;
	}

	/**
	 * Reads only the first IM row, whose DATA1 holds the handle and DATA2 its type. That row is
	 * dropped when the handle is null or empty, so the list has zero or one entry.
	 */
	public ArrayList<IM> getIM(String id) {
		IM im;
		ArrayList<IM> imList = new ArrayList<IM>();
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
			ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParameters = new String[]{id, 
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
		
		Cursor imCur = mContentResolver.query(
			ContactsContract.Data.CONTENT_URI, 
			null,
			where, 
			whereParameters, 
			null);
		try {
		if (imCur.moveToFirst()) {
			String imName = imCur.getString(imCur.getColumnIndex(
				ContactsContract.CommonDataKinds.Im.DATA1));
			String imType = imCur.getString(imCur.getColumnIndex(
					ContactsContract.CommonDataKinds.Im.DATA2));
			if(imName != null && imName.length() > 0) {
				im = new IM(imName, imType);
				imList.add(im);
			}
		}
		} finally {
			if(imCur != null) {
				imCur.close();
			}
		}
		return imList;
	}
	
	/**
	 * Always returns an Organization, never null. It stays unfilled when there is no organization
	 * row or the first row's company is empty. The title is copied only together with a non-empty
	 * company and may itself be null.
	 */
	public Organization getContactOrg(String id) {
		Organization org = new Organization();
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
			ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParameters = new String[]{id, 
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
		
		Cursor orgCur = mContentResolver.query(
			ContactsContract.Data.CONTENT_URI, 
			null,
			where, 
			whereParameters, 
			null);
		try {
		if (orgCur.moveToFirst()) {
			String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			String title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			if(orgName != null && orgName.length() > 0) {
				org.setOrganization(orgName);
				org.setTitle(title);
			}
		}
		} finally {
			if(orgCur != null) {
				orgCur.close();
			}
		}
		return org;
	}
	
	/**
	 * Writes through the legacy People table: it inserts the person, then a mobile phone row under
	 * that person's phones directory. The second insert depends on the URI returned by the first.
	 */
	@Override
	public void saveContact(Context context, String name, String phoneNumber) {
		ContentValues personContent = new ContentValues();
		personContent.put(android.provider.Contacts.PeopleColumns.NAME, name);
		Uri personUri = context.getContentResolver().insert(android.provider.Contacts.People.CONTENT_URI, personContent);
		
		Uri phoneUri = Uri.withAppendedPath(personUri, android.provider.Contacts.People.Phones.CONTENT_DIRECTORY);
		// The same values object is reused, so it is cleared to keep the name out of the phone
		// row.
		personContent.clear();
		personContent.put(android.provider.Contacts.PhonesColumns.TYPE, android.provider.Contacts.PhonesColumns.TYPE_MOBILE);
		personContent.put(android.provider.Contacts.PhonesColumns.NUMBER, phoneNumber);
		context.getContentResolver().insert(phoneUri, personContent);
	}
	
	/**
	 * Creates a legacy person and adds up to three phone rows in this order: mobileNumber as
	 * mobile, number as work, extension as other. Each row is added only when its string is
	 * non-empty. Example: ("A", "", "12", "555") stores a work row 555 and then an other row 12.
	 */
	@Override
	public void saveContact(Context context, String name, String mobileNumber, String extension, String number) {
		ContentValues personContent = new ContentValues();
		personContent.put(android.provider.Contacts.PeopleColumns.NAME, name);
		Uri mContactUri = context.getContentResolver().insert(android.provider.Contacts.People.CONTENT_URI, personContent);
		personContent.clear();
		
		Uri phoneUri = Uri.withAppendedPath(mContactUri, android.provider.Contacts.People.Phones.CONTENT_DIRECTORY);
		
		if(mobileNumber != null && mobileNumber.length() > 0) {
			personContent.clear();
		    personContent.put(android.provider.Contacts.PhonesColumns.TYPE, android.provider.Contacts.PhonesColumns.TYPE_MOBILE);
		    personContent.put(android.provider.Contacts.PhonesColumns.NUMBER, mobileNumber);
		    context.getContentResolver().insert(phoneUri, personContent);
		}
	    if(number != null && number.length() > 0) {
	    	personContent.clear();
	    	personContent.put(android.provider.Contacts.PhonesColumns.TYPE, android.provider.Contacts.PhonesColumns.TYPE_WORK);
	        personContent.put(android.provider.Contacts.PhonesColumns.NUMBER, number);
	        context.getContentResolver().insert(phoneUri, personContent);
	    }
	    if(extension != null && extension.length() > 0) {
	    	personContent.clear();
	        personContent.put(android.provider.Contacts.PhonesColumns.TYPE, android.provider.Contacts.PhonesColumns.TYPE_OTHER);
	        personContent.put(android.provider.Contacts.PhonesColumns.NUMBER, extension);
	        context.getContentResolver().insert(phoneUri, personContent);
	    }
	}



	/**
	 * Creates a local raw contact with null account type and name, then adds name, work-phone and,
	 * when given, organization data rows in one batch. Exceptions are printed and not passed to the
	 * caller.
	 */
	@Override
	public void saveContact(Context context, String name, String phone, String organization) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// This insert must stay at index 0, because every data row below takes its RAW_CONTACT_ID
		// from operation 0's result through the back reference.
		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.RawContacts.CONTENT_URI).withValue(
				ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(
				ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.Data.CONTENT_URI).withValueBackReference(
				ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(
				ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());

		// The number is always stored with the work phone type.
		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.Data.CONTENT_URI).withValueBackReference(
				ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(
				ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(
				ContactsContract.CommonDataKinds.Phone.NUMBER, phone).withValue(
				ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());

		// Adding the organization row only for a non-empty company gives a batch of three or four
		// operations.
		if(organization != null && organization.length() > 0) {
			ops.add(ContentProviderOperation.newInsert(
					ContactsContract.Data.CONTENT_URI).withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(
					ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE).withValue(
					ContactsContract.CommonDataKinds.Organization.COMPANY, organization).build());
		}

		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


@Override
public void updateContact(Context context, String name, String phone, String organization, String contactId) {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
}

}

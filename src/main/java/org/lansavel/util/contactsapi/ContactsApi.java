package org.lansavel.util.contactsapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.lansavel.util.ApplicationContext;

/**
 * The phone's contacts, read and written through the contacts provider of the platform.
 */
public abstract class ContactsApi {

	private static ContactsApi api;

	protected ContentResolver mContentResolver;

	/**
	 * Built once, over the content resolver of the application context, and then reused.
	 */
	public static ContactsApi getApi() {
		if (api == null) {
			api = new Sdk5ContactsAPI();
			api.mContentResolver = ApplicationContext.get().getContentResolver();
		}
		return api;
	}

	protected ContentResolver getContentResolver() {
		return mContentResolver;
	}

	/** An intent that picks one phone number of a contact; its result data is the number's URI. */
	public abstract Intent getPhoneNumbersIntent();

	public abstract Phone getPhoneFromPhoneUri(Uri phoneUri);

	/** The name of the contact with this number, or null when none has it. */
	public abstract String getContactNameFromNumber(String aNumber);

	/** The phones of the contact with this id. */
	public abstract ArrayList<Phone> getPhoneNumbers(String id);

	public abstract void saveContact(Context context, String name, String phoneNumber);

	public abstract void saveContact(Context context, String name, String mobileNumber, String extension, String number);

	public abstract void saveContact(Context context, String name, String phone, String organization);

	public abstract void updateContact(Context context, String name, String phone, String organization, String contactId);
}

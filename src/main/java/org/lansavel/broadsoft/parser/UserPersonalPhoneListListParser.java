/*
 * Builds the list of contacts from the personal phone list reply. The start of each entry element
 * creates a fresh Entry, the name and phoneNumber text inside it fills that Entry, and the entry's
 * end appends it. Because text is overridden, the base class map stays empty. getElements returns
 * the live list, in document order.
 */
package org.lansavel.broadsoft.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply to the get request of the personal phone list: one entry element a contact, with
 * its name and phone number.
 */
public class UserPersonalPhoneListListParser extends CommandParser {

	private static final String ENTRY = "entry";

	private final List<Entry> mElements = new ArrayList<Entry>();
	private Entry mCurEntry;

	@Override
	public boolean startTag(String name) {
		if (ENTRY.equals(name)) {
			// Starting a new Entry here keeps one contact's name or number from carrying into the
			// next.
			mCurEntry = new Entry();
			return true;
		}
		return false;
	}

	@Override
	public boolean endTag(String name) {
		if (ENTRY.equals(name)) {
			mElements.add(mCurEntry);
			mCurEntry = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean text(String name, String text) {
		// Text outside an entry is ignored. The base map is not filled either, so value() returns
		// "" for every name.
		if (mCurEntry == null) {
			return false;
		}
		if ("name".equals(name)) {
			mCurEntry.mName = text.trim();
		} else if ("phoneNumber".equals(name)) {
			mCurEntry.mPhoneNumber = text.trim();
		}
		return true;
	}

	public List<Entry> getElements() {
		return mElements;
	}

	public static class Entry {
		/**
		 * These default to "" so that an entry without a name or phoneNumber element still yields
		 * a non-null value.
		 */
		private String mName = "";
		private String mPhoneNumber = "";

		public String getName() {
			return mName;
		}

		public String getPhoneNumber() {
			return mPhoneNumber;
		}
	}
}

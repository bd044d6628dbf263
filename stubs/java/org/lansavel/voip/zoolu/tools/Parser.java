/*
 * Stand-in for the outside SIP stack that org.lansavel.voip.sipua was written against: only the
 * members the project calls, written for this project from its callers.
 */
package org.lansavel.voip.zoolu.tools;

/**
 * Reads a text word by word; words are separated by white space.
 */
public class Parser {

	private final String mText;
	private int mIndex;

	public Parser(String text) {
		mText = text;
	}

	private void skipWhiteSpace() {
		while (mIndex < mText.length() && Character.isWhitespace(mText.charAt(mIndex))) {
			mIndex++;
		}
	}

	/**
	 * Skips the next word.
	 */
	public Parser skipString() {
		getString();
		return this;
	}

	/**
	 * The next word.
	 */
	public String getString() {
		skipWhiteSpace();
		int begin = mIndex;
		while (mIndex < mText.length() && !Character.isWhitespace(mText.charAt(mIndex))) {
			mIndex++;
		}
		return mText.substring(begin, mIndex);
	}
}

package org.lansavel.broadsoft.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the parsers of command bodies. By default it keeps the text of every element by
 * name, which is all that the replies of the single-service requests hold.
 */
public abstract class CommandParser implements Parsable {

	/**
	 * Told of what the parser finds inside the command, such as each row of a table.
	 */
	protected OCIParser.IOciEventListener mListener;

	private final Map<String, String> mValues = new HashMap<String, String>();

	void setListener(OCIParser.IOciEventListener listener) {
		mListener = listener;
	}

	@Override
	public boolean startTag(String name) {
		return false;
	}

	@Override
	public boolean endTag(String name) {
		return false;
	}

	@Override
	public boolean text(String name, String text) {
		mValues.put(name, text.trim());
		return true;
	}

	/**
	 * The text of the element name; "" when absent.
	 */
	protected String value(String name) {
		String value = mValues.get(name);
		return value != null ? value : "";
	}

	protected boolean isTrue(String name) {
		return "true".equalsIgnoreCase(value(name));
	}
}

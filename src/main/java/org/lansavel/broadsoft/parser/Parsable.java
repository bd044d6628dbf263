package org.lansavel.broadsoft.parser;

/**
 * What the body of one command is parsed into. OCIParser hands it the elements of the command
 * as they come; each method returns true when it used the event.
 */
public interface Parsable {

	boolean startTag(String name);

	boolean endTag(String name);

	/**
	 * The text of the element name.
	 */
	boolean text(String name, String text);
}

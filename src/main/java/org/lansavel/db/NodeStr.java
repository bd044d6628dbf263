package org.lansavel.db;

/**
 * A name and value pair of the configuration, such as a support list entry.
 */
public class NodeStr {

	private final String name;
	private final String value;

	public NodeStr(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

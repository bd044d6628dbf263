package org.lansavel.phoneListener;

/**
 * What a GeneralNameNumberList edits: the remote office numbers, or the direct-dial white list.
 */
public enum GeneralListType {
	REMOTE_OFFICE, WHITE_LIST
}

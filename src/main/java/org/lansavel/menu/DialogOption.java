package org.lansavel.menu;

/**
 * One choice of a person's options dialog: its label and what it does.
 */
public abstract class DialogOption {

	private final String mLabel;

	public DialogOption(String label) {
		mLabel = label;
	}

	public String getLabel() {
		return mLabel;
	}

	public abstract void onClick();
}

package org.lansavel.broadsoft;

/**
 * An error of a BroadSoft exchange. getError() is a code: "IO", "UNKNOWN", "PARSING",
 * "TERMINATED" or "TIMEOUT" from the client, "Error NNNN" from the server.
 */
public class BSError {

	private final String mError;
	private final String mDescription;

	public BSError(String error) {
		this(error, null);
	}

	public BSError(String error, String description) {
		mError = error;
		mDescription = description;
	}

	public String getError() {
		return mError;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		return "BSError [" + mError + ", " + mDescription + "]";
	}
}

package org.lansavel.util;

/**
 * Small helpers shared by the screens and the VoIP library.
 */
public class Utils {

	/**
	 * Thirty days in milliseconds; a long, since the value does not fit in an int.
	 */
	public static final long MONTH = 30L * 24 * 60 * 60 * 1000;

	/**
	 * Sleeps for the given time; an interrupt ends the sleep early and is swallowed.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			MmxLog.d("Utils: sleep: interrupted");
		}
	}

	/**
	 * Keeps the digits of a number and a leading '+', dropping spaces, dashes and brackets.
	 */
	public static String stripNumber(String number) {
		if (number == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String trimmed = number.trim();
		for (int i = 0; i < trimmed.length(); i++) {
			char c = trimmed.charAt(i);
			if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A password has at least four characters and no white space.
	 */
	public static boolean isValidPassword(String password) {
		return password != null && password.matches("\\S{4,}");
	}

	/**
	 * A phone number: an optional leading '+', then digits, spaces, dashes or brackets, holding
	 * at least three digits.
	 */
	public static boolean isGeneralPhoneNumberValid(String number) {
		return number != null && number.trim().matches("\\+?[0-9 ()\\-]+")
				&& stripNumber(number).replace("+", "").length() >= 3;
	}
}

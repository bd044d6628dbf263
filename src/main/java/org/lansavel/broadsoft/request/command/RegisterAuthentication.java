package org.lansavel.broadsoft.request.command;

/**
 * The registration of a client session: the user type says what the session is for.
 */
public class RegisterAuthentication {

	public enum UserType {
		/** Call control and the one-shot get and modify sessions. */
		CALL_CLIENT("CallClient"),
		/** Presence of the monitored users. */
		ATTENDANT_CONSOLE("AttendantConsole");

		private final String mName;

		UserType(String name) {
			mName = name;
		}

		/**
		 * The name used on the wire.
		 */
		public String getName() {
			return mName;
		}
	}
}

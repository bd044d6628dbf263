/*
 * Wraps one pushed update: it keeps the type name given by its creator and reads each field on
 * demand through the inherited value and isTrue lookups. Callers choose the getter that fits
 * getType, since every getter can be called on any event.
 */
package org.lansavel.broadsoft.transaction;

import org.lansavel.broadsoft.parser.CommandParser;

/**
 * An event that the server pushes to a registered session: "callUpdate" (callId, remoteNumber,
 * state), "conferenceUpdate" (state) or "presenceUpdate" (userId, hook OffHook or OnHook, dnd).
 */
public class UpdateEvent extends CommandParser {

	/**
	 * The event name passed in at construction; it is not read from the parsed fields.
	 */
	private final String mType;

	public UpdateEvent(String type) {
		mType = type;
	}

	public String getType() {
		return mType;
	}

	/**
	 * Builds a new CallUpdate on each call, and the state text goes through State.from.
	 */
	public CallUpdate getCallUpdate() {
		return new CallUpdate(value("callId"), value("remoteNumber"), CallUpdate.State.from(value("state")));
	}

	public ConferenceUpdate getConferenceUpdate() {
		return new ConferenceUpdate(value("state"));
	}

	public String getUserId() {
		return value("userId");
	}

	/**
	 * The constant comes first, so a null hook value gives false instead of throwing; any text
	 * other than OffHook, in any case, counts as on hook.
	 */
	public boolean isOffHook() {
		return "OffHook".equalsIgnoreCase(value("hook"));
	}

	public boolean isDnd() {
		return isTrue("dnd");
	}

	public static class CallUpdate {
		public enum State {
			IDLE, ALERTING, ACTIVE, HELD, RELEASED;

			/**
			 * Matches names ignoring case, so "held" gives HELD; null or unknown text such as
			 * "busy" falls back to IDLE, so IDLE also covers states that are not recognised.
			 */
			static State from(String text) {
				for (State state : values()) {
					if (state.name().equalsIgnoreCase(text)) {
						return state;
					}
				}
				return IDLE;
			}
		}

		private final String mCallId;
		private final String mRemoteNumber;
		private final State mState;

		CallUpdate(String callId, String remoteNumber, State state) {
			mCallId = callId;
			mRemoteNumber = remoteNumber;
			mState = state;
		}

		public String getCallId() {
			return mCallId;
		}

		public String getRemoteNumber() {
			return mRemoteNumber;
		}

		public State getState() {
			return mState;
		}

		@Override
		public String toString() {
			return "CallUpdate [" + mCallId + ", " + mRemoteNumber + ", " + mState + "]";
		}
	}

	public static class ConferenceUpdate {
		private final String mState;

		ConferenceUpdate(String state) {
			mState = state;
		}

		@Override
		public String toString() {
			return "ConferenceUpdate [" + mState + "]";
		}
	}
}

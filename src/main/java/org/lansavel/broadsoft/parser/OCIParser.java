/*
 * Turns the event stream of one pull-parsed server document into callbacks on listeners registered
 * per tag. parse keeps a stack of open element names, so text is assigned to the innermost
 * element. For each command it resolves a tag from the type and echo, builds a Parsable for known
 * tags and feeds it the inner events. When the command closes, it hands the Parsable to that tag's
 * listeners, or for an Error command builds a BSError. After the loop, each tag seen in a
 * non-error command gets one onDocumentParsed. The listener map and cancel flag allow registration
 * and cancel calls from other threads while parse runs.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the documents that the server sends and tells the listeners registered for each tag.
 * <p>
 * A document holds commands: {@code <command xsi:type="TYPE" echo="ECHO">}. The tag of a command
 * is its echo, which names the request it answers; an unsolicited event has no echo and goes by
 * its type, and so does an error (type "Error", with errorCode and summary), which reaches the
 * listeners of "Error" as BSError "Error NNNN". The root's version attribute goes to the
 * listeners of "version"; a nonce or a userUid inside a command goes to the listeners of that
 * command's tag.
 */
public class OCIParser {

	public interface IOciEventListener {
		void onNonceReceived(String nonce);

		void onErrorReceived(BSError error);

		void onVersionReceived(String version);

		void onDocumentParsed(String tag) throws InterruptedException;

		void onDocument();

		void onCommand(String tag, Parsable parsable) throws InterruptedException;

		void onUserUidReceived(String userUid);
	}

	/**
	 * The commands that the client tells apart, by their tag.
	 */
	public enum CommandId {
		USER_REMOTE_OFFICE_GET_REQUEST_ID("UserRemoteOfficeGetRequest"),
		USER_CALL_FORWARDING_ALWAYS_GET_REQUEST_ID("UserCallForwardingAlwaysGetRequest"),
		USER_CALL_FORWARDING_BUSY_GET_REQUEST_ID("UserCallForwardingBusyGetRequest"),
		USER_CALL_FORWARDING_NO_ANSWER_GET_REQUEST_ID("UserCallForwardingNoAnswerGetRequest13mp16"),
		USER_CALLING_LINE_ID_DELIVERY_BLOCKING_GET_REQUEST_ID("UserCallingLineIDDeliveryBlockingGetRequest"),
		USER_DO_NOT_DISTURB_GET_REQUEST_ID("UserDoNotDisturbGetRequest"),
		USER_SIMULTANEOUS_RING_PERSONAL_GET_REQUEST_ID("UserSimultaneousRingPersonalGetRequest"),
		USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_GET_REQUEST_ID("UserThirdPartyVoiceMailSupportGetRequest13mp16"),
		USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST_ID("UserPersonalPhoneListGetListRequest"),
		USER_PHONE_DIRECTORY_GET_LIST_REQUEST_ID("UserPhoneDirectoryGetListRequest"),
		USER_PERSONAL_PHONELIST_ADD_LIST_REQUEST_ID("UserPersonalPhoneListAddListRequest"),
		USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST_ID("UserPersonalPhoneListDeleteListRequest"),
		USER_PERSONAL_PHONELIST_MODIFY_REQUEST_ID("UserPersonalPhoneListModifyRequest"),
		CALL_UPDATE_ID("callUpdate"),
		CONFERENCE_UPDATE_ID("conferenceUpdate"),
		PRESENCE_UPDATE_ID("presenceUpdate"),
		UNKNOWN_ID(null);

		private final String mTag;

		CommandId(String tag) {
			mTag = tag;
		}

		/**
		 * The tag: the request's type, which its reply echoes, or the event's type.
		 */
		public String getTag() {
			return mTag;
		}
	}

	public static final String ERROR = "Error";

	/**
	 * The lists are CopyOnWriteArrayLists, so a dispatch loop iterates over a snapshot while other
	 * threads add or remove listeners.
	 */
	private final Map<String, List<IOciEventListener>> mListeners =
			new ConcurrentHashMap<String, List<IOciEventListener>>();
	private final RegisterAuthentication.UserType mUserType;
	/**
	 * The flag is volatile so that a cancel from another thread is seen by the parse loop at its
	 * next event.
	 */
	private volatile boolean mCanceled;

	/** Hands on what a command parser finds inside a command, such as a table row. */
	private final IOciEventListener mDispatcher = new IOciEventListener() {
		public void onNonceReceived(String nonce) {
		}

		public void onErrorReceived(BSError error) {
		}

		public void onVersionReceived(String version) {
		}

		public void onDocumentParsed(String tag) {
		}

		public void onDocument() {
		}

		// Only onCommand is forwarded, to the listeners of the given tag; the other callbacks are
		// dropped. A command parser therefore reports what it finds, such as a row, only as a
		// command.
		public void onCommand(String tag, Parsable parsable) throws InterruptedException {
			for (IOciEventListener listener : listenersOf(tag)) {
				listener.onCommand(tag, parsable);
			}
		}

		public void onUserUidReceived(String userUid) {
		}
	};

	public OCIParser(RegisterAuthentication.UserType userType) {
		mUserType = userType;
	}

	/**
	 * The command id of a tag; UNKNOWN_ID for any other tag, never null.
	 */
	public static CommandId getCommandId(String tag) {
		// This is a linear scan. UNKNOWN_ID's null tag is skipped, so a null tag also yields
		// UNKNOWN_ID. "UserCallForwardingNoAnswerGetRequest13mp16" matches, while
		// "UserCallForwardingNoAnswerGetRequest" without the suffix gives UNKNOWN_ID.
		for (CommandId id : CommandId.values()) {
			if (id.mTag != null && id.mTag.equals(tag)) {
				return id;
			}
		}
		return CommandId.UNKNOWN_ID;
	}

	public void registerListener(String tag, IOciEventListener listener) {
		// The lock guards only the creation of a list. Two threads registering the first listener
		// for a tag therefore end up sharing one list, and neither overwrites the other.
		// Registering the same listener twice gives two entries and two calls per event.
		List<IOciEventListener> list = mListeners.get(tag);
		if (list == null) {
			synchronized (mListeners) {
				list = mListeners.get(tag);
				if (list == null) {
					list = new CopyOnWriteArrayList<IOciEventListener>();
					mListeners.put(tag, list);
				}
			}
		}
		list.add(listener);
	}

	public void unregisterListener(String tag, IOciEventListener listener) {
		List<IOciEventListener> list = mListeners.get(tag);
		if (list != null) {
			// This removes one occurrence. The list stays in the map even when it is empty.
			list.remove(listener);
		}
	}

	private List<IOciEventListener> listenersOf(String tag) {
		List<IOciEventListener> list = mListeners.get(tag);
		// For a tag nobody registered, this returns a fresh empty list that is not stored, so
		// callers can loop without a null check.
		return list != null ? list : new CopyOnWriteArrayList<IOciEventListener>();
	}

	/**
	 * Stops parsing at the next event.
	 */
	public void cancel() {
		mCanceled = true;
	}

	/**
	 * Each command gets a fresh object, so no state carries over between commands. Error and
	 * unknown tags get null, which means their inner elements reach no Parsable. The three update
	 * event tags share UpdateEvent, which is told which one it is.
	 */
	private Parsable newParsable(String tag) {
		switch (getCommandId(tag)) {
		case USER_REMOTE_OFFICE_GET_REQUEST_ID:
			return new RemoteOffice();
		case USER_CALL_FORWARDING_ALWAYS_GET_REQUEST_ID:
			return new UserCallForwardingAlwaysParser();
		case USER_CALL_FORWARDING_BUSY_GET_REQUEST_ID:
			return new UserCallForwardingBusyParser();
		case USER_CALL_FORWARDING_NO_ANSWER_GET_REQUEST_ID:
			return new UserCallForwardingNoAnswerParser();
		case USER_CALLING_LINE_ID_DELIVERY_BLOCKING_GET_REQUEST_ID:
			return new UserCallingLineIDDeliveryBlockingParser();
		case USER_DO_NOT_DISTURB_GET_REQUEST_ID:
			return new UserDoNotDisturbParser();
		case USER_SIMULTANEOUS_RING_PERSONAL_GET_REQUEST_ID:
			return new UserSimultaneousRingPersonalParser();
		case USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_GET_REQUEST_ID:
			return new UserThirdPartyVoiceMailSupportParser();
		case USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST_ID:
			return new UserPersonalPhoneListListParser();
		case USER_PHONE_DIRECTORY_GET_LIST_REQUEST_ID:
			return new UserPhoneDirectoryListParser();
		case CALL_UPDATE_ID:
		case CONFERENCE_UPDATE_ID:
		case PRESENCE_UPDATE_ID:
			return new UpdateEvent(tag);
		default:
			return null;
		}
	}

	/**
	 * Parses one document from parser, whose input is set, up to its end.
	 */
	public void parse(XmlPullParser parser) throws XmlPullParserException, IOException,
			InterruptedException {
		// names is the stack of open elements. tags collects completed non-error command tags in
		// first-seen order, with duplicates dropped.
		Deque<String> names = new ArrayDeque<String>();
		Set<String> tags = new LinkedHashSet<String>();
		String tag = null;
		Parsable parsable = null;
		String errorCode = null;
		String summary = null;
		int event = parser.getEventType();
		// Cancel is checked once per event. The onDocumentParsed loop after the loop still runs
		// for the commands completed so far.
		while (event != XmlPullParser.END_DOCUMENT && !mCanceled) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				names.push(name);
				if ("BroadsoftDocument".equals(name)) {
					String version = parser.getAttributeValue(null, "version");
					// onDocument goes to every "version" listener even when the root has no
					// version attribute; only onVersionReceived is skipped.
					for (IOciEventListener listener : listenersOf("version")) {
						if (version != null) {
							listener.onVersionReceived(version);
						}
						listener.onDocument();
					}
				} else if ("command".equals(name)) {
					String type = parser.getAttributeValue(null, "xsi:type");
					String echo = parser.getAttributeValue(null, "echo");
					// An Error command always goes by its type, even when it echoes a request.
					// Otherwise the echo wins, and a missing or empty echo falls back to the type.
					// For example, type "X" with echo "UserDoNotDisturbGetRequest" gives that
					// request tag and a UserDoNotDisturbParser, while type "Error" with echo
					// "LoginRequest" gives "Error".
					tag = (ERROR.equals(type) || echo == null || echo.length() == 0) ? type : echo;
					parsable = newParsable(tag);
					// Only CommandParser instances get the dispatcher; other Parsables get no
					// listener from here.
					if (parsable instanceof CommandParser) {
						((CommandParser) parsable).setListener(mDispatcher);
					}
					// These are cleared so that an Error command never reports the errorCode or
					// summary of an earlier command.
					errorCode = null;
					summary = null;
				} else if (parsable != null) {
					parsable.startTag(name);
				}
			} else if (event == XmlPullParser.TEXT && !parser.isWhitespace() && tag != null
					&& !names.isEmpty()) {
				// Text is credited to the innermost open element. Whitespace-only text and text
				// seen before the first command are skipped.
				String name = names.peek();
				String text = parser.getText();
				if ("nonce".equals(name)) {
					// A nonce or userUid goes to the listeners of the enclosing command's tag, and
					// it arrives before that command's onCommand.
					for (IOciEventListener listener : listenersOf(tag)) {
						listener.onNonceReceived(text.trim());
					}
				} else if ("userUid".equals(name)) {
					for (IOciEventListener listener : listenersOf(tag)) {
						listener.onUserUidReceived(text.trim());
					}
				} else if ("errorCode".equals(name)) {
					errorCode = text.trim();
				} else if ("summary".equals(name)) {
					summary = text.trim();
				}
				// The Parsable still gets the untrimmed text, including that of nonce, userUid,
				// errorCode and summary.
				if (parsable != null) {
					parsable.text(name, text);
				}
			} else if (event == XmlPullParser.END_TAG) {
				String name = parser.getName();
				names.poll();
				if ("command".equals(name) && tag != null) {
					if (ERROR.equals(tag)) {
						// An errorCode of "1234" gives the code "Error 1234". If the command had
						// no errorCode element, string concatenation makes it "Error null".
						BSError error = new BSError("Error " + errorCode, summary);
						for (IOciEventListener listener : listenersOf(ERROR)) {
							listener.onErrorReceived(error);
						}
					} else {
						// Listeners of an unknown tag get a null Parsable here.
						for (IOciEventListener listener : listenersOf(tag)) {
							listener.onCommand(tag, parsable);
						}
						// Error tags are never added, so they get no onDocumentParsed.
						tags.add(tag);
					}
					// Only the Parsable is cleared here. The tag is reset only when the next
					// command starts.
					parsable = null;
				} else if (parsable != null) {
					parsable.endTag(name);
				}
			}
			event = parser.next();
		}
		// Each completed tag is reported once, even if several commands shared it, in the order
		// its first command completed.
		for (String parsed : tags) {
			for (IOciEventListener listener : listenersOf(parsed)) {
				listener.onDocumentParsed(parsed);
			}
		}
	}

	@Override
	public String toString() {
		return "OCIParser [" + mUserType + "]";
	}
}

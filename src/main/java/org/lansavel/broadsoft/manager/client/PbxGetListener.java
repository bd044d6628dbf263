/*
 * Defines the callbacks for the results of a get, one per service, and the PbxService enum that
 * ties each service to a command id. GetTransaction sends the tag of that command id as both the
 * request type and the echo. OCIParser.newParsable maps the same tag back to a parser class, so
 * each reply reaches its listener as the parser instance that the reply filled. Callers pick
 * services from one of the two preset sets.
 */
package org.lansavel.broadsoft.manager.client;

import java.util.EnumSet;
import java.util.List;

import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.UserCallForwardingAlwaysParser;
import org.lansavel.broadsoft.parser.UserCallForwardingBusyParser;
import org.lansavel.broadsoft.parser.UserCallForwardingNoAnswerParser;
import org.lansavel.broadsoft.parser.UserCallingLineIDDeliveryBlockingParser;
import org.lansavel.broadsoft.parser.UserDoNotDisturbParser;
import org.lansavel.broadsoft.parser.UserPersonalPhoneListListParser;
import org.lansavel.broadsoft.parser.UserPhoneDirectoryListParser;
import org.lansavel.broadsoft.parser.UserSimultaneousRingPersonalParser;
import org.lansavel.broadsoft.parser.UserThirdPartyVoiceMailSupportParser;

/**
 * Told of each service that a get brought.
 */
public interface PbxGetListener extends ConnectedListener {

	/**
	 * The services that can be got, one a get request.
	 */
	enum PbxService {
		/**
		 * Each constant's tag is the request type that is sent and the echo that is matched. For
		 * example, CALL_FORWARDING_NO_ANSWER sends "UserCallForwardingNoAnswerGetRequest13mp16",
		 * and OCIParser maps that tag to UserCallForwardingNoAnswerParser.
		 */
		REMOTE_OFFICE(OCIParser.CommandId.USER_REMOTE_OFFICE_GET_REQUEST_ID),
		CALL_FORWARDING_ALWAYS(OCIParser.CommandId.USER_CALL_FORWARDING_ALWAYS_GET_REQUEST_ID),
		CALL_FORWARDING_BUSY(OCIParser.CommandId.USER_CALL_FORWARDING_BUSY_GET_REQUEST_ID),
		CALL_FORWARDING_NO_ANSWER(OCIParser.CommandId.USER_CALL_FORWARDING_NO_ANSWER_GET_REQUEST_ID),
		CALLING_LINE_ID_DELIVERY_BLOCKING(OCIParser.CommandId.USER_CALLING_LINE_ID_DELIVERY_BLOCKING_GET_REQUEST_ID),
		DO_NOT_DISTURB(OCIParser.CommandId.USER_DO_NOT_DISTURB_GET_REQUEST_ID),
		SIMULTANEOUS_RING_PERSONAL(OCIParser.CommandId.USER_SIMULTANEOUS_RING_PERSONAL_GET_REQUEST_ID),
		THIRD_PARTY_VOICE_MAIL_SUPPORT(OCIParser.CommandId.USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_GET_REQUEST_ID),
		PERSONAL_PHONE_LIST_GET_LIST(OCIParser.CommandId.USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST_ID),
		/**
		 * PHONE_DIRECTORY_GET_LIST is the only constant left out of PBX_ONLY, so PBX_ONLY holds
		 * nine services and PBX_AND_CORPORATE holds ten. Both sets are public mutable EnumSets
		 * shared by every caller.
		 */
		PHONE_DIRECTORY_GET_LIST(OCIParser.CommandId.USER_PHONE_DIRECTORY_GET_LIST_REQUEST_ID);

		/** Every service with the group directory. Callers take services out of a copy. */
		public static final EnumSet<PbxService> PBX_AND_CORPORATE = EnumSet.allOf(PbxService.class);

		/** Every service but the group directory. Callers take services out of a copy. */
		public static final EnumSet<PbxService> PBX_ONLY = EnumSet.complementOf(EnumSet.of(PHONE_DIRECTORY_GET_LIST));

		private final OCIParser.CommandId mCommandId;

		PbxService(OCIParser.CommandId commandId) {
			mCommandId = commandId;
		}

		/**
		 * Adding a service to a GetTransaction goes through this method: it takes the returned
		 * id's tag as the request type.
		 */
		public OCIParser.CommandId getCommandId() {
			return mCommandId;
		}
	}

	/**
	 * The entries come in the order of the reply's entry elements. An entry that has no name or
	 * number element reports "" for it.
	 */
	void onPersonalPhoneListList(List<UserPersonalPhoneListListParser.Entry> elements);

	void onPhoneDirectoryList(List<UserPhoneDirectoryListParser.Element> elements);

	/**
	 * RemoteOffice is itself the Parsable that OCIParser creates for the remote office reply, so
	 * the reply's own object arrives here.
	 */
	void onRemoteOffice(RemoteOffice remoteOffice);

	/**
	 * Each parser keeps the trimmed text of every element by name. Its accessors return "" for an
	 * absent element and false for any value other than "true", compared ignoring case.
	 */
	void onCallForwardingAlways(UserCallForwardingAlwaysParser parser);

	void onCallForwardingBusy(UserCallForwardingBusyParser parser);

	void onCallForwardingNoAnswer(UserCallForwardingNoAnswerParser parser);

	void onCallingLineIDDeliveryBlocking(UserCallingLineIDDeliveryBlockingParser parser);

	void onDoNotDisturb(UserDoNotDisturbParser parser);

	void onSimultaneousRingPersonal(UserSimultaneousRingPersonalParser parser);

	void onThirdPartyVoiceMailSupport(UserThirdPartyVoiceMailSupportParser parser);
}

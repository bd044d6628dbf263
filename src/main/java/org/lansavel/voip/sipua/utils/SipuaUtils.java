package org.lansavel.voip.sipua.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lansavel.voip.R;
import org.lansavel.voip.sipua.tel.CallerId;
import org.lansavel.voip.sipua.tel.CallerIdBckgd;
import org.lansavel.voip.sipua.tel.SipCallConStatus;

import android.content.Context;
import android.text.TextUtils;

/**
 * Who is on the other end of a call, from the call's connection.
 */
public class SipuaUtils {

	/**
	 * A caller lookup: what is known so far.
	 */
	public static class CallerInfoToken {
		public CallerId currentInfo;
	}

	private static final Pattern ADDRESS = Pattern.compile("^\\s*(?:\"([^\"]*)\"\\s*)?<?(?:sips?:)?([^@;>]*)");

	/**
	 * Works out the caller from the connection's address ("Name" <sip:number@host>, or a plain
	 * number), keeps it as the connection's user data and tells listener, with cookie.
	 */
	public static CallerInfoToken startGetCallerInfo(Context context, SipCallConStatus conn,
			CallerIdBckgd.OnQueryCompleteListener listener, Object cookie) {
		CallerInfoToken token = new CallerInfoToken();
		CallerId ci = new CallerId();
		String address = conn.getAddress() != null ? conn.getAddress() : "";
		Matcher m = ADDRESS.matcher(address);
		if (m.find()) {
			ci.name = m.group(1);
			ci.phoneNumber = m.group(2);
		}
		if (TextUtils.isEmpty(ci.name)) {
			ci.name = conn.getDisplayName();
		}
		token.currentInfo = ci;
		conn.setUserData(token);
		if (listener != null) {
			listener.onQueryComplete(0, cookie, ci);
		}
		return token;
	}

	/**
	 * The caller's name, else number, else "unknown".
	 */
	public static String getCompactNameFromCallerInfo(CallerId ci, Context context) {
		if (ci != null && !TextUtils.isEmpty(ci.name)) {
			return ci.name;
		}
		if (ci != null && !TextUtils.isEmpty(ci.phoneNumber)) {
			return ci.phoneNumber;
		}
		return context.getString(R.string.unknown);
	}
}

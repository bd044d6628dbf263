/*
 * Backs a list of in-call rows. Each SipCallInfo in mCalls becomes a row showing either the
 * elapsed time or a status label, plus a caller name. Names are resolved once per call id and
 * cached in mNames. The lookup tries the phone contacts, then the enterprise directory table, then
 * the personal one, and falls back to the address. add and clear change the list and notify the
 * attached view.
 */
package com.belmevik.voip.mcscreen;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.content.Directories;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.util.MmxLog;
import org.lansavel.util.PhoneContactUtils;
import org.lansavel.voip.sipua.tel.SipCallInfo;

public class InCallMenuListAdapter extends BaseAdapter {

	/**
	 * Replaced by the list given to the one-argument constructor. The adapter then shares that
	 * list and changes it through add and clear.
	 */
	private ArrayList<SipCallInfo> mCalls = new ArrayList<SipCallInfo>();
	/**
	 * Maps call id to display name. Entries are only ever added or overwritten, so they outlive
	 * clear().
	 */
	private HashMap<Integer, String> mNames = new HashMap<Integer, String>();

	public InCallMenuListAdapter(ArrayList<SipCallInfo> data) {
		mCalls = data;
	}

	public InCallMenuListAdapter() {

	}

	@Override
	public int getCount() {
		return mCalls.size();
	}

	@Override
	public SipCallInfo getItem(int position) {
		return mCalls.get(position);
	}

	public ArrayList<SipCallInfo> getItems() {
		return mCalls;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, so an id belongs to a different call once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = View.inflate(parent.getContext(), R.layout.call_row, null);

		SipCallInfo item = getItem(position);
		long now = SystemClock.elapsedRealtime();
		// item.base is subtracted from elapsedRealtime, so it must be a timestamp from that same
		// clock.
		long duration = now - item.base;
		TextView at = (TextView) view.findViewById(R.id.elapsedTime);
		final long HOUR_MILLIS = 60 * 60 * 1000;

		SimpleDateFormat formatter = null;

		// Example: 3,725,000 ms gives 1 hour, so the pattern becomes "'01:'mm':'ss" and formats to
		// 01:02:05. Below one hour, 65,000 ms formats as 01:05.
		if ((duration / HOUR_MILLIS) > 0) {
			// The hours are counted, not read off a clock, so a day or more does not wrap.
			formatter = new SimpleDateFormat("'" + String.format("%02d", duration / HOUR_MILLIS) + ":'mm':'ss");

			try {
				// UTC stops the Date from being shifted by the local offset, which would change
				// the minutes in zones whose offset is not a whole hour.
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			} catch (Exception e) {
				// keep the default time zone
			}
		} else {
			formatter = new SimpleDateFormat("mm':'ss");

			try {
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			} catch (Exception e) {
				// keep the default time zone
			}
		}
		String time = String.valueOf(formatter.format(new Date(duration)));
		at.setText(time);

		// Put status string
		TextView status = (TextView) view.findViewById(R.id.status_text);
		// Only IDLE, DISCONNECTED, ACTIVE and HOLDING set the visibility of both views. DIALING
		// and ALERTING change only the status text, and the other states leave the layout's
		// defaults.
		switch (item.getState()) {
		case IDLE:
		case DISCONNECTED:
			at.setVisibility(View.GONE);
			status.setText(R.string.disconnected);
			status.setVisibility(View.VISIBLE);
			break;
		case ACTIVE:
			at.setVisibility(View.VISIBLE);
			status.setVisibility(View.GONE);
			break;
		case HOLDING:
			at.setVisibility(View.GONE);
			status.setVisibility(View.VISIBLE);
			status.setText(R.string.held);
			break;
		case DIALING:
		case ALERTING:
			status.setText(R.string.calling);
			break;
		case INCOMING:
		case WAITING:
			break;
		default:
			MmxLog.d("InCallMenuListAdapter: displayMainCallStatus: WHAT STATE IS THIS?");
			break;
		}

		TextView name = (TextView) view.findViewById(R.id.contact_name);
		String tmp = resolveCallerName(parent.getContext(), item);

		// A name that begins with the dummy contact prefix string is shown with that prefix cut
		// off.
		if (tmp.startsWith(parent.getContext().getString(
				R.string.dummy_contacter_prefix))) {
			// dummy contacter!
			tmp = tmp.substring(parent.getContext().getString(
					R.string.dummy_contacter_prefix).length());
		}

		name.setText(tmp);

		view.setTag(item);

		return view;
	}

	public void clear() {
		mCalls.clear();
		notifyDataSetChanged();
	}

	public void add(SipCallInfo callInfo) {
		mCalls.add(callInfo);
		MmxLog.d("InCallMenuListAdapter: add: " + mCalls);
		notifyDataSetChanged();
	}

	public String resolveCallerName(Context context, SipCallInfo callInfo) {
		int callId = callInfo.getCallID();
		String callerName = mNames.get(callId);

		if (callerName != null) {
			return callerName;
		}

		String address = callInfo.getEarliestConnection().getAddress();
		String number = address;

		// For an incoming connection, the text inside "<sip:...>" is used; for example, "x
		// <sip:1001@host>" gives "1001@host". With no match, or for an outgoing call, the whole
		// address is kept.
		if (address != null && callInfo.getEarliestConnection().isIncoming()) {
			Pattern p = Pattern.compile("\\<sip:(.*?)\\>");
			Matcher m = p.matcher(address);
			if (m.find()) {
				number = m.group(1);
			}
		}

		// Nothing is cached here, so the lookup runs again the next time the row is drawn.
		if (number == null) {
			// no usable address from the server
			return "";
		}

		// we got an username == "number" from SIP server
		mNames.put(callId, number);

		// try contact db
		String name = PhoneContactUtils.getContactNameFromNumber(context, number);

		// The number was cached just above. If no source matches, later calls return it from
		// mNames without repeating these lookups. A match overwrites that entry with the name.
		if (name != null) {
			mNames.put(callId, name);

			return name;
		}

		// BroadSoft directories
		Person person = Directory
				.selectByPhoneNumber(context, Directories.ENTERPRISE_TABLE_NAME, number);

		if (person != null) {
			mNames.put(callId, person.getName());

			return person.getName();
		}

		person = Directory.selectByPhoneNumber(context,
				Directories.PERSONAL_TABLE_NAME, number);

		if (person != null) {
			mNames.put(callId, person.getName());

			return person.getName();
		}

		return number;
	}
}

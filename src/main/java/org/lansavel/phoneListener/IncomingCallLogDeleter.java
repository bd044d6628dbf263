package org.lansavel.phoneListener;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

/**
 * Removes from the phone's call log the entry of the next incoming call: the PBX calling back,
 * which the user did not make.
 */
public class IncomingCallLogDeleter extends ContentObserver {

	private static IncomingCallLogDeleter sDeleter;

	private final long mSince;

	private IncomingCallLogDeleter() {
		super(new Handler(Looper.getMainLooper()));
		mSince = System.currentTimeMillis();
	}

	/**
	 * Watches the call log until an incoming call comes in, then deletes its entry; replaces a
	 * watch already running.
	 */
	public static synchronized void deleteNextIncomingCallLog() {
		cancel();
		sDeleter = new IncomingCallLogDeleter();
		ApplicationContext.get().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, sDeleter);
	}

	/** Stops watching; nothing is deleted any more. */
	public static synchronized void cancel() {
		if (sDeleter != null) {
			ApplicationContext.get().getContentResolver().unregisterContentObserver(sDeleter);
			sDeleter = null;
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		ContentResolver cr = ApplicationContext.get().getContentResolver();
		String where = CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ?";
		String[] args = new String[] { String.valueOf(CallLog.Calls.INCOMING_TYPE), String.valueOf(mSince) };
		Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID }, where, args, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				MmxLog.d("IncomingCallLogDeleter: deleting the callback's entry " + c.getLong(0));
				cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[] { c.getString(0) });
				synchronized (IncomingCallLogDeleter.class) {
					if (sDeleter == this) {
						cancel();
					}
				}
			}
		} finally {
			c.close();
		}
	}
}

/*
 * Sends one form-encoded POST notification to a configured server on a background thread and
 * retries on failure. The constructor formats the URL from the configured server domain and
 * serial, and the body from the serial, type, value and device id. It then sets up an HTTPEngine
 * with the observer. send starts the engine. The observer treats HTTP 200 or 201 with a body
 * starting "0" as success, and otherwise reruns the engine until three replies have been counted.
 */
package org.lansavel.menu;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

import fennofen.iphonenet.R;

public class ServerNotification {
    public static final String TYPE_APP_INSTALL = "1";
    public static final String TYPE_FIRST_LOGIN = "2";
    public static final String TYPE_APP_LICENSE_STATUS = "3";

    public static final String VALUE_LOCK = "1";
    public static final String VALUE_UNLOCK = "0";
    /**
     * VALUE_DEFAULT and VALUE_LOCK are the same string, so the server cannot tell them apart by
     * value.
     */
    public static final String VALUE_DEFAULT = "1";

    private static final int NOTIFICATION_ATTEMPTS = 3;
    private static final String SUCCESS_RESPONSE_CODE = "0";

    private HTTPEngine mHttpEngine;
    /**
     * Counts replies across retries and is never reset, so after three failures a later send gets
     * no retries.
     */
    private int mAttemptCount = 0;

    private Observer mHttpObserver = new Observer() {
        public void update(final Observable observable, final Object data) {
            mAttemptCount++;
            final ResponseBean response = (ResponseBean) data;
            MmxLog.d("ServerNotification: mHttpObserver: update: attempt " + mAttemptCount
                + " response " + response);
            boolean success = false;

            // Expected response code is 200 or 201
            final int code = Integer.valueOf(response.getCode());
            if ((code == 200) || (code == 201)) {
                // Body of response message expected to start with '0' on success.
                // For check we look at the beginning of message since it can
                // contain some descriptions.
                final String message = response.getMessage();

                if ((message != null) && (message.startsWith(SUCCESS_RESPONSE_CODE))) {
                    // Successfully sent
                    success = true;
                    MmxLog.d("ServerNotification: mHttpObserver: update: success");
                }
            }

            if (true != success) {
                MmxLog.w("ServerNotification: mHttpObserver: update: failure");
                if (mAttemptCount < NOTIFICATION_ATTEMPTS) {
                    // Retries call run directly, so they execute on whatever thread delivered this
                    // reply rather than on a new one. For example, failures on replies 1 and 2
                    // rerun the engine, and reply 3 stops.
                    mHttpEngine.run();
                } else {
                    MmxLog.e("ServerNotification: mHttpObserver: update: exhausted attempts, couldn't send notification");
                }
            }
        }
    };

    public ServerNotification(final String type, final String value) {
        MmxLog.d("ServerNotification: ServerNotification: type " + type + " value " + value);
        final String rawUrl = ApplicationContext.get().getString(R.string.server_notification_url);
        final ConfigInterface config = ConfigInterface.getInstance();
        final String serverDomain = config.getServerDomain();
        final String dlid = config.getSerial();
        final String finalUrl = String.format(rawUrl, serverDomain, dlid);
        MmxLog.d("ServerNotification: ServerNotification: finalUrl = " + finalUrl);

        final TelephonyManager tm = (TelephonyManager) ApplicationContext
            .get().getSystemService(Context.TELEPHONY_SERVICE);
        final String deviceId = tm.getDeviceId();
        final String rawPostData = ApplicationContext.get().getString(
            R.string.server_notification_post_data);
        // The placeholders in the post-data string are filled in this order: serial, type, value,
        // device id.
        final String finalPostData = String.format(rawPostData, dlid, type, value, deviceId);
        MmxLog.d("ServerNotification: ServerNotification: finalPostData = " + finalPostData);

        mHttpEngine = new HTTPEngine();
        mHttpEngine.addObserver(mHttpObserver);
        mHttpEngine.setMethod("POST");
        mHttpEngine.setContentType("application/x-www-form-urlencoded");
        mHttpEngine.setUrl(finalUrl);
        mHttpEngine.setPostData(finalPostData);
    }

    public void send() {
        MmxLog.d("ServerNotification: send: ");
        // Each call starts a new thread on the same engine and shares the attempt counter.
        new Thread(mHttpEngine, "ServerNotification").start();
    }
}

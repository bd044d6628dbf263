/*
 * Builds a form-encoded issue report and posts it, leaving validation, progress UI, version lookup
 * and result handling to a subclass. prepareLogs fills mLog with matching log lines.
 * submitIssueReport then checks fields, assembles mPostStr from config values, description,
 * version, device info and the log, and starts a thread that calls getHttpContent, which in
 * LogReader sends mPostStr through sendInfo.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.lansavel.db.ConfigInterface;
import org.lansavel.util.MmxLog;

public abstract class LogReaderBase extends Activity {
    private String mUrl = "https://reports.example";

    private String mDesc;

    /**
     * Filtered log text; null until prepareLogs has started reading, and submitIssueReport reads
     * it.
     */
    private StringBuilder mLog;

    /**
     * Full request body, built on the UI thread and read by the posting thread started afterwards.
     */
    protected String mPostStr;

    /**
     * These ids go to showDialog and are mapped to dialogs in the subclass's onCreateDialog.
     */
    protected static final int FIELD_ERROR = -7;

    protected static final int GENERAL_ERROR = -4;

    protected static final int ISSUE_REPORTED = -6;

    protected static final int CONNECTION_TIMEOUT = -5;
    
    protected final static int PROGRESS_DIALOG_ID = -2;
    
    /**
     * Milliseconds; passed only to showProgressDialog, and sendInfo sets no timeout on the
     * connection.
     */
    protected final static int HTTP_TIMEOUT = 60000;

    public void prepareLogs(String aDesc) {
        Process process;
        try {
            // -d dumps the current buffer and exits, so the loop ends; -v time adds a timestamp to
            // each line.
            process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process
                    .getInputStream()));
            mDesc = aDesc;
            mLog = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Only lines containing "Mmx" are kept, each ending in a newline.
                if (line.contains("Mmx")) {
                    mLog.append(line + "\n");
                }
            }
        }
        catch (IOException e) {
        }
    }

    public void setDesc(String aDesc) {
        mDesc = aDesc;
    }

    /**
     * Does nothing if verifyFields fails. A null view skips the progress dialog but still sends
     * the report.
     */
    public void submitIssueReport(View view) {
        if (verifyFields()) {
            ConfigInterface config = ConfigInterface.getInstance();
            String tmp;
            String mobileNumber;
            tmp = config.getLicensedTo();
            // A blank or null licensed-to value is sent as "Ukn".
            if ((tmp != null) && ((tmp.trim().length()) > 0))
                mobileNumber = "&MobileNumber=" + Uri.encode(tmp);
            else
                mobileNumber = "&MobileNumber=Ukn";
            String issueDesc = "&IssueDescription=";
            tmp = mDesc;
            // A blank description leaves the field empty.
            if ((tmp != null) && ((tmp.trim().length()) > 0)) {
                try {
                    tmp = URLEncoder.encode(tmp, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                issueDesc = issueDesc + tmp;
            }
            mPostStr = "email=" + issueDesc + mobileNumber + "&serDom=" + Uri.encode(config.getServerDomain());
            mPostStr = mPostStr + "&Version=" + Uri.encode(getVersion()) + "&Osfamily=Android";
            mPostStr = mPostStr + "&AppName=" + "Northwind";
            mPostStr = mPostStr + "&VersionDetails=" + Uri.encode(getDeviceInfo());
            tmp = config.getSerial();
            if ((tmp != null) && ((tmp.trim().length()) > 0))
                mPostStr = mPostStr + "&ID=" + Uri.encode(tmp);
            else
                mPostStr = mPostStr + "&ID=";
            mPostStr = mPostStr + "&GeneralLog=";
            boolean isSent = true;
            try {
                mPostStr = mPostStr + URLEncoder.encode(mLog.toString(), "UTF-8");
            }
            catch (Exception e1) {
                isSent = false;
            }
            // on failure fall back to the newer half, then the last quarter of the log
            if (!isSent) {
                // For a 1000-char log, the first retry sends chars 500 to 999 and the second sends
                // 750 to 999.
                int len = mLog.length();
                try {
                    mPostStr = mPostStr + URLEncoder.encode(mLog.substring(len / 2), "UTF-8");
                }
                catch (Exception e1) {
                    String s = mLog.substring(len * 3 / 4);
                    try {
                        s = URLEncoder.encode(s, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }                    
                    mPostStr = mPostStr + s;
                }
            }
            if (view != null) {
                showProgressDialog(HTTP_TIMEOUT);
            }
            // The post runs off the main thread because Android rejects network access there.
            new Thread("LoggerPost") {
                @Override
                public void run() {
                    MmxLog.d("submitButton Logs");
                    getHttpContent("Logs");
                }
            }.start();
        }
        return;
    }

    /**
     * The body is already percent-encoded and so pure ASCII, which keeps the Content-Length from
     * getBytes equal to what writeBytes sends. Connection failures surface as IOException to the
     * caller.
     */
    protected int sendInfo(String POSTData) throws IOException {

        MmxLog.d("sendInfo 1");

        URL url = new URL(mUrl);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", Integer.toString(POSTData.getBytes().length));
        conn.setDoInput(true);
        conn.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.writeBytes(POSTData);

        wr.flush();
        wr.close();
        // Blocks until the server answers.
        int respcode = conn.getResponseCode();

        MmxLog.d("sendInfo 2: " + respcode);

        return respcode;
    }

    protected abstract void getHttpContent(String body);

    protected abstract boolean verifyFields();

    private String getDeviceInfo() {
        // A model "SM-X" on release 13 gives "sm-x, 13".
        String devInfo = Build.MODEL.toLowerCase();
        devInfo += ", ";
        devInfo += Build.VERSION.RELEASE;
        return devInfo;
    }

    protected abstract void showProgressDialog(int timeout);
    
    protected abstract String getVersion();
}

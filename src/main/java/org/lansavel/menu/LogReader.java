/*
 * Collects a user's issue description and sends it, with the log captured when the screen opens,
 * as an HTTP report, then shows the outcome in an alert. The base class's submitIssueReport calls
 * verifyFields, then showProgressDialog, then getHttpContent on a worker thread, which posts the
 * body and reports the result through showUIDialog. The progress dialog is removed by whichever
 * comes first, the request finishing or the timeout runnable, and progressDialogShown keeps the
 * dismiss from happening twice. mFinish is shared by the dialog callbacks and decides whether
 * pressing OK on an alert closes the activity.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;

import java.net.HttpURLConnection;

import org.lansavel.util.MmxLog;

import fennofen.iphonenet.R;

public class LogReader extends LogReaderBase {

    /**
     * Text field whose content is checked in verifyFields and becomes the report's description.
     */
    private EditText mDescr;

    /**
     * Created on the UI thread in onCreate, so the delayed auto-dismiss of the progress dialog
     * runs there.
     */
    protected Handler mUiHandler;

    /**
     * True while the progress dialog is up; cleared before dismissing so the timeout runnable and
     * dismissProgressDialog dismiss it at most once between them.
     */
    protected boolean progressDialogShown = false;

    /**
     * Whether OK on an alert finishes the activity; the field-error path clears it and every OK
     * click sets it back to true.
     */
    protected boolean mFinish = true;

    /**
     * Posted with the progress timeout; does nothing if the request already finished and cleared
     * the flag.
     */
    protected Runnable mProgressDialogFinishRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialogShown) {
                progressDialogShown = false;
                dismissDialog(PROGRESS_DIALOG_ID);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logger);
        mDescr = (EditText) findViewById(R.id.issueDsecView);
        mUiHandler = new Handler();
        createProgressDialog();
        // Snapshots the log now with an empty description; the typed description arrives later
        // through setDesc in verifyFields, and log lines written after this point are not sent.
        prepareLogs("");
    }

    @Override
    protected boolean verifyFields() {
        boolean findingRes = true;
        String tmp = mDescr.getText().toString();
        if ((tmp != null) && ((tmp.trim().length()) > 0)) {
            setDesc(tmp);
            findingRes = true;
        }
        else {
            findingRes = false;
            showDialog(FIELD_ERROR);
        }
        return findingRes;
    }

    @Override
    protected void getHttpContent(String body) {
        int status = 0;
        try {
            if (body.equals("Logs")) {
                MmxLog.d("getHttpContent 1");
                status = sendInfo(mPostStr);
                switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    showUIDialog(ISSUE_REPORTED);
                    break;
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    showUIDialog(CONNECTION_TIMEOUT);
                    break;
                default:
                    MmxLog.d("LogReader: getHttpContent: error:" + status);
                    showUIDialog(GENERAL_ERROR);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            MmxLog.d("LogReader: getHttpContent error:" + ex.getMessage());
            showUIDialog(GENERAL_ERROR);
        }
        finally {
            // Runs for every outcome, including a body other than "Logs", so the progress dialog
            // never outlives the request.
            dismissProgressDialog();
        }
    }

    protected void dismissProgressDialog() {
        if (progressDialogShown) {
            progressDialogShown = false;
            try {
                dismissDialog(PROGRESS_DIALOG_ID);
            }
            catch (Exception e) {
            }
        }
        // Cancels the pending timeout runnable so it cannot fire after the request has already
        // finished.
        mUiHandler.removeCallbacks(mProgressDialogFinishRunnable);
    }

    protected void showUIDialog(final int id) {
        // Posts to the UI thread because dialogs cannot be shown from the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(id);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case PROGRESS_DIALOG_ID:
            return createProgressDialog();
        case GENERAL_ERROR:
            return createAlertDialog(id, R.string.error, R.string.logger_failed_general_error);
        case CONNECTION_TIMEOUT:
            return createAlertDialog(id, R.string.error,
                    R.string.logger_failed_no_connection);
        case ISSUE_REPORTED:
            return createAlertDialog((CONNECTION_TIMEOUT), R.string.app_name,
                    R.string.logger_issue_reported);
        case FIELD_ERROR:
            mFinish = false;
            return createAlertDialog(id, R.string.app_name,
                    R.string.logger_must_enter_description);
        }
        return createAlertDialog(id, R.string.error, R.string.logger_failed_general_error);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case FIELD_ERROR:
            // Cached dialogs skip onCreateDialog when shown again, so clearing the flag here as
            // well keeps the second and later field errors from closing the screen.
            mFinish = false;
        }
        super.onPrepareDialog(id, dialog);
    }

    protected AlertDialog createAlertDialog(int dialogId, int title, int message) {
        return createAlertDialog(dialogId, getString(title), getString(message));
    }

    /**
     * Not cancelable, so OK is the only way out. OK finishes the activity unless mFinish was
     * cleared, then restores the flag for the next alert.
     */
    protected AlertDialog createAlertDialog(int dialogId, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(false);
        builder.setPositiveButton(org.lansavel.voip.R.string.ok,
                new DialogInterface.OnClickListener() {
                    /** {@inheritDoc} */
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mFinish)
                            finish();
                        mFinish = true;
                    }
                });
        return builder.create();
    }

    @Override
    protected void showProgressDialog(int timeout) {
        showDialog(PROGRESS_DIALOG_ID);
        progressDialogShown = true;
        // The timeout is in milliseconds; zero or a negative value leaves the dialog up until
        // dismissProgressDialog.
        if (timeout > 0) {
            mUiHandler.postDelayed(mProgressDialogFinishRunnable, timeout);
        }
    }

    protected Dialog createProgressDialog() {
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getString(org.lansavel.voip.R.string.please_wait));
        // Back cannot remove it; only the dismiss paths above can.
        dlg.setCancelable(false);
        return dlg;
    }

    @Override
    protected String getVersion() {
        // Stays "Ukn" if the package lookup throws NameNotFoundException.
        String pkgVer = "Ukn";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            pkgVer = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pkgVer;
    }
}

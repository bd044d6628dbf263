/*
 * Starts a callback thread for the converted number, registers it with the HttpCallManager
 * singleton, and can later cancel its timer with a completed code.
 */
package org.lansavel.menu;

import android.content.Context;

import org.lansavel.db.Consts;
import org.lansavel.phoneListener.Callable;
import org.lansavel.phoneListener.HttpCallManager;
import org.lansavel.util.MmxLog;

public class MMXCaller extends Callable {
    /**
     * Holds only the most recent thread; null until the first httpCall.
     */
    HttpCallbackThrd mHttpCBThrd = null;

    @Override
    public void httpCall(Context context, String convertedNum, String dialedNumber,
            int callDiversionMode) {
        mHttpCBThrd = new HttpCallbackThrd(convertedNum);
        mHttpCBThrd.start();
        HttpCallManager.getInstance().setHttpThread(mHttpCBThrd);
    }

    @Override
    public void cancelHTTPAction() {
        MmxLog.d("MMXCaller: cancelAction: HttpCallbackThrd");
        if (mHttpCBThrd != null){
            try {
                // Any exception from cancelling is logged and swallowed.
                mHttpCBThrd.cancelTimer(Consts.HTTP_CB_ACTION_COMPLETED);
            }
            catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
}

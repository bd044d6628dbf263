package org.lansavel.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import org.lansavel.db.ConfigInterface;
import org.lansavel.menu.activation.ManualSignIn;
import org.lansavel.phoneListener.Caller;

import fennofen.iphonenet.R;

/**
 * Class is used to show splash screen for 2 seconds on start up.
 */
public class SplashScreen extends Activity {
    /**
     * Customer number read from configuration.
     */
    private String customerNumber;

    /** Object to access configuration parameters. */
    private ConfigInterface config;

    /**
     * Amount of time after which splash screen will be removed.
     */
    private static final long SPLASHTIME = 2 * 1000;
    private static final int STOPSPLASH = 0;

    /**
     * Get the configured customer number.
     * 
     * @return customer number, or -1 if not set
     */
    private int getCustomerNumber() {
        int ret = -1;

        customerNumber = ConfigInterface.getInstance().getCustomerNumber();

        if (customerNumber != null) {
            // A non-numeric stored value makes parseInt throw. A stored negative number behaves
            // like an unset one.
            ret = Integer.parseInt(customerNumber);
            }

        return ret;
    }

    /**
     * Method to create message to delete splash screen after some time.
     */
    private void removeSplash() {
        final Message msg = new Message();
        msg.what = SplashScreen.STOPSPLASH;
        // The switch to the next screen happens after 2000 ms.
        splashHandler.sendMessageDelayed(msg, SPLASHTIME);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // Sets the exclude-from-recents bit in the shared Caller flags; a second onCreate keeps it.
        Caller.FLAG_ACTIVITY_NEW |= Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        setContentView(R.layout.splash);

        removeSplash();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // A splash destroyed early (rotation) drops its message; the new one sends its own.
        splashHandler.removeMessages(STOPSPLASH);
        super.onDestroy();
    }

    /**
     * Handler for STOPSPLASH events from removeSplash method.
     */
    private Handler splashHandler = new Handler() {
        /** {@inheritDoc} */
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case STOPSPLASH:
                Intent intent;
                // A number of 0 or above opens the main menu; otherwise manual sign-in opens.
                if (getCustomerNumber() > -1) {
                    intent = new Intent(SplashScreen.this, MainMenu.class);
                } else {
                    intent = new Intent(SplashScreen.this, ManualSignIn.class);
                }
                startActivity(intent);

                // Falls through to default, which only breaks.
                SplashScreen.this.finish();
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returns true for every key, so back cannot leave the splash before the delayed message
        // fires.
        return true;
    }
}

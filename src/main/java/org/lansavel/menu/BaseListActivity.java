/*
 * Gives server-sync list screens a shared way to send requests to the Broadsoft manager and to
 * react to its replies. Both request paths open the connection splash first, build a
 * BroadsoftConfiguration from ConfigInterface, and pass this activity as the observer. update then
 * turns each BsMessage into a toast, a finish or an error dialog on the UI thread, and closes the
 * splash on success or error. The options menu adds a Cancel item, and onOptionsItemSelected also
 * handles the GET_SEVER_SETTINGS id, which is not added here.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.BackgroundToast;

import fennofen.iphonenet.R;

public class BaseListActivity extends ListActivity implements Observer {


    /**
     * Dialog ids passed to showDialog and resolved by onCreateDialog; each must differ from the
     * others.
     */
    protected static final int SYNC_FAILED = 2050;
    protected static final int CONNECTION_FAILED_DIALOG = 2060;
    public static final int WRONG_CREDENTIALS_DIALOG = 2061;
    protected static final int ACCOUNT_DISABLED_DIALOG = 2062;

    /**
     * Menu item ids checked in onOptionsItemSelected.
     */
    public static final int GET_SEVER_SETTINGS = 10000;
    public static final int CANCEL = 10001;

    /**
     * May be called off the UI thread, so all work is posted with runOnUiThread because toasts,
     * dialogs and finish() touch the UI; data that is not a BsMessage throws ClassCastException.
     */
    public void update(Observable observable, final Object data) {
        runOnUiThread(new Runnable() {
            public void run() {
                BsMessage message = (BsMessage) data;

                // Only these two types close the splash; any other message type leaves it showing.
                if (message.getMessageType() == BsMessage.MessageType.ERROR ||
                        message.getMessageType() == BsMessage.MessageType.SUCCESS) {
                    ConnectionSplashManager.getInstance().notifySplash();
                }


                // A PBX_GET success only shows a toast, while a PBX_MODIFY success also returns
                // RESULT_OK and closes this screen.
                if (message.getMessageType() == BsMessage.MessageType.SUCCESS) {

                    if (message.getServiceType() == BsMessage.ServiceType.PBX_GET) {

                        BackgroundToast.showText(ApplicationContext.get(), getString(R.string.sync_successful),
                                Toast.LENGTH_SHORT);
                    } else if (message.getServiceType() == BsMessage.ServiceType.PBX_MODIFY) {

                        BackgroundToast.showText(ApplicationContext.get(), getString(R.string.sync_successful),
                                Toast.LENGTH_SHORT);

                        setResult(RESULT_OK);
                        finish();
                    }
                } else if (message.getMessageType() == BsMessage.MessageType.ERROR) {

                    // The error text is checked in order: exact "IO" gives a toast, exact "Error
                    // 4962" the credentials dialog, any text containing "Error 5202" (e.g. "Error
                    // 5202: x") the account dialog, and anything else the sync-failed dialog.
                    if (message.getError().getError().equals("IO")) {

                        BackgroundToast.showText(ApplicationContext.get(), getString(R.string.no_connection_error),
                                Toast.LENGTH_SHORT);
                    } else if (message.getError().getError().equals("Error 4962")) {
                        showDialog(WRONG_CREDENTIALS_DIALOG);
                    } else if (message.getError().getError().indexOf("Error 5202") > -1) {
                        showDialog(ACCOUNT_DISABLED_DIALOG);
                    } else {
                        showDialog(SYNC_FAILED);
                    }
                }
            }
        });
    }

    /**
     * Keeps the result of super and adds Cancel in group 0 with order 0.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, CANCEL, 0, org.lansavel.voip.R.string.cancel);
        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {


            // Runs the cancel() hook before finishing, so overriding subclasses act while the
            // activity is still open.
            case CANCEL:
                cancel();
                finish();
                result = true;
                break;
            case GET_SEVER_SETTINGS:
                // While a request is running, a toast is shown and no second request starts; the
                // item still counts as handled.
                if (BroadsoftManager.getManager().isExecuting()) {
                    Toast.makeText(this, R.string.sync_pthread_already_running, Toast.LENGTH_LONG).show();
                } else {
                    splash();

                    ConfigInterface config = ConfigInterface.getInstance();

                    // The port is parsed with Integer.parseInt, so a non-numeric port setting
                    // throws NumberFormatException here.
                    BroadsoftConfiguration broadsoftConfiguration =
                            new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(),
                                    config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));

                    // Requests every PBX service except PHONE_DIRECTORY_GET_LIST.
                    EnumSet<PbxGetListener.PbxService> services = EnumSet.allOf(PbxGetListener.PbxService.class);
                    services.remove(PbxGetListener.PbxService.PHONE_DIRECTORY_GET_LIST);

                    // Passing this as the observer routes the reply to update().
                    BroadsoftManager.getManager().getPbx(ApplicationContext.get(),
                            broadsoftConfiguration,
                            services,
                            this);

                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Called when the Cancel options menu item is clicked; subclasses may override it to add
     * specific behaviour.
     */
    protected void cancel() {
        // Do nothing, but present in case a class wants to override this.
    }

    /**
     * Shows the connection splash and sends a modify request with the given settings to the server.
     *
     * @param request a ModifyRequest object
     */
    protected void sync(ModifyRequest request) {

        // Opens the splash directly, the same screen splash() opens.
        Intent intent = new Intent(this, ConnectionSplash.class);
        startActivity(intent);

        ConfigInterface config = ConfigInterface.getInstance();

        BroadsoftConfiguration broadsoftConfiguration =
                new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(),
                        config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));

        // A successful modify reply makes update() set RESULT_OK and finish this activity.
        BroadsoftManager.getManager().modifyPbx(this,
                broadsoftConfiguration, request,
                this);
    }

    /**
     * Builds a notice dialog whose OK button dismisses it by the same id, so showDialog can show
     * the cached dialog again later.
     */
    private Dialog createDialog(final int id, int resourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(resourceId);
        builder.setPositiveButton(org.lansavel.voip.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(id);
            }
        });
        return builder.create();
    }

    /**
     * Same as the two-argument form, but with a given title in place of the notice title.
     */
    private Dialog createDialog(final int id, int resourceId, int titleId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(resourceId);
        builder.setPositiveButton(org.lansavel.voip.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(id);
            }
        });
        return builder.create();
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SYNC_FAILED:
                dialog = createDialog(id, R.string.sync_failed);
                break;
            case CONNECTION_FAILED_DIALOG:
                dialog = createDialog(id, R.string.no_connection_error);
                break;
            case WRONG_CREDENTIALS_DIALOG:
                dialog = createDialog(id, R.string.wrong_credentials_error, R.string.login_failed);
                break;
            case ACCOUNT_DISABLED_DIALOG:
                dialog = createDialog(id, R.string.account_disabled, R.string.error_title);
                break;
            default:
                // Ids not listed here go to the framework default.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Starts the given activity class from this context with no extras.
     */
    protected void start(Class activityClass) {
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
    }

    protected void splash() {
        start(ConnectionSplash.class);
    }

}

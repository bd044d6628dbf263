/*
 * Shows the on/off state of four PBX call services (remote office, do not disturb, call forward
 * always and simultaneous ring), read from PbxSettings, and opens a separate settings screen for
 * each when its row is tapped. The labels are read again in onResume, so changes made on those
 * screens show when the user comes back. A menu item fetches the server settings again through
 * BroadsoftManager, passing this activity along, and update turns an error message into the
 * SYNC_FAILED dialog.
 */
package org.lansavel.menu;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.Observable;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.client.PbxGetListener.PbxService;
import org.lansavel.util.ApplicationContext;

import fennofen.iphonenet.R;

public class PBXSetting extends UIStatus {
    private TextView blockCallerIdStateTextView;

    private TextView remoteOfficeStatusTextView;

    private TextView doNotDisturbStateTextView;

    private TextView callForwardAlwaysStateTextView;

    private TextView simultaneousRingStateTextView;

    @Override
    protected int getLayout() {
        return R.layout.pbx_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        remoteOfficeStatusTextView = (TextView) findViewById(R.id.RemoteOfficeState);
        remoteOfficeStatusTextView.setText(PbxSettings.getRemoteOffice().isActive() ? this.getString(R.string.on) : this.getString(R.string.off));
        doNotDisturbStateTextView = (TextView) findViewById(R.id.DoNotDisturbState);
        callForwardAlwaysStateTextView = (TextView) findViewById(R.id.CallForwardAlwaysState);
        simultaneousRingStateTextView = (TextView) findViewById(R.id.SimultaneousRingState);
        // Each row starts its own settings activity, and onResume refreshes the matching label
        // when that activity returns.
        setOnClick(R.id.RemoteOffice, RemoteOfficeSettings.class);
        setOnClick(R.id.DoNotDisturb, DoNotDisturb.class);
        setOnClick(R.id.CallForwardAlways, CallForwardAlways.class);
        setOnClick(R.id.SimultaneousRing, SimultaneousRinging.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        doNotDisturbStateTextView.setText(getOnOff(PbxSettings.getDoNotDisturb().isActive()));
        callForwardAlwaysStateTextView.setText(getOnOff(PbxSettings.getCallForwardingAlways().isActive()));
        simultaneousRingStateTextView.setText(getOnOff(PbxSettings.getSimultaneousRingPersonal().isActive()));
        remoteOfficeStatusTextView.setText(PbxSettings.getRemoteOffice().isActive() ? this.getString(R.string.on) : this.getString(R.string.off));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0x802 is matched again in onOptionsItemSelected, so the two values must stay
        // equal.
        menu.add(Menu.NONE, 0x802, 0, R.string.getServerSettings);//reload all or refresh
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case 0x802:
            // The splash is started before the request, so it is on screen while the fetch is
            // pending.
            start(ConnectionSplash.class);
            // User, password and server come from the inherited config. The port is kept as a
            // string, so Integer.parseInt throws NumberFormatException if it is not a decimal
            // number.
            BroadsoftConfiguration config = new BroadsoftConfiguration(this.config.getCallControlUser(), this.config.getCallControlPwd(), this.config.getCallControlServer(),
                    Integer.parseInt(this.config.getCallControlPort()));
            // Requests every PbxService except the three removed below, so this refresh does not
            // fetch those three.
            EnumSet<PbxService> all = EnumSet.allOf(PbxService.class);
            all.remove(PbxService.PHONE_DIRECTORY_GET_LIST);
            all.remove(PbxService.THIRD_PARTY_VOICE_MAIL_SUPPORT);
            all.remove(PbxService.CALLING_LINE_ID_DELIVERY_BLOCKING);
            BroadsoftManager.getManager().getPbx(ApplicationContext.get(), config, all, this);
            handled = true;
            break;
        default:
            handled = false;
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    public void update(Observable observable, final Object data) {
        super.update(observable, data);
        // update can arrive on a thread other than the main one, so the dialog is posted with
        // runOnUiThread. This is also why data is final, since the Runnable captures it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // data is cast to BsMessage without a check, so any other type throws
                // ClassCastException on the UI thread. Only ERROR messages lead to an action here.
                if (((BsMessage)data).getMessageType() == BsMessage.MessageType.ERROR) {
                    showDialog(SYNC_FAILED);
                }
            }
        });
    }
}

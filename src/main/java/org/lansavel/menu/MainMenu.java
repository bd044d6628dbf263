/*
 * Drives the main screen. It shows the current business mode and links the screen's rows to their
 * activities. On creation it loads the stored remote office state from the local database. In main
 * mode it then asks BroadsoftManager for PBX settings, and also for the corporate directories when
 * no directory sync has happened yet or the last one is at least Utils.MONTH old. The manager
 * reports back through update, which on a successful PBX fetch may stamp the directory sync time
 * and merges the active remote office number into the stored RO list. The mode picker writes
 * ruleset, prompt mode and main mode into both StorageHandler and config, and getBussinessMode
 * reads them back from config, so the two mappings must stay in step.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Observable;
import java.util.Vector;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.chatty.MainActivity;
import org.lansavel.db.Contact;
import org.lansavel.db.MMXDbAdapter;
import org.lansavel.db.NodeStr;
import org.lansavel.db.StorageHandler;
import org.lansavel.menu.activation.ActivationBase;
import org.lansavel.menu.activation.ManualSignIn;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.lansavel.util.Utils;
import org.lansavel.voip.ConfigInterface;
import org.lansavel.voip.Receiver;

import fennofen.iphonenet.R;

public class MainMenu extends UIStatus {

    /**
     * Options-menu item ids. onOptionsItemSelected tells items apart only by these values, so a
     * new id must differ from them and from the inherited MENU_GET_SEVER_SETTINGS.
     */
    private static final int MENU_HELP = 6;
    private static final int MENU_ACOUNT = 4;
    private static final int MENU_ABOUT = 7;
    private static final int VOICE_MAIL = 8;
    private static final int MENU_ACTIVATION = 10;
    private static final int MENU_LOGGER = 11;
    /**
     * Dialog ids for showDialog and onCreateDialog, separate from the menu ids above. The mode
     * picker uses the view id R.id.ApplicationModeState as its dialog id instead.
     */
    private static final int ACTIVATION_SUCCESSFULL = 1;
    private static final int VOIP_NOT_REGISTERED_DIALOG = 2;
    private static final int NO_VM_CONFIGURED = 3;
    private static final int ABOUT_DIALOG = 0;
    /**
     * Mode label, set in onCreate and set again each time the mode picker saves a choice.
     */
    private TextView applicationModeStatusTextView;
    private TextView remoteOfficeStatusTextView;
    public static final boolean market = false;
    public static final boolean release = false;

    @Override
    protected int getLayout() {
        return R.layout.main_screen;
    }

    /**
     * Maps config to an index into R.array.businessMode. Prompt mode is checked first and gives 2;
     * otherwise main mode off gives 3; otherwise ruleset 991 or 1 gives 0 and ruleset 2 gives 1.
     * Any other ruleset in main mode keeps the starting 0. Example: prompt off, main mode on,
     * ruleset 2 gives 1. The mode picker in onCreateDialog writes values that map back to the
     * chosen index.
     */
    private int getBussinessMode() {

        int bussinessModeIndex = 0;

        int GlobalRuleset = config.getGeneralGlbRuleSetOpt();

        boolean promptMode = config.isPromptModeOn();

        if (promptMode) {

            bussinessModeIndex = 2;
        } else {

            if (!config.getGeneralMainMode()) {

                bussinessModeIndex = 3;
            } else {
                if ((GlobalRuleset == 991) || (GlobalRuleset == 1)) {

                    /**
                     * RemoteOfficeMode
                     */

                    bussinessModeIndex = 0;
                } else if (GlobalRuleset == 2) {

                    /**
                     * WorkingRemotelyMode
                     */
                    bussinessModeIndex = 1;
                }
            }

        }

        return bussinessModeIndex;

    }

    /**
     * Copies the first row of the roSettings table into PbxSettings. The active flag is cleared
     * first, so a null cursor or an empty table leaves remote office inactive. A status of exactly
     * "1" switches it on, and the number is copied whatever the status is.
     */
    private void getOCISettingsFromDb() {
        PbxSettings.getRemoteOffice().setActive(false);
        MMXDbAdapter mmxDB = new MMXDbAdapter();
        mmxDB.open();
        Cursor c = mmxDB.fetchAllRows("roSettings",
                new String[]{"roStatus", "number"});

        int columnStatusIndex;
        int columnNumberIndex;
        if (c != null) {
            String[] columns = c.getColumnNames();
            // Positions 0 and 1 of the cursor's own column list are taken as the status and number
            // columns.
            columnStatusIndex = c.getColumnIndex(columns[0]);
            columnNumberIndex = c.getColumnIndex(columns[1]);

            int numOfRows = c.getCount();

            if (numOfRows > 0) {

                // Moves onto the first row before reading; only that row is read.
                if (c.isBeforeFirst()) {

                    c.moveToFirst();
                }

                String status = c.getString(columnStatusIndex);

                if (status != null && status.equals("1")) {

                    PbxSettings.getRemoteOffice().setActive(true);
                }

                PbxSettings.getRemoteOffice().setRemoteOfficePhoneNumber(
                        c.getString(columnNumberIndex));
            }

            c.deactivate();
            c.close();
        }

        mmxDB.close();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmxLog.d("MobileOffice: onCreate");

        // The label uses the same index that the mode picker preselects.
        applicationModeStatusTextView = (TextView) findViewById(R.id.ApplicationModeState);
        applicationModeStatusTextView.setText(getResources().getStringArray(
                R.array.businessMode)[getBussinessMode()]);

        // R.id.ApplicationModeState is also the dialog id that onCreateDialog builds the mode
        // picker for.
        setDialogOnClick(R.id.ApplicationMode, R.id.ApplicationModeState,
                R.string.business_mode);

        setOnClick(R.id.GroutDirectory, GroupDirectory.class);
        // Buddies and VoipSettings pass their view id as a third argument; processClick receives
        // it as the request code and starts them for a result.
        setOnClick(R.id.Buddies, MainActivity.class, R.id.Buddies);
        setOnClick(R.id.PBXSettings, PBXSetting.class);
        setOnClick(R.id.VoipSettings, VoipSettings.class, R.id.VoipSettings);

        // Fills PbxSettings from the database. update later reads the remote office number set
        // here when it merges the RO list.
        getOCISettingsFromDb();

        if (config.getGeneralMainMode()) {
            // main mode
            /**
             * Loading service settings in background from web service. The
             * corporate directories are only fetched when the last sync is
             * older than a month.
             */
            EnumSet<PbxGetListener.PbxService> services = EnumSet.copyOf(PbxGetListener.PbxService.PBX_AND_CORPORATE);
            // Only PBX settings are requested when a sync stamp s is greater than 0 and s +
            // Utils.MONTH is still after now. In that case isSynchGroupDirectory is cleared so
            // that update does not restamp the sync time. A stamp of 0 means no sync has happened
            // yet, so the full PBX_AND_CORPORATE set is kept.
            if ((AppState.getInstance().getDirectoriesSyncTime() > 0)
                    && ((AppState.getInstance().getDirectoriesSyncTime() + Utils.MONTH) > System
                    .currentTimeMillis())) {

                isSynchGroupDirectory = false;
                services = EnumSet.copyOf(PbxGetListener.PbxService.PBX_ONLY);
            }
            // Both of these services are left out of every request this screen sends.
            services
                    .remove(PbxGetListener.PbxService
                            .THIRD_PARTY_VOICE_MAIL_SUPPORT);
            services
                    .remove(PbxGetListener.PbxService.CALLING_LINE_ID_DELIVERY_BLOCKING);

            // Integer.parseInt throws NumberFormatException if the stored port is not a decimal
            // number, which ends onCreate at this point.
            BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(
                    config.getCallControlUser(), config.getCallControlPwd(),
                    config.getCallControlServer(), Integer.parseInt(config
                    .getCallControlPort()));

            // This activity is passed as the listener, so the result arrives in update.
            // setProgress(true) shows progress while the request runs.
            BroadsoftManager.getManager().getPbx(ApplicationContext.get(),
                    broadsoftConfiguration, services, this);
            setProgress(true);

        }

        // The success dialog appears only when the starting intent carries STARTED_FROM_ACTIVATION
        // set to true.
        Intent intent = getIntent();
        if (intent != null
                && intent.getBooleanExtra(ActivationBase.STARTED_FROM_ACTIVATION,
                false)) {
            showDialog(ACTIVATION_SUCCESSFULL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    void processClick(Class classInstance, int requestCode) {
        // Request codes are the view ids passed to setOnClick in onCreate. Buddies and
        // VoipSettings are started for a result; every other id goes to the superclass.
        switch (requestCode) {
            case R.id.Buddies:
            case R.id.VoipSettings: {

                Intent intent = new Intent(this, classInstance);
                startActivityForResult(intent, requestCode);
                break;
            }
            default:
                super.processClick(classInstance, requestCode);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The server refresh item has order 0 and comes first. All other items share order 1 and
        // appear in the order they are added.
        menu.add(0, MENU_GET_SEVER_SETTINGS, 0,
                R.string.getServerSettings);
        menu.add(0, MENU_ACOUNT, 1, R.string.ACOUNT);
        menu.add(0, MENU_ACTIVATION, 1, R.string.activation);
        menu.add(0, MENU_HELP, 1, R.string.HELP);
        menu.add(0, MENU_ABOUT, 1, R.string.ABOUT);
        menu.add(0, MENU_LOGGER, 1, R.string.REPORT);

        // A voice mail item is added only when the first support list entry has a non-blank name.
        // That entry's value is the number dialed when the item is chosen.
        Vector<NodeStr> sprtList = config.getGlobalSupportList();

        if (sprtList != null && !sprtList.isEmpty()) {

            NodeStr tmpNode = sprtList.elementAt(0);

            if (tmpNode != null) {

                String menuName = tmpNode.getName();

                if (menuName != null && menuName.trim().length() > 0) {
                    menu.add(0, VOICE_MAIL, 1, menuName);
                }

            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case MENU_ACOUNT:

                // Account is started for a result with MENU_ACOUNT as the request code; help is
                // started without one.
                Intent accountIntent = new Intent(this, Account.class);
                startActivityForResult(accountIntent, MENU_ACOUNT);

                return true;

            case MENU_HELP:

                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);

                return true;

            // A manual server refresh fetches PBX settings only and never the directories. While a
            // request is already running, SYNC_RUNNING is shown instead.
            case MENU_GET_SEVER_SETTINGS:

                if (!BroadsoftManager.getManager().isExecuting()) {
                    // The splash screen is started before the request. As in onCreate, the two
                    // services are dropped and isSynchGroupDirectory is cleared, so update leaves
                    // the directory sync time alone.
                    start(ConnectionSplash.class);
                    EnumSet<PbxGetListener.PbxService> services = EnumSet.copyOf(PbxGetListener.PbxService.PBX_ONLY);
                    isSynchGroupDirectory = false;
                    services
                            .remove(PbxGetListener.PbxService.THIRD_PARTY_VOICE_MAIL_SUPPORT);
                    services
                            .remove(PbxGetListener.PbxService.CALLING_LINE_ID_DELIVERY_BLOCKING);

                    BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(
                            config.getCallControlUser(),
                            config.getCallControlPwd(), config
                            .getCallControlServer(), Integer
                            .parseInt(config.getCallControlPort()));
                    BroadsoftManager.getManager().getPbx(ApplicationContext.get(),
                            broadsoftConfiguration, services, this);
                    setProgress(true);
                } else {
                    showDialog(SYNC_RUNNING);
                }

                return true;

            case MENU_ABOUT:

                showDialog(ABOUT_DIALOG);

                return true;

            case VOICE_MAIL:

                // Dialing voice mail needs a registered VoIP connection. Without one, a notice is
                // shown and nothing is dialed.
                if (!Receiver.isRegistered(this)) {

                    showDialog(VOIP_NOT_REGISTERED_DIALOG);
                    return true;
                }

                Vector<NodeStr> sprtList = config.getGlobalSupportList();

                // An empty or missing support list does nothing. An entry with a null or blank
                // number shows NO_VM_CONFIGURED instead of dialing.
                if (sprtList != null && !sprtList.isEmpty()) {

                    NodeStr tmpNode = sprtList.elementAt(0);

                    if (tmpNode != null && tmpNode.getValue() != null
                            && tmpNode.getValue().trim().length() > 0) {
                        String num = tmpNode.getValue();
                        Receiver.setLastDialedNumber(null);
                        Receiver.call(this, num);
                    } else {

                        showDialog(NO_VM_CONFIGURED);
                    }

                }

                return true;

            case MENU_ACTIVATION:

                Intent signInIntent = new Intent(this, ManualSignIn.class);
                startActivity(signInIntent);

                return true;

            case MENU_LOGGER:

                Intent reportIntent = new Intent();
                reportIntent.setClass(this, LogReader.class);
                startActivity(reportIntent);

                return true;
        }

        // Unhandled item ids return false so the platform processes them.
        return false;
    }

    /*
     * Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs are created once per id and reused on later showDialog calls. Every OK
        // button dismisses its dialog by that same id.
        switch (id) {
            case ABOUT_DIALOG:

                // The version name stays empty if the package lookup fails. Example: version 2.1,
                // customer number 12 and config version 5 give "2.1-12.5" under the first line.
                String pkgVer = "";

                try {

                    PackageInfo pinfo = getPackageManager().getPackageInfo(
                            getPackageName(), 0);
                    pkgVer = pinfo.versionName;

                } catch (PackageManager.NameNotFoundException e) {

                    e.printStackTrace();
                }
                CharSequence text = "Powered by MobileMax" + "\n\n" + pkgVer
                        + "-" + config.getCustomerNumber() + "."
                        + config.getConfigVersion();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ABOUT);
                builder.setMessage(text);
                builder.setPositiveButton(org.lansavel.voip.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dismissDialog(id);

                            }
                        });
                return builder.create();
            case ACTIVATION_SUCCESSFULL:

                AlertDialog.Builder activationSuccessfullDialog = new AlertDialog.Builder(
                        this);
                activationSuccessfullDialog
                        .setTitle(R.string.activation_success_title);
                activationSuccessfullDialog
                        .setMessage(R.string.activation_success_message);
                activationSuccessfullDialog.setPositiveButton(
                        org.lansavel.voip.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dismissDialog(id);

                            }
                        });
                return activationSuccessfullDialog.create();
            case VOIP_NOT_REGISTERED_DIALOG:

                AlertDialog.Builder voipNotRegisteredDialog = new AlertDialog.Builder(
                        this);
                voipNotRegisteredDialog.setTitle(R.string.notice);
                voipNotRegisteredDialog.setMessage(R.string.voip_unregistered);
                voipNotRegisteredDialog.setPositiveButton(
                        org.lansavel.voip.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dismissDialog(id);

                            }
                        });
                return voipNotRegisteredDialog.create();
            case NO_VM_CONFIGURED:

                AlertDialog.Builder vmNotConfiguredDialog = new AlertDialog.Builder(
                        this);
                vmNotConfiguredDialog.setTitle(R.string.error_title);
                vmNotConfiguredDialog.setMessage(R.string.vm_not_configured);
                vmNotConfiguredDialog.setPositiveButton(
                        org.lansavel.voip.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dismissDialog(id);

                            }
                        });
                return vmNotConfiguredDialog.create();

            // The mode picker, keyed by the view id given to setDialogOnClick. Because the dialog
            // is reused, getBussinessMode chooses the preselected item only when the dialog is
            // first built.
            case R.id.ApplicationModeState:

                AlertDialog.Builder modeBuilder = new AlertDialog.Builder(this);
                modeBuilder.setTitle(R.string.business_mode);

                final StorageHandler db = StorageHandler.getInstance();

                final String[] items = getResources().getStringArray(
                        R.array.businessMode);

                modeBuilder.setSingleChoiceItems(items, getBussinessMode(),
                        new DialogInterface.OnClickListener() {
                            // Turns the choice into three stored values. Choice 0 gives ruleset
                            // 991, 1 gives ruleset 2, 2 gives ruleset 1 with prompt mode on, and 3
                            // gives ruleset 1 with main mode off. Each maps back to its own index
                            // in getBussinessMode; for example, choice 3 has prompt off and main
                            // mode off, so it reads back as 3.
                            public void onClick(DialogInterface dialog, int item) {

                                String promptMode = "0";
                                String globalRuleset = "";
                                String mainMode = "1";
                                switch (item) {
                                    case 0:
                                        // RemoteOffice mode
                                        globalRuleset = "991";

                                        break;

                                    case 1:
                                        // WorkingRemotely mode
                                        globalRuleset = "2";

                                        break;

                                    case 2:
                                        // PromptMode
                                        globalRuleset = "1";

                                        promptMode = "1";

                                        break;
                                    case 3:
                                        // offline mode
                                        globalRuleset = "1";

                                        mainMode = "0";

                                        break;
                                }
                                // Presence follows main mode. Switching from main mode to offline
                                // unregisters if presence is registered, and leaving offline for
                                // any other choice registers with the call-control credentials.
                                // The test reads config before it is overwritten below.
                                if ((config.getGeneralMainMode())
                                        && (mainMode.equals("0"))
                                        && (BroadsoftManager.getManager().isRegisteredForPresence())) {
                                    // global handling
                                    BroadsoftManager.getManager()
                                            .unregisterFromPresence();
                                } else if ((!config.getGeneralMainMode())
                                        && (!mainMode.equals("0"))
                                        && (!BroadsoftManager.getManager().isRegisteredForPresence())) {
                                    // global handling

                                    BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(
                                            config.getCallControlUser(),
                                            config.getCallControlPwd(), config
                                            .getCallControlServer(),
                                            Integer.parseInt(config
                                                    .getCallControlPort()));
                                    BroadsoftManager.getManager()
                                            .registerForPresence(
                                                    ApplicationContext.get(),
                                                    broadsoftConfiguration);

                                }

                                // Each value goes to the database and to config. Config must be
                                // updated before getBussinessMode refreshes the label below, and
                                // closeDB comes after the last write.
                                db.updateField("RuleSetOption", globalRuleset);
                                config.setRuleSetOption(globalRuleset);

                                db.updateField("PromptMode", promptMode);
                                config.setPromptMode(promptMode);

                                db.updateField("mainMode", mainMode);
                                config.setGeneralMainMode(mainMode);

                                db.closeDB();

                                // VoIP state is refreshed only after the new mode is stored, so it
                                // works from the new settings.
                                Receiver.refreshVoipState(
                                        ConfigInterface.getInstance(),
                                        ApplicationContext.get());

                                applicationModeStatusTextView.setText(getResources().getStringArray(
                                        R.array.businessMode)[getBussinessMode()]);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(org.lansavel.voip.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        });

                return modeBuilder.create();
            default:

                return super.onCreateDialog(id);
        }
    }


    /**
     * Update is called from broadsoft manager remotely. Parsed content for Pbx
     * and corporate directories are stored in the data sent along with the
     * message.
     */
    @Override
    public void update(Observable observable, Object data) {

        super.update(observable, data);

        // update the UI if it is pbx get message and successful
        runOnUiThread(new Runnable() {
            public void run() {
                // data is cast to BsMessage, so any other object throws ClassCastException on the
                // UI thread. Only a successful PBX_GET is acted on. The sync time is stamped only
                // when isSynchGroupDirectory is still set, which the requests above clear when
                // directories are left out. The RO list is then reloaded, merged with the active
                // number and saved.
                BsMessage message = (BsMessage) data;
                if (message.getMessageType() == BsMessage.MessageType.SUCCESS
                        && message.getServiceType() == BsMessage.ServiceType.PBX_GET) {
                    if (isSynchGroupDirectory)
                        AppState.getInstance().setDirectoriesSyncTime(
                                System.currentTimeMillis());

                    MMXDbAdapter mmxDB = new MMXDbAdapter();
                    mmxDB.open();
                    addActiveNumberToROList(mmxDB.getROList());
                    mmxDB.close();
                }
            }
        });
    }

    /**
     * Makes the remote office number in PbxSettings the active entry of the RO list, then saves
     * the list. An entry matches when the stripped numbers are equal, or when both are longer than
     * six characters and their last six are equal. The first match is marked active and its own
     * number becomes the PbxSettings number. Example with stripped numbers 0015551234567 and
     * 5551234567: they differ, but both end in 234567, so the entry is chosen. With no match, the
     * first active entry is cleared and a new active contact with an empty name is appended.
     */
    private void addActiveNumberToROList(ArrayList<Contact> mRoList) {

        boolean foundInList = false;
        RemoteOffice remoteOffice = PbxSettings.getRemoteOffice();
        String activeRONumber = remoteOffice.remoteOfficePhoneNumber();
        // add and select the default RO settings

        if ((activeRONumber != null) && !(activeRONumber.equals(""))) {
            String striptNumber = Utils.stripNumber(activeRONumber);
            for (Contact c : mRoList) {
                String numberFromList = c.getNumber();
                numberFromList = Utils.stripNumber(numberFromList);

                if (striptNumber.equals(numberFromList)) {
                    // found in the list, set this as active and stop
                    foundInList = true;
                    c.setActive(true);

                    remoteOffice.setActive(c.isActive());
                    remoteOffice.setRemoteOfficePhoneNumber(c.getNumber());
                    break;
                } else {
                    // try for partial match on the last 6 digits
                    if (striptNumber.length() > 6 && numberFromList.length() > 6) {
                        // Both sides are cut to their last six characters, so the endsWith test
                        // amounts to comparing the two tails for equality.
                        numberFromList = numberFromList.substring(numberFromList
                                .length() - 6);
                        String striptNumberPartial = striptNumber
                                .substring(striptNumber.length() - 6);

                        if (striptNumberPartial.endsWith(numberFromList)) {
                            // found in the list, set this as active and stop
                            foundInList = true;
                            c.setActive(true);

                            remoteOffice.setActive(c.isActive());
                            remoteOffice.setRemoteOfficePhoneNumber(c
                                    .getNumber());
                            break;
                        }
                    }
                }
            }
            if (!foundInList) {
                // not found, Set the current number as active and add.
                for (Contact c : mRoList) {
                    if (c.isActive()) {// make the current one not active.
                        c.setActive(false);
                        break;
                    }
                }
                Contact newContact = new Contact("", activeRONumber, true);

                remoteOffice.setActive(newContact.isActive());
                remoteOffice.setRemoteOfficePhoneNumber(newContact.getNumber());
                mRoList.add(newContact);
            }

        }
        // The list is written back in every case, including when the active number is null or
        // empty and the list is unchanged.
        MMXDbAdapter mmxDB = new MMXDbAdapter();
        mmxDB.open();
        mmxDB.setROList(mRoList);
        mmxDB.close();
    }
}

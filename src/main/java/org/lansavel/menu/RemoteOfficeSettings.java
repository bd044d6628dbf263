/*
 * Edits a working copy of the remote office settings, meaning on or off plus the number, and a
 * list of candidate numbers kept in the local database. onCreate clones the stored settings, loads
 * the list and marks the active number in it. A single-choice dialog switches the state, and the
 * list screen returns a new list and active contact to onActivityResult. A back press with changes
 * sends the copy through sync. update then handles the server reply: a modify success commits the
 * copy, and any other success reloads the stored settings.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Observable;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.db.Contact;
import org.lansavel.db.MMXDbAdapter;
import org.lansavel.phoneListener.GeneralListType;
import org.lansavel.phoneListener.GeneralNameNumberList;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.Utils;

import fennofen.iphonenet.R;

/**
 * Class is used for remote office settings As well it allow to select white
 * list for activation.
 * 
 */
public class RemoteOfficeSettings extends UIStatus {
    /**
     * Working copy; onKeyDown compares it with PbxSettings.getRemoteOffice() to decide whether to
     * sync, and cancel replaces it with a fresh clone.
     */
    private RemoteOffice mRemoteOffice;

    private TextView remoteOfficeNumberStateTextView;
    private TextView remoteOfficeStateTextView;

    /**
     * Dialog id shown when back is pressed while the state is on and the number is empty.
     */
    private static final int NO_ACTIVE_RO_NUMBER = 0;
    /**
     * Request code for the number list screen; onActivityResult handles results only for this
     * code.
     */
    private static final int CURRENT_RO_NUMBER = 1;
    /**
     * Candidate numbers, each with an active flag. They are loaded in onCreate, sent to the list
     * screen, replaced by its result when changed and written back with setROList.
     */
    private ArrayList<Contact> mRoList;

    @Override
    protected int getLayout() {
        return R.layout.remote_office;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edit a clone; the stored settings serve as the undo version
        mRemoteOffice = PbxSettings.getRemoteOffice().clone();

        remoteOfficeStateTextView = (TextView) findViewById(R.id.RemoteOfficeState);
        remoteOfficeNumberStateTextView = (TextView) findViewById(R.id.RemoteOfficeNumberState);

        setDialogOnClick(R.id.RemoteOffice, R.id.RemoteOfficeState, R.string.REMOTE_OFFICE_STATUS);
        setOnClick(R.id.RemoteOfficeNumber, GeneralNameNumberList.class, CURRENT_RO_NUMBER);
        MMXDbAdapter mmxDB = new MMXDbAdapter();
        mmxDB.open();
        mRoList=mmxDB.getROList();
        // Runs after the list is loaded and before onResume, so the list already marks the working
        // copy's number as active, adding it if missing.
        addActiveNumberToROList();
        mmxDB.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        remoteOfficeStateTextView.setText(getOnOff(mRemoteOffice.isActive()));

        final String number = mRemoteOffice.remoteOfficePhoneNumber();
        // A missing number shows as empty text rather than leaving the previous text in place.
        if (number != null) {
            remoteOfficeNumberStateTextView.setText(number);
        }
        else
        {
        	remoteOfficeNumberStateTextView.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // don't add the same menu items as parent
        menu.add(Menu.NONE, MENU_GET_SEVER_SETTINGS, Menu.NONE, R.string.getServerSettings);
        // CANCEL has no case in onOptionsItemSelected and goes to the parent's handling.
        menu.add(Menu.NONE, CANCEL, Menu.NONE, org.lansavel.voip.R.string.cancel);

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_GET_SEVER_SETTINGS:
                start(ConnectionSplash.class);
                // A copy of PBX_ONLY, so these removals leave the shared set as it is.
                final EnumSet<PbxGetListener.PbxService> services=EnumSet.copyOf(PbxGetListener.PbxService.PBX_ONLY);
                services.remove(PbxGetListener.PbxService.THIRD_PARTY_VOICE_MAIL_SUPPORT);
                services.remove(PbxGetListener.PbxService.CALLING_LINE_ID_DELIVERY_BLOCKING);
                BroadsoftManager broadsoftManager=BroadsoftManager.getManager();
                // The stored port is parsed as an int, so a non-numeric port throws
                // NumberFormatException here.
                BroadsoftConfiguration broadsoftConfiguration=new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
                // Passes this activity as the listener, so the reply ends up in update.
                broadsoftManager.getPbx(ApplicationContext.get(), broadsoftConfiguration, services, this);
            break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        // Not cancelable, so only OK closes it and the user stays on the screen to set a number.
        case NO_ACTIVE_RO_NUMBER:
        	final AlertDialog.Builder builderRemoteOffice = new AlertDialog.Builder(this);
            builderRemoteOffice.setMessage(getString(R.string.NO_ACTIVE_RO_NUMBER))
            .setCancelable(false)
            .setPositiveButton(getString(org.lansavel.voip.R.string.ok),new DialogInterface.OnClickListener() {
               public void onClick(final DialogInterface dialog, final int id) {
            	   dialog.dismiss();
                }
            });
            dialog = builderRemoteOffice.create();
            break;	
        	
        	
            case R.id.RemoteOfficeState:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.REMOTE_OFFICE_STATUS);
                final String[] items = getResources().getStringArray(R.array.OnOffArray);
                // Index 0 stands for on and index 1 for off, matching setActive(item == 0) below;
                // the current state is preselected.
                builder.setSingleChoiceItems(items, !mRemoteOffice.isActive() ? 1 : 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int item) {
                                mRemoteOffice.setActive(item == 0);

                                remoteOfficeStateTextView.setText(getOnOff(mRemoteOffice.isActive()));
                                // With exactly one candidate, either choice also makes it the
                                // number; for example, a list holding only 5551234 sets the number
                                // to 5551234. With none or several candidates the number is left
                                // as is.
                                if(mRoList!=null && mRoList.size()==1) {
                                	mRemoteOffice.setRemoteOfficePhoneNumber(mRoList.get(0).getNumber());
                                }

                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    
    /**
     * While the manager is executing, the list screen is not opened and SYNC_RUNNING is shown
     * instead. The active contact's name comes from the entry whose number equals the current one
     * exactly, or is "" if none does.
     */
    void processClick(final Class classInstance, final int requestCode){
        if (!BroadsoftManager.getManager().isExecuting()) {
            final Intent intent = new Intent(this, classInstance);
        	// The whole candidate list goes to the list screen, which returns its edited version
        	// under the same key.
        	intent.putExtra("contacts", mRoList);
        	
        	String name = "";
        	// Look up the name of the active number
            for (int counter = 0; counter<mRoList.size();counter++) {
            	Contact c = mRoList.get(counter);
            	if (c.getNumber().equals(mRemoteOffice.remoteOfficePhoneNumber())) {
            		name = c.getName();
            		break;
            	}
            }
        	// The active contact is built from the working copy, so its flag shows the current
        	// on/off choice even before a sync.
        	intent.putExtra("activeRO", new Contact(name, 
        			mRemoteOffice.remoteOfficePhoneNumber(), mRemoteOffice.isActive()));
            intent.putExtra("title_id",R.string.MY_DEFAULT_NUMBERS);
            intent.putExtra("mode", GeneralListType.REMOTE_OFFICE);
            startActivityForResult(intent, requestCode);
        }else{
        	showDialog(SYNC_RUNNING);
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled list screen leaves both the list and the working copy untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CURRENT_RO_NUMBER:
                    final ArrayList<Contact> newList = (ArrayList<Contact>) data
                            .getSerializableExtra("contacts");
                    
                    final Contact newActiveRo = (Contact) data
                            .getSerializableExtra("activeRO");
                    
                    // Both start as empty strings, so a missing contact or number still compares
                    // with equals below.
                    String newActiveRoNum = "";
                    String initialActiveRoNum = "";
                    if (newActiveRo != null) {
                        newActiveRoNum = newActiveRo.getNumber();
                    }
                    if (mRemoteOffice.remoteOfficePhoneNumber() != null) {
                        initialActiveRoNum = mRemoteOffice.remoteOfficePhoneNumber();                
                    }

                    // Sets the number before the change check; when nothing changed, it ends with
                    // the same text it had, or "" in place of null.
                    if(newActiveRoNum != null) {
                        mRemoteOffice.setRemoteOfficePhoneNumber(newActiveRoNum);
                    }

                    boolean hasChanged=checkIfWhiteListChanged(newList);

                    // A change of the active number alone counts. For example, the same list with
                    // the active number moving from 100 to 200 still saves the list.
                    if(hasChanged || !initialActiveRoNum.equals(newActiveRoNum)) {
                        hasChanged = true;
                    }

                    if(hasChanged) {
                        mRoList=newList;

                        // When no active contact is returned, remote office turns off and the
                        // number is cleared.
                        if(newActiveRo == null) {
                            mRemoteOffice.setActive(false);
                            mRemoteOffice.setRemoteOfficePhoneNumber("");
                        } else {    
                            mRemoteOffice.setActive(newActiveRo.isActive());
                            mRemoteOffice.setRemoteOfficePhoneNumber(newActiveRo.getNumber());
                        }
                    // The list is written to the database only when something changed; the
                    // settings reach the server only on the next back press.
                    MMXDbAdapter mmxDB = new MMXDbAdapter();
                    mmxDB.open();
                    mmxDB.setROList(mRoList);
                    mmxDB.close();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns false only when both lists have the same size and every new entry is contained in
     * the old list by Contact.equals. Order is ignored, and duplicates also give false: old [A, B]
     * against new [A, A] returns false.
     */
    private boolean checkIfWhiteListChanged(final ArrayList<Contact> newList){
    	boolean changed=true;
    	
    	if(newList.size()==mRoList.size()){
        	Contact tmp;
            for (int i = 0; i < newList.size(); i++) {
            	tmp=newList.get(i);
            	if(mRoList.contains(tmp)==false){
            		return changed;
            	}
            }
        	
        	return false;
    	} else {
    		return changed;
    	}
    	
    }

    /**
     * Replaces the roSettings table with one row: status "1" and the number when on, or status "0"
     * and an empty number when off, whatever number the working copy holds.
     */
    private void updateOCISettingsDB() {

        final MMXDbAdapter mmxDB = new MMXDbAdapter();
        mmxDB.open();

        mmxDB.deletAllRows("roSettings");

        final ContentValues values = new ContentValues();
        
        if (mRemoteOffice.isActive()) {
            values.put("roStatus", "1");
            values.put("number", mRemoteOffice.remoteOfficePhoneNumber());
        } else {
            values.put("roStatus", "0");
            values.put("number", "");
        }
        
        mmxDB.createRow("roSettings", values);
        mmxDB.close();
    }

    /**
     * Method called during operation progress.
     * 
     * @param observable
     *            source of notification
     * @param data
     *            data passed to method
     */
    @Override
    public void update(final Observable observable, final Object data) {
        // data must be a BsMessage, or the cast throws; non-success messages get no handling here
        // beyond super.update. Success of PBX_MODIFY commits the clone to PbxSettings and the
        // roSettings table before finishing. Any other success, such as the server read from item
        // MENU_GET_SEVER_SETTINGS, drops local edits by recloning the stored settings and marks
        // their number in the list.
        super.update(observable, data);

        runOnUiThread(new Runnable() {
            public void run() {
                final BsMessage message = (BsMessage) data;
                if (message.getMessageType() == BsMessage.MessageType.SUCCESS) {
                    if (message.getServiceType() == BsMessage.ServiceType.PBX_MODIFY) {
                        PbxSettings.setRemoteOffice(mRemoteOffice);
                        updateOCISettingsDB();

                        setResult(RESULT_OK);
                        finish();
                        } else {
                            // Refresh the active number in the list and the stored settings, then
                            // reset to them
                        	setResult(RESULT_OK);
                        	final MMXDbAdapter mmxDB = new MMXDbAdapter();
                            mmxDB.open();
                            // Calls the overload that takes the list. It matches against the
                            // stored settings rather than the working copy, saves the list, and
                            // opens its own adapter separate from the one opened here.
                            addActiveNumberToROList(mRoList);
                            mmxDB.close();
                        	// Recloning after the list update makes the working copy match the
                        	// stored settings, and onResume then redraws both text views.
                        	cancel();
                            
                        	onResume(); 
                        }
                } 
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When input is not processed key back is always default
            // implementation
            if (mRemoteOffice.isActive()
                    && ((mRemoteOffice.remoteOfficePhoneNumber() == null) || (mRemoteOffice
                            .remoteOfficePhoneNumber().length() == 0))) {
            	// Turning on with no number is refused: the dialog shows and the screen stays
            	// open.
            	showDialog(NO_ACTIVE_RO_NUMBER);

            } 
            else if (!mRemoteOffice.equals(PbxSettings.getRemoteOffice())){
                // Changed settings are sent instead of closing; the screen finishes later in
                // update, on a modify success.
                sync(mRemoteOffice);    
            } else {
            	// Unchanged settings close the screen through the default back handling.
            	handled = super.onKeyDown(keyCode, event);
            }
            
            
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
    
    @Override
    protected void cancel(){
        // Drops edits by recloning the stored settings; callers redraw the views themselves.
        mRemoteOffice=PbxSettings.getRemoteOffice().clone();
    }
    
    /**
     * Marks the working copy's number in the list by comparing numbers after Utils.stripNumber:
     * every match becomes active and every other entry inactive. An unmatched number is appended
     * as a contact with an empty name and the copy's on/off flag. A null or empty number leaves
     * the list untouched.
     */
    private void addActiveNumberToROList() {
    	boolean foundInList = false;
        final String activeRONumber=mRemoteOffice.remoteOfficePhoneNumber();
        
        if(activeRONumber != null && !activeRONumber.equals("")){
        	String striptNumber=Utils.stripNumber(activeRONumber);
        	for (Contact c : mRoList) {
        		String numberFromList=c.getNumber();
        		numberFromList=Utils.stripNumber(numberFromList);
        		if(striptNumber.equals(numberFromList)){
        			foundInList=true;
        			c.setActive(true);
        		} else {
        			c.setActive(false);
        		}
        	}
        	
        	if(!foundInList){
        		for (Contact c : mRoList) {
            		if(c.isActive()){

                		c.setActive(false);
            			break;
            		}
            	}
        		
        		Contact newContact=new Contact("", activeRONumber, mRemoteOffice.isActive());
        		mRoList.add(newContact);
        	}
        }
    }
    
    /**
     * Matches the stored settings' number, not the working copy's, against the given list, which
     * shadows the mRoList field. The first entry that matches after stripNumber, or by its last
     * six characters when both are longer than six, becomes active. That entry's number is set on
     * the stored settings, which are turned on; entries before it keep their flags. Without a
     * match, a new active contact with an empty name is appended. The list is saved in every case.
     */
    private void addActiveNumberToROList(final ArrayList<Contact> mRoList) {
    	boolean foundInList = false;
    	RemoteOffice remoteOffice = PbxSettings.getRemoteOffice();
        final String activeRONumber=remoteOffice.remoteOfficePhoneNumber();
        
        if(activeRONumber != null && !activeRONumber.equals("")){
        	String striptNumber=Utils.stripNumber(activeRONumber);
        	for (Contact c : mRoList) {
        		String numberFromList=c.getNumber();
        		numberFromList=Utils.stripNumber(numberFromList);
        		if(striptNumber.equals(numberFromList)){
        			foundInList=true;
        			c.setActive(true);
        			remoteOffice.setActive(c.isActive());
        			remoteOffice.setRemoteOfficePhoneNumber(c.getNumber());
        			break;
        		} else if (striptNumber.length() > 6 && numberFromList.length() > 6) { // compare only the last 6 digits
        			// For example, stripped numbers 0401234567 and 5551234567 both end in 234567,
        			// so they match; with equal lengths, endsWith works the same as equals.
        			numberFromList = numberFromList.substring(numberFromList.length()-6);
        			String striptNumberPartial = striptNumber.substring(striptNumber.length()-6);
            		if(striptNumberPartial.endsWith(numberFromList) ) {            	
            			foundInList=true;
            			c.setActive(true);
            			remoteOffice.setActive(c.isActive());
            			remoteOffice.setRemoteOfficePhoneNumber(c.getNumber());
            			break;
            		}
        		}
        	}
        	
        	// Clears only the first active entry found, so one earlier active number loses its
        	// flag before the new contact is added.
        	if(!foundInList){
        		for (Contact c : mRoList) {
            		if(c.isActive()){

                		c.setActive(false);
            			break;
            		}
            	}
        		
        		Contact newContact=new Contact("", activeRONumber, true);
        		remoteOffice.setActive(newContact.isActive());
        		remoteOffice.setRemoteOfficePhoneNumber(newContact.getNumber());
        		mRoList.add(newContact);
        	}
        }
        
        // Persist the list so the UI shows the active number
        MMXDbAdapter mmxDB = new MMXDbAdapter();
        mmxDB.open();
	    mmxDB.setROList(mRoList);
        mmxDB.close();        
    }

}

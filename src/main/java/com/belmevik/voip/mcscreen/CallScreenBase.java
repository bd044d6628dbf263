/*
 * Base activity for the in-call screen. It wakes the screen, shows over the lock screen and
 * disables the keyguard between onStart and onStop. It passes call actions (reject, answer,
 * transfer, new call, conference, speaker) to the Receiver engine, mostly on short-lived
 * background threads. A destination number comes from the keypad dialog or from the contacts,
 * history or directory pickers through onActivityResult. mLastSelectedSubMenu, read in every
 * branch that dispatches a number, then sends it to addNewCall or transfer, so it must be set
 * before any of these is opened. Subclasses implement displayMainCallStatus and hideDtmf.
 */
package com.belmevik.voip.mcscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.Vector;

import org.lansavel.broadsoft.Person;
import org.lansavel.util.MmxLog;
import org.lansavel.util.Utils;
import org.lansavel.util.contactsapi.ContactsApi;
import org.lansavel.util.contactsapi.Phone;
import org.lansavel.voip.ApplicationContext;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.sipua.SipCallsAgent.CallState;
import org.lansavel.voip.sipua.tel.SipCallInfo;

/**
 * 
 * CallScreenBase - main call screen
 * 
 */
public abstract class CallScreenBase extends Activity {


  // Sub-activities ids
  static final int PICK_CONTACT_REQUEST_CODE = 1;  
  /**
   * Request codes passed to the start* methods; onActivityResult compares against them to choose
   * how the picked number is read from the returned intent.
   */
  static final int PICK_HISTORY_REQUEST_CODE = 2; 
  static final int DIRECTORY_REQUEST_CODE = 3;
  
  // The last selected in call menu action 
  
  public enum InCallMenuCallOption {NEW, TRANSFER};
  
  // Indicates that we are in the conference    
  protected boolean mInConference = false;
  
  // Run UI actions in single thread 
  private Handler mUiHandler;
  
  // Indicates if attendant transfer is in progress right now
  protected boolean mAttendantTransfer = false;
  
  // Last selected new call/transfer item menu  
  protected InCallMenuCallOption mLastSelectedSubMenu;
  
  // Call id's to disconnect     
  private static int mCallIdToDisconnect[] = new int[2];
  
  // Destination of the transfer or new call
  private String mTransferTo;
  
  // Progress dialog
  private static final int PROGRESS_DIALOG_ID = 4;
  /**
   * Set by showProgressDialog and cleared whenever the dialog is dismissed, so dismissDialog is
   * only called while the dialog is up; onPause, the timeout runnable and dismissProgressDialog
   * all check it first.
   */
  protected boolean progressDialogShown;
  
  /**
   * Posted by showProgressDialog when a positive timeout is given; dismissProgressDialog removes
   * it, so an earlier timeout cannot close a dialog shown later.
   */
  private Runnable mProgressDialogFinishRunnable = new Runnable(){
    public void run() {
      if ( progressDialogShown ) {
        dismissDialog(PROGRESS_DIALOG_ID);
        progressDialogShown = false;
      }
    }};
  
  // Custom actions
  // Group Directory
  public static final String ACTION_GROUP_DIRECTORY =
      "com.belmevik.broadsoft.action.GroupDirectory";
  // Call History  
  public static final String ACTION_CALL_HISTORY =
      "com.belmevik.broadsoft.action.CallHistoryActivity";
  
  // The same custom action extras
  public static final String EXTRA_GET_RESULT = "org.lansavel.EXTRA_GET_RESULT";  
  /**
   * Key of the string number returned by the call history picker.
   */
  public static final String EXTRA_PHONE = "org.lansavel.EXTRA_PHONE";
  /**
   * Key of the serialized Person returned by the group directory picker.
   */
  public static final String EXTRA_PERSON = "EXTRA_PERSON";
  
  // Dialogs id's
  static final int KEYPAD_DIALOG_ID = 1;
  /**
   * This dialog is removed on every dismiss, so onCreateDialog builds it again with the list of
   * the person picked most recently.
   */
  private static final int SELECT_NUMBER_DIALOG_ID = 3;
  
  // 12 seconds for screen timeout 
  static final int SCREEN_OFF_TIMEOUT = 12000;
  /**
   * The user's screen-off timeout saved by screenOff(true); 0 means nothing is saved, which keeps
   * a second screenOff(true) from overwriting the saved value with the 12000 ms one.
   */
  protected int oldtimeout;
  private KeyguardManager.KeyguardLock mKeyguardLock;
  private KeyguardManager mKeyguardManager;
  /**
   * True while this activity has not disabled the keyguard; it guards against disabling or
   * re-enabling twice.
   */
  private boolean enabled;
  /**
   * elapsedRealtime of the last disable, used by reenableKeyguard to delay a re-enable that comes
   * too soon.
   */
  private long enabletime;    
  
  // Edit text for keypad dialog
  private EditText mKeypadDialogEditText;    
  
  // Current person request numbers 
  private String[] mCurrentPersonNumbersDisplayable;    // Displayable on screen 
  /**
   * Parallel to the displayable array: the item index chosen in the select-number dialog picks the
   * raw number at the same index.
   */
  private String[] mCurrentPersonNumbersResult;         // The same but used as activity result       
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {  
      super.onCreate(savedInstanceState);        
      
      MmxLog.d("CallScreenBase: onCreate");       
      
      // Set up handler
      mUiHandler = new Handler();
      
      // Turn screen on, allow showing on the lock screen and keep the screen on
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      // Together with the keyguard handling in onStart, these flags let the call screen appear and
      // stay lit on a locked device.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      
  }
  
  @Override
  public void onStart () {
    super.onStart();
    
    MmxLog.d("CallScreenBase: onStart");
    
    // The manager and lock are created once per activity instance; enabled starts true because
    // this activity has not yet disabled the keyguard.
    if ( null == mKeyguardManager ) {      
      
      mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      mKeyguardLock = mKeyguardManager.newKeyguardLock("MainMenu");
      enabled = true;
    }
    
    // Paired with reenableKeyguard in onStop, so the keyguard is off only while the activity is
    // started.
    disableKeyguard ();
    
  }
  
  public void onStop () {
    super.onStop();
    
    MmxLog.d("CallScreenBase: onStop");
    
    reenableKeyguard();
    
  }
  
  /*
   * @see android.app.Activity#onPause()
   */
  protected void onPause() {
    super.onPause();      
    // Closes the progress dialog and drops its pending timeout before the activity leaves the
    // foreground.
    if ( progressDialogShown )  dismissProgressDialog();    
  }
  
  private void disableKeyguard () {
    MmxLog.d("CallScreenBase: disableKeyguard: enabled="+enabled);    
    
     if (enabled) {  
        mKeyguardLock.disableKeyguard();
        enabled = false;
        enabletime = SystemClock.elapsedRealtime();
     }
  }
  
  private void reenableKeyguard () {
    MmxLog.d("CallScreenBase: reenableKeyguard: enabled="+enabled);          
    
    // The sleep runs on the calling thread and is a full 500 ms, not the remainder: disabled at
    // 1000 and stopped at 1200 means 1200 < 1500, so it sleeps 500 ms and then re-enables.
    if (!enabled) {
      // Wait at least half a second after disabling the Keyguard before
      // re-enabling it.
      if (SystemClock.elapsedRealtime() < enabletime + 500) {
        Utils.sleep(500);
      }
      mKeyguardLock.reenableKeyguard();
      enabled = true;
    }
  }
  
  /**
   * Both slots are reset to -1 first. If getCallInfo(-1) returns a call, the ringtone stops and up
   * to two calls not in the idle state are marked DISCONNECTED locally, with their ids recorded.
   * The background thread then calls rejectcall for both slots, passing -1 for any slot left
   * unfilled. The id array is static, so every instance of the screen shares it.
   */
  protected void reject(){
    Vector <SipCallInfo> aCalls;
    
    for(int i = 0; i < mCallIdToDisconnect.length; i++)
      mCallIdToDisconnect[i] = -1;
    
    if(Receiver.ccCallMgr.getCallInfo(-1) != null){
      // Stop ringtone 
      Receiver.stopRingtone();              
      
      // Find not active calls and disconnect them
      aCalls = Receiver.ccCallMgr.getCallsNotOnState(CallState.UA_STATE_IDLE);
      if(aCalls == null || aCalls.isEmpty())
        return;
      
      // Limited by the two slots: with three non-idle calls only the first two in vector order are
      // recorded and rejected.
      for(int i = 0; i < mCallIdToDisconnect.length && i < aCalls.size(); i++)
      {                
        SipCallInfo tmp = aCalls.elementAt(i);
        mCallIdToDisconnect[i] = tmp.getCallID();      
        MmxLog.d("VoipCallScreenEx: reject: call_id = " 
            + mCallIdToDisconnect[i]);
        tmp.setState(SipCallInfo.State.DISCONNECTED);      
        Receiver.ccCallMgr.setCallInfo(tmp);
      }
    }                           
    
    // Engine calls run off the UI thread; the thread reads the static array when it runs, not when
    // it is started.
    new Thread() {
      public void run() {
        for(int i = 0; i < mCallIdToDisconnect.length; i++){
          MmxLog.d("VoipCallScreenEx: reject Thread: call_id = " 
              + mCallIdToDisconnect[i]);
          Receiver
            .engine(ApplicationContext.get())
            .rejectcall(mCallIdToDisconnect[i]);
        }
      }        
    }.start();
    
  }
  
  /**
   * The first incoming call is marked ACTIVE and its base is stamped with the elapsedRealtime
   * clock before the engine is asked to answer.
   */
  protected void answer() {      
    
    if(Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCOMING_CALL) != null){
      Vector <SipCallInfo> aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCOMING_CALL);
      if(aCalls == null|| aCalls.size() == 0){
        MmxLog.d("CallScreenBase: answer: empty vector");
        return;
      }
      
      SipCallInfo tmpCallInfo = aCalls.elementAt(0);    
      tmpCallInfo.setState(SipCallInfo.State.ACTIVE);
      tmpCallInfo.base = SystemClock.elapsedRealtime();
      Receiver.ccCallMgr.setCallInfo(tmpCallInfo);    
    }
      
    // The thread stops the ringtone, queries the incoming calls again and answers the first one,
    // returning quietly if none are left.
    new Thread() {
      public void run() {
        Receiver.stopRingtone();
        Vector <SipCallInfo> aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCOMING_CALL);
        if(aCalls == null || aCalls.isEmpty())
          return;
        SipCallInfo tmpCallInfo = aCalls.elementAt(0);    
        
        Receiver
          .engine(ApplicationContext.get())
          .answercall(tmpCallInfo.getCallID());
      }        
    }.start();
    
  }   
  
  /**
   * Without attendant transfer the engine transfers the current call straight to the destination;
   * with attendant transfer a new call is placed to it instead.
   */
  protected void transfer (String transferTo) {
    
    // If not attendant transfer 
    if ( !mAttendantTransfer ) {
      // Stored in a field because the anonymous thread reads the destination from there when it
      // runs.
      mTransferTo=transferTo;
      new Thread() {
        public void run() {
          Receiver
            .engine(ApplicationContext.get())
            .transfer(mTransferTo);
        }        
      }.start();
    } else {
      addNewCall (transferTo);
    }
  }
  
  protected void addNewCall (String dest) {
    // The thread records the number as last dialed before asking the engine to place the call.
    mTransferTo=dest;
    new Thread() {
      public void run() {
        Receiver.setLastDialedNumber(mTransferTo);
        Receiver
          .engine(ApplicationContext.get())
          .call(mTransferTo);
      }        
    }.start();    
  }
  
  /* Initiate conference between the calls  */
  protected void conferenceCalls () {
    // mInConference follows the engine's result and is written from this background thread once
    // makeConference returns.
    new Thread() {
      public void run() {
        boolean res = Receiver
          .engine(ApplicationContext.get())
          .makeConference();
        if ( res )
          mInConference=true;
        else 
          mInConference=false;
      }        
    }.start();
  }
  /* Break conference between the calls  */
  protected void breakConferenceCalls () {
      // Mirrors conferenceCalls: success clears mInConference, failure leaves it set.
      new Thread() {
        public void run() {            
          boolean res = Receiver
            .engine(ApplicationContext.get())
            .breakConference();
          if ( res )
            mInConference=false;
          else
            mInConference=true;
        }        
      }.start();
  }
  
/*** Screen off ***/    
    void screenOff(boolean off) {    
      // Saves and shortens the system screen-off timeout when off is true, and restores it when
      // off is false; writing Settings.System needs the matching platform permission.
      MmxLog.d("CallScreenBase: screenOff["+off+"]; oldtimeout="+oldtimeout);    

        
      ContentResolver cr = getContentResolver(); 
      if (off)        {
        // Saved only when nothing is saved yet, e.g. the user's 30000 is kept and 12000 is
        // written.
        if (oldtimeout==0) {
          oldtimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
          Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_OFF_TIMEOUT);
        }
      }
      else
      {
        // Restore path: a saved 30000 is written back and oldtimeout returns to 0. If nothing was
        // saved but the setting still reads 12000, 60000 is written back.
        if (oldtimeout==0 && Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000) == SCREEN_OFF_TIMEOUT) {
          // Old timeout was lost while the short timeout is still set,
          // fall back to the default
          oldtimeout = 60000;
        }
        if (oldtimeout!=0)
        {
          Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, oldtimeout);
          oldtimeout=0;
        }
      }
    }
    
    abstract void displayMainCallStatus(SipCallInfo mainCallInfo);
    
    /*
     * Hides the DTMF pad.
     */
    protected abstract void hideDtmf(); 
    
    /**
     * Dialogs created here are kept by the Activity dialog cache and reused by later showDialog
     * calls, unless removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      
      MmxLog.d("CallScreenBase: onCreateDialog["+id+"]");
      
      switch(id) {
      case KEYPAD_DIALOG_ID:
        dialog = createKeypadDialog();
        break;
      case SELECT_NUMBER_DIALOG_ID:
        dialog = createSelectNumberDialog();
        break;
        
      case PROGRESS_DIALOG_ID:
        dialog = createProgressDialog();
        break;        
        
      default:
        dialog = super.onCreateDialog(id);
      } 
      return dialog;
    }
    
    private Dialog createProgressDialog () {
      MmxLog.d("CallScreenBase: createProgressDialog");
      
      ProgressDialog dlg = new ProgressDialog(this);
      dlg.setMessage(getString(R.string.please_wait));
      // Not cancelable, so only dismissProgressDialog, onPause or the timeout runnable closes it.
      dlg.setCancelable(false);
      return dlg;
    }
    
    private void dismissProgressDialog () {
      
      MmxLog.d("CallScreenBase: dismissProgressDialog");
      if ( progressDialogShown ) {
        dismissDialog(PROGRESS_DIALOG_ID);
        progressDialogShown = false;
      }
      mUiHandler.removeCallbacks(mProgressDialogFinishRunnable);
    }
    
    /**
     * timeout is in milliseconds: 5000 closes the dialog after five seconds unless it is dismissed
     * first; 0 or less leaves it up until dismissProgressDialog or onPause.
     */
    protected void showProgressDialog (int timeout) {
      MmxLog.d("CallScreenBase: showProgressDialog["+timeout+"]");
      showDialog(PROGRESS_DIALOG_ID);
      progressDialogShown = true;
      if ( timeout > 0 ) {
        mUiHandler.postDelayed(mProgressDialogFinishRunnable, timeout);
      }
    }
    
    /**
     * Reads the current speaker state through getSpeakerOn and asks the engine for the opposite.
     */
    protected void toggleSpeaker() {
      MmxLog.d("CallScreenBase: toggleSpeaker: ");
      Receiver
        .engine(this)
        .speaker(!getSpeakerOn(), -1);
    }
    
    protected boolean getSpeakerOn () {      
      MmxLog.d("CallScreenBase: getSpeakerOn");
      return Receiver
        .engine(ApplicationContext.get())
        .getSpeakerOn(-1);      
    }
    
    /**
     * EXTRA_GET_RESULT asks the directory to return the chosen Person instead of acting on it,
     * which DIRECTORY_REQUEST_CODE handling expects.
     */
    void startGroupDirectory(int requestCode) {     
      
      MmxLog.d("InCallMenuActivity: startGroupDirectory:");
      
      Intent i = new Intent(ACTION_GROUP_DIRECTORY);      
      i.putExtra(EXTRA_GET_RESULT, true);
      startActivityForResult(i, requestCode);      
    }       
    
    void startPhoneHistory(int requestCode) {
      startActivityForResult(new Intent(ACTION_CALL_HISTORY), requestCode);
    }
    
    void startPhoneContacts(int requestCode) {
      startActivityForResult(ContactsApi.getApi().getPhoneNumbersIntent(), requestCode);
    }
    
    /**
     * On RESULT_OK the number is taken from the picker result and dispatched like a keypad entry.
     * Any other result code clears mAttendantTransfer, so a canceled pick does not leave the next
     * transfer in attendant mode.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
      MmxLog.d("InCallMenuActivity: onActivityResult: " + "requestCode " + requestCode + " resultCode " + resultCode );
      
      if ( null != data )
        MmxLog.d("InCallMenuActivity: onActivityResult: data available");
      
      if ( resultCode == Activity.RESULT_OK ) {
                 
        String phoneNum=null;
        
        switch ( requestCode ) {
        // Contact result: the number is read through ContactsApi from the returned data URI and
        // reduced to dialable characters.
        case PICK_CONTACT_REQUEST_CODE:
          // Contact picker
          phoneNum = obtainContactPhoneResult(data);
          break;
        case PICK_HISTORY_REQUEST_CODE:
          // History picker
          phoneNum = data.getStringExtra(EXTRA_PHONE);
          break;
        // Directory result: the person's numbers are collected first; one number is used directly,
        // several open the select-number dialog whose click listener dispatches instead, and none
        // leave phoneNum null.
        case DIRECTORY_REQUEST_CODE:
          // Directory picker
          Person person = (Person)data.getSerializableExtra(EXTRA_PERSON);
          createPhoneStringsFromPerson(person);
          if(mCurrentPersonNumbersResult.length == 1)
            phoneNum = mCurrentPersonNumbersResult[0];
          else if (mCurrentPersonNumbersResult.length > 1){
            // Present numbers list dialog  
            showDialog(SELECT_NUMBER_DIALOG_ID);
            return;
          }          
        }
        
        MmxLog.d("InCallMenuActivity: onActivityResult: phoneNum: " + phoneNum);
        
        // A person with no number leaves phoneNum null, and nothing is dialed or transferred.
        if (phoneNum != null) {
          // Same dispatch as the keypad and select-number dialogs: NEW places a call, TRANSFER
          // goes through transfer, which honors mAttendantTransfer.
          switch (mLastSelectedSubMenu) {
          case NEW:
            addNewCall(phoneNum);                    
            break;
          case TRANSFER:
            transfer(phoneNum);
            break;
          } 
        }
      } else {
        // Result canceled
        // Stop attendant transfer
        mAttendantTransfer = false;
      }
      
      super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Built once and cached, so the same EditText is reused; it is cleared after every OK and
     * cancel so a reopened dialog starts empty.
     */
    private Dialog createKeypadDialog() {
      
      MmxLog.d("InCallMenuActivity: createKeypadDialog:");
      
      mKeypadDialogEditText = new EditText(this);
      mKeypadDialogEditText.setInputType(InputType.TYPE_CLASS_PHONE);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(true);
      builder.setTitle(R.string.in_sip_call_keypad_title);
      builder.setView(mKeypadDialogEditText);
      builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {            
            
            String enteredNumber = mKeypadDialogEditText.getText().toString();
            MmxLog.d("InCallMenuActivity.onCreateDialog: onClick: phone: " + enteredNumber);
            // Cleared before the empty check, so even a blank entry leaves the field empty for the
            // next opening.
            mKeypadDialogEditText.setText(""); // reset
            
            // Check there is a number present
            if ( null == enteredNumber || enteredNumber.trim().length() == 0 )
              return;
                        
            switch (mLastSelectedSubMenu) {
            case NEW:
              addNewCall(enteredNumber);                    
              break;
            case TRANSFER:
              transfer(enteredNumber);
              break;
          } 
            
            
          }
      });
      
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          
          // Stop attendant transfer
          mAttendantTransfer = false;
          
          // Don't forget to reset dialog edit
          mKeypadDialogEditText.setText("");
        }
      });
      
      Dialog dlg = builder.create();
      // Shows the soft keyboard straight away so digits can be typed without tapping the field.
      dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      return dlg;
    }
    
    /**
     * The raw contact number is cleaned, so formatting characters never reach the engine.
     */
    private String obtainContactPhoneResult (Intent data) {
      
      MmxLog.d("InCallMenuActivity: obtainContactPhoneResult: " + data);

      Phone phone = ContactsApi.getApi().getPhoneFromPhoneUri(data.getData());
      String number = phone.getNumber();
      
      return cleanPhoneNumString(number);
      
    }
    
    /**
     * Keeps only digits, '*' and '#': " +1 (555) 010-2000" becomes "15550102000", and a null
     * number gives an empty string.
     */
    private String cleanPhoneNumString (String number) {      
      String ret = "";      
      if ( null == number ) return ret;
      
      String s = number.trim();
      for ( int i=0; i<s.length(); i++ ) {
        switch (s.charAt(i)) {
        case '*':
        case '#':
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          ret += s.charAt(i);
          break;
        }
      }
      
      return ret;
    }
    
    /**
     * Fills both arrays in the fixed order Number, Extension, Mobile, skipping null or empty
     * fields. Number "2000", extension "" and mobile "555" give results ["2000", "555"] and
     * displayable ["2000 (Number)", "555 (Mobile)"].
     */
    private void createPhoneStringsFromPerson (Person person) {
      
      MmxLog.d("InCallMenuActivity: createPhoneStringsFromPerson:");
      
      Vector<String> itemsVector = new Vector<String>();
      Vector<String> displayableVector = new Vector<String>(); 
      
      if(person.getNumber() != null && !person.getNumber().equals("")){
        itemsVector.add(person.getNumber());
        displayableVector.add(person.getNumber() + " (Number)");
      }
      if(person.getExtension() != null && !person.getExtension().equals("")){
        itemsVector.add(person.getExtension());
        displayableVector.add(person.getExtension() + " (Extension)");
      }
      if(person.getMobile() != null && !person.getMobile().equals("")){
        itemsVector.add(person.getMobile());
        displayableVector.add(person.getMobile() + " (Mobile)");
      }
      
      mCurrentPersonNumbersResult = new String[itemsVector.size()];
      mCurrentPersonNumbersDisplayable = new String[displayableVector.size()];
      itemsVector.toArray(mCurrentPersonNumbersResult);
      displayableVector.toArray(mCurrentPersonNumbersDisplayable);
    }
    
    /**
     * Lists the displayable strings; the chosen index picks the raw number from the parallel
     * result array and dispatches it like the other pickers.
     */
    private Dialog createSelectNumberDialog () {
      
      MmxLog.d("InCallMenuActivity: createSelectNumberDialog:");
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.in_call_menu_select_number);
      
      builder.setItems(mCurrentPersonNumbersDisplayable, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              
              String phoneNum = mCurrentPersonNumbersResult[which];
              
              switch (mLastSelectedSubMenu) {
              case NEW:
                addNewCall(phoneNum);                    
                break;
              case TRANSFER:
                transfer(phoneNum);
                break;
              } 
          }
      });
      
      // Backing out of the list clears attendant transfer, matching a canceled picker or keypad.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          mAttendantTransfer = false;
        }        
      });
      
      // The dismiss listener discards the cached dialog, because its item list is fixed when the
      // dialog is built and the next directory result may carry other numbers.
      AlertDialog dialog = builder.create();
      // Remove dialog
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          removeDialog(SELECT_NUMBER_DIALOG_ID);
        }        
      });
      return dialog;
    }    
    
}

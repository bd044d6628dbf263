/*
 * Shared flow for activation screens: a subclass fills its fields, validates them and supplies the
 * HTTP request, while this class drives the rest. Pressing submit stops VoIP, shows a progress
 * dialog and runs getHttpContent on a worker thread, where the status code and body decide between
 * an error dialog and processHTTPResponse. A valid XML reply is stored as the new configuration by
 * startUI, which keeps the software version field across the write and then opens MainMenu. Dialog
 * ids double as error codes, and the static server tables built in onCreate must exist before
 * getServerBySwVersion runs.
 */
package org.lansavel.menu.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.lansavel.customer.CustomerFirstTimeInitializer;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.menu.BaseListActivity;
import org.lansavel.menu.MainMenu;
import org.lansavel.util.LoggingDataFile;
import org.lansavel.util.MmxLog;
import org.lansavel.util.StringUtils;
import org.lansavel.voip.R;
import org.lansavel.voip.Receiver;

public abstract class ActivationBase extends Activity
{
  private static final boolean LOG = false;
  /**
   * Software version numbers that intToServer maps to a host; these three are its only keys.
   */
  private static final int MIRROR = 2;
  private static final String MIRROR_SERVER = "mirror1.production.voip-provider.example";
  private static final int PRODUCTION = 1;
  private static final String PRODUCTION_SERVER = "productionserver.voip-provider.example";
  /**
   * Negative ids here and below stay apart from the positive ids subclasses show, such as string
   * resource ids and ACCOUNT_NOT_APPROVED.
   */
  protected static final int PROGRESS_DIALOG_ID = -2;
  
  private static final int TESTING = 3;
  private static final String TESTING_SERVER = "testingserver.voip-provider.example";
  
  
  public static final String STARTED_FROM_ACTIVATION = "org.lansavel.STARTED_FROM_ACTIVATION";
  /**
   * Storage column for the software version, read by getSwVersion when the customer number is not
   * negative.
   */
  public static final String COLUMN_SW_VERSION = "COLUMN_EXTRA1";
  protected static final int XML_VALIDATION_ERROR = -1;
  protected static final int CONNECTION_TIMEOUT = -5;
  protected static final int GENERAL_ERROR = -4;
  protected static final int ACCOUNT_NOT_APPROVED = 2036;
  protected static final int HTTP_TIMEOUT = 60000; // 60 seconds
  
  protected ConfigInterface config;
  protected int formValidationError;
  /**
   * Set by showProgressDialog and cleared by the first dismissal, so whichever of the timeout
   * runnable and dismissProgressDialog runs second finds it false and skips dismissDialog.
   */
  protected boolean progressDialogShown;
  protected Handler mUiHandler;
  /**
   * Posted with the request timeout; it closes the progress dialog if the request has not already
   * done so.
   */
  protected Runnable mProgressDialogFinishRunnable = new Runnable() {
    public void run() {
      if (progressDialogShown) {
        dismissDialog(PROGRESS_DIALOG_ID);
        progressDialogShown = false;
      }
    }
  };
  /**
   * Built in onCreate and read by getServerBySwVersion.
   */
  private static Hashtable<Integer, String> intToServer;
  
  private static Hashtable<String, Integer> serverToInt;
  

  
    
    /**
     * Show a dialog box with a message string and
     * OK button.
     */
    protected AlertDialog createAlertDialog(final int dialogId, int title, int message)
    {
      // Resolves both resource ids to strings; the caller's dialogId is what the OK button later
      // dismisses.
      return createAlertDialog(dialogId, getString(title), getString(message));
    }
      
    protected AlertDialog createAlertDialog(final int dialogId, String title, String message)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      // A null or empty title leaves the dialog without title text.
      if(title != null && title.length() > 0)
        builder.setTitle(title);
      builder.setMessage(message);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // Dismisses by the id the dialog was shown with, so onCreateDialog must pass its id
          // through unchanged.
          dismissDialog(dialogId);
        }
      });
      return builder.create();
    }
    protected AlertDialog createAlertDialog(int title, int message) 
    {
      // The message resource id doubles as the dialog id, matching subclasses that show validation
      // errors by their message id through formValidationError.
      return createAlertDialog(message, getString(title), getString(message));
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
      Dialog dialog;
      // Unlisted ids, including XML_VALIDATION_ERROR and GENERAL_ERROR, get the general failure
      // message.
      switch(id)
      {
        case CONNECTION_TIMEOUT:
          dialog = createAlertDialog(CONNECTION_TIMEOUT, fennofen.iphonenet.R.string.error, fennofen.iphonenet.R.string.activation_failed_no_connection);
          break;
        case PROGRESS_DIALOG_ID:
          dialog = createProgressDialog();
          break;
          
        case ACCOUNT_NOT_APPROVED:
          dialog = createAlertDialog(id, fennofen.iphonenet.R.string.error, fennofen.iphonenet.R.string.activation_failed_account_not_approved);
          break;
          
        case BaseListActivity.WRONG_CREDENTIALS_DIALOG:
          dialog = createAlertDialog(id, fennofen.iphonenet.R.string.wrong_password_title, fennofen.iphonenet.R.string.wrong_password_msg);
          break;
          
        default:
          dialog = createAlertDialog(id, fennofen.iphonenet.R.string.error, fennofen.iphonenet.R.string.activation_failed_general_error);
      }
      return dialog;
    }
    /**
     * Returns true if the fields are acceptable; on false it must set formValidationError to an id
     * that the onCreateDialog chain can build.
     */
    protected abstract boolean vaildateForm();

    
    /**
     * Runs on the worker thread and builds the request from the values setFields captured.
     */
    protected abstract HttpResponse getHttpResponse() throws ClientProtocolException, IOException;

    protected abstract void setFields();
    
    protected void setSubmitButton()
    {
      Button submitButton = (Button) findViewById(fennofen.iphonenet.R.id.submitButton);
      submitButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // Fields are read on the UI thread before the worker starts, so the worker only uses the
          // captured values.
          setFields();
          if( vaildateForm() )
          {
            // VoIP is stopped for the request; getHttpContent calls refreshVoipState in its
            // finally block once the request ends.
            Receiver.stopVoIP();
          
            // Show waiting window
            showProgressDialog(HTTP_TIMEOUT);
            
            // In a separate thread, send request
            new Thread("HttpActivation")
            {
              @Override
              public void run()
              {
                 getHttpContent();
              }
            }.start();
          }
          else
          {
            // The id vaildateForm stored becomes the dialog to show.
            showDialog(formValidationError);
          }
        }
      });
    }
    
    /**
     * Create Prograss Dialog with "Please wait" message.
     * @return Progress Dialog.
     */
    protected Dialog createProgressDialog()
    {
      ProgressDialog dlg = new ProgressDialog(this);
      dlg.setMessage(getString(R.string.please_wait));
      // Not cancelable, so only the timeout runnable or dismissProgressDialog closes it.
      dlg.setCancelable(false);
      return dlg;
    }
    
    protected void showProgressDialog(int timeout)
    {
      this.showDialog(PROGRESS_DIALOG_ID);
      this.progressDialogShown = true;
      // A zero or negative timeout leaves the dialog up until dismissProgressDialog is called.
      if (timeout > 0) {
        mUiHandler.postDelayed(mProgressDialogFinishRunnable, timeout);
      }
    }
    
    protected void dismissProgressDialog() {
      if (progressDialogShown) {
        dismissDialog(PROGRESS_DIALOG_ID);
        progressDialogShown = false;
      }
      // Cancels the pending timeout so a later progress dialog is not closed by a stale runnable.
      mUiHandler.removeCallbacks(mProgressDialogFinishRunnable);
    }
    
    protected void showUIDialog(final int id)
    {
      // Called from the worker thread, while showDialog has to run on the UI thread.
      runOnUiThread(new Runnable()
      {
      public void run()
        {
          showDialog(id);
        }
      });
    }
    
    protected void processHTTPResponse(String response)
    {
       MmxLog.d("ActivationBase: processHTTPResponse");
       // Only a reply that passes XML validation is taken as configuration; anything else is an
       // error.
       boolean isValid = StringUtils.validateXML(response);
       
       if( isValid )
       {
          MmxLog.d("ActivationBase: processHTTPResponse: SUCCESS");
          // Stores the current software version first, so startUI reads it back as the value to
          // keep.
          StorageHandler.getInstance().updateField(COLUMN_SW_VERSION, String.valueOf(getSwVersion()));         
          startUI(response);
          finish();
       }
       else
         {
           MmxLog.d("ActivationBase: processHTTPResponse: FAIL ["+response+"]");
           // A failed reply containing "INVALID" anywhere is taken as wrong credentials; other
           // failures show the XML validation error, which falls to the general message.
           if(response.indexOf("INVALID") >= 0)
           {
              showUIDialog(BaseListActivity.WRONG_CREDENTIALS_DIALOG);
              Log.i("jordan", "inside if");
           }
           else
           {
              showUIDialog(XML_VALIDATION_ERROR);
           }
         }
    }
    
    protected void getHttpContent()
    {
      try
      {
        HttpResponse hResp = getHttpResponse();
        
        int statusCode = hResp.getStatusLine().getStatusCode();
        MmxLog.d("ActivationBase: getHttpContent: statusCode = "+statusCode);
        
        // Only 200 reads the body; 504 and 408 count as timeouts and every other code is a general
        // error.
        switch(statusCode)
        {
          case HttpStatus.SC_OK:
            String response = EntityUtils.toString(hResp.getEntity());
            
            MmxLog.d("ActivationBase: BEFORE processHTTPResponse");
            processHTTPResponse(response);
            break;
            
          case HttpStatus.SC_GATEWAY_TIMEOUT:
          case HttpStatus.SC_REQUEST_TIMEOUT:
             showUIDialog(CONNECTION_TIMEOUT);
             break;
             
             default:
               showUIDialog(ActivationBase.GENERAL_ERROR);
        } 
        
      }
      catch(UnknownHostException e)
      {
         e.printStackTrace();
         // An unknown host is reported like a timeout, as a connection failure.
         showUIDialog(CONNECTION_TIMEOUT);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        showUIDialog(ActivationBase.GENERAL_ERROR);
      }
      finally
      {
        // Remove waiting window
        dismissProgressDialog();
        // Runs on every outcome, success, error status or exception, so the dialog is closed and
        // VoIP state refreshed once the request ends.
        Receiver.refreshVoipState(); 
      }
    }
    
    protected static boolean isDigitsOnly(String s)
    {
      // Needs one or more digits and nothing else, so "" and "12a" both give false.
      Pattern p = Pattern.compile("^\\d+$");
      return p.matcher(s).matches();
    }
    
   protected void startUI(String configXml) 
   {
      MmxLog.d("ActivationBase: startUI 1");
      // Log packet for debugging
      
      boolean isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );     
      // The reply is written to a file only in debuggable builds; a write failure is printed and
      // ignored.
      if(isDebuggable)
      {
        try
        {
          LoggingDataFile log = new LoggingDataFile("sdcard/activation.xml");
          
          log.log(configXml);
          log.commmit();
        }
        catch(Exception e){e.printStackTrace();}
      }
       MmxLog.d("ActivationBase: startUI 2");
       
      // Preserve Software version..
      // This is needed because the configXml will erase any previous values
      // of extra fields. We need this field to tell us which version of software
      // we are using.
      String tmpVal = StorageHandler.getInstance().getField(COLUMN_SW_VERSION);
      MmxLog.d("ActivationBase: startUI 3");
      
      // DO NOT CALL ConfigInterface.setConfiguration...
      ConfigInterface.getInstance().setDBConfiguration(configXml);
       MmxLog.d("ActivationBase: startUI 4");
       
      ConfigInterface.getInstance().initConfig();
       MmxLog.d("ActivationBase: startUI 5");
       
      CustomerFirstTimeInitializer.initXmppCredentials(true);
       MmxLog.d("ActivationBase: startUI 6");
       
      CustomerFirstTimeInitializer.initialize();
       MmxLog.d("ActivationBase: startUI 7");
      
      // Restore previous value.
      StorageHandler.getInstance().updateField(COLUMN_SW_VERSION, tmpVal);
       MmxLog.d("ActivationBase: startUI 8");
      
      Intent intent = new Intent(this, MainMenu.class);
      // The flag tells MainMenu it was opened from activation.
      intent.putExtra(STARTED_FROM_ACTIVATION, true);
      startActivity(intent);
      
  }
   public static int getSwVersion()
   {
      // A negative customer number carries the version as its magnitude, so "-2" gives 2;
      // otherwise the stored column is parsed, and either value must be numeric or parseInt
      // throws.
      int swVersion = Integer.parseInt(ConfigInterface.getInstance().getCustomerNumber());
      if(swVersion < 0)
      {
        swVersion = Math.abs(swVersion);
      }
      else
      {
        swVersion = Integer.parseInt(StorageHandler.getInstance().getField(COLUMN_SW_VERSION));
      }
      
      return swVersion;
   }
   
 
    
    public static String getServerBySwVersion()
    {      
      int swVersion = getSwVersion();
      
      // For example, version 2 finds the mirror entry, while a version without an entry, such as
      // 0, throws.
      String server = intToServer.get(swVersion);
      
      if(server == null)
        throw new RuntimeException("software version ["+swVersion+"] not supported");
      
      return server;

       
    }
    
    
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Created on the UI thread, so the timeout runnable posted to it runs there.
    mUiHandler = new Handler();
    this.config = ConfigInterface.getInstance();
    
    // Needed for ActivationCodeActivity
    serverToInt = new Hashtable<String, Integer>();
    serverToInt.put(PRODUCTION_SERVER, PRODUCTION);
    serverToInt.put(MIRROR_SERVER, MIRROR);
    serverToInt.put(TESTING_SERVER, TESTING);
    
    intToServer = new Hashtable<Integer, String>();
    intToServer.put(PRODUCTION, PRODUCTION_SERVER);
    intToServer.put(MIRROR, MIRROR_SERVER);
    intToServer.put(TESTING, TESTING_SERVER);
  }

}

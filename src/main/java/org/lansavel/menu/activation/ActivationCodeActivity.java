/*
 * Activation by code: the typed code must be exactly ten digits, and it is then sent as the id
 * query parameter of a GET to the server chosen by software version. A body equal to "102" shows a
 * code failure dialog, and every other body goes through the shared XML handling.
 */
package org.lansavel.menu.activation;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

import fennofen.iphonenet.R;

public class ActivationCodeActivity extends ActivationBase
{
  private static final int SERVER_ERROR = 1;
  
  private static final String URI = "/MobilePages/extrainit.aspx?id=";
  private String code;
  private static final String SERVER_ERROR_CODE = "102";
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activation_code);
    setSubmitButton();
  }
  
  @Override
  protected Dialog onCreateDialog(int id) 
  {
    Dialog dialog;
    switch(id)
    {
       case SERVER_ERROR:
          dialog = createAlertDialog(SERVER_ERROR, R.string.error, R.string.activation_code_failed);
          break;
          
       // Validation errors use the message resource id as the dialog id, matching what
       // vaildateForm stores in formValidationError.
       case R.string.validation_no_code:
       case R.string.validation_code_digits_only:
       case R.string.validation_code_length:
          dialog = createAlertDialog(R.string.error, id);
          break;
       
       default:
         dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  @Override
  protected boolean vaildateForm()
  {
    boolean isValid = false;
    // Checks run in order, so "12a" reports digits only before length, while "12345" passes the
    // digit check and fails on length.
    if( code.length() == 0 )
      formValidationError = R.string.validation_no_code;
    else if( !isDigitsOnly(code) )
      formValidationError = R.string.validation_code_digits_only;
    else if( code.length() != 10 )
      formValidationError = R.string.validation_code_length;
    else 
      isValid = true;
    return isValid;
  }
  
  @Override
  protected void processHTTPResponse(String response)
  {
    
    // Only a body of exactly "102" counts as a server error, and it is checked before XML
    // validation.
    if(SERVER_ERROR_CODE.equals(response))
    {
       showUIDialog(SERVER_ERROR);
    }
    else
    {
      super.processHTTPResponse(response);
    }
    
   
  }
  
  @Override
  protected void setFields()
  {
    code = ((EditText)findViewById(R.id.code)).getText().toString();
  }
 
  @Override
  protected HttpResponse getHttpResponse() throws ClientProtocolException, IOException
  { 
    ApplicationContext app = (ApplicationContext) ApplicationContext.get();
    HttpClient client = app.getHttpClient();
    
    // HTTPS: the answer is the configuration, with the account's passwords.
    String server = "https://"+ActivationBase.getServerBySwVersion();
    
    // Validation has limited code to ten digits, so it goes into the query as typed.
    HttpGet get = new HttpGet(server+URI+code);
    MmxLog.d("ActivationCodeActivity: getHttpResponse: ["+server+URI+code+"]");
    return client.execute(get);
  } 
}

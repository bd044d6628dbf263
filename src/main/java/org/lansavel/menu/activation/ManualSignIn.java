/*
 * Runs a manual sign-in screen that collects a username and password and posts them, with
 * customer, OS and software-version fields, to an activation server. It overrides hooks of
 * ActivationBase: setFields reads the inputs, vaildateForm checks them, getHttpResponse builds and
 * sends the POST, and processHTTPResponse handles short numeric failure codes before passing
 * anything else to the base class. onCreateDialog turns those codes and validation string ids into
 * alert dialogs. parseCountryXML fills three index-aligned lists of countries, dialling prefixes
 * and MCCs. modifyNumber uses those lists and selectedIndex to rewrite a phone number into "+"
 * international form.
 */
package org.lansavel.menu.activation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import fennofen.iphonenet.R;

public class ManualSignIn extends ActivationBase
{
	/**
	 * Numeric result codes for activation. A failure arrives as one of these numbers in the
	 * response body; onCreateDialog has its own alerts only for 2034, 2041 and 2042 and leaves the
	 * rest to the base class.
	 */
	public static final int SUCCESS = 0;

	public static final int MISSING_CUSTOMER = 2020;

	
	public static final int INVALID_CUSTOMER = 2021;
	public static final int MISSING_OSVERSION = 2022;

	public static final int MISSING_SWVERSION = 2023;

	public static final int INVALID_OS_VERSION_SOFTWARE_VERSION = 2024;
	public static final int MISSING_EMAIL = 2025;
	public static final int MISSING_MOBILENUMBER = 2026;

	public static final int SERVERSIDEERROR = 100;

	/**
	 * getHttpResponse posts to the production host when getSwVersion() returns 1 and to the
	 * testing host for any other value.
	 */
	public static final String URLProduction = "https://activation.provider.example";
	public static final String URLTesting = "https://testing.activation.provider.example";

	public static final int MISSING_USERID = 2027;
	public static final int MISSING_PASSWORD = 2028;

	public static final int MISSING_BRAND = 2029;
	public static final int MISSING_MODEL = 2030;
	public static final int MISSING_ALIAS = 2031;
	public static final int MISSING_CALL_CONTROLL_USERNAME = 2032;
	public static final int MISSING_CALL_CONTROLL_PASSWORD = 2033;
	public static final int INVALID_CALL_CONTROLL_USERNAME = 2034;
	public static final int INVALID_SERVERHOST = 2035;
	public static final int USER_NOT_ALLOWED_ACTIVATION = 2036;
	public static final int INVALID_SERVERENVIRONMENT = 2037;
	public static final int MISSING_SERVERENVIRONMENT = 2038;
	public static final int OCI_PROVISIONING_ERROR = 2040;
	public static final int INVALID_PASSWORD = 2041;
	public static final int ACCOUNT_IS_DISABLED = 2042;
	
	/**
	 * Form field names in the activation POST body; the call-control pair carries the username and
	 * password.
	 */
	private static final String OS_VERSION = "osVersion";
	private static final String SW_VERSION = "swVersion";
	private static final String CUSTOMER = "customer";
	private static final String CALL_CONTROLL_USERNAME = "broadsoftUserName";
	private static final String CALL_CONTROLL_PASSWORD = "broadsoftPassword";
	private static final String MOBILE_NUMBER = "mobileNumber"; 

	/**
	 * Request code that onActivityResult matches before it reads the picked country.
	 */
	private static int FETCH_COUNTRY = 0;

	public static final String EXTRA_COUNTRIES = "org.lansavel.EXTRA_COUNTRIES";

	private EditText usernameEditText;
	private String userName;
	private String mobileNumber;
	private String password;

	private Button countrySelectorButton;

	private static final String PHONE_PREFIX = "PhonePrefix";
	private static final String COUNTRY_NAME = "CountryName";
	private static final String MCC = "MCC";

	/**
	 * Values of state while parseCountryXML runs. The initial 0 matches no case, so text before
	 * the first header is dropped.
	 */
	private static final int IN_PHONE_PREFIX = 1;
	private static final int IN_COUNTRY_NAME = 2;
	private static final int IN_MCC = 3;

	/**
	 * Index into countries, prefixes and mccs. It stays 0 until a country is picked.
	 */
	private int selectedIndex;

	private ArrayList<String> countries;
	private ArrayList<String> prefixes;
	private ArrayList<String> mccs;

	private static String USA_MCC = "310";
	private static String CANADA_MCC = "302";
	private static String SINGAPORE_MCC = "525";

	private int state;
	private String error;
	
	/**
	 * Dialog id for the prompt that onCreate shows as soon as the screen is built.
	 */
	private static final int SIGN_IN_REQUIRED = 1008;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.manual_signin);

		usernameEditText = (EditText) findViewById(R.id.username);
		usernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			public void onFocusChange(View v, boolean hasFocus)
			{
				// Acts only when focus leaves the field. For example, "user" becomes "user" plus
				// the domain resource and is written back to the field, but "user@x" is kept as
				// typed.
				if (hasFocus == false)
				{
					userName = usernameEditText.getText().toString();
					/* If the user hasn't included domain then we add it for them */
					if ((userName.length() > 0) && (userName.contains("@") == false))
					{
						userName += getResources().getString(R.string.domain);
						usernameEditText.setText(userName);
					}
				}
			}
		});

		setSubmitButton();
		// onCreate already runs on the UI thread, so runOnUiThread runs this at once instead of
		// queueing it.
		runOnUiThread(new Runnable() 
		{
			 
		    public void run() 
		    {
		    	showDialog(SIGN_IN_REQUIRED);
		    }
		});
	}
	
    @Override
    protected void onPause()
    {
        super.onPause();
        // Closes an open progress dialog before the activity goes to the background.
        if(progressDialogShown)
        {
        	dismissProgressDialog();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FETCH_COUNTRY && resultCode == Activity.RESULT_OK)
		{
			String countryName = data.getStringExtra(CountrySelector.EXTRA_COUNTRY);
			// indexOf gives -1 for a name not in countries. A later mccs or prefixes lookup with
			// that index would throw.
			selectedIndex = countries.indexOf(countryName);
			countrySelectorButton.setText(countryName);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{

			case INVALID_PASSWORD:
				dialog = createAlertDialog(id, R.string.error, R.string.activation_failed_wrong_password);
				break;
			case INVALID_CALL_CONTROLL_USERNAME:
				dialog = createAlertDialog(id, R.string.error, R.string.activation_failed_wrong_username);
				break;
			case ACCOUNT_IS_DISABLED:
				dialog = createAlertDialog(id, R.string.error, R.string.activation_failed_account_blocked);
				break;
			// Validation cases use the string resource id itself as the dialog id, the same value
			// vaildateForm stores in formValidationError.
			case R.string.validation_no_username:
				dialog = createAlertDialog(R.string.error_title_username, id);
				break;
			case R.string.validation_no_password:
				dialog = createAlertDialog(R.string.error_title_password, id);
				break;
			case SIGN_IN_REQUIRED:
				dialog = createAlertDialog(id, R.string.sign_in_required_title, R.string.sign_in_required_msg);
				break;
			case R.string.validation_no_number:
			case R.string.validation_user_format:
			case R.string.validation_number_digits_only:
			case R.string.validation_number_length:
				dialog = createAlertDialog(R.string.error, id);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;

	}
	
	@Override
	protected void processHTTPResponse(String response)
	{
		/* The failures always come back with short response - an error number */
		if((response.length() > 0) && (response.length() < 5))
		{
			// Only a body of 1 to 4 characters gets here. For example, "2041" is parsed and handed
			// to showUIDialog, and onCreateDialog maps 2041 to the wrong-password alert.
			MmxLog.d("ManualSignIn: processHTTPResponse FAIL ["+response+"]");
			int error_code = Integer.parseInt(response);
			showUIDialog(error_code);
		}
		else
		{
			// Longer or empty bodies go to the base class's handling.
			super.processHTTPResponse(response);
		}
	}

	@Override
	protected HttpResponse getHttpResponse() throws ClientProtocolException, IOException
	{
		ApplicationContext app = (ApplicationContext) ApplicationContext.get();
		HttpClient client = app.getHttpClient();

		String customer = getString(R.string.protocol_customer);
		String osVersion = "Android";
		String swVersion = String.valueOf(getSwVersion());

		HttpPost request;
		// getSwVersion() is called again here and sets both the host and the swVersion field.
		if(getSwVersion()==1)
		{
			// If the URI does not parse, the string constructor of HttpPost is tried with the same
			// text.
			try {
				request = new HttpPost(new URI(URLProduction));
			} catch (URISyntaxException e) {
				e.printStackTrace();
				request = new HttpPost(URLProduction);
			}
		}
		else
		{
			request = new HttpPost(URLTesting);
		}
		
		// userName and password come from setFields, so it must run before this request is built.
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair(CUSTOMER, customer));
		postParameters.add(new BasicNameValuePair(OS_VERSION, osVersion));
		postParameters.add(new BasicNameValuePair(SW_VERSION, swVersion));

		postParameters.add(new BasicNameValuePair(CALL_CONTROLL_USERNAME, userName));
		postParameters.add(new BasicNameValuePair(CALL_CONTROLL_PASSWORD, password));

		// Fields are sent URL-encoded as a form body. The response is returned unread for the
		// caller to handle.
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
		request.setEntity(formEntity);
		HttpResponse response = client.execute(request);
		return response;
	}

	@Override
	protected boolean vaildateForm()
	{
		// Checks the username first, so when both fields are empty only the username error is
		// reported.
		boolean result = false;

		if (userName.length() == 0)
		{
			// Callers must set userName and password first; a null would throw at length().
			formValidationError = R.string.validation_no_username;
		}
		else if (password.length() == 0)
		{
			formValidationError = R.string.validation_no_password;
		}
		else
		{
			result = true;
		}
		return result;
	}

	@Override
	protected void setFields()
	{
		// Reads whatever is in the field now, so a domain is present only if the focus listener
		// has already added it.
		usernameEditText = (EditText) findViewById(R.id.username);
		userName = usernameEditText.getText().toString();
		EditText passwordEditText = (EditText) findViewById(R.id.password);
		password = passwordEditText.getText().toString();
	}

	private boolean usaOrCanada()
	{
		boolean result;
		// Two MCCs count as North America here: 310 (USA) and 302 (Canada).
		String mcc = mccs.get(selectedIndex);
		if (USA_MCC.equals(mcc) || CANADA_MCC.equals(mcc))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

	private String modifyNumber(String number)
	{
		String result;
		String selectedPrefix = prefixes.get(selectedIndex);

		// number must be non-empty, since charAt(0) is read. "+4477" is returned unchanged.
		if (number.charAt(0) == '+')
		{
			result = number;
		}
		else if (number.startsWith("00"))
		{
			// International "00" form: "0044 77" becomes "+44 77".
			result = "+" + number.substring(2);
		}
		else if (number.charAt(0) == '0')
		{
			/* national format: replace the leading 0 with the country prefix */
			result = "+" + selectedPrefix + number.substring(1);
		}
		else if (number.charAt(0) == '1' && usaOrCanada())
		{
			// North American number that already has its country digit: "15551234" becomes
			// "+15551234".
			result = "+" + number;
		}
		else if (number.charAt(0) != '1' && usaOrCanada())
		{
			// North American number without the leading 1: "5551234" becomes "+15551234".
			result = "+1" + number;
		}
		else if (!usaOrCanada())
		{
			// Elsewhere, a number starting with the selected prefix only gains "+". With prefix
			// "44", "4477" becomes "+4477" and "77" becomes "+4477".
			if (number.startsWith(selectedPrefix))
			{
				result = "+" + number;
			}
			else
			{
				result = "+" + selectedPrefix + number;
			}
		}
		else
		{
			result = number;
		}

		return result;
	}

	private void parseCountryXML(int id)
	{
		// The id names a compiled XML resource. Each header text starts a new list, and the text
		// that follows fills it.
		XmlResourceParser parser = getResources().getXml(id);

		try
		{
			int eventType = parser.getEventType();
			
			// Only TEXT events are used; tags are skipped as the loop moves through parser.next().
			while (eventType != XmlResourceParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.TEXT:

						String text = parser.getText();

						// A header word, compared without case, replaces its list with an empty
						// one. A second header of the same kind discards earlier entries.
						if (PHONE_PREFIX.equalsIgnoreCase(text))
						{
							prefixes = new ArrayList<String>();
							state = IN_PHONE_PREFIX;
						}
						else if (COUNTRY_NAME.equalsIgnoreCase(text))
						{
							countries = new ArrayList<String>();
							state = IN_COUNTRY_NAME;
						}
						else if (MCC.equalsIgnoreCase(text))
						{
							mccs = new ArrayList<String>();
							state = IN_MCC;
						}
						else
						{
							// Entries are added in document order, so country i lines up with
							// prefix i and MCC i only if the resource lists them in the same
							// order.
							switch (state)
							{
								case IN_PHONE_PREFIX:
									prefixes.add(text);
									break;
								case IN_COUNTRY_NAME:
									countries.add(text);
									break;
								case IN_MCC:
									mccs.add(text);
									break;
							}
						}
						break;
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			// Parse and read errors become unchecked exceptions, so a bad resource stops the
			// caller.
			throw new RuntimeException("Cannot parse XML");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException("Cannot parse XML");
		} finally {
			// Closes the resource parser on every path, including the exception paths.
			parser.close();
		}
	}
}

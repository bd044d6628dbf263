package org.lansavel.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import org.lansavel.db.ConfigInterface;
import org.lansavel.util.MmxLog;
import org.lansavel.voip.Receiver;

import fennofen.iphonenet.R;

/**
 * Edits three account preferences and mirrors every change into ConfigInterface.
 */
public class VoipAccountSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private EditTextPreference passwordEditText;
	/**
	 * Create the VoipAccountSettings
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	
		addPreferencesFromResource(R.xml.account);
		
		ConfigInterface dbH = ConfigInterface.getInstance();
		
		String puid = dbH.getPuid();
		String passwd = dbH.getRegisterPassword();
		String auth_username = dbH.getRegisterUser();
		
		this.setEditTextSummary("puid", puid);
		// The password must be non-null, since replaceAll is called on it. The plain summary set
		// here is immediately replaced, so "abc" is shown as "***".
		this.passwordEditText = this.setEditTextSummary("registrarPassword", passwd);
		// shows the password as a row of asterisks
		String asterisk = passwd.replaceAll(".", "*");

		passwordEditText.setSummary(asterisk);
		this.setEditTextSummary("registrarUser", auth_username);
		// This registration is paired with the unregister in onDestroy.
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	private EditTextPreference setEditTextSummary(String key, String newValue) {
		EditTextPreference etp = (EditTextPreference) this.getPreferenceScreen().findPreference(key);
		etp.setSummary(newValue);
		return etp;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Listen on preferences changement.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,	String key) {
		MmxLog.d("VoipAccountSettings: onSharedPreferenceChanged: "+key);
		// A missing key yields "0". Keys other than the three handled are ignored.
		String newValue = sharedPreferences.getString(key, "0");		
		ConfigInterface dbH = ConfigInterface.getInstance();
		if ("registrarPassword".equals(key)) {
			dbH.setRegisterPassword(newValue);
			updatePreference(newValue, key, true);
		} else if ("puid".equals(key)) {
			dbH.setPuid(newValue);
			updatePreference(newValue, key, false);
		} else if ("registrarUser".equals(key)) {
			dbH.setRegisterUser(newValue);
			updatePreference(newValue, key, false);
		} 
	}
	/**
	 * Update the preference summary according to its new value.
	 * @param newValue is the new value for the preference
	 * @param key is the preference key
	 * @param sensitive is true if the preference is sensitive (password for example) In the case it should not be displayed
	 */
	private void updatePreference(String newValue, String key, boolean sensitive) {
		MmxLog.d("VoipAccountSettings: updatePreference: newValue XXXXX key "+key+" password XXXXX");
		String asterisk = newValue;		
		if (sensitive) {
			// shows the password as a row of asterisks
			asterisk = asterisk.replaceAll(".", "*");
		}		
		this.setEditTextSummary(key, asterisk);
		// Any account change stops VoIP and then refreshes its state.
		Receiver.stopVoIP();
		Receiver.refreshVoipState();
	}
}

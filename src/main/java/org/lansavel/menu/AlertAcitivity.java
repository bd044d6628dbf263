package org.lansavel.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fennofen.iphonenet.R;

/**
 * Tells the user that the VoIP server refused the registration, with the SIP code it gave
 * (extra "org.lansavel.voip.sipua.ErrorCode").
 */
public class AlertAcitivity extends Activity {

	public static final String EXTRA_ERROR_CODE = "org.lansavel.voip.sipua.ErrorCode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_activity);
		setTitle(R.string.error_title);
		String code = getIntent().getStringExtra(EXTRA_ERROR_CODE);
		// 401 and 403 refuse the credentials; any other code, such as 404, the account.
		int message = "401".equals(code) || "403".equals(code) ? R.string.voip_error_password
				: R.string.sip_reg_failed_toast;
		((TextView) findViewById(R.id.message)).setText(getString(message) + " (" + code + ")");
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}

package org.lansavel.menu;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.lansavel.db.ConfigInterface;

import fennofen.iphonenet.R;

/**
 * The account: the password, the PIN and the advanced settings. The password and PIN that their
 * screens hand back are kept in the configuration.
 */
public class Account extends ListActivity {

	private static final int PASSWORD = 0;
	private static final int PIN = 1;
	private static final int ADVANCED_SETTINGS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_account);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources()
				.getStringArray(R.array.account)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ConfigInterface config = ConfigInterface.getInstance();
		switch (position) {
		case PASSWORD:
			startActivityForResult(new Intent(this, Password.class).putExtra("pwd", config.getCallControlPwd()), PASSWORD);
			break;
		case PIN:
			startActivityForResult(new Intent(this, Pin.class).putExtra("pin", config.getVoicePin()), PIN);
			break;
		case ADVANCED_SETTINGS:
			startActivityForResult(new Intent(this, AdvancedSettings.class), ADVANCED_SETTINGS);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == PASSWORD) {
			ConfigInterface.getInstance().setCallControlPwd(data.getStringExtra("pwd"));
		} else if (requestCode == PIN) {
			ConfigInterface.getInstance().setVoicePin(data.getStringExtra("pin"));
		}
	}
}

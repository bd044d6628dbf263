package org.lansavel.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.manager.BsMessage;

import fennofen.iphonenet.R;

/**
 * Simultaneous ringing, on or off. The change goes to the server when the screen is left, as in
 * DoNotDisturb.
 */
public class SimultaneousRinging extends BaseListActivity {

	private static final int SIMULTANEOUS_RINGING = 0;

	private SimultaneousRingPersonal mSimultaneousRing;

	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	private SimpleAdapter mNotes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_sim_ring);
		mSimultaneousRing = PbxSettings.getSimultaneousRingPersonal().clone();
		for (String label : getResources().getStringArray(R.array.SIMULTANEOUS_RINGING)) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("line1", label);
			list.add(item);
		}
		fillData();
	}

	private void fillData() {
		list.get(SIMULTANEOUS_RINGING).put("line2", getString(mSimultaneousRing.isActive() ? R.string.on : R.string.off));
		mNotes = new SimpleAdapter(this, list, R.layout.core_row_two_line_icon, new String[] { "line1", "line2" },
				new int[] { R.id.text1, R.id.text2 });
		setListAdapter(mNotes);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (position != SIMULTANEOUS_RINGING) {
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.SIMULTANEOUS_RINGING).setSingleChoiceItems(
				getResources().getStringArray(R.array.OnOffArray), mSimultaneousRing.isActive() ? 0 : 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						mSimultaneousRing.setActive(item == 0);
						fillData();
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !PbxSettings.getSimultaneousRingPersonal().equals(mSimultaneousRing)) {
			sync(mSimultaneousRing);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (((BsMessage) data).getMessageType() == BsMessage.MessageType.SUCCESS) {
			PbxSettings.setSimultaneousRingPersonal(mSimultaneousRing);
		}
		super.update(observable, data);
	}
}

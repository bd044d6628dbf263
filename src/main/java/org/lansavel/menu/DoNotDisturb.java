/*
 * Two-row list screen for the do-not-disturb flag and its ring reminder, each set through an
 * on/off choice dialog. Edits go to a clone of the PbxSettings value. On Back, a clone that
 * differs from the stored value is sent with sync and the screen stays open, and update stores the
 * clone in PbxSettings only when a SUCCESS BsMessage arrives. Row labels come from the list, but
 * the on/off second line is computed live from the clone, so a toggle only needs a redraw.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.manager.BsMessage;

import fennofen.iphonenet.R;

public class DoNotDisturb extends BaseListActivity {

	/**
	 * Row indices; they must follow the entry order of the doNotDisturb string array, since
	 * getSecondLine, onListItemClick and getView switch on list position.
	 */
	private static final int DO_NOT_DISTURB = 0;
	
	private static final int RING_REMINDER = 1;
	
	private org.lansavel.broadsoft.bean.DoNotDisturb mDoNotDisturb;
	
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	
	private IconicAdapter mNotes;
	
	/**
	 * Row last clicked; the dialog listener reads it to choose which flag to set.
	 */
	private int mPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_sim_ring);

		// Cloned so toggles leave the stored settings untouched until the server reports success.
		mDoNotDisturb = PbxSettings.getDoNotDisturb().clone();
		
		String[] menuItems = getResources().getStringArray(R.array.doNotDisturb);
		
		for (int i = 0; i < menuItems.length; i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("line1", menuItems[i]);
			String defaultSecondLine = getSecondLine(i);
			item.put("line2", defaultSecondLine);
			list.add(item);
		}

		mNotes = new IconicAdapter(this, list, R.layout.core_row_two_line_icon, 
				new String[] {"line1", "line2"}, new int[] {R.id.text1, R.id.text2});
		setListAdapter(mNotes);
	}
	
	/**
	 * Gives an on or off label for the two flag rows and an empty string for any other index.
	 */
	private String getSecondLine(int index) {
		String s = "";

		switch (index) {
		case DO_NOT_DISTURB:
			s = mDoNotDisturb.isActive() ? getString(R.string.on) : getString(R.string.off);
			break;
		case RING_REMINDER:
			s = mDoNotDisturb.ringSplash() ? getString(R.string.on) : getString(R.string.off);
			break;
		}
		return s;
	}
	
	private class IconicAdapter extends SimpleAdapter {

		private LayoutInflater mInflater;

		private Bitmap mIcon;

		public IconicAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);

			mIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.expander_ic_maximized);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.core_row_two_line_icon, null);

				holder = new ViewHolder();
				holder.text1 = (TextView) convertView.findViewById(R.id.text1);
				holder.text2 = (TextView) convertView.findViewById(R.id.text2);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> rowItem = list.get(position);
			String secondLine = getSecondLine(position);

			holder.text1.setText(rowItem.get("line1"));
			holder.text2.setText(secondLine);

			// The expander icon marks the rows that open a choice dialog.
			if (position == DO_NOT_DISTURB || position == RING_REMINDER) {
				holder.icon.setImageBitmap(mIcon);
			}
			return convertView;
		}
	}
	
	class ViewHolder {
		TextView text1;

		TextView text2;

		ImageView icon;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		mPosition = position;
		
		String[] items = getResources().getStringArray(R.array.OnOffArray);
		
		switch(position) {
		case DO_NOT_DISTURB:
			// Preselects index 0 when active and 1 otherwise, matching the listener, which reads
			// index 0 as on.
			popUpDialog(items, mDoNotDisturb.isActive() ? 0 : 1, getString(R.string.doNotDisturb));
			break;
		case RING_REMINDER:
			popUpDialog(items, mDoNotDisturb.ringSplash() ? 0 : 1, getString(R.string.ringReminder));
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A changed clone is sent and Back consumed; an unchanged one falls through to the
			// default Back handling.
			if (!PbxSettings.getDoNotDisturb().equals(mDoNotDisturb)) {
				sync(mDoNotDisturb);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void popUpDialog(String[] items, int defaultChoice, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, defaultChoice, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Index 0 means on, any other index off.
		    	boolean state = item == 0 ? true : false;
		    	if (mPosition == DO_NOT_DISTURB) {
		    		mDoNotDisturb.setActive(state);
		    	} else {
		    		mDoNotDisturb.setRingSplash(state);
		    	}
		    	// A redraw is enough because getView reads the second line from the clone.
		    	mNotes.notifyDataSetChanged();
		        dialog.dismiss();
		    }
		});

		// The dialog has no cancel button; dismissing it without a choice leaves the clone
		// unchanged.
		builder.show();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		BsMessage message = (BsMessage) data;
		
		// Only a SUCCESS message stores the clone; the superclass receives every message.
		if (message.getMessageType() == BsMessage.MessageType.SUCCESS) {
			PbxSettings.setDoNotDisturb(mDoNotDisturb);
		}
		super.update(observable, data);
	}
}

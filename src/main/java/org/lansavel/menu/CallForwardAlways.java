/*
 * Screen for editing the always-forward setting: a two-row list toggles forwarding and the ring
 * reminder, and a text field holds the forward-to number, which can also be filled from a picked
 * contact. All edits go to a clone of the PbxSettings value, and the stored value changes only
 * when update receives a SUCCESS BsMessage. On Back, saveNumber first commits the field and
 * validateCFA then refuses to leave while forwarding is on with a blank number. A clone that
 * differs from the stored value is then handed to sync. Contact picking uses the PICK_CONTACT
 * request and, when a contact has several numbers, a second SELECTED_PHONE request through
 * NumbersActivity.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Vector;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.phoneListener.NumbersActivity;
import org.lansavel.util.PhoneContactUtils;
import org.lansavel.util.Utils;

import fennofen.iphonenet.R;

public class CallForwardAlways extends BaseListActivity {
	/**
	 * Dialog id given to showDialog when a contact pick returns no URI, and built in
	 * onCreateDialog.
	 */
	private static final int NO_NUMBER = 0;

	/**
	 * Row indices; getSecondLine, onListItemClick and getView switch on list position, so these
	 * must follow the entry order of the callForwardAlways string array.
	 */
	private static final int CALL_FORWARDING_ALWAYS = 0;

	private static final int RING_REMINDER = 1;

	/**
	 * CANCEL and CONTACTS are options-menu item ids, PICK_CONTACT and SELECTED_PHONE are request
	 * codes matched in onActivityResult; getView also compares row position with CONTACTS.
	 */
	public static final int CANCEL = 1;

	public static final int CONTACTS = 2;

	public static final int PICK_CONTACT = 4;

	public static final int SELECTED_PHONE = 5;

	/**
	 * Working copy edited by this screen; onKeyDown compares it with the stored value to decide
	 * whether anything must be sent.
	 */
	private CallForwardingAlways mCallForwardingAlways;
	
	private EditText mCfaNumber;

	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	private IconicAdapter mNotes;

	/**
	 * Row last clicked; the choice dialog's listener reads it to pick the flag to change, so it
	 * must be set before popUpDialog runs.
	 */
	private int mPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_cfa);
		
		// Cloned so toggles and number edits leave the stored settings as they are until a SUCCESS
		// message arrives.
		mCallForwardingAlways = PbxSettings.getCallForwardingAlways().clone();

		String[] menuItems = getResources().getStringArray(R.array.callForwardAlways);

		for (int i = 0; i < menuItems.length; i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("line1", menuItems[i]);
			// The stored line2 is only the starting text; getView recomputes the second line from
			// the working copy on every draw.
			String defaultSecondLine = getSecondLine(i);
			item.put("line2", defaultSecondLine);
			list.add(item);
		}

		mCfaNumber = (EditText) findViewById(R.id.entry);
		mCfaNumber.setText(mCallForwardingAlways.forwardToPhoneNumber());

		EditTextListener textListener = new EditTextListener();
		// Lets the field commit its number through saveNumber when Back reaches it while it has
		// focus.
		mCfaNumber.setOnKeyListener(textListener);

		mNotes = new IconicAdapter(this, list, R.layout.core_row_two_line_icon, new String[] { "line1", "line2" },
				new int[] { R.id.text1, R.id.text2 });

		fillData();
	}

	private class EditTextListener implements View.OnKeyListener {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK)
				saveNumber();
			// Returning false leaves the key unconsumed, so the activity's own Back handling still
			// runs after the save.
			return false;
		}
	}

	/**
	 * Maps a row to an on or off label from the working copy; any index other than the two flag
	 * rows yields an empty string.
	 */
	private String getSecondLine(int index) {
		String s = "";

		switch (index) {
		case CALL_FORWARDING_ALWAYS:
			s = mCallForwardingAlways.isActive() ? getString(R.string.on) : getString(R.string.off);
			break;
		case RING_REMINDER:
			s = mCallForwardingAlways.isRingSplashActive() ? getString(R.string.on) : getString(R.string.off);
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

		/**
		 * Binds rows by hand instead of through SimpleAdapter: the ViewHolder kept in the view's
		 * tag spares repeated lookups, and the second line comes live from getSecondLine, so a
		 * toggle shows on the next redraw without rebuilding the list.
		 */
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

			if (position == CallForwardAlways.CONTACTS) {
				convertView.setFocusable(false);
			}

			if (position == CallForwardAlways.CALL_FORWARDING_ALWAYS || position == CallForwardAlways.RING_REMINDER) {
				// The expander icon marks the two rows that open a choice dialog.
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

	private void fillData() {
		// Setting the adapter again makes the list redraw, which picks up changed flags through
		// getView.
		setListAdapter(mNotes);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		mPosition = position;

		String[] items = getResources().getStringArray(R.array.OnOffArray);

		switch (position) {
		case CALL_FORWARDING_ALWAYS:
			// Preselects index 0 when active and 1 otherwise, matching the listener in
			// popUpDialog, which treats index 0 as on.
			popUpDialog(items, mCallForwardingAlways.isActive() ? 0 : 1, getString(R.string.callForwardAlways));
			break;
		case RING_REMINDER:
			popUpDialog(items, mCallForwardingAlways.isRingSplashActive() ? 0 : 1, getString(R.string.ringReminder));
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The number field keeps its text to itself until it is saved; Back takes it, focused
			// or not, so that the number the user entered is the one sent.
			saveNumber();
			// Forwarding on with a blank field shows an alert and consumes Back, so the screen
			// stays open for a number.
			if (!validateCFA()) {
				return true;
			}
			// A changed copy is passed to sync and Back is consumed; an unchanged copy falls
			// through to the default Back handling.
			if (!mCallForwardingAlways.equals(PbxSettings.getCallForwardingAlways())) {
				sync(mCallForwardingAlways);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		BsMessage message = (BsMessage) data;
		
		// Only a SUCCESS message stores the working copy; the superclass receives every message
		// either way.
		if (message.getMessageType() == BsMessage.MessageType.SUCCESS) {
			PbxSettings.setCallForwardingAlways(mCallForwardingAlways);
		}
		super.update(observable, data);
	}
	
	private boolean validateCFA() {
		boolean valid = true;
		String currentNum = mCfaNumber.getText().toString();
		
		// Example: forwarding on and the field holding only spaces trims to an empty string, so
		// the check fails and the alert is shown.
		if (mCallForwardingAlways.isActive() && currentNum.trim().equals("")) {
			valid = false;
			popUpAlertDialog(getString(R.string.REQUIRES_PHONE_NUMBER_MSG));
		}
		
		return valid;
	}

	private void popUpDialog(String[] items, int defaultChoice, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, defaultChoice, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Index 0 means on, any other index means off.
				boolean state = item == 0 ? true : false;
				if (mPosition == CallForwardAlways.CALL_FORWARDING_ALWAYS) {
					mCallForwardingAlways.setActive(state);
				} else {
					mCallForwardingAlways.setRingSplashActive(state);
				}
				// Redraws the list so the row's on/off text follows the change before the dialog
				// closes.
				fillData();
				dialog.dismiss();
			}
		}).setNegativeButton(org.lansavel.voip.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, CONTACTS, 0, R.string.contacts);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CANCEL:
			finish();
			break;
		case CONTACTS:
			// Opens the contacts picker on the People URI; the chosen contact returns to
			// onActivityResult under PICK_CONTACT.
			Intent intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Does nothing when the text equals the stored number, or when it is blank while forwarding is
	 * on, a case validateCFA reports on Back. Otherwise the text is kept if
	 * Utils.isGeneralPhoneNumberValid accepts it, or if it is blank with forwarding off, which
	 * clears the number. Any other text reverts the field and shows an alert. Example: forwarding
	 * off, stored 123, field cleared; both tests pass through the blank branch, and the number
	 * becomes empty.
	 */
	public void saveNumber() {
		
		String newNum = mCfaNumber.getText().toString();
		if ((!newNum.trim().equals("") || !mCallForwardingAlways.isActive())
				&& !newNum.equals(mCallForwardingAlways.forwardToPhoneNumber())) {
			if (Utils.isGeneralPhoneNumberValid(newNum) || (newNum.trim().equals("") && !mCallForwardingAlways.isActive())) {
				mCallForwardingAlways.setForwardToPhoneNumber(newNum);
			} else {
				mCfaNumber.setText(mCallForwardingAlways.forwardToPhoneNumber());
				popUpAlertDialog(getString(R.string.FAILED_SAVE_NUMBER_MSG));
			}
		}
	}
	
	private void popUpAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the message stays until OK is tapped.
		builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(org.lansavel.voip.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void onActivityResult(int reqCode, int resultCode, Intent intent) {
		super.onActivityResult(reqCode, resultCode, intent);

		switch (reqCode) {
		case PICK_CONTACT:
			if (resultCode == RESULT_OK) {
				Uri contactData = intent.getData();
				if (contactData != null) {
					// Managed cursor; only its first row is read for the contact's _id.
					Cursor c = managedQuery(contactData, null, null, null, null);
					if (c.moveToFirst()) {
						String id = c.getString(c.getColumnIndexOrThrow("_id"));
						// In each entry index 0 is the number put in the field and index 1 is the
						// label shown as the option, as read below.
						Vector<String[]> numbers = PhoneContactUtils.getNumbers(this, id);
						// One number fills the field directly, several go to NumbersActivity for a
						// choice, and none leaves the field unchanged.
						if (numbers.size() == 1) {
							mCfaNumber.setText(numbers.elementAt(0)[0]);
						} else if (numbers.size() > 0) {
							String[] options = new String[numbers.size()];
							String[] sNumbers = new String[numbers.size()];
							for (int i = 0; i < options.length; i++) {
								options[i] = numbers.elementAt(i)[1];
								sNumbers[i] = numbers.elementAt(i)[0];
							}
							prepareOptDialog(options, sNumbers);
						}
					}
				} else {
					showDialog(NO_NUMBER);
				}
			}
			break;

		case SELECTED_PHONE:
			// the number picker returns no data when it is left without a choice
			if (resultCode == RESULT_OK && intent != null) {
				String number = intent.getStringExtra("number");
				// The picked number only fills the field; saveNumber commits it when Back is
				// pressed.
				mCfaNumber.setText(number);
			}
			break;
		}
	}
	
	/**
	 * Starts NumbersActivity with parallel label and number arrays of equal length; the chosen
	 * number returns under the number extra with request code SELECTED_PHONE.
	 */
	private void prepareOptDialog(CharSequence[] options, CharSequence[] numbers) {
		Intent intent = new Intent(this, NumbersActivity.class);
		intent.putExtra(NumbersActivity.EXTRA_OPTIONS, options);
		intent.putExtra(NumbersActivity.EXTRA_NUMBERS, numbers);
		startActivityForResult(intent, SELECTED_PHONE);
	}
	
	/**
	 * Creates the dialog
	 * 
	 * @param id
	 *            of dialog
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only NO_NUMBER is built here, and every other id goes to the superclass; OK closes it
		// with dismissDialog so the activity keeps the managed dialog for reuse.
		switch (id) {
		case NO_NUMBER:
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.no_number);
			builder.setPositiveButton(org.lansavel.voip.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(id);
				
				}
			});
			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}

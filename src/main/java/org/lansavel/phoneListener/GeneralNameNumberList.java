package org.lansavel.phoneListener;

import java.util.ArrayList;

import org.lansavel.db.Contact;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fennofen.iphonenet.R;

/**
 * Edits a list of named numbers passed as "contacts" (the title as "title_id", the kind of list as
 * "mode"): add, edit, delete, and, for the remote office numbers, choose the active one, passed in
 * and handed back as "activeRO". Back hands the list back as "contacts".
 */
public class GeneralNameNumberList extends ListActivity {

	private static final int ADD_NEW = 1;

	private ArrayList<Contact> mContacts;
	private Contact mActive;
	private GeneralListType mMode;
	private final ContactAdapter mAdapter = new ContactAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.core_white_list);
		Intent intent = getIntent();
		mContacts = (ArrayList<Contact>) intent.getSerializableExtra("contacts");
		if (mContacts == null) {
			mContacts = new ArrayList<Contact>();
		}
		mActive = (Contact) intent.getSerializableExtra("activeRO");
		mMode = (GeneralListType) intent.getSerializableExtra("mode");
		setTitle(intent.getIntExtra("title_id", R.string.MY_DEFAULT_NUMBERS));
		setListAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, ADD_NEW, Menu.NONE, R.string.ADD_NEW);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ADD_NEW) {
			editContact(-1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Edit, delete, and for the remote office numbers "set as active".
		int items = mMode == GeneralListType.REMOTE_OFFICE ? R.array.editDeleteDefaultRO : R.array.editDelete;
		new AlertDialog.Builder(this).setTitle(mContacts.get(position).getNumber())
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							editContact(position);
							break;
						case 1:
							Contact removed = mContacts.remove(position);
							if (removed.equals(mActive)) {
								mActive = null;
							}
							break;
						default:
							setActive(mContacts.get(position));
							break;
						}
						mAdapter.notifyDataSetChanged();
					}
				}).show();
	}

	private void setActive(Contact active) {
		for (Contact c : mContacts) {
			c.setActive(c == active);
		}
		mActive = new Contact(active.getName(), active.getNumber(), true);
	}

	/**
	 * Asks for a name and a number, for the contact at position or, at -1, a new one. A number is
	 * required and may not be in the list already.
	 */
	private void editContact(final int position) {
		final View form = LayoutInflater.from(this).inflate(R.layout.core_add_edit_contact, null);
		final EditText name = (EditText) form.findViewById(R.id.entry1);
		final EditText number = (EditText) form.findViewById(R.id.entry2);
		final Contact old = position >= 0 ? mContacts.get(position) : null;
		if (old != null) {
			name.setText(old.getName());
			number.setText(old.getNumber());
		}
		new AlertDialog.Builder(this).setTitle(old == null ? R.string.ADD_NEW : R.string.EDIT_CONTACT).setView(form)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String newNumber = number.getText().toString().trim();
						if (newNumber.length() == 0) {
							message(R.string.REQUIRES_PHONE_NUMBER_MSG);
							return;
						}
						for (Contact c : mContacts) {
							if (c != old && c.getNumber().equals(newNumber)) {
								message(R.string.ALREADY_EXIST_MSG);
								return;
							}
						}
						Contact edited = new Contact(name.getText().toString().trim(), newNumber, old != null
								&& old.isActive());
						if (old == null) {
							mContacts.add(edited);
						} else {
							mContacts.set(position, edited);
							if (old.isActive() || old.equals(mActive)) {
								setActive(edited);
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton(org.lansavel.voip.R.string.cancel, null).show();
	}

	private void message(int message) {
		new AlertDialog.Builder(this).setTitle(R.string.FAILED_SAVE_NUMBER_TITLE).setMessage(message)
				.setPositiveButton(org.lansavel.voip.R.string.ok, null).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent result = new Intent();
			result.putExtra("contacts", mContacts);
			result.putExtra("activeRO", mActive);
			setResult(RESULT_OK, result);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class ContactAdapter extends BaseAdapter {

		public int getCount() {
			return mContacts.size();
		}

		public Contact getItem(int position) {
			return mContacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : LayoutInflater.from(GeneralNameNumberList.this).inflate(
					R.layout.core_row_number, parent, false);
			Contact contact = getItem(position);
			String name = contact.getName();
			((TextView) row.findViewById(R.id.text1)).setText(name != null && name.length() > 0 ? name
					: getString(R.string.NO_NAME));
			((TextView) row.findViewById(R.id.text2)).setText(contact.getNumber());
			((ImageView) row.findViewById(R.id.icon)).setVisibility(contact.equals(mActive) ? View.VISIBLE
					: View.INVISIBLE);
			return row;
		}
	}
}

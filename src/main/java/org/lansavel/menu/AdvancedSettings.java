/*
 * Shows an advanced-settings screen from the advanced_settings layout, where onCreate fills only
 * the activation row through setRow. setRow writes a row's label and status texts and attaches a
 * click handler that picks its action from the label resource id. Direct dial opens a number list
 * seeded with the white-list numbers, activation opens the activation screen, and any other label
 * shows a dialog keyed by that id. When the direct-dial list returns OK, the status text is
 * rebuilt from the size of the number list.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.lansavel.db.MMXDbAdapter;
import org.lansavel.menu.activation.Activation;
import org.lansavel.phoneListener.GeneralListType;
import org.lansavel.phoneListener.GeneralNameNumberList;

import fennofen.iphonenet.R;

public class AdvancedSettings extends Activity{

	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String MODE = "mode";
	private static final String CONTACTS = "contacts";
	private MMXDbAdapter mmxDB;
	private TextView directDialTextView;

	private ArrayList<String> mWhitList = new ArrayList<String> ();

	/**
	 * Finds the row container by id and fills its text1 and text2 children; any icon above 0 sets
	 * the same expander drawable, whatever its value. The status TextView is returned so a caller
	 * can update it later.
	 */
	private TextView setRow( int row, final int label, String status, int icon ){
		LinearLayout ll = (LinearLayout) findViewById(row);
		TextView tv1 = (TextView) ll.findViewById(R.id.text1);
		tv1.setText(label);
		TextView status_text = (TextView) ll.findViewById(R.id.text2);
		status_text.setText(status);
		if (icon > 0){
			ImageView iv1 = (ImageView) ll.findViewById(R.id.icon);
			iv1.setImageResource(R.drawable.expander_ic_maximized);
		}
		ll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The label resource id doubles as the request code and as the dialog id, so one
				// value decides the whole click action.
				if ( label == R.string.DIRECT_DIAL ){
					Intent i = new Intent( AdvancedSettings.this, GeneralNameNumberList.class);
					i.putExtra( CONTACTS, mWhitList );
					i.putExtra("title_id", R.string.DIRECT_DIAL);
					i.putExtra( MODE, GeneralListType.WHITE_LIST);
					// R.string.DIRECT_DIAL is the request code that onActivityResult checks before
					// refreshing the status.
					AdvancedSettings.this.startActivityForResult(i, R.string.DIRECT_DIAL);
				}
				else if ( label == R.string.activation	){
					Intent i = new Intent( AdvancedSettings.this, Activation.class);
					i.putExtra(Activation.STARTED_FROM_APPLICATION, true);
					AdvancedSettings.this.startActivity(i);
				}else
					AdvancedSettings.this.showDialog(label);
			}
		});
		return status_text;
	}

	/**
	 * Passes icon 0, so the row's icon is left as the layout defines it.
	 */
	private TextView setRow( int row, final int label, String status){

		return setRow( row, label, status, 0);
	}

	/**
	 * Maps the list size to text: 0 gives "No numbers", 1 gives "1 number", and 3 gives "3
	 * numbers" through the default branch.
	 */
	private String getDirecDialStatus( ) {

		String status;
		int wlSize = mWhitList.size();
		switch (wlSize) {
		case -1:
		case 0:
			status = "No numbers";
			break;
		case 1:
			status = "1 number";
			break;
		default:
			status = wlSize + " numbers";
			break;
		}

		return status;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String emptyString = "";

		setContentView(R.layout.advanced_settings);
		setRow(R.id.activation, R.string.activation, emptyString );
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both checks are needed: a cancelled result or a result from another launch leaves the
		// status text unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == R.string.DIRECT_DIAL) {
			directDialTextView.setText(getDirecDialStatus( ));
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets an OK result with an empty intent before finishing, and the key is still
		// passed on to super.
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			Intent intent = new Intent( );
			setResult( Activity.RESULT_OK, intent);
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id, including the label ids from setRow, gets the same alert built from a
		// builder with nothing set on it.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		AlertDialog alert = builder.create();

		return alert;
	}

	/**
	 * Appends the number column of each "whiteList" row to mWhitList without clearing it first, so
	 * a second call duplicates entries; the name is read and discarded. A null cursor leaves the
	 * list unchanged.
	 */
	private void getWhiteListFromDb(){
		Cursor c = mmxDB.fetchAllRows ( "whiteList", new String[] {NAME, NUMBER} );
		if ( c != null ){
			int nameIndex = c.getColumnIndex ( NAME );
			int numberIndex = c.getColumnIndex ( NUMBER );
			int numOfRows = c.getCount();

			//populate
			if ( numOfRows > 0 ){
				// Moves to the first row only when the cursor is still before it, so the do-while
				// reads row one before moveToNext.
				if ( c.isBeforeFirst () )
					c.moveToFirst();
				do {
					c.getString(nameIndex);
					String sNumber = c.getString(numberIndex);
					mWhitList.add(sNumber);
				} while (c.moveToNext() );
			}

			c.deactivate();
			c.close();
		}
	}
}

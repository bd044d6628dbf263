package org.lansavel.phoneListener;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks one of several numbers: EXTRA_NUMBERS, each shown with its label of EXTRA_OPTIONS. The
 * number picked comes back as "number".
 */
public class NumbersActivity extends ListActivity {

	public static final String EXTRA_NUMBERS = "EXTRA_NUMBERS";
	public static final String EXTRA_OPTIONS = "EXTRA_OPTIONS";

	private CharSequence[] mNumbers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNumbers = getIntent().getCharSequenceArrayExtra(EXTRA_NUMBERS);
		CharSequence[] options = getIntent().getCharSequenceArrayExtra(EXTRA_OPTIONS);
		String[] rows = new String[mNumbers.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (options != null && i < options.length ? options[i] + ": " : "") + mNumbers[i];
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		setResult(RESULT_OK, new Intent().putExtra("number", mNumbers[position].toString()));
		finish();
	}
}

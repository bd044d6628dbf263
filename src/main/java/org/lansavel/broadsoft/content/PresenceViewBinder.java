package org.lansavel.broadsoft.content;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

/**
 * Shows the presence of a directory row in its image view: do not disturb, off hook, on hook or
 * unknown, for monitored people only.
 */
public class PresenceViewBinder implements SimpleCursorAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!"monitoring".equals(cursor.getColumnName(columnIndex)) || !(view instanceof ImageView)) {
			return false;
		}
		ImageView image = (ImageView) view;
		if (cursor.getInt(columnIndex) != 1) {
			image.setVisibility(View.GONE);
			return true;
		}
		int resId = org.lansavel.voip.R.drawable.ic_person_unknown;
		if (cursor.getInt(cursor.getColumnIndex("dnd")) == 1) {
			resId = org.lansavel.voip.R.drawable.ic_person_dnd;
		} else {
			int offHook = cursor.getInt(cursor.getColumnIndex("offhook"));
			if (offHook == 1) {
				resId = org.lansavel.voip.R.drawable.ic_person_offhook;
			} else if (offHook == 0) {
				resId = org.lansavel.voip.R.drawable.ic_person_onhook;
			}
		}
		image.setVisibility(View.VISIBLE);
		image.setImageResource(resId);
		return true;
	}
}

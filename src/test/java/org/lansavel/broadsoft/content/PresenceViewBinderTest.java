/*
 * Checks which presence icon PresenceViewBinder puts on an ImageView for a one-row cursor, and
 * that it returns false for a column it does not handle. Each case builds its own MatrixCursor and
 * view through iconFor, so no state passes between cases. The icon is identified by the resource
 * id that the Robolectric shadow records the drawable was created from.
 */
package org.lansavel.broadsoft.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.database.MatrixCursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class PresenceViewBinderTest {

	/** Binds one row (monitoring, dnd, offhook) and gives the icon shown, or 0 when hidden. */
	private int iconFor(int monitoring, int dnd, int offhook) {
		// The binder is given column index 1, "monitoring", yet the icon also changes with dnd and
		// offhook, so the binder reads those values from the same row itself.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "monitoring", "dnd", "offhook" });
		cursor.addRow(new Object[] { 1, monitoring, dnd, offhook });
		// A new cursor sits before its first row, so it must be moved onto the row before the
		// binder reads from it.
		cursor.moveToFirst();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		assertTrue(new PresenceViewBinder().setViewValue(view, cursor, 1));
		// A hidden view gives 0, which is not a valid resource id. This lets the unmonitored case
		// be asserted without depending on whatever drawable is left on the view.
		return view.getVisibility() == View.VISIBLE
				? Shadows.shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void presenceIconFollowsDndThenHookAndHidesUnmonitoredPeople() {
		// Precedence traced: dnd 1 wins even when the phone is off hook; with dnd 0, the hook
		// value picks offhook or onhook; -1 in both columns gives the unknown icon; monitoring 0
		// hides the icon whatever dnd and offhook hold.
		assertEquals(org.lansavel.voip.R.drawable.ic_person_dnd, iconFor(1, 1, 1));
		assertEquals(org.lansavel.voip.R.drawable.ic_person_offhook, iconFor(1, 0, 1));
		assertEquals(org.lansavel.voip.R.drawable.ic_person_onhook, iconFor(1, 0, 0));
		assertEquals(org.lansavel.voip.R.drawable.ic_person_unknown, iconFor(1, -1, -1));
		assertEquals(0, iconFor(0, 1, 1));
		MatrixCursor name = new MatrixCursor(new String[] { "name" });
		name.addRow(new Object[] { "Bob" });
		name.moveToFirst();
		// A TextView bound to a plain "name" column must not be handled by this binder, so
		// setViewValue returns false.
		assertFalse(new PresenceViewBinder().setViewValue(new TextView(RuntimeEnvironment.getApplication()), name, 0));
	}
}

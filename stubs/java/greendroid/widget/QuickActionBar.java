/*
 * Stand-in for GreenDroid's QuickActionBar (outside code that no registry serves), written for
 * this project from the in-call screen's calls: the quick-action popup in its bar form.
 */
package greendroid.widget;

import android.content.Context;

public class QuickActionBar extends QuickActionWidget {

	public QuickActionBar(Context context) {
		super(context);
	}
}

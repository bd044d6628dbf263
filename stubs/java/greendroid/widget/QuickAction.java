/*
 * Stand-in for GreenDroid's QuickAction (outside code that no registry serves), written for this
 * project from the in-call screen's calls: one action of a quick-action bar, an icon and a title.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class QuickAction {

	final Drawable mDrawable;
	final CharSequence mTitle;

	public QuickAction(Context context, int drawableId, int titleId) {
		mDrawable = context.getResources().getDrawable(drawableId);
		mTitle = context.getResources().getText(titleId);
	}
}

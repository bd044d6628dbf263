/*
 * Stand-in for GreenDroid's QuickActionWidget (outside code that no registry serves), written for
 * this project from the in-call screen's calls: a popup that shows its actions in a row by the view
 * it is shown for, and reports the position of the action clicked.
 */
package greendroid.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public abstract class QuickActionWidget extends PopupWindow {

	/** Told which action of which widget was clicked. */
	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}

	private final Context mContext;
	private final List<QuickAction> mQuickActions = new ArrayList<QuickAction>();
	private OnQuickActionClickListener mListener;

	public QuickActionWidget(Context context) {
		super(context);
		mContext = context;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
	}

	public void addQuickAction(QuickAction action) {
		mQuickActions.add(action);
	}

	public void clearAllQuickActions() {
		mQuickActions.clear();
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the actions, each its icon above its title, in a row below anchor.
	 */
	public void show(View anchor) {
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < mQuickActions.size(); i++) {
			final int position = i;
			QuickAction action = mQuickActions.get(i);
			TextView item = new TextView(mContext);
			item.setText(action.mTitle);
			item.setTextColor(Color.WHITE);
			item.setGravity(Gravity.CENTER);
			item.setPadding(16, 8, 16, 8);
			item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
			item.setClickable(true);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					if (mListener != null) {
						mListener.onQuickActionClicked(QuickActionWidget.this, position);
					}
				}
			});
			row.addView(item);
		}
		setContentView(row);
		showAsDropDown(anchor);
	}
}

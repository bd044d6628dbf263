/*
 * Shows a connecting progress screen that registers with the ConnectionSplashManager singleton and
 * closes on its first notification, and Back does not close it.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import fennofen.iphonenet.R;

public class ConnectionSplash extends Activity implements Observer {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.app_name));
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.core_progress_bar);

		ConnectionSplashManager.getInstance().addObserver(this);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, org.lansavel.voip.R.drawable.icon);
		TextView promptMsg = (TextView) findViewById(R.id.progress_bar_text_view);
		promptMsg.setText(getString(R.string.connecting));
	}

	private void finishActivity() {
		// The guard stops a repeated notification from removing the observer and calling finish a
		// second time.
		if (!isFinishing()) {
			ConnectionSplashManager.getInstance().deleteObserver(this);
			finish();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		finishActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling the superclass skips the default Back handling, so
			// the user cannot leave while connecting.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}

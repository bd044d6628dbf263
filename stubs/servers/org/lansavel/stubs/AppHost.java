/*
 * The Android host of the README's start command (stubs/bin/start): Robolectric plays the phone.
 * It starts the stand-ins (through the tests' AppRig: SIP PBX, OCI, provisioning proxy; prosody is
 * started before it), starts the app at its launcher, SplashScreen, follows each activity that the
 * app starts (the one below pauses, and resumes when the one above closes), runs the services it
 * starts, and after each step prints what the screen in front shows. It plays the phone's contacts,
 * call log, battery and connection. It takes a user's actions as lines on standard input, one a
 * line (see HELP). It is the host's part only: no test.
 */
package org.lansavel.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.lansavel.menu.AppRig;
import org.lansavel.util.CallLogProviderRig;
import org.lansavel.util.ContactsProviderRig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

public class AppHost {

	static final String HELP = "Actions, one a line: tap <text|id>, type <id|hint> <text>, long <row text>, "
			+ "menu, menu <item>, dialog <button|item>, tab <label>, back, wait <seconds>, call [number] (the SIP "
			+ "stand-in calls the app, as the number), battery <percent>, network wifi|mobile|none, restart, help, quit";

	public static void main(String[] args) {
		org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** One run of the app, in Robolectric. */
	@RunWith(RobolectricTestRunner.class)
	public static class Session {

		private AppRig mRig;
		private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
		private final Map<Activity, Object[]> mParents = new HashMap<Activity, Object[]>();
		/** The activities below another: paused and stopped. */
		private final Set<Activity> mCovered = new HashSet<Activity>();
		/** The app's started services, which the host runs as the system does. */
		private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
		/** The number that the SIP stand-in last called as. */
		private String mCaller;

		@Test
		public void run() throws Exception {
			mRig = new AppRig();
			System.out.println("Stand-ins: SIP PBX 127.0.0.1:" + mRig.pbx.getSipPort() + " (pbx.test, user 1001), OCI 127.0.0.1:"
					+ mRig.oci.getPort() + ", provisioning proxy 127.0.0.1:" + mRig.provisioning.getPort()
					+ ". Sign in as " + AppRig.USER + " / " + AppRig.PASSWORD + "; activation code " + AppRig.CODE + ".");
			System.out.println(HELP);
			// The phone's contacts and call log.
			ContactsProviderRig.install();
			CallLogProviderRig.install();
			battery("100");
			launch(new Intent(mRig.app, org.lansavel.menu.SplashScreen.class), null, -1);
			show();
			settle(Duration.ofSeconds(3));
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (true) {
				show();
				System.out.print("> ");
				System.out.flush();
				if ((line = in.readLine()) == null || line.trim().equals("quit")) {
					break;
				}
				try {
					act(line.trim());
				} catch (Exception e) {
					System.out.println("! " + e);
				}
				settle(Duration.ofMillis(500));
			}
			mRig.close();
		}

		private Activity front() {
			return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
		}

		/** Runs the app for a while: its main looper, the activities it starts, results, finishing. */
		private void settle(Duration time) throws Exception {
			long end = System.currentTimeMillis() + time.toMillis();
			do {
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				ShadowActivity.IntentForResult next;
				// Robolectric logs each start twice, with and without its request code: taken from both,
				// it is launched once. A start that the app makes while these are delivered goes through
				// the system, as on a device: it is launched on the next round, after the looper turns.
				List<ShadowActivity.IntentForResult> starts = new ArrayList<ShadowActivity.IntentForResult>();
				while ((next = Shadows.shadowOf(mRig.app).getNextStartedActivityForResult()) != null) {
					Shadows.shadowOf(mRig.app).getNextStartedActivity();
					starts.add(next);
				}
				for (ShadowActivity.IntentForResult start : starts) {
					launch(start.intent, front(), start.requestCode);
				}
				runServices();
				for (int i = mStack.size() - 1; i >= 0; i--) {
					ActivityController<? extends Activity> controller = mStack.get(i);
					Activity activity = controller.get();
					if (activity.isFinishing()) {
						// As on a device: the activity pauses, the one that asked gets its result, the one
						// below comes back, and the finished one is stopped and destroyed.
						boolean top = i == mStack.size() - 1;
						boolean covered = mCovered.remove(activity);
						mStack.remove(i);
						if (!covered) {
							controller.pause();
						}
						Object[] parent = mParents.remove(activity);
						if (parent != null && (Integer) parent[1] >= 0) {
							Shadows.shadowOf((Activity) parent[0]).receiveResult((Intent) parent[2],
									Shadows.shadowOf(activity).getResultCode(), Shadows.shadowOf(activity).getResultIntent());
						}
						if (top && !mStack.isEmpty() && !front().isFinishing() && mCovered.remove(front())) {
							mStack.get(mStack.size() - 1).restart().resume();
						}
						if (!covered) {
							controller.stop();
						}
						controller.destroy();
					}
				}
				Thread.sleep(20);
			} while (System.currentTimeMillis() < end);
		}

		/** Creates and starts the services that the app starts, and destroys those it stops. */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void runServices() throws Exception {
			Intent intent;
			while ((intent = Shadows.shadowOf(mRig.app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				if (!mServices.containsKey(name)) {
					mServices.put(name, Robolectric.buildService((Class) Class.forName(name), intent).create());
				}
				// Every start reaches onStartCommand with flags 0 and start id 1. On Android, each
				// start request to a running service gets a new, increasing start id, so code that
				// compares start ids, such as stopSelf(int), can act differently here.
				mServices.get(name).startCommand(0, 1);
			}
			while ((intent = Shadows.shadowOf(mRig.app).getNextStoppedService()) != null) {
				// A stopped service that this host created is destroyed at once, since binds are
				// not tracked. On Android, stopService does not destroy a service while clients
				// are still bound to it with BIND_AUTO_CREATE.
				if (mServices.containsKey(intent.getComponent().getClassName())) {
					mServices.remove(intent.getComponent().getClassName()).destroy();
				}
			}
		}

		/** Brings up the activity an intent names, as the system would, or says where it went. */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void launch(Intent intent, Activity parent, int requestCode) throws Exception {
			ResolveInfo target = mRig.app.getPackageManager().resolveActivity(intent, 0);
			// An intent that resolves to no activity, or to another app's, is only printed here.
			// On Android, the other app's activity would open, and when nothing matches,
			// startActivity throws ActivityNotFoundException to the app.
			if (target == null || !target.activityInfo.packageName.equals(mRig.app.getPackageName())) {
				System.out.println("(the app asks another app: " + intent + ")");
				return;
			}
			Class type = Class.forName(target.activityInfo.name);
			for (ActivityController<? extends Activity> running : mStack) {
				// Any running activity of the same class, anywhere in the stack, takes the new
				// intent in place: it is paused, gets onNewIntent and is resumed, but it is not
				// brought to the front. On Android, FLAG_ACTIVITY_SINGLE_TOP reuses an instance
				// only when it is at the top of the task, and otherwise creates a new one.
				if (running.get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
					running.pause().newIntent(intent).resume();
					return;
				}
			}
			// A copy: the controller names the activity in its intent, and the result goes back by the
			// intent that the app started.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent));
			// The covered activity is paused and stopped before the new one is created. On
			// Android, only its onPause comes first: the new activity is created, started and
			// resumed before the old one gets onStop.
			if (!mStack.isEmpty() && mCovered.add(front())) {
				mStack.get(mStack.size() - 1).pause().stop();
			}
			controller.setup();
			mStack.add(controller);
			mParents.put(controller.get(), new Object[] { parent, requestCode, intent });
		}

		private void act(String line) throws Exception {
			String[] words = line.split(" ", 2);
			String rest = words.length > 1 ? words[1] : "";
			Activity activity = front();
			View root = activity != null ? activity.getWindow().getDecorView() : null;
			AlertDialog dialog = openDialog();
			if (activity == null && dialog == null && Arrays.asList("tap", "long", "type", "menu", "tab", "back").contains(words[0])) {
				return; // as on a phone's home screen: the app's screens are gone
			}
			switch (words[0]) {
			case "tap":
				click(dialog != null ? dialog.getWindow().getDecorView() : root, rest, false);
				break;
			case "long":
				click(root, rest, true);
				break;
			case "type":
				String[] field = rest.split(" ", 2);
				EditText edit = (EditText) find(dialog != null ? dialog.getWindow().getDecorView() : root, field[0]);
				edit.requestFocus();
				edit.setText(field.length > 1 ? field[1] : "");
				break;
			case "menu":
				RoboMenu menu = new RoboMenu(activity);
				activity.onCreateOptionsMenu(menu);
				activity.onPrepareOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (rest.isEmpty()) {
						System.out.println("  [menu] " + item.getTitle());
					} else if (item.getTitle().toString().equalsIgnoreCase(rest)) {
						activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
						return;
					}
				}
				if (!rest.isEmpty()) {
					System.out.println("! no menu item " + rest);
				}
				break;
			case "dialog":
				dialog(dialog, rest);
				break;
			case "tab":
				// The tabs are tagged with the string id of their label.
				for (java.lang.reflect.Field label : fennofen.iphonenet.R.string.class.getFields()) {
					int id = label.getInt(null);
					TabHost.TabSpec spec = Shadows.shadowOf(((TabActivity) activity).getTabHost()).getSpecByTag(String.valueOf(id));
					if (spec != null && activity.getString(id).equalsIgnoreCase(rest)) {
						launch(Shadows.shadowOf(spec).getContentAsIntent(), activity, -1);
						return;
					}
				}
				System.out.println("! no tab " + rest);
				break;
			case "back":
				if (dialog != null) {
					dialog.cancel();
				} else if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
						|| !activity.isFinishing()) {
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
				break;
			case "wait":
				settle(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
				break;
			case "call":
				if (rest.isEmpty()) {
					mRig.pbx.callUser("1001");
				} else {
					mRig.pbx.callUser("1001", rest);
					mCaller = rest;
				}
				break;
			case "battery":
				battery(rest);
				break;
			case "network":
				network(rest);
				break;
			case "restart":
				restart();
				break;
			case "help":
				System.out.println(HELP);
				break;
			default:
				System.out.println("! " + HELP);
			}
		}

		/** The phone's battery level, as the system broadcasts it. */
		private void battery(String percent) {
			mRig.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(percent)).putExtra(BatteryManager.EXTRA_SCALE, 100));
		}

		/** The phone's connection, as the system broadcasts it. */
		private void network(String type) {
			if (!Arrays.asList("wifi", "mobile", "none").contains(type)) {
				System.out.println("! network wifi|mobile|none");
				return;
			}
			ConnectivityManager cm = (ConnectivityManager) mRig.app.getSystemService(Context.CONNECTIVITY_SERVICE);
			Shadows.shadowOf(cm).setActiveNetworkInfo(type.equals("none") ? null : ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, type.equals("wifi") ? ConnectivityManager.TYPE_WIFI
							: ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
			((WifiManager) mRig.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(type.equals("wifi"));
			mRig.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		/** The app's process starts again from its launcher; what it stored stays. */
		private void restart() throws Exception {
			AlertDialog dialog = openDialog();
			if (dialog != null) {
				dialog.dismiss();
			}
			// Each activity is paused, stopped and destroyed, and each service is destroyed. When
			// Android kills an app's process, none of these callbacks run.
			for (int i = mStack.size() - 1; i >= 0; i--) {
				if (!mCovered.remove(mStack.get(i).get())) {
					mStack.get(i).pause().stop();
				}
				mStack.remove(i).destroy();
			}
			mParents.clear();
			for (ServiceController<? extends Service> service : mServices.values()) {
				service.destroy();
			}
			mServices.clear();
			Shadows.shadowOf(mRig.app).clearNextStartedActivities();
			mRig.restart();
			launch(new Intent(mRig.app, org.lansavel.menu.SplashScreen.class), null, -1);
			show();
		}

		private AlertDialog openDialog() {
			Dialog latest = ShadowAlertDialog.getLatestDialog();
			return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
		}

		private void dialog(AlertDialog dialog, String choice) {
			if (dialog == null) {
				System.out.println("! no dialog");
				return;
			}
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				if (dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equalsIgnoreCase(choice)) {
					dialog.getButton(which).performClick();
					return;
				}
			}
			CharSequence[] items = Shadows.shadowOf(dialog).getItems();
			ListAdapter adapter = dialog.getListView() != null ? dialog.getListView().getAdapter() : null;
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (String.valueOf(items != null ? items[i] : adapter.getItem(i)).equalsIgnoreCase(choice)) {
					Shadows.shadowOf(dialog).clickOnItem(i);
					return;
				}
			}
			System.out.println("! the dialog has no " + choice);
		}

		/** The name of a view's id, the app's or the framework's, or null. */
		private String idName(View view) {
			int id = view.getId();
			return id > 0 && (id >>> 24 == 0x7f || id >>> 24 == 0x01) ? view.getResources().getResourceEntryName(id) : null;
		}

		/** The view below root with this text, id name or hint. */
		private View find(View root, String key) {
			if (root instanceof TextView) {
				TextView text = (TextView) root;
				if (text.getText().toString().equalsIgnoreCase(key)
						|| (text.getHint() != null && text.getHint().toString().equalsIgnoreCase(key))) {
					return root;
				}
			}
			if (key.equalsIgnoreCase(idName(root))) {
				return root;
			}
			if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					View found = find(((ViewGroup) root).getChildAt(i), key);
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		}

		private void click(View root, String key, boolean longPress) {
			// The screen's content before the action bar; a finger reaches the clickable view that
			// holds the text.
			for (View scope : new View[] { root.findViewById(android.R.id.content), root }) {
				View view = longPress ? null : find(scope, key);
				while (view != null && !view.isClickable()) {
					view = view.getParent() instanceof View ? (View) view.getParent() : null;
				}
				if (view != null) {
					view.performClick();
					return;
				}
				for (AdapterView<?> list : lists(scope, new ArrayList<AdapterView<?>>())) {
					for (int i = 0; i < list.getAdapter().getCount(); i++) {
						View row = list.getAdapter().getView(i, null, (ViewGroup) list);
						if (find(row, key) != null || rowText(row).equalsIgnoreCase(key)) {
							if (longPress) {
								AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
								if (listener != null) {
									listener.onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
								}
							} else {
								list.performItemClick(row, i, list.getAdapter().getItemId(i));
							}
							return;
						}
					}
				}
			}
			System.out.println("! nothing shows " + key);
		}

		private List<AdapterView<?>> lists(View root, List<AdapterView<?>> found) {
			if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null && root.isShown()) {
				found.add((AdapterView<?>) root);
			} else if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					lists(((ViewGroup) root).getChildAt(i), found);
				}
			}
			return found;
		}

		private String rowText(View row) {
			StringBuilder sb = new StringBuilder();
			texts(row, sb);
			return sb.toString().trim();
		}

		private void texts(View view, StringBuilder sb) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText()).append(icon(view));
			} else if (view instanceof android.widget.ImageView) {
				sb.append(icon(view));
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts(((ViewGroup) view).getChildAt(i), sb);
				}
			}
		}

		/** The name of the picture a view shows, as " [name]", or "". */
		private String icon(View view) {
			android.graphics.drawable.Drawable picture = view instanceof android.widget.ImageView
					? ((android.widget.ImageView) view).getDrawable() : ((TextView) view).getCompoundDrawables()[0];
			int id = picture != null ? Shadows.shadowOf(picture).getCreatedFromResId() : 0;
			return id > 0 && id >>> 24 == 0x7f ? " [" + view.getResources().getResourceEntryName(id) + "]" : "";
		}

		/** Prints the screen in front: activity, title, views, list rows, and an open dialog. */
		private void show() {
			Activity activity = front();
			if (activity == null) {
				System.out.println("== (no screen: the app has closed)");
				return;
			}
			System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
			if (activity instanceof TabActivity) {
				System.out.println("  [tabs] Sign in, Activation code");
			}
			print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
			NotificationManager notifications = (NotificationManager) mRig.app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification notification : Shadows.shadowOf(notifications).getAllNotifications()) {
				System.out.println("  [status bar] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
			}
			if (mCaller != null) {
				Cursor contact = mRig.app.getContentResolver().query(Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mCaller)), null, null, null, null);
				if (contact.moveToFirst()) {
					System.out.println("  [phone book] " + mCaller + ": "
							+ contact.getString(contact.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
					mCaller = null;
				}
				contact.close();
			}
			AlertDialog dialog = openDialog();
			if (dialog != null) {
				System.out.println("  [dialog] " + (Shadows.shadowOf(dialog).getTitle() != null ? Shadows.shadowOf(dialog).getTitle() : "")
						+ (Shadows.shadowOf(dialog).getMessage() != null ? " - " + Shadows.shadowOf(dialog).getMessage() : ""));
				if (dialog.getListView() != null && dialog.getListView().getAdapter() != null) {
					ListAdapter items = dialog.getListView().getAdapter();
					for (int i = 0; i < items.getCount(); i++) {
						System.out.println("    (" + items.getItem(i) + ")"
								+ (dialog.getListView().isItemChecked(i) ? " *" : ""));
					}
				}
				View custom = Shadows.shadowOf(dialog).getView();
				if (custom != null) {
					print(custom, "    ");
				}
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
					if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
						System.out.println("    [" + dialog.getButton(which).getText() + "]");
					}
				}
			}
		}

		private void print(View view, String indent) {
			if (view == null || view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view;
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					System.out.println(indent + "- " + rowText(list.getAdapter().getView(i, null, (ViewGroup) list)));
				}
				if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
					if (list.getEmptyView() != null) {
						print(list.getEmptyView(), indent);
					}
				}
			} else if (view instanceof EditText) {
				EditText edit = (EditText) view;
				System.out.println(indent + "[" + (idName(edit) != null ? idName(edit) : "") + ": " + edit.getText() + "]"
						+ (edit.getText().length() == 0 && edit.getHint() != null ? " (" + edit.getHint() + ")" : ""));
			} else if (view instanceof TextView) {
				TextView text = (TextView) view;
				if (text.getText().length() > 0) {
					System.out.println(indent + (view.isClickable() ? "<" + text.getText() + ">" : text.getText()) + icon(view)
							+ (view instanceof Checkable ? (((Checkable) view).isChecked() ? " (on)" : " (off)") : "")
							+ (view.isEnabled() ? "" : " (disabled)"));
				}
			} else if (view instanceof android.widget.ImageView && !icon(view).isEmpty()) {
				System.out.println(indent + icon(view).trim() + (view.isClickable() ? " <tap: "
						+ view.getResources().getResourceEntryName(view.getId()) + ">" : ""));
			} else if (view instanceof ViewGroup) {
				if (view.isClickable()) {
					System.out.println(indent + "<" + rowText(view) + ">");
					return;
				}
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i), indent);
				}
			}
		}
	}
}

/*
 * Lets the user edit a password passed in the "pwd" intent extra and returns it to the caller.
 * Save checks the entry with Utils.isValidPassword. A valid entry is sent back under "pwd" with
 * RESULT_OK and the activity finishes. An invalid entry shows an alert and puts the last accepted
 * value back in the field. Cancel finishes without setting a result, and the back key tries a save
 * first.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import org.lansavel.util.Utils;

import fennofen.iphonenet.R;

public class Password extends Activity {

    /**
     * Ids of the menu items, also used as the switch cases in onOptionsItemSelected.
     */
    public static final int SAVE = 0;
    public static final int CANCEL = 1;

    /**
     * Last accepted password. It starts as the intent value and is replaced only after a valid
     * save. It is written back to the field on cancel or on invalid input.
     */
    private String mOrigPass;
    private EditText password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_password);

        String origPass = getIntent().getStringExtra("pwd");

        password = (EditText) findViewById(R.id.password);

        // A missing extra counts as an empty password, so mOrigPass and the field never hold null.
        if (origPass == null)
            origPass = "";

        mOrigPass = origPass;

        password.setText(origPass);

        // Opens the soft keyboard as soon as the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void popUpAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so only the OK button closes it.
        builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(org.lansavel.voip.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, SAVE, 0, R.string.save);
        menu.add(0, CANCEL, 0, org.lansavel.voip.R.string.cancel);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
        case SAVE:
            savePasword();
            break;
        case CANCEL:
            // No setResult is called here, so the caller receives the Activity default,
            // RESULT_CANCELED.
            password.setText(mOrigPass);
            finish();
            break;
        default:
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void savePasword() {
        String testPasword = password.getText().toString();

        // For example, an entry that isValidPassword rejects leaves the activity open, with the
        // field reset to mOrigPass.
        if (Utils.isValidPassword(testPasword)) {
            mOrigPass = testPasword;
            Intent intent = new Intent();
            intent.putExtra("pwd", mOrigPass);
            setResult(RESULT_OK, intent);
            finish();

        }
        else {
            String msg = getString(R.string.INVALID_PASSWORD);
            popUpAlertDialog(msg);
            password.setText(mOrigPass);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the same save path as the menu, so a valid entry is returned with RESULT_OK.
        // The key event is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            savePasword();
        }
        return super.onKeyDown(keyCode, event);
    }
}

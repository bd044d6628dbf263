/*
 * Lets the user edit a pin passed in as the "pin" extra and returns it under the same key when
 * back is pressed. origPin holds the last saved value: the SAVE item and a back press in the field
 * copy the text into it, CANCEL restores the field from it, and onKeyDown returns it with
 * RESULT_OK.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import fennofen.iphonenet.R;

/**
 * Activity to show pin settings.
 */
public class Pin extends Activity {
	private String origPin;
	private EditText pin;
	
	public static final int SAVE = 0;
	public static final int CANCEL = 1;

    /** {@inheritDoc} */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_pin);
        
        Intent i=getIntent();
        origPin=i.getStringExtra("pin");
        pin=(EditText)findViewById(R.id.pin);
        pin.setText(origPin);
        pin.setOnKeyListener(new EditpinListener());
    }
	
	/** {@inheritDoc} */
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	final boolean result = super.onCreateOptionsMenu(menu);
        
		menu.add(Menu.NONE, SAVE, Menu.NONE, R.string.save);
        menu.add(Menu.NONE, CANCEL, Menu.NONE, org.lansavel.voip.R.string.cancel);
        
        return result;
    }
    
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {	
		boolean handled = true;	
		switch (item.getItemId()) {
        case SAVE:
        	savePin();
        	break;
        case CANCEL:
        	pin.setText(origPin);
        	break;
        default:
        	handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Only updates origPin in memory; the value leaves this screen only through the back-key
	 * result.
	 */
	private void savePin(){
    	final String testPin=pin.getText().toString();
    	origPin=testPin;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	// Typed text that was not saved is not returned, unless the pin field had focus; its key
    	// listener runs before this and saves the text.
    	if (keyCode==KeyEvent.KEYCODE_BACK) {
    		final Intent intent = new Intent();
    		intent.putExtra("pin", origPin);
    		setResult(RESULT_OK, intent);
    		finish();
    	}

    	return super.onKeyDown(keyCode,event);
	}

    private class EditpinListener implements View.OnKeyListener {

		public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_BACK){
		    	savePin();
			}
			// Returning false lets the back key go on to onKeyDown, which returns the pin just
			// saved.
			return false;
		}
    }
}

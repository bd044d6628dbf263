/*
 * Base activity for person screens: it reads the Person from the launching intent in onCreate and
 * routes clicks. For the enterprise directory table it looks up the person's row by user id and
 * picks the add-presence or the remove-presence dialog. For any other table named by getTableName,
 * it passes the click to onLongClick.
 */
package org.lansavel.menu;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.content.Directories;
import org.lansavel.broadsoft.content.Directory;

import fennofen.iphonenet.R;

/**
 * Class is used as base for person activities to long click remapping.
 * 
 */
public abstract class PersonDetails extends PersonBaseActivity implements
        View.OnClickListener {

    /**
     * The found view is cast to TextView, so idOfTextField must name a TextView in the current
     * layout; an id not found there gives null, and setText then throws.
     */
    protected void setState(final int idOfTextField, final String state) {
        final TextView name = (TextView) findViewById(idOfTextField);
        name.setText(state);

    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(Menu.NONE, CALL_MENU, Menu.NONE, getString(R.string.call));
        menu.add(Menu.NONE, TO_CONTACTS_MENU, Menu.NONE, getString(R.string.to_contacts));

        return true;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras holding EXTRA_PERSON; without extras getExtras returns null
        // and this throws. onClick relies on the currentPerson set here.
        currentPerson = (Person) getIntent().getExtras().getSerializable(GroupDirectory.EXTRA_PERSON);
    }

    public void onClick(final View v) {

        if (getTableName().equals(Directories.ENTERPRISE_TABLE_NAME)) {
            Cursor cursor = null;
            Directory dir = null;
            boolean isMonitoring = false;
            try {

                dir = new Directory(this, Directories.ENTERPRISE_TABLE_NAME);
                dir.open();
                cursor = dir.cursorByUserId(currentPerson.getUserId());
                // On an empty result moveToFirst leaves the cursor after last, so isMonitoring
                // stays false and CONTACT_OPTIONS_ADD_PRESENCE is shown.
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    // A value of 1 in the column at index 12 marks the person as monitored, which
                    // picks the remove-presence dialog.
                    isMonitoring = (cursor.getInt(12) == 1);
                }
            }
            finally {
                // Runs even if open or the query throws; the null checks cover a failure before
                // either was assigned.
                if (cursor != null) {
                    cursor.close();
                }
                if (dir != null) {
                    dir.close();
                }

            }
          if (isMonitoring) {
              showDialog(CONTACT_OPTIONS_REMOVE_PRESENCE);
          } else {
        	  showDialog(CONTACT_OPTIONS_ADD_PRESENCE);
          }  
        } else {
        	onLongClick(v);
        }

    }
}

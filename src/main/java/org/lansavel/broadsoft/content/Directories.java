/*
 * Holds the table names for the personal and enterprise directories, and a helper that writes one
 * presence value into both the offhook and dnd columns of every enterprise row whose monitoring
 * column is 1. The helper opens a Directory around the update and closes it in all cases.
 */
package org.lansavel.broadsoft.content;

import android.content.ContentValues;

import org.lansavel.broadsoft.request.BsContext;

public final class Directories {
    private static final boolean LOCAL_LOGD = false;

    public static final String PERSONAL_TABLE_NAME = "personal_table";

    public static final String ENTERPRISE_TABLE_NAME = "enterprise_table";

    private Directories() {
        super();
    }

    public static void setPresence(int presence) {
        Directory enterpriceDirectory = null;
        try {
            enterpriceDirectory = new Directory(
                    BsContext.getContext(), ENTERPRISE_TABLE_NAME);
            enterpriceDirectory.open();
            ContentValues presenceUpdate = new ContentValues();
            presenceUpdate.put("offhook", presence);
            presenceUpdate.put("dnd", presence);
            enterpriceDirectory.update(presenceUpdate, "monitoring=1");
        } finally {
            // The null check covers a Directory constructor that throws, leaving nothing to close.
            // Otherwise close runs even when open or update throws.
            if (enterpriceDirectory != null) enterpriceDirectory.close();
        }
    }

}

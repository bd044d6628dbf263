/*
 * Each field loads its value from the "state" preferences when the single instance is built, and
 * the getters then return these cached copies. Each setter updates its field and stages the value
 * in one shared editor, so nothing reaches storage until commit() runs, and a batch of sets needs
 * one commit afterwards. The last sync state is stored as an enum ordinal and turned back into the
 * enum on read. The location code is read live from telephony on each call.
 */
package org.lansavel.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.util.ApplicationContext;

/**
 * AppState is a singleton class which holds persisted application state such as the First Run flag,
 * Last Sync date time etc.
 * The AppState is stored in the {@link SharedPreferences} "state".
  */
public class AppState {

    public static final String TABLE_STATE = "state";
    public static final String COLUMN_STATE_FIRST_RUN = "firstRun";
    public static final String COLUMN_STATE_LAST_SYNC_DATE_TIME = "lastSyncDateTime";
    public static final String COLUMN_STATE_DIRECTORIES_SYNC_TIME = "directoriesSyncTime";
    public static final String COLUMN_PBX_LAST_SYNC_STATE = "lastSyncState";
    public static final String VALUE_NEVER_SYNCED = "Never";

    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AppState instance;

    public static AppState getInstance() {
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
        }
        return instance;
    }

    /**
     * Writes every value staged by the setters since the last commit in one synchronous write.
     */
    public void commit() {
        editor.commit();
    }

    /**
     * Field initialisers run in declaration order, so the preferences exist before the editor and
     * the reads below; ApplicationContext.get() must already return a context when getInstance
     * first runs.
     */
    private SharedPreferences sp = ApplicationContext.get().getSharedPreferences(TABLE_STATE, Context.MODE_PRIVATE);
    private SharedPreferences.Editor editor = sp.edit();

    /**
     * Defaults to false when the key is absent.
     */
    private boolean mFirstRun = sp.getBoolean(COLUMN_STATE_FIRST_RUN, false);

    private String lastSyncDateTime = sp.getString(COLUMN_STATE_LAST_SYNC_DATE_TIME, VALUE_NEVER_SYNCED);

    private long directoriesSyncTime = sp.getLong(COLUMN_STATE_DIRECTORIES_SYNC_TIME, 0);

    /**
     * Defaults to the SUCCESS ordinal; reordering the enum constants would change what stored
     * numbers mean.
     */
    private int lastSyncState = (sp.getInt(COLUMN_PBX_LAST_SYNC_STATE, BsMessage.MessageType.SUCCESS.ordinal()));

    private AppState() {
    }

    public boolean getFirstRun() {
        return mFirstRun;
    }

    /**
     * Can only set the flag to true; no method here clears it.
     */
    public void setFirstRun() {
        this.mFirstRun = true;
        this.editor.putBoolean(COLUMN_STATE_FIRST_RUN, true);
    }

    public String getLastSyncDateTime() {
        return lastSyncDateTime;
    }

    public void setLastSyncDateTime(String lastSyncDateTime) {
        this.lastSyncDateTime = lastSyncDateTime;
        this.editor.putString(COLUMN_STATE_LAST_SYNC_DATE_TIME, lastSyncDateTime);
    }

    public void setLastSyncState(BsMessage.MessageType lastSyncState) {
        this.lastSyncState = lastSyncState.ordinal();
        this.editor.putInt(COLUMN_PBX_LAST_SYNC_STATE, this.lastSyncState);
    }

    public BsMessage.MessageType getLastSyncState() {
        // Indexes values() by the stored ordinal; a stored number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return BsMessage.MessageType.values()[lastSyncState];
    }

    /**
     * Returns the first three characters of the current network operator code (the mobile
     * country code), which denotes the location.
     *
     * @return the mobile country code, or null if the operator code is shorter than three characters
     */
    public String getLocationCode() {
        String locationCode = null;
        String PLMN = ((TelephonyManager) ApplicationContext.get().getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkOperator();
        if (PLMN.length() >= 3) {
            locationCode = PLMN.substring(0, 3);
        }
        return locationCode;
    }

    public long getDirectoriesSyncTime() {
        return directoriesSyncTime;
    }

    public void setDirectoriesSyncTime(long directoriesSyncTime) {
        this.directoriesSyncTime = directoriesSyncTime;
        // Stages the value; it is persisted only by the next commit().
        this.editor.putLong(COLUMN_STATE_DIRECTORIES_SYNC_TIME, directoriesSyncTime);
    }

}

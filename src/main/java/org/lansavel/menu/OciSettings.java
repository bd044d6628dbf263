/*
 * Holds call-control user settings as a Serializable bean: switches and numbers for Cfa, Dnd, Ro
 * and simultaneous ring, caller id blocking, credentials, redirecting and mobile numbers, a voice
 * PIN and index-valued connection choices. All state sits in plain fields with getters and
 * setters, and the defaults are set where the fields are declared. A new instance therefore starts
 * with Cfa, Dnd, Ro and caller id blocking on, every index at 1, empty strings and no active RO
 * contact.
 */
package org.lansavel.menu;

import java.io.Serializable;
import java.util.ArrayList;

import org.lansavel.db.Contact;

public class OciSettings implements Serializable {

    /**
     * Fixed at 1. Changing it makes instances serialized earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    // Switch of check boxes
    private boolean mCfaActive = true;

    /**
     * Strings start empty rather than null, so the getters return non-null values until a setter
     * stores null.
     */
    private String mCfaPhoneNumber = "";

    private boolean mCfaRingActive = false;

    private boolean mDndActive = true;

    private boolean mDndRingActive = false;

    private boolean mRoActive = true;

    private String mRoPhoneNumber = "";

    private boolean mSimRingActive = false;

    private boolean mSimRingWhenOnCall = false;

    /**
     * Starts as an empty list. The getter returns this live list rather than a copy, and the
     * setter stores whatever reference it is given, null included. Serializing this object also
     * serializes this list and activeRoContact, so the Contact objects held there must themselves
     * be serializable at runtime.
     */
    private ArrayList<Contact> mSimRingPhoneNumbers = new ArrayList<Contact>();

    private boolean mBlockCallerId = true;

    /**
     * User name and password
     */
    private String mUserName = "";

    private String mPassword = "";

    private String mRedirectingNumber = "";

    private String mMobileNumber = "";

    // VM PIN settings
    private String mVoicePIN = "";

    private boolean mVoicePinCO = false;

    /**
     * connection settings
     */
    private int mConnectBy = 1; // index

    private int mMidCallMenu = 1; // index

    private int mConnectionType = 1; // index

    private int mVoIPConnection = 1;

    private int mUseVoIP = 1;

    /**
     * Accessor names keep the field's m prefix, as in getMVoIPConnection.
     */
    public int getMVoIPConnection() {
        return mVoIPConnection;
    }

    /**
     * Setters store values as given with no range check, so an index outside the UI's choices is
     * kept unchanged.
     */
    public void setMVoIPConnection(int voIPConnection) {
        mVoIPConnection = voIPConnection;
    }

    public int getMUseVoIP() {
        return mUseVoIP;
    }

    public void setMUseVoIP(int useVoIP) {
        mUseVoIP = useVoIP;
    }

    public int getMConnectBy() {
        return mConnectBy;
    }

    public void setMConnectBy(int connectBy) {
        mConnectBy = connectBy;
    }

    public int getMMidCallMenu() {
        return mMidCallMenu;
    }

    public void setMMidCallMenu(int midCallMenu) {
        mMidCallMenu = midCallMenu;
    }

    public int getMConnectionType() {
        return mConnectionType;
    }

    public void setMConnectionType(int connectionType) {
        mConnectionType = connectionType;
    }

    public String getMUserName() {
        return mUserName;
    }

    public void setMUserName(String userName) {
        mUserName = userName;
    }

    public String getMPassword() {
        return mPassword;
    }

    public void setMPassword(String password) {
        mPassword = password;
    }

    public String getMRedirectingNumber() {
        return mRedirectingNumber;
    }

    public void setMRedirectingNumber(String redirectingNumber) {
        mRedirectingNumber = redirectingNumber;
    }

    public String getMMobileNumber() {
        return mMobileNumber;
    }

    public void setMMobileNumber(String mobileNumber) {
        mMobileNumber = mobileNumber;
    }

    public String getMVoicePIN() {
        return mVoicePIN;
    }

    public void setMVoicePIN(String voicePIN) {
        mVoicePIN = voicePIN;
    }

    public boolean isMVoicePinCO() {
        return mVoicePinCO;
    }

    public void setMVoicePinCO(boolean voicePinCO) {
        mVoicePinCO = voicePinCO;
    }

    /**
     * activeRoContact is declared below these accessors. It starts as null, so callers must handle
     * the case where no active contact is set.
     */
    public Contact getActiveRoContact() {
        return activeRoContact;
    }

    public void setActiveRoContact(Contact defaultRoContact) {
        this.activeRoContact = defaultRoContact;
    }

    /**
     * Active RO contact
     */
    private Contact activeRoContact = null;

    public boolean isMCfaActive() {
        return mCfaActive;
    }

    public void setMCfaActive(boolean cfaActive) {
        mCfaActive = cfaActive;
    }

    public String getMCfaPhoneNumber() {
        return mCfaPhoneNumber;
    }

    public void setMCfaPhoneNumber(String cfaPhoneNumber) {
        mCfaPhoneNumber = cfaPhoneNumber;
    }

    public boolean isMCfaRingActive() {
        return mCfaRingActive;
    }

    public void setMCfaRingActive(boolean cfaRingActive) {
        mCfaRingActive = cfaRingActive;
    }

    public boolean isMDndActive() {
        return mDndActive;
    }

    public void setMDndActive(boolean dndActive) {
        mDndActive = dndActive;
    }

    public boolean isMDndRingActive() {
        return mDndRingActive;
    }

    public void setMDndRingActive(boolean dndRingActive) {
        mDndRingActive = dndRingActive;
    }

    public boolean isMRoActive() {
        return mRoActive;
    }

    public void setMRoActive(boolean roActive) {
        mRoActive = roActive;
    }

    public String getMRoPhoneNumber() {
        return mRoPhoneNumber;
    }

    public void setMRoPhoneNumber(String roPhoneNumber) {
        mRoPhoneNumber = roPhoneNumber;
    }

    public boolean isMSimRingActive() {
        return mSimRingActive;
    }

    public void setMSimRingActive(boolean simRingActive) {
        mSimRingActive = simRingActive;
    }

    public boolean isMSimRingWhenOnCall() {
        return mSimRingWhenOnCall;
    }

    public void setMSimRingWhenOnCall(boolean simRingWhenOnCall) {
        mSimRingWhenOnCall = simRingWhenOnCall;
    }

    public ArrayList<Contact> getMSimRingPhoneNumbers() {
        return mSimRingPhoneNumbers;
    }

    public void setMSimRingPhoneNumbers(ArrayList<Contact> simRingPhoneNumbers) {
        mSimRingPhoneNumbers = simRingPhoneNumbers;
    }

    public boolean isMBlockCallerId() {
        return mBlockCallerId;
    }

    public void setMBlockCallerId(boolean blockCallerId) {
        mBlockCallerId = blockCallerId;
    }

}

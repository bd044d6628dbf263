/*
 * Fills a name TextView and a photo ImageView for one call. displayMainCallStatus reads the user
 * data on the call's earliest connection. If the photo tracker reports a new request, it starts a
 * caller lookup through SipuaUtils and shows the partial info at once. onQueryComplete then
 * redraws with the finished CallerId. The name falls back to a local contact lookup and then to
 * the "unknown" string. The photo is read from the contacts provider by number, scaled to the view
 * and kept in storedBitmap.
 */
package com.belmevik.voip.mcscreen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

import org.lansavel.util.MmxLog;
import org.lansavel.util.contactsapi.ContactsApi;
import org.lansavel.voip.sipua.tel.CallerId;
import org.lansavel.voip.sipua.tel.CallerIdBckgd;
import org.lansavel.voip.sipua.tel.ContactImageTrack;
import org.lansavel.voip.sipua.tel.SipCallConStatus;
import org.lansavel.voip.sipua.tel.SipCallInfo;
import org.lansavel.voip.sipua.utils.SipuaUtils;

/**
 * Updates the caller name and photo views for a call.
 */
@SuppressLint("NewApi")
public class SipCallInfoUpdater implements CallerIdBckgd.OnQueryCompleteListener,
	ContactImageTrack.OnImageLoadCompleteListener {
	
	/**
	 * Once set, it stops any later photo load, even for a different number; nothing in this class
	 * clears it.
	 */
	private Bitmap storedBitmap;
	
    private TextView mName;
    
    private ImageView mPhoto;

    private Context mContext;
	
    
    /**
     * Remembers the last photo request, so a redraw for the same caller does not start a new
     * lookup.
     */
    private ContactImageTrack.ImageTracker mPhotoTracker;
    
    private Context getContext() {
    	return mContext;
    }
    
    public SipCallInfoUpdater(Context context, ImageView photo, TextView name) {
    	mContext = context;
    	mPhoto = photo;
    	mName = name;
    	
    	mPhotoTracker = new ContactImageTrack.ImageTracker();
    }
    
	/**
     * Update the displayed state (photo, text). 
     */
    public void displayMainCallStatus(SipCallInfo call) {
  
        // A call with no connection shows the "unknown" name.
        SipCallConStatus conn = call.getEarliestConnection();
        
        if (conn == null) {
            // set some defaults
            updateDisplayForPerson(null);
        } else {
            
            Object o = conn.getUserData();
            boolean runQuery = true;

            // If a lookup was already started, the token's current info is compared; otherwise the
            // connection itself is.
            if (o instanceof SipuaUtils.CallerInfoToken) {
                runQuery = mPhotoTracker.isDifferentImageRequest(
                        ((SipuaUtils.CallerInfoToken) o).currentInfo);
            } else {
                runQuery = mPhotoTracker.isDifferentImageRequest(conn);
            }

            if (runQuery) {
                // Start a caller lookup and show what is known so far.
                SipuaUtils.CallerInfoToken info = SipuaUtils.startGetCallerInfo(getContext(), conn, this, call);
                updateDisplayForPerson(info.currentInfo);
            } else if (o instanceof CallerId) {
                CallerId ci = (CallerId) o;
                updateDisplayForPerson(ci);
            } else if (o instanceof SipuaUtils.CallerInfoToken) {
            	CallerId ci = ((SipuaUtils.CallerInfoToken) o).currentInfo;
                updateDisplayForPerson(ci);
            }
        }
        
        updatePhotoForCallState(call);
    }
    
    @Override
	public void onQueryComplete(int token, Object cookie, CallerId ci) {
    	// The cookie picks the target. A SipCallInfo, as passed by displayMainCallStatus, redraws
    	// this card; a TextView only gets the compact name.
    	if (cookie instanceof SipCallInfo) {
    		SipCallInfo call = (SipCallInfo) cookie;
        	
        	updateDisplayForPerson(ci);
            updatePhotoForCallState(call);    		
    	} else if (cookie instanceof TextView) {
    		TextView text = (TextView) cookie;
    		String query = SipuaUtils.getCompactNameFromCallerInfo(ci, getContext());
    		text.setText(query);
    	}
	}

	@Override
	public void onImageLoadComplete(int token, Object cookie, ImageView iView,
			boolean imagePresent) {
        // A null cookie means there is no call to redraw.
        if (cookie != null) {
            updatePhotoForCallState((SipCallInfo) cookie);
        }
	}
	
    
    /**
     * Updates the name / photo of the in-call card.
     * 
     * @param info the caller info, or null if none is known
     */
    private void updateDisplayForPerson(CallerId info) {

        // Records this request before drawing, so the next displayMainCallStatus compares against
        // it.
        mPhotoTracker.setPhotoRequest(info);
        // -1: photo state unknown
        mPhotoTracker.setPhotoState(-1);
        
        // Display the name, or "Unknown", in the "name" field.

        String name = null;
        if (info != null) {
            // Look up a local contact name when only the number is known.
    		if (TextUtils.isEmpty(info.name) && info.phoneNumber != null) {
    			// info.name is set in place, so the found name stays on the shared CallerId for
    			// later redraws. A null result leaves it empty, and the "unknown" string is shown.
    			String localName = findName(info.phoneNumber);
    			
    			if (localName != null) {
    				info.name = localName;
    			}
    		}
        	
            if (TextUtils.isEmpty(info.name)) {
                if (TextUtils.isEmpty(info.phoneNumber)) {
                    // No name AND no number.
                	name = mContext.getString(R.string.unknown);
                } else {
                    // Valid number, but unknown contact.
                	name = mContext.getString(R.string.unknown);
                }
            } else {
                name = info.name;
            }
        } else {
            // No caller info at all.
        	name = mContext.getString(R.string.unknown);
        }
        
        mName.setText(name);
        mName.setVisibility(View.VISIBLE);
        
        // Loads only for a known caller, after layout (width > 0), since scaling needs the view's
        // size, and only while no photo is cached.
        if (info != null && mPhoto.getWidth() > 0 && storedBitmap == null) {
			// Example: on a 96x96 view, the contact's photo or the placeholder is decoded and then
			// scaled to 96x96.
			Bitmap bitmap = getPhotoByNumber(info.phoneNumber);
			MmxLog.d("SipCallFrame: updateDisplayForPerson: " + bitmap);
			storedBitmap = Bitmap.createScaledBitmap(bitmap,
					mPhoto.getWidth(), mPhoto.getHeight(), true);
			if (storedBitmap != null) {
				mPhoto.setImageBitmap(storedBitmap);
			} else {
				mPhoto.setImageResource(R.drawable.no_contact_photo);
			}
		}
    }

        /**
         * Works out the photo resource for the call's state.
         * 
         * @param call the current call
         */
        private void updatePhotoForCallState(SipCallInfo call) {
            int photoResource = 0;
            SipCallInfo.State state = call.getState();
            switch (state) {
                case ACTIVE:
                case DIALING:
                case ALERTING:
                    photoResource = R.drawable.no_contact_photo;
                    break;
                // Only a BUSY or CONGESTION cause selects the placeholder; any other cause, or no
                // connection, keeps 0.
                case DISCONNECTED:
                    SipCallConStatus c = call.getEarliestConnection();
                    if (c != null) {
                        SipCallConStatus.DisconnectCause cause = c.getDisconnectCause();
                        if ((cause == SipCallConStatus.DisconnectCause.BUSY)
                                || (cause == SipCallConStatus.DisconnectCause.CONGESTION)) {
                            photoResource = R.drawable.no_contact_photo;
                        }
                    }
                    break;
                default:
                	CallerId ci = null;
                    SipCallConStatus conn = call.getEarliestConnection();

                    if (conn != null) {
                        Object o = conn.getUserData();
                        if (o instanceof CallerId) {
                            ci = (CallerId) o;
                        } else if (o instanceof SipuaUtils.CallerInfoToken) {
                            ci = ((SipuaUtils.CallerInfoToken) o).currentInfo;
                        }
                    }
                    
                    if (ci != null) {
                        photoResource = ci.photoResource;
                    }
                    break;
            }
        }
    
    /**
     * Delegates to the shared ContactsApi instance.
     */
    private String findName(String number) {
		return ContactsApi.getApi().getContactNameFromNumber(number);
	}
    
    @TargetApi(5)
    @SuppressLint("NewApi")
	public Bitmap getPhotoByNumber(String phoneNumber) {
		Bitmap bitmap = null;
		Uri contactPhotoUri = null; 
		InputStream inputStream = null;
		
		// PhoneLookup's filter URI matches by the provider's phone-number comparison, not by exact
		// text, and the query asks only for the contact _ID.
		Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		ContentResolver cr = mContext.getContentResolver();
		Cursor contact = cr.query(phoneUri, new String[] { ContactsContract.Contacts._ID }, null, null, null);
		
		// Only the first matching contact is used. With no match, the bundled no_contact_photo
		// resource is decoded instead.
		if (contact.moveToFirst()) {
			long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
			contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
			
			if (contactPhotoUri != null) {
				// A contact with no photo gives a null stream, which leads to the placeholder.
				inputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactPhotoUri);

				if (inputStream != null) {
					bitmap = BitmapFactory.decodeStream(inputStream);
				} else {
					bitmap = BitmapFactory
							.decodeResource(mContext.getResources(),
									R.drawable.no_contact_photo);
				}
			} else {
				bitmap = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.no_contact_photo);
			}
		} else {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.no_contact_photo);
		}
		
		return bitmap;
	}
}

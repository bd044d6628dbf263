/*
 * Runs one connect, login and modify sequence for a batch of personal phone list requests and
 * reports each outcome to an optional listener. execute connects the session, signals the
 * connection and sends a login transaction; its termination in onTerminated either reports the
 * error and disconnects or sends one modify transaction carrying every queued request. As that
 * transaction echoes commands, onTransactionStep reads each echo's command id and pairs it with
 * the next unreported queued request of the matching type to report the added, deleted or modified
 * contact. When the modify transaction terminates, success or its error is reported and the
 * session is disconnected.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.bean.PersonalPhoneListAdd;
import org.lansavel.broadsoft.bean.PersonalPhoneListDelete;
import org.lansavel.broadsoft.bean.PersonalPhoneListEdit;
import org.lansavel.broadsoft.manager.client.PbxModifyListener;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.LoginTransaction;
import org.lansavel.broadsoft.transaction.ModifyTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

public class PbxModifyExecutor extends BsConnectingExecutor implements
		ITransactionListener, Callable<BsExecutor> {

    private static final boolean LOCAL_LOGV = false;
    private static final boolean LOCAL_LOGD = false;
	
    /**
     * Both transactions share this object as listener, so these ids are how the callbacks tell the
     * login step from the modify step.
     */
    private static final int LOGIN_ID = 0;
    private static final int MODIFY_ID = 1;
    
    private final PbxModifyListener mListener;
    private final List<ModifyRequest> mServices;
    /** The requests whose echo has been reported, by identity. */
    private final Set<ModifyRequest> mEchoed = Collections.newSetFromMap(new IdentityHashMap<ModifyRequest, Boolean>());

	PbxModifyExecutor(Context context,
			BroadsoftConfiguration config,
			List<ModifyRequest> services,
			PbxModifyListener listener) {
		
		super(config);
		mListener = listener;
		// The executor keeps its own list, so adding to or removing from the caller's list
		// afterwards changes neither the commands sent nor the echo matching.
		mServices = new ArrayList<ModifyRequest>();
		mServices.addAll(services);

        mSession = new Session(mUserId, context, RegisterAuthentication.UserType.CALL_CLIENT);
	}

	@Override
    public Session execute() {
		super.execute();

		try {
		    // onConnected fires only after connect returns; a throw here skips it and goes to the
		    // catch blocks.
		    mSession.connect(mHostAddress, mPort, BroadsoftManager.getManager().isSecure());
            if (mListener != null) {
                mListener.onConnected();
            }
            
	        // Login (authentication) (login step 1)
	        final LoginTransaction loginTransaction = new LoginTransaction(LOGIN_ID, this, mPassword);
	        // The run continues asynchronously in onTerminated once the login transaction ends.
	        mSession.executeTransaction(loginTransaction);
	        
		} catch (IOException ioe) {
			MmxLog.w(ioe, "PbxModifyExecutor: execute");
			// A failed connect or login send ends the run here, and closes a connected session,
			// because no transaction will terminate to report it.
			safeDisconnect();
			if (mListener != null) {
				mListener.onError(new BSError("IO",
						"connection error"));
			}
		} catch (Exception e) {
			MmxLog.w(e, "PbxModifyExecutor: execute");
			safeDisconnect();
			if (mListener != null) {
				mListener.onError(new BSError("UNKNOWN",
						"connection error"));
			}
		}
		
		// The session is not handed back; it lives only for this one run and is disconnected when
		// the modify step ends.
		return null;
	}

    /**
     * Returns the first request of the given type not yet echoed, so several requests of one type
     * map to their echoes in order. Throws AssertionError when no such request was queued.
     */
    private ModifyRequest findRequestForType(ModifyRequest.ModifyRequestType requestType) {
        for (ModifyRequest request : mServices) {
            ModifyRequest.ModifyRequestType foundType = request.getRequestType();
            // mEchoed compares by identity and add returns false for a request already reported,
            // so it is skipped. With two add requests A then B, the first add echo returns A and
            // marks it, and the second skips A and returns B, even if A and B are equal.
            if (foundType == requestType && mEchoed.add(request)) {
                return request;
            }
        }
        
        throw new AssertionError("impossible echo received for type: " + requestType);
    }
	
    public void onProcessing(Transaction transaction) {}

	public void onTransactionStep(Transaction transaction) {
		switch (transaction.getId()) {
			case MODIFY_ID: {
			    // Without a listener nothing is parsed, so mEchoed stays empty and no
			    // AssertionError can arise from the lookup.
			    if (mListener == null) {
			        break;
			    }
			    final String response = ((ModifyTransaction) transaction)
		                .getLastEcho();
				// The command id of the echoed request decides which request type is looked up
				// below.
				final OCIParser.CommandId commandId = OCIParser.getCommandId(response);
			    
				switch (commandId) {
					case USER_PERSONAL_PHONELIST_ADD_LIST_REQUEST_ID: {
				        ModifyRequest request = findRequestForType(ModifyRequest.ModifyRequestType.PERSONAL_PHONE_LIST_ADD_LIST);
					    // The cast holds only if every queued request of type
					    // PERSONAL_PHONE_LIST_ADD_LIST is a PersonalPhoneListAdd, otherwise a
					    // ClassCastException is thrown.
					    final String name   = ((PersonalPhoneListAdd) request).getEntryName();
					    final String number = ((PersonalPhoneListAdd) request).getPhoneNumber();
					    mListener.onContactAdded(new Person(name, number));
						break;
					}
					case USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST_ID: {
	                    ModifyRequest request = findRequestForType(ModifyRequest.ModifyRequestType.PERSONAL_PHONE_LIST_DELETE_LIST);
                        final String name = ((PersonalPhoneListDelete) request).getEntryName();
                        mListener.onContactDeleted(name);
						break;
					}
					case USER_PERSONAL_PHONELIST_MODIFY_REQUEST_ID: {
	                    ModifyRequest request = findRequestForType(ModifyRequest.ModifyRequestType.PERSONAL_PHONE_LIST_EDIT_LIST);
                        final String name    = ((PersonalPhoneListEdit) request).getEntryName();
                        final String newName = ((PersonalPhoneListEdit) request).getNewEntryName();
                        final String number  = ((PersonalPhoneListEdit) request).getPhoneNumber();
                        mListener.onContactModified(name, newName, number);
						break;
					}
					default: {
						// ignore
						MmxLog.w("PbxModifyExecutor: onTransactionStep: operation [" + commandId + "] is not supported");
						break;
					}
				}
				
				break;
			}
		}
	}

	public void onTerminated(Transaction transaction) {
		final BSError error = transaction.getError();
        final int id = transaction.getId();

		switch (id) {
			case LOGIN_ID: {
				// A failed login never starts the modify step; the finally block disconnects even
				// if the listener's onError throws.
				if (error != null) {
					try {
					    if (mListener != null) {
					        mListener.onError(error);
					    }
					} finally {
						safeDisconnect();
					}
				} else {
				    // Modify data (login step 2)
				    final ModifyTransaction modifyTransaction = new ModifyTransaction(MODIFY_ID, this);
					// All requests go out in one transaction in list order, which is also the
					// order findRequestForType pairs echoes with them.
					modifyTransaction.setCommands(mServices);
					mSession.executeTransaction(modifyTransaction);
				}
				break;
			}
			case MODIFY_ID: {
				// Disconnecting in finally closes the session whether the listener's callback
				// returns or throws.
				try {
				    if (mListener != null) {
				        if (error != null) {
				            mListener.onError(error);
				        } else {
				            mListener.onSuccess();
				        }
				    }
				} finally {
					safeDisconnect();
				}
				break;
			}
		}
	}
}

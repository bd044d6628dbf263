/*
 * Runs the login exchange as a small state machine on the thread that calls execute. Each state
 * sends one request in next(): register authentication, then an authentication request, then a
 * login carrying the password signed with the nonce the server returned. Parser callbacks only
 * queue messages into mTaskQueue, and loop takes them one at a time. A response message advances
 * the state, and a STEP message, queued when a document finishes, sends the request for the
 * current state. After the login response, the next STEP queues a terminate message and loop ends
 * the transaction.
 */
package org.lansavel.broadsoft.transaction;

import android.os.SystemClock;

import java.io.IOException;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.BSUtils;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.request.document.AuthenticationRequestDocument;
import org.lansavel.broadsoft.request.document.LoginRequest14sp4Document;
import org.lansavel.broadsoft.request.document.LoginRequestDocument;
import org.lansavel.broadsoft.request.document.RegisterAuthenticationDocument;
import org.lansavel.util.MmxLog;

public class LoginTransaction extends Transaction {
  private static final boolean LOCAL_LOGD = true;
  private static final boolean LOCAL_LOGV = true;
  
  /**
   * Names the last response accepted; next() sends the request that follows it, so STARTED sends
   * the first request and LOGIN_REQUEST sends nothing and ends the loop.
   */
  private enum State {
    STARTED,
    REGISTER_AUTHENTICATION,
    AUTHENTICATION_REQUEST,
    LOGIN_REQUEST,
    TERMINATED
  }
  private static enum LoginWhatType implements TransactionWhat {
    RESPONSE_AUTHENTICATION,
    AUTHENTICATION_REQUEST_RESPONSE,
    LOGIN_RESPONSE
  }
  private final String mPassword;
  /**
   * Set by onNonceReceived outside the queue and read in the AUTHENTICATION_REQUEST step, so it
   * must arrive before that step's STEP message is handled.
   */
  private String mNonce;
  private State mState;

  public LoginTransaction(ITransactionListener listener, String password) {
    this(-1, listener, password);
  }

  public LoginTransaction(int id, ITransactionListener listener, String password) {
    super(id, listener);
    mPassword = password;
  }
  
  @Override
  void execute() {
    super.execute();
    MmxLog.d("LoginTransaction: execute");
    if(null != mListener) {
      mListener.onProcessing(this);
    }
    mState = State.STARTED;
    // The first request is sent before the loop starts. If it fails, the IO terminate message is
    // already in the queue, and the loop's first take ends the transaction with that error.
    next();
    loop();
  }
  
  private void next() {
    MmxLog.d("LoginTransaction: next: state before: " + mState);
    try {
      String req;
      switch(mState) {
      case STARTED:
        req = new RegisterAuthenticationDocument("", RegisterAuthentication.UserType.CALL_CLIENT, mSession.getUserId()).build();
        mSession.send(req);
        break;
      case REGISTER_AUTHENTICATION:
        String sessionId = mSession.getSesionId();
        req = new AuthenticationRequestDocument(sessionId, mSession.getUserId()).build();
        mSession.send(req);
        break;
      case AUTHENTICATION_REQUEST:
        // The signed password is built from the stored password and the nonce from the previous
        // response.
        String signedPassword = BSUtils.calcNonce(mPassword, mNonce);
        sessionId = mSession.getSesionId();
        
        String version = mSession.getVersion();
        // The version string comes from the session, which keeps the first version the parser
        // reports. intValue truncates, so 16.0 and 16.5 both pick the 14sp4 document, while 15.9
        // gives 15 and the older one.
        Float versionFloat = Float.parseFloat(version);
        MmxLog.d("LoginTransaction: next: parsed version=" + versionFloat);
        // servers from major version 16 on get the 14sp4 login request
        if(versionFloat.intValue()  >= 16) {
          req = new LoginRequest14sp4Document(sessionId, mSession.getUserId(), signedPassword).build();
        } else {
          req = new LoginRequestDocument(sessionId, mSession.getUserId(), signedPassword).build();
        }
        mSession.send(req);
        break;
      case LOGIN_REQUEST:
        try {
          // Nothing is sent after the login response; queuing the terminate message lets loop stop
          // on its next take.
          mTaskQueue.put(TERMINATE_MESSAGE);
        } catch(InterruptedException e) {
          MmxLog.w(e, "LoginTransaction: next");
          throw new RuntimeException(e);
        }
        break;
      default:
        throw new IllegalStateException("not processed state: " + mState);
      }
      MmxLog.d("LoginTransaction: sendRequest: state sfter: " + mState);
    } catch(IOException ioe) {
      MmxLog.w(ioe, "LoginTransaction: next");
      // A failed send is reported through the queue as an IO error rather than thrown, so loop
      // terminates with that error.
      BSError error = new BSError("IO", ioe.getMessage());
      try {
        mTaskQueue.put(new TransactionMessage(TransactionWhatType.TERMINATE, error));
      } catch(InterruptedException e) {
        MmxLog.w(e, "LoginTransaction: next");
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public void onDocumentParsed(String tag) throws InterruptedException {
    MmxLog.d("LoginTransaction: onDocumentParsed: [" + tag + "]");
    // Each STEP makes loop call next(), which sends the request for whatever state is current at
    // that moment, so a response's command message must be handled before its STEP for the
    // following request to go out.
    mTaskQueue.put(STEP_MESSAGE);
  }
  
  @Override
  public void onNonceReceived(String nonce) {
    MmxLog.d("LoginTransaction: onNonceReceived: " + nonce);
    mNonce = nonce;
  }

  @Override
  public void onCommand(String tag, Parsable cp) throws InterruptedException  {
    // Time of the latest command on the monotonic clock, stored before the message is queued.
    mLastChange = SystemClock.elapsedRealtime();
    MmxLog.d("LoginTransaction: onCommand: [" + tag + "], " + cp + ", " + mLastChange);
    // Any tag not matched below, such as the error tag registered in declareListeners, queues the
    // default terminate message and so ends the transaction.
    TransactionMessage message = TERMINATE_MESSAGE;
    if(tag.equals("responseAuthentication")) {
      message = new TransactionMessage(LoginWhatType.RESPONSE_AUTHENTICATION);
    } else if(tag.equals("AuthenticationRequest")) {
      message = new TransactionMessage(LoginWhatType.AUTHENTICATION_REQUEST_RESPONSE);
    } else if(tag.equals("LoginRequest")
        || tag.equals("LoginRequest14sp4")
        ) {
      message = new TransactionMessage(LoginWhatType.LOGIN_RESPONSE);
    }
    mTaskQueue.put(message);
  }

  @Override
  protected void declareListeners() {
    // Only these tags reach onCommand; the error tag falls through to termination there.
    saveTagForRegistration(OCIParser.ERROR);
    saveTagForRegistration("responseAuthentication");
    saveTagForRegistration("AuthenticationRequest");
    saveTagForRegistration("LoginRequest");
    saveTagForRegistration("LoginRequest14sp4");
    
  }
  
  private void switchStatesAndNotify(State stateCur, State stateNew) {
    MmxLog.v("LoginTransaction: switchStatesAndNotify: "
        + "if (" + mState + " == " + stateCur + ") mState = " + stateNew);
    // The state moves only from the expected predecessor, so a repeated or out-of-order response
    // leaves it unchanged, while the listener is told of a step either way. With the state
    // unchanged, the next STEP makes next() send the request for that same state again.
    if(mState == stateCur) {
      mState = stateNew;
    }
    if(null != mListener) {
      mListener.onTransactionStep(this);
    }
  }

  private void loop() {
    TransactionWhat what = null;
    // Blocks on the queue for each message; a terminate message leaves through the break rather
    // than this condition.
    while(mStep != TransactionStep.TERMINATED) {
      try {
        mExtra = mTaskQueue.take();
        MmxLog.d("LoginTransaction: loop: " + mExtra);
        what = mExtra.getWhat();
        if(TransactionWhatType.TERMINATE == what) {
          // when error occurred it performs a break.
          final BSError error = mExtra.getError();
          if(null == error) {
            terminate();
          } else {
            terminate(error);
          }
          break;
        } else if(LoginWhatType.RESPONSE_AUTHENTICATION == what) {
          switchStatesAndNotify(State.STARTED, State.REGISTER_AUTHENTICATION);
        } else if(LoginWhatType.AUTHENTICATION_REQUEST_RESPONSE == what) {
          switchStatesAndNotify(State.REGISTER_AUTHENTICATION, State.AUTHENTICATION_REQUEST);
        } else if(LoginWhatType.LOGIN_RESPONSE == what) {
          switchStatesAndNotify(State.AUTHENTICATION_REQUEST, State.LOGIN_REQUEST);
        } else if(TransactionWhatType.STEP == what) {
          if(null != mListener) {
            mListener.onTransactionStep(this);
          }
          // this is a loop, so it will wait for new messages and only in couple of cases will change status.
          // the step message is put in onDocumentParsed to indicate that the next request can be sent.
          next();
        }
      } catch(InterruptedException e) {
        MmxLog.w(e, "LoginTransaction: loop");
        // An interrupt while waiting ends the transaction without an error.
        terminate();
      }
    }
  }
  
  @Override
  public String toString() {
    // The password is masked and never printed.
    return "LoginTransaction" + "[mState=" + mState
        + "mNonce=" + mNonce
        + "mPassword=XXXXX"
        + "]+ " + super.toString()
        ;
  }

}

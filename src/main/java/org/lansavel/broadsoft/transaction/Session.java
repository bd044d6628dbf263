/*
 * Owns one OCI socket connection. connect opens it, starts a Parser thread that feeds the socket's
 * reader to the shared OCIParser, and creates a single-thread executor on which transactions run.
 * Transactions write through send() and get their responses from parser callbacks they register;
 * the session itself only listens for the first server version, which login reads through
 * getVersion. disconnect, or any read or parse failure on the parser thread, reports the error to
 * unfinished transactions and session listeners, then stops the executor, parser and socket.
 * connect must run before executeTransaction or send, since the executor and writer are created
 * there.
 */
package org.lansavel.broadsoft.transaction;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transport.OCISocket;
import org.lansavel.util.MmxLog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A session exposes all the functions and listeners to check what's going on with the transaction.
 * It can be used to subscribe/unsubscribe to event listeners as well.
 * 
 * A session corresponds to a socket that communicate with broadworks.
 * Within a session many transactions can occur.
 * 
 */
public class Session implements OCIParser.IOciEventListener {
  private static final boolean LOCAL_LOGD = false;
  private static final boolean LOCAL_LOGV = false;
  private volatile Thread mParserThread;
  
  private OCISocket mOciSocket;
  private OutputStreamWriter mWriter;
  private ExecutorService mExecutorService;
  // Copy on write: the parser thread iterates it while a caller adds or prunes.
  private final Set<Transaction> mExecutingTransactions = new CopyOnWriteArraySet<Transaction>();
  
  /**
   * Checked by the parser thread before each document and set by disconnect.
   */
  private boolean mStopParser;
  /**
   * Created by the first registerListener, so it stays null, and countListeners returns 0, until
   * then.
   */
  private Set<SessionListener> mSessionListeners;
  /**
   * Random UUID made in the constructor and used as this session's id in requests and in the
   * parser thread's name.
   */
  private final String mSessionId;
  private final String mUserId;
  private String mUserUid;
  private final OCIParser mOciParser;
  /**
   * Null until the parser reports a version.
   */
  private String mVersion;
  /**
   * Set true only at the end of connect and set false first thing in disconnect.
   */
  private boolean mIsConnected;
  
  
  public Session(String userId, Context context, RegisterAuthentication.UserType userType) {
    mUserId = userId;
    UUID uuid = UUID.randomUUID();
    mSessionId = uuid.toString();
    mOciParser = new OCIParser(userType);
        
    // The shared context is initialized only by a session that finds it not yet initialized.
    if(!BsContext.isInitialized()) {
      BsContext.initialize(context);
    }
  }
  
  void setUserUid(String userUid) {
    mUserUid = userUid;
  }
  
  String getUserUid() {
    return mUserUid;
  }
  
  public boolean isConnected() {
    return mIsConnected;
  }
  
  private static final String HTTPS_SCHEME = "https://";
  private static final String HTTP_SCHEME = "http://";
  
  public void connect(String host, int port, boolean ssl) throws IOException {
    
    host = host.trim();

    if(host.indexOf(HTTPS_SCHEME) == 0) {
      if(!ssl) {
        MmxLog.i("Session: connect: SSL=" + ssl + "; but scheme says: " + HTTPS_SCHEME);
      }
      host = host.substring(HTTPS_SCHEME.length());
    } else if(host.indexOf(HTTP_SCHEME) == 0) {
      if(ssl) {
        MmxLog.i("Session: connect: SSL=" + ssl + "; but scheme says: " + HTTP_SCHEME);
      }
      host = host.substring(HTTP_SCHEME.length());
    }
    
    mOciSocket = new OCISocket(host, port, ssl);
    mOciSocket.connect();
    // The version listener is registered before the parser thread starts, so the first version the
    // server sends is not missed.
    registerListeners(mOciParser);
    mStopParser = false;
    mParserThread = new Parser();
    mParserThread.start();
    mWriter = mOciSocket.getOutputStream();
    mExecutorService = Executors.newSingleThreadExecutor();
    // Reached only if nothing above threw, so a failed connect leaves the session marked not
    // connected.
    mIsConnected = true;
  }
  
  
  public void disconnect() {
    disconnect(new BSError("TERMINATED"));
  }
  
  public void disconnect(BSError error) {

    // Cleared first so that the parser thread, failing once the socket closes below, sees the
    // session as disconnected and does not disconnect again.
    mIsConnected = false;
    propagateErrorToListeners(error);
    unregisterListeners(mOciParser);

    if(null != mExecutorService) {
      // shutdown refuses new tasks but lets a running transaction continue; executeTransaction
      // checks isShutdown and ends later transactions with an error instead.
      mExecutorService.shutdown();
    }
    mStopParser = true;
    if(null != mOciParser) {
      mOciParser.cancel();
    }
    if(null != mOciSocket) {
      mOciSocket.close();
    }
  }
  
  /* runs the transaction on the session's single thread executor */
  public void executeTransaction(Transaction transaction) {
    // Terminated transactions are pruned here; removing while iterating works because the
    // copy-on-write iterator walks a snapshot.
    if(!mExecutingTransactions.isEmpty()) {
      Iterator<Transaction> iterator = mExecutingTransactions.iterator();
      Transaction executingTransaction;
      while(iterator.hasNext()) {
        executingTransaction = iterator.next();
        if(TransactionStep.TERMINATED == executingTransaction.getStep()) {
          mExecutingTransactions.remove(executingTransaction);
        } else {
          MmxLog.i("Session: executeTransaction: still executing [" + executingTransaction + "]");
        }
      }
    }
    
    transaction.setSession(this);
    transaction.setParser(mOciParser);
    // Adding before the shutdown check puts the transaction where disconnect can pass it errors
    // while it runs.
    mExecutingTransactions.add(transaction);
    
  	if(mExecutorService.isShutdown()) {
  	  // A disconnected session ends the transaction with its error instead of running it.
  	  mExecutingTransactions.remove(transaction);
  	  transaction.terminate(new BSError("TERMINATED"));
  	  return;
  	}
  	if(mExecutorService.isTerminated()) {
  	  
  	}
  	// Transactions run one at a time in submission order, so one that blocks in its loop holds up
  	// every later one.
  	mExecutorService.execute(transaction);
  }
  
	public void registerListener(SessionListener sessionListener) {
    if(null == mSessionListeners) {
      mSessionListeners = new HashSet<SessionListener>();
    }
    // A listener already in the set is not registered with the parser a second time.
    if(mSessionListeners.add(sessionListener)) {
      sessionListener.registerListeners(mOciParser);
    } else {
      MmxLog.w("Session: registerListener: WARNING already contains listener");
    }
	}

	public void unregisterListener(SessionListener sessionListener) {
    if(null != mSessionListeners) {
      // Only a listener that was registered is removed from the parser.
      if(mSessionListeners.remove(sessionListener)) {
        sessionListener.unregisterListeners(mOciParser);
      } else {
        MmxLog.w("Session: unregisterListener: WARNING listener has not been registered");
      }
    }
	}

  void send(String str) throws IOException {
    // Flushing sends each request at once rather than leaving it buffered.
    mWriter.write(str);
    mWriter.flush();
  }
  
	class Parser extends Thread {
		public Parser() {
			super("Parser: " + mSessionId);
		}

		@Override
		public void run() {
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				Reader reader = mOciSocket.getReader();
				// Each pass hands the same reader to the pull parser again and parses the next
				// document from the stream, until disconnect sets the stop flag or the socket
				// reports it is no longer connected.
				while(!mStopParser
				      && mOciSocket.isConnected()
				      ) {
					parser.setInput(reader);
					mOciParser.parse(parser);
				}
			} catch(IOException ioe) {
			  // Each failure kind maps to its own error code, after which the thread ends.
			  processParsingException(ioe, new BSError("IO", ioe.getMessage()));
			} catch(XmlPullParserException xppe) {
        processParsingException(xppe, new BSError("PARSING", xppe.getMessage()));
			} catch(InterruptedException ie) {
			  processParsingException(ie, new BSError("UNKNOWN", ie.getMessage()));
			}
		}
	}

  @Override
  public void onNonceReceived(String nonce) {
  }

  @Override
  public void onErrorReceived(BSError error) {
  }

  @Override
  public void onVersionReceived(String version) {
    // Unregistering after the first call keeps the first version reported for the whole session.
    mOciParser.unregisterListener("version", this);
    mVersion = version;
  }

  @Override
  public void onDocumentParsed(String document) {
  }

  @Override
  public void onDocument() {
  }

  @Override
  public void onCommand(String command, Parsable parsable) throws InterruptedException {
  }

  @Override
  public void onUserUidReceived(String userUid) {
  }
  
  private void registerListeners(OCIParser ociParser) {
    ociParser.registerListener("version", this);
  }
  
  private void unregisterListeners(OCIParser ociParser) {
    ociParser.unregisterListener("version", this);
  }
  
  public int countListeners() {
    int toReturn = 0;
    if(null != mSessionListeners) {
      toReturn = mSessionListeners.size();
    }
    return toReturn;
  }
  
  private void propagateErrorToListeners(BSError error) {
    // errors can for instance occur before the Transaction are terminated. This is why we need to notify Transactions
    // and the Transactions need to apply further logic to terminate.
    if(!mExecutingTransactions.isEmpty()) {
      for(Transaction transaction : mExecutingTransactions) {
        // Transactions that already terminated are skipped.
        if(TransactionStep.TERMINATED != transaction.getStep()) {
          transaction.onErrorReceived(error);
        }
      }
    }
    // the error is propagated to the session listeners as well.
    if(countListeners() > 0) {
      for(SessionListener listener : mSessionListeners) {
        listener.onErrorReceived(error);
      }
    }
  }

  /**
   * The exceptions are taken as an indication that the socket is probably dead, therefore the Session
   * disconnects with the given error if it is still connected. After that the Session considers itself "not connected".
   */
  private void processParsingException(Exception exception, BSError error) {
    if(mIsConnected) {
      MmxLog.i(exception, "Session.Parser: processParsingException");
      disconnect(error);
    }
  }

  /**
   * Returns the locally generated UUID, not a value received from the server.
   */
  public String getSesionId() {
    return mSessionId;
  }

  public String getUserId() {
    return mUserId;
  }

  public String getVersion() {
    return mVersion;
  }

  @Override
  public String toString() {
    return "Session [mUserUid=" + mUserUid
        + ", mIsConnected=" + mIsConnected
        + ", mStopParser=" + mStopParser
        + ", mSessionListeners=" + mSessionListeners
        + ", mSessionId=" + mSessionId
        + ", mUserId=" + mUserId
        + ", mVersion=" + mVersion
        + "]";
  }
}

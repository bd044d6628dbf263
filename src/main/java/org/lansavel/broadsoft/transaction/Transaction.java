package org.lansavel.broadsoft.transaction;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.util.MmxLog;

/**
 * A request and reply exchange on a session. The session runs it on its own thread: execute()
 * registers the transaction's tags with the parser, sends, and takes the parser's messages from
 * the queue until the transaction terminates. A watchdog ends a transaction that has heard
 * nothing for TIMEOUT_MS with the error "TIMEOUT".
 */
public abstract class Transaction implements Runnable, OCIParser.IOciEventListener {

	public static final long TIMEOUT_MS = 20000;

	public interface TransactionWhat {
	}

	public enum TransactionWhatType implements TransactionWhat {
		TERMINATE,
		STEP,
		COMMAND
	}

	/**
	 * A message of the queue: what happened, with the error, or the tag and parsed reply.
	 */
	public static class TransactionMessage {
		private final TransactionWhat mWhat;
		private final BSError mError;
		private final String mTag;
		private final Parsable mParsable;

		public TransactionMessage(TransactionWhat what) {
			this(what, null, null, null);
		}

		public TransactionMessage(TransactionWhat what, BSError error) {
			this(what, error, null, null);
		}

		public TransactionMessage(TransactionWhat what, String tag, Parsable parsable) {
			this(what, null, tag, parsable);
		}

		private TransactionMessage(TransactionWhat what, BSError error, String tag, Parsable parsable) {
			mWhat = what;
			mError = error;
			mTag = tag;
			mParsable = parsable;
		}

		public TransactionWhat getWhat() {
			return mWhat;
		}

		public BSError getError() {
			return mError;
		}

		public String getTag() {
			return mTag;
		}

		public Parsable getParsable() {
			return mParsable;
		}

		@Override
		public String toString() {
			return "TransactionMessage [" + mWhat + ", " + mTag + ", " + mError + "]";
		}
	}

	protected static final TransactionMessage TERMINATE_MESSAGE =
			new TransactionMessage(TransactionWhatType.TERMINATE);
	protected static final TransactionMessage STEP_MESSAGE = new TransactionMessage(TransactionWhatType.STEP);

	private static final Timer WATCHDOG = new Timer("Transaction watchdog", true);

	protected final BlockingQueue<TransactionMessage> mTaskQueue = new LinkedBlockingQueue<TransactionMessage>();
	protected final ITransactionListener mListener;
	protected volatile TransactionStep mStep = TransactionStep.CREATED;
	protected volatile long mLastChange;
	protected TransactionMessage mExtra;
	/** The replies still awaited. */
	protected int mPending;
	protected Session mSession;
	protected OCIParser mParser;

	private final int mId;
	private final List<String> mTags = new ArrayList<String>();
	private BSError mError;
	private TimerTask mWatchdog;

	protected Transaction(int id, ITransactionListener listener) {
		mId = id;
		mListener = listener;
	}

	/**
	 * Names the tags this transaction listens for, through saveTagForRegistration.
	 */
	protected abstract void declareListeners();

	protected void saveTagForRegistration(String tag) {
		mTags.add(tag);
	}

	void setSession(Session session) {
		mSession = session;
	}

	void setParser(OCIParser parser) {
		mParser = parser;
	}

	@Override
	public void run() {
		execute();
	}

	/**
	 * Registers the tags and starts the watchdog; subclasses then send and loop.
	 */
	void execute() {
		mStep = TransactionStep.EXECUTING;
		mLastChange = SystemClock.elapsedRealtime();
		declareListeners();
		if (!mTags.contains(OCIParser.ERROR)) {
			saveTagForRegistration(OCIParser.ERROR);
		}
		for (String tag : mTags) {
			mParser.registerListener(tag, this);
		}
		mWatchdog = new TimerTask() {
			@Override
			public void run() {
				if (SystemClock.elapsedRealtime() - mLastChange > TIMEOUT_MS) {
					MmxLog.w("Transaction: watchdog: " + Transaction.this + " timed out");
					cancel();
					mTaskQueue.offer(new TransactionMessage(TransactionWhatType.TERMINATE, new BSError("TIMEOUT")));
				}
			}
		};
		WATCHDOG.schedule(mWatchdog, 1000, 1000);
	}

	/**
	 * Sends a document on the session; a failure terminates the transaction with "IO".
	 */
	protected void send(String document) {
		try {
			mSession.send(document);
		} catch (IOException e) {
			MmxLog.w(e, "Transaction: send");
			mTaskQueue.offer(new TransactionMessage(TransactionWhatType.TERMINATE, new BSError("IO", e.getMessage())));
		}
	}

	/**
	 * Takes the queue's messages until the transaction terminates: a TERMINATE message ends it,
	 * any other goes to onMessage.
	 */
	protected void loopMessages() {
		while (mStep != TransactionStep.TERMINATED) {
			try {
				TransactionMessage message = mTaskQueue.take();
				if (message.getWhat() == TransactionWhatType.TERMINATE) {
					if (message.getError() == null) {
						terminate();
					} else {
						terminate(message.getError());
					}
				} else {
					onMessage(message);
				}
			} catch (InterruptedException e) {
				terminate();
			}
		}
	}

	/**
	 * A message other than TERMINATE, for loopMessages: by default a reply, which is a step; the
	 * transaction ends after mPending replies.
	 */
	protected void onMessage(TransactionMessage message) {
		step(message);
		if (--mPending <= 0) {
			terminate();
		}
	}

	/**
	 * Tells the listener of a reply, as the extra of this transaction.
	 */
	protected void step(TransactionMessage message) {
		mExtra = message;
		if (mListener != null) {
			mListener.onTransactionStep(this);
		}
	}

	protected void terminate() {
		terminate(null);
	}

	protected void terminate(BSError error) {
		if (mStep == TransactionStep.TERMINATED) {
			return;
		}
		mError = error;
		mStep = TransactionStep.TERMINATED;
		if (mWatchdog != null) {
			mWatchdog.cancel();
		}
		for (String tag : mTags) {
			mParser.unregisterListener(tag, this);
		}
		if (mListener != null) {
			mListener.onTerminated(this);
		}
	}

	public int getId() {
		return mId;
	}

	public BSError getError() {
		return mError;
	}

	public TransactionMessage getExtra() {
		return mExtra;
	}

	public TransactionStep getStep() {
		return mStep;
	}

	@Override
	public void onErrorReceived(BSError error) {
		mTaskQueue.offer(new TransactionMessage(TransactionWhatType.TERMINATE, error));
	}

	/**
	 * Queues a reply as a COMMAND message.
	 */
	@Override
	public void onCommand(String tag, Parsable parsable) throws InterruptedException {
		mLastChange = SystemClock.elapsedRealtime();
		mTaskQueue.put(new TransactionMessage(TransactionWhatType.COMMAND, tag, parsable));
	}

	@Override
	public void onNonceReceived(String nonce) {
	}

	@Override
	public void onVersionReceived(String version) {
	}

	@Override
	public void onDocumentParsed(String tag) throws InterruptedException {
	}

	@Override
	public void onDocument() {
	}

	@Override
	public void onUserUidReceived(String userUid) {
	}

	@Override
	public String toString() {
		return "Transaction [id=" + mId + ", step=" + mStep + ", error=" + mError + "]";
	}
}

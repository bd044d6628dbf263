package org.lansavel.broadsoft.transaction;

/**
 * Told how a transaction goes. The calls come on the session's thread.
 */
public interface ITransactionListener {

	void onProcessing(Transaction transaction);

	/**
	 * A reply arrived; getExtra() holds it.
	 */
	void onTransactionStep(Transaction transaction);

	/**
	 * The transaction ended; getError() is null on success.
	 */
	void onTerminated(Transaction transaction);
}

package org.lansavel.broadsoft.transaction;

/**
 * Where a transaction is.
 */
public enum TransactionStep {
	CREATED,
	EXECUTING,
	TERMINATED
}

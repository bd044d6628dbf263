/*
 * Sends every queued call action at once and counts them as pending. It listens for the
 * "CallAction" tag, which each action echoes. The transaction ends once the acknowledgements are
 * in, or at once if no action was added.
 */
package org.lansavel.broadsoft.transaction;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.request.command.CallAction;

/**
 * Sends call actions on a registered call client session and ends when each is acknowledged.
 */
public class CallActionTransaction extends Transaction {

	private final List<CallAction> mCommands = new ArrayList<CallAction>();

	public CallActionTransaction(ITransactionListener listener) {
		super(-1, listener);
	}

	public void addCommand(CallAction callAction) {
		mCommands.add(callAction);
	}

	@Override
	protected void declareListeners() {
		// One registration covers every action, because each CallAction uses the same echo,
		// CallAction.TYPE.
		saveTagForRegistration(CallAction.TYPE);
	}

	@Override
	void execute() {
		super.execute();
		// The pending count is set before the actions are sent. With no actions it stays 0, and
		// the transaction ends at once rather than waiting for replies that never come.
		mPending = mCommands.size();
		for (CallAction command : mCommands) {
			send(command.build(mSession.getSesionId()));
		}
		if (mPending == 0) {
			terminate();
		}
		loopMessages();
	}
}

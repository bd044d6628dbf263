package org.lansavel.broadsoft.transaction;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.bean.ModifyRequest;

/**
 * Sends modify requests one after another; each echoed reply is a step, and the transaction
 * ends after the last.
 */
public class ModifyTransaction extends Transaction {

	private final List<ModifyRequest> mCommands = new ArrayList<ModifyRequest>();
	private int mNext;
	private String mLastEcho;

	public ModifyTransaction(int id, ITransactionListener listener) {
		super(id, listener);
	}

	public void setCommands(List<ModifyRequest> commands) {
		mCommands.clear();
		mCommands.addAll(commands);
	}

	/**
	 * The echo of the last reply: the type of the request it answers.
	 */
	public String getLastEcho() {
		return mLastEcho;
	}

	@Override
	protected void declareListeners() {
		for (ModifyRequest command : mCommands) {
			saveTagForRegistration(command.getCommandType());
		}
	}

	@Override
	void execute() {
		super.execute();
		if (mListener != null) {
			mListener.onProcessing(this);
		}
		mNext = 0;
		sendNext();
		loopMessages();
	}

	private void sendNext() {
		if (mNext < mCommands.size()) {
			send(mCommands.get(mNext++).build(mSession.getSesionId(), mSession.getUserId()));
		} else {
			terminate();
		}
	}

	@Override
	protected void onMessage(TransactionMessage message) {
		mLastEcho = message.getTag();
		step(message);
		sendNext();
	}
}

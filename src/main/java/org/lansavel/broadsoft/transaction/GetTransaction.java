package org.lansavel.broadsoft.transaction;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.broadsoft.request.BsContext;

/**
 * Gets one or more of the user's services: one request a service, each reply a step, and the
 * transaction ends when every reply is in.
 */
public class GetTransaction extends Transaction {

	private final List<String> mRequests = new ArrayList<String>();

	public GetTransaction(int id, ITransactionListener listener) {
		super(id, listener);
	}

	public void addRequest(PbxGetListener.PbxService service) {
		mRequests.add(service.getCommandId().getTag());
	}

	@Override
	protected void declareListeners() {
		for (String request : mRequests) {
			saveTagForRegistration(request);
		}
	}

	@Override
	void execute() {
		super.execute();
		if (mListener != null) {
			mListener.onProcessing(this);
		}
		mPending = mRequests.size();
		for (String request : mRequests) {
			send(BsContext.document(mSession.getSesionId(), request, request,
					BsContext.element("userId", mSession.getUserId())));
		}
		if (mPending == 0) {
			terminate();
		}
		loopMessages();
	}
}

package org.lansavel.menu;

import android.os.Handler;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.CallManager;
import org.lansavel.broadsoft.manager.Cancelable;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.db.Consts;
import org.lansavel.db.ConfigInterface;
import org.lansavel.phoneListener.HttpCallManager;
import org.lansavel.phoneListener.IncomingCallLogDeleter;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

public class HttpCallbackThrd extends Thread {
	public static int TIMOOUT_MS = 30000;
	private volatile Cancelable mCancelable;
	private int _conType;
	private String _dest = "";
	private String _licensedTo = "";
	private String _RONum = "";
	private TimerTask _thrdTimer = null;
	private Timer _timer = null;
	private int _res = -1;
	
	
	private boolean _isROCallBack = false;
	
	public HttpCallbackThrd(String dest)
	{
		_dest=dest;	
		_licensedTo = ConfigInterface.getInstance().getLicensedTo();
		setName("HttpCallbackThrd");
	}
	
	/**
	 * HTTP_CB_ACTION_OK leaves everything running. Any other status stops the timeout. If that stop
	 * succeeds, meaning the timeout had not fired, observers first get HTTP_CB_ACTION_OK. The
	 * call-log deleter is kept only for HTTP_CB_ACTION_COMPLETED.
	 */
	protected synchronized void cancelTimer(int status)
	{
		MmxLog.d("HttpCallbackThrd: cancelTimer: " + status);
		
		if(status != Consts.HTTP_CB_ACTION_OK){
			if(_thrdTimer != null)
			{
				if( !_thrdTimer.cancel() )
					MmxLog.d("HttpCallbackThrd: cancelTimer: failed to cancel");
				else
				{
					HttpCallManager.getInstance().notifyObservers(Integer.valueOf(Consts.HTTP_CB_ACTION_OK));				
				}
				_thrdTimer = null;
			}
			if(_timer != null)
			{
				_timer.cancel();
				_timer = null;
			}
			
			if(status != Consts.HTTP_CB_ACTION_COMPLETED){
				IncomingCallLogDeleter.cancel();
			}
		}
	}
	
	private void cancellCurrentCall(int status)
	{		
		// the cancel runs on a worker thread rather than on the timer thread
		new Thread("HttpCallbackThrd.cancellCurrentCall"){
			@Override
			public void run() {
				MmxLog.d("HttpCallbackThrd: cancellCurrentCall");
				if ( mCancelable != null) {
					mCancelable.cancel();
				}
				
			};			
		}.start();		
		
		// Only the last 9 characters are compared, so numbers differing only in a leading prefix
		// match. "6512345678" becomes "512345678".
		if(_licensedTo.length() > 9)
			_licensedTo = _licensedTo.substring(_licensedTo.length() - 9);

		if(_RONum.length() > 9)
			_RONum = _RONum.substring(_RONum.length() - 9);
		
		boolean isLicensedEqualsToRoNum = _licensedTo.equalsIgnoreCase(_RONum);
		
		// Observers hear the status unless this is an RO callback for a number other than the
		// licensed one.
		if((!_isROCallBack) || isLicensedEqualsToRoNum){
			HttpCallManager.getInstance().notifyObservers(Integer.valueOf(status));
		}
	}
	
	/**
	 * This does not interrupt the thread. It cancels the timeout and the call with
	 * HTTP_CB_ACTION_COMPLETED, which keeps the call-log deleter active.
	 */
	public void interrupt()
	{
		cancelTimer(Consts.HTTP_CB_ACTION_COMPLETED);
		cancellCurrentCall(Consts.HTTP_CB_ACTION_COMPLETED);
	}
	
	public void run()
	{
		_thrdTimer = new TimerTask(){
			@Override
			public void run() {
				MmxLog.d("HttpCallbackThrd: TimerTask: run");
				cancellCurrentCall(Consts.HTTP_CB_ACTION_TIMEDOUT);
			}};    		    
    	
		// After TIMOOUT_MS with no other result, the call is cancelled and observers get
		// HTTP_CB_ACTION_TIMEDOUT.
		_timer = new Timer ("HttpCallbackThrd.Timer");
		_timer.schedule(_thrdTimer, TIMOOUT_MS);
    	
		IncomingCallLogDeleter.deleteNextIncomingCallLog();		
    	
		// Posted to the main looper because this thread has no looper of its own. The deleter is
		// stopped after the same timeout either way.
		new Handler(ApplicationContext.get().getMainLooper()).postDelayed(new Runnable() {		
			@Override
			public void run() {
				IncomingCallLogDeleter.cancel();
			}
		}, TIMOOUT_MS);
		
		
    	ConfigInterface config = ConfigInterface.getInstance();
    	// The configured port must parse as an integer, or the call is never placed.
    	BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
    	
    	// Volatile, because the cancel worker reads this from another thread.
    	mCancelable = CallManager.getManager().call(ApplicationContext.get(), broadsoftConfiguration, _dest, new Observer() {
    		@Override
    		public void update(Observable observable, Object data) {
    			MmxLog.d("HttpCallbackThrd.call: update: "+ data);
    			if(data instanceof BsMessage) {
    				BsMessage bsGUITransaction = (BsMessage) data;
    				switch (bsGUITransaction.getMessageType()) {
    					case CONNECTED:
    						_res = Consts.HTTP_CB_ACTION_OK;
    						break;
    					case ERROR:
    						// Only an error text of exactly "TIMEOUT" maps to HTTP_CB_ACTION_TIMEDOUT;
    						// every other error maps to HTTP_CB_ACTION_FAILED.
    						if (bsGUITransaction.getError().getError().equals("TIMEOUT")) {
    							_res = Consts.HTTP_CB_ACTION_TIMEDOUT;
    						} else {
    							_res = Consts.HTTP_CB_ACTION_FAILED;
    						}        				
    						break;
    						
    					case SUCCESS:
    						_res = Consts.HTTP_CB_ACTION_OK;
    						break;
	
    					default:
    						_res = Consts.HTTP_CB_ACTION_OK;
    				}
    			} else if (data instanceof UpdateEvent.CallUpdate) {
    				UpdateEvent.CallUpdate callUpdate = (UpdateEvent.CallUpdate) data;
    				switch (callUpdate.getState()) {
    					case ACTIVE:
    					case RELEASED:
    						// An ACTIVE or RELEASED call maps to HTTP_CB_ACTION_COMPLETED. That stops
    						// the timeout but leaves the call-log deleter running.
    						_res = Consts.HTTP_CB_ACTION_COMPLETED;
    						break;
    					default:
    						_res = Consts.HTTP_CB_ACTION_OK;
    						break;
    				}        			
    			}
    	    		    			
    			cancelTimer(_res);
    			HttpCallManager.getInstance().notifyObservers(Integer.valueOf(_res));
    		}
    	});
	}
}

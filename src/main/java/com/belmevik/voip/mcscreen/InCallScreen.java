/*
 * Runs the in-call screen for one or more SIP calls. It lists the current calls, shows the answer
 * and end buttons and a one-call or two-call action pane, and turns taps, quick-action picks,
 * dialogs and hardware keys into requests on Receiver.engine. onResume reads call state from
 * Receiver.ccCallMgr and picks the most urgent state (incoming, then in-call, held, outgoing,
 * idle) to lay out the buttons, then refills the list adapter, which a background timer redraws
 * every second. Hold, swap, conference and attended-transfer requests show a progress dialog for
 * up to HOLD_TIMEOUT ms while the engine acts. The inherited flags mInConference and
 * mAttendantTransfer steer those buttons, and delayed MSG_BACK messages on mHandler close the
 * screen once no call is left.
 */
package com.belmevik.voip.mcscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;

import java.util.EnumSet;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.lansavel.util.DeviceDetector;
import org.lansavel.util.DeviceDetector.DeviceType;
import org.lansavel.util.MmxLog;
import org.lansavel.voip.ApplicationContext;
import org.lansavel.voip.Receiver;
import org.lansavel.voip.media.RtpMediaDataSource;
import org.lansavel.voip.sipua.SipCallsAgent.CallState;
import org.lansavel.voip.sipua.tel.CallerId;
import org.lansavel.voip.sipua.tel.SipCallConStatus;
import org.lansavel.voip.sipua.tel.SipCallInfo;
import org.lansavel.voip.sipua.tel.SipCallInfo.State;
import org.lansavel.voip.sipua.utils.SipuaUtils.CallerInfoToken;

/**
 * Takes showProgressDialog, answer, toggleSpeaker, conferenceCalls, breakConferenceCalls and the
 * transfer and conference flags from CallScreenBase. It overrides reject, hideDtmf and
 * displayMainCallStatus to fit this layout.
 */
public class InCallScreen extends CallScreenBase {
	/**
	 * Ids for showDialog. onCreateDialog builds these three itself and passes any other id, such
	 * as KEYPAD_DIALOG_ID, to the base class.
	 */
	private static final int NEW_CALL_DIALOG_ID = 10;
	private static final int TRANSFER_DIALOG_ID = 11;
	private static final int TRANSFER_MODE_DIALOG_ID = 12;
	private static final int NO_SIGNAL = 13;
	/**
	 * Milliseconds given to showProgressDialog while a hold, swap, conference or attended-transfer
	 * request is pending.
	 */
	private static final int HOLD_TIMEOUT = 7000;
	protected static final boolean LOCAL_LOGD = true;
	/**
	 * Gives access to call info, call state, DTMF sending and the speaker state. onResume and
	 * onPause use it to decide whether any call is left.
	 */
	private IReceiver mReceiver = new IReceiver();
	/**
	 * Holds every call that is not IDLE or UNDEF, rebuilt on each onResume. Its count chooses
	 * between the one-call and two-call action panes and sizes the conference and swap loops.
	 */
	private InCallMenuListAdapter mCallListAdapter;
	/**
	 * The row tapped last. The quick-action listener ends or holds this call's id, so it must be
	 * set before any bar is shown.
	 */
	private SipCallInfo mCurrentSelectedItem;
	private ViewGroup mContainer;
	private ViewGroup mOneCallActions;
	private ViewGroup mTwoCallsActions;
	private ViewGroup mDtmfTable;
	private View mAnswerButton;
	private View mEndHideTable;
	private View mEndAnswerTable;
	private View mEndButtonBig;
	private View mEndButtonSmall;
	private View mHideKeypad;
	private ToggleButton mHoldButton;
	private ToggleButton mSpeakerButton;
	private View mMuteButton;
	private ImageView mStatus;
	private View mKeypadButton;
	private View mSwapButton;
	private ListView mCallListView;
	private View mTransferButton;
	private View mNewCallButton;
	private ToggleButton mConferenceButton;
	private TextView mPacketLoss;
	private ImageButton mCompleteTransfer;
	/**
	 * Bar for an active call: hold at position 0, end at position 1.
	 */
	private QuickActionWidget mBar;
	/**
	 * Bar for a held call: resume at position 0, end at position 1.
	 */
	private QuickActionWidget mBarResume;
	/**
	 * Bar for a call that is neither held nor active. Its only action, end, sits at position 0,
	 * which is why the listener tests for this bar inside the hold case.
	 */
	private QuickActionWidget mBarEnd;
	/**
	 * Microphone gain bar. onMuteClick rebuilds its four actions on every tap, so that the current
	 * level is highlighted.
	 */
	private QuickActionWidget mBarMic;
	/**
	 * Positions in the call bars. The mic positions below reuse the values 0 and 1, so the
	 * listener always checks which widget fired before it reads the position.
	 */
	private static final int HOLD_ACTION_POSITION = 0;
	private static final int END_ACTION_POSITION = 1;
	/**
	 * Mic gain levels. Each value is both the action's position in mBarMic and the value stored
	 * under sp_mic_gain, where 0 means muted and 1 is the default.
	 */
	private static final int MUTE_ACTION_POSITION = 0;
	private static final int LOW_ACTION_POSITION = 1;
	private static final int NORMAL_ACTION_POSITION = 2;
	private static final int HIGH_ACTION_POSITION = 3;
	/**
	 * A single thread that, once a second, asks the UI thread to redraw the call list. It is shut
	 * down in onDestroy.
	 */
	private ScheduledExecutorService mExecutor;
	/**
	 * Maps the twelve keypad buttons to DTMF characters for onDtmfClick. It is resumed in every
	 * onResume.
	 */
	private DtmfDelegator dtmfDelegator;
	
	/**
	 * Message codes for mHandler. MSG_BACK is always sent with a 2000 ms delay, and onResume
	 * checks for a pending one before it finishes the screen itself.
	 */
	private static final int MSG_ANSWER = 1;
	private static final int MSG_BACK = 3;
	private static final int MSG_TICK = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MmxLog.d("InCallScreen: onCreate");
		
		setContentView(R.layout.call_screen);
		
		// Stops touches from the user's cheek from pressing buttons while the phone is held to the
		// ear.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		
		mCallListView = (ListView) findViewById(R.id.active_calls);
		mCallListAdapter = new InCallMenuListAdapter();
		mCallListView.setAdapter(mCallListAdapter);
		// Registers the call list for a context menu. Taps are handled by the item listener below.
		registerForContextMenu(mCallListView);
		mCallListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MmxLog.d("McmScreen.onCreate: onItemClick: " + position);
				// Chooses the bar from the tapped call's state: resume/end for HOLDING, hold/end
				// for ACTIVE, and end only for any other state.
				mCurrentSelectedItem = mCallListAdapter.getItem(position);
				if (isOnHold(mCurrentSelectedItem)) {
					mBarResume.show(view);
				} else if (isActive(mCurrentSelectedItem)) {
					mBar.show(view);
				} else {
					mBarEnd.show(view);
				}
				
			}
			
			// Both helpers read the field rather than their parameter. This gives the same result
			// only because onItemClick has just stored the same item there.
			private boolean isOnHold(SipCallInfo currentSelectedItem) {
				MmxLog.d("InCallScreen.onCreate: isOnHold: " + currentSelectedItem);
				return mCurrentSelectedItem.getState() == State.HOLDING; 
			}
			
			private boolean isActive(SipCallInfo currentSelectedItem) {
				MmxLog.d("InCallScreen.onCreate: isActive: " + currentSelectedItem);
				return mCurrentSelectedItem.getState() == State.ACTIVE; 
			}
		});
		mCallListView.setFocusable(true);
		mCallListView.setFocusableInTouchMode(true);
		mBar = new QuickActionBar(this);
		mBar.addQuickAction(new QuickAction(this, R.drawable.hold_quick_action,
				R.string.hold));
		mBar.addQuickAction(new QuickAction(this, R.drawable.end_quick_action,
				R.string.end_call));
		mBar.setOnQuickActionClickListener(mActionListener);
		
		mBarResume = new QuickActionBar(this);
		mBarResume.addQuickAction(new QuickAction(this, R.drawable.hold_quick_action,
				R.string.resume));
		mBarResume.addQuickAction(new QuickAction(this, R.drawable.end_quick_action,
				R.string.end_call));
		mBarResume.setOnQuickActionClickListener(mActionListener);
		
		mBarEnd = new QuickActionBar(this);
		mBarEnd.addQuickAction(new QuickAction(this, R.drawable.end_quick_action,
				R.string.end_call));
		mBarEnd.setOnQuickActionClickListener(mActionListener);

		mBarMic = new QuickActionBar(this);
		mBarMic.setOnQuickActionClickListener(mActionListener);
		
		// Raises the priority of the thread that runs onCreate, which is the UI thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		mDtmfTable = (ViewGroup) findViewById(R.id.dtmf_table);
		mContainer = (ViewGroup) findViewById(R.id.container);
		mOneCallActions = (ViewGroup) findViewById(R.id.menu_table_one_call);
		mTwoCallsActions = (ViewGroup) findViewById(R.id.menu_table_two_calls);
		mEndHideTable = findViewById(R.id.end_hide_table);
		mEndAnswerTable = findViewById(R.id.end_anwser_table);
		mEndButtonBig = findViewById(R.id.end_call);
		mEndButtonSmall = findViewById(R.id.end_call_small2);
		mAnswerButton = findViewById(R.id.answer_small);
		mHideKeypad = findViewById(R.id.hide_kp);
		mStatus = (ImageView) findViewById(R.id.status);
		mMuteButton = findViewById(R.id.mute);
		mSpeakerButton = (ToggleButton) findViewById(R.id.speaker);
		mHoldButton = (ToggleButton) findViewById(R.id.hold);
		mSwapButton = findViewById(R.id.swap);
		mKeypadButton = findViewById(R.id.keypad);
		mPacketLoss = (TextView) findViewById(R.id.loss);
		mTransferButton = findViewById(R.id.transfer);
		mNewCallButton = findViewById(R.id.new_call);
		mConferenceButton = (ToggleButton) findViewById(R.id.conference);
		mCompleteTransfer = (ImageButton) findViewById(R.id.complete_transfer);
		// Keeps the drawing cache built for animations, so the 3D flips of mContainer do not
		// rebuild it each time.
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		// Sends the hardware volume keys to the voice-call stream while this screen is shown.
		// onResume sets it again.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		dtmfDelegator = new DtmfDelegator(this, new int[] {
				R.id.dtmf0, R.id.dtmf1, R.id.dtmf2, R.id.dtmf3, R.id.dtmf4, R.id.dtmf5, R.id.dtmf6, R.id.dtmf7,
				R.id.dtmf8, R.id.dtmf9, R.id.dtmf_pound, R.id.dtmf_star
		});
		///////////test
		SipCallInfo callInfo = new SipCallInfo();
		callInfo.setState(State.ACTIVE);
		SipCallConStatus conn = new SipCallConStatus(); 
		conn.setAddress("lalal1", "lalal2");
		conn.setCall(callInfo);
		conn.setIncoming(false);
		CallerId callerId = new CallerId();
		callerId.name ="callerId.name";	
		callerId.numberLabel = "callerId.numberLabel";	
		CallerInfoToken callerInfoToken = new CallerInfoToken();
		callerInfoToken.currentInfo = callerId;
		conn.setUserData(callerId);
		callInfo.setConn(conn);
		// The adapter starts empty here. onResume fills it from the call manager.
		mCallListAdapter.clear();
		mCallListAdapter.notifyDataSetChanged();
		/////////////test end
		mExecutor = Executors.newSingleThreadScheduledExecutor();
		// Runs off the UI thread, so it hands notifyDataSetChanged to runOnUiThread. Touching the
		// adapter from the executor thread directly would break Android's rule that views are
		// changed only on the UI thread.
		Runnable task  = new Runnable() {
			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
			
					@Override
					public void run() {
						mCallListAdapter.notifyDataSetChanged();
					}
				});
			}
		};
		// First run after 1 second, then every second until onDestroy shuts the executor down.
		mExecutor.scheduleAtFixedRate(task, 1, 1, TimeUnit.SECONDS);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this shutdown, the executor thread would keep posting list refreshes for a
		// destroyed activity.
		mExecutor.shutdown();
	}

	/**
	 * Runs on the UI thread that created it. MSG_BACK closes the screen and MSG_ANSWER answers
	 * only if a call is still ringing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MmxLog.d("InCallScreen.mHandler.new Handler() {...}: handleMessage: " + msg);
			switch (msg.what) {
			case MSG_ANSWER:
				// The call may have been answered or dropped while the message waited, so the
				// state is checked again here.
				if (mReceiver.getCallState(-1) == CallState.UA_STATE_INCOMING_CALL) {
					answer();
				}
				break;
			case MSG_TICK:
				// Reads the packet counters kept in RtpMediaDataSource and then zeroes them. Each
				// tick therefore reports only the packets since the previous tick. Example: good
				// 200 and lost 10 give 10/200*100 = 5, shown as "5% lost" with a green icon. Lost
				// 30 gives 15, which is red.
				float good = RtpMediaDataSource.good;
				float lost = RtpMediaDataSource.lost;
				int qp=Math.round((lost/good)*100);
                MmxLog.d("InCallScreen: handleMessage: good="+good+"; lost="+lost+"; "+qp+"% lost");
                RtpMediaDataSource.good = 0;
                RtpMediaDataSource.lost = 0;
                mPacketLoss.setText(qp+"% lost");
                // Above 13 percent is red, 6 to 13 is orange, and 5 or less is green.
                if (qp > 13) {
                	mStatus.setImageResource(R.drawable.icon_call_quality_red);
                } else if (qp > 5) {
                	mStatus.setImageResource(R.drawable.icon_call_quality_orange);
                } else {
                	mStatus.setImageResource(R.drawable.icon_call_quality_green);
                }
				break;	
			case MSG_BACK:
				finish();
				break;
			}
		}
	};

	private QuickActionWidget.OnQuickActionClickListener mActionListener = new QuickActionWidget.OnQuickActionClickListener() {
		 
		@Override
        public void onQuickActionClicked(QuickActionWidget widget, int position) {
			 Context c = ApplicationContext.get();
			 // Handles the three call bars. Each acts on mCurrentSelectedItem, which was set by
			 // the list tap that opened the bar.
			 if (widget == mBar || widget == mBarResume || widget == mBarEnd) {
	             switch (position) {
	                 case HOLD_ACTION_POSITION:
	                	 // On mBarEnd, position 0 is the end action, so the call is rejected
	                	 // instead of held.
	                	 if (mBarEnd == widget) {
	                		 Receiver.engine(c).rejectcall(mCurrentSelectedItem.getCallID());
	                		 break;
	                	 }
	                	 //else it's whether hold or resume, we must show progress
		                 showProgressDialog(HOLD_TIMEOUT);
		                 // In a conference, every listed call is toggled so that the whole
		                 // conference is held or resumed together. Outside a conference, only the
		                 // selected call is toggled.
		                 if (!mInConference) {
		                	 Receiver.engine(c).togglehold(mCurrentSelectedItem.getCallID());
		                 } else {
		         			for (SipCallInfo callInfo : mCallListAdapter.getItems()) {
		        				Receiver.engine(ApplicationContext.get()).togglehold(callInfo.getCallID(), 0);
		        			}
		                 }
	                     break;
	                 case END_ACTION_POSITION:
	                	 Receiver.engine(c).rejectcall(mCurrentSelectedItem.getCallID());
	                     break;
	             }
			 } else if (widget == mBarMic) {     
	        	 // Set only when the pick crosses between muted (0) and a non-zero gain. Moves
	        	 // between levels 1, 2 and 3 leave the engine's mute state alone.
	        	 boolean unmute = false;
	        	 SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
	             // The stored level, 1 when nothing has been saved yet.
	             int currentVal = sharedPreferences.getInt(getString(R.string.sp_mic_gain), 1);          	 
	             switch (position) {
	                case MUTE_ACTION_POSITION:
	                	mMuteButton.setPressed(true);
	                	mMuteButton.setBackgroundResource(R.drawable.mute_pressed_layer);
	                	// Example: the stored level is 2 and Mute is picked. 2 is not 0, so
	                	// togglemute runs and the engine mutes. Picking Mute again with level 0
	                	// stored does not toggle.
	                	if (currentVal != 0) {
	                		unmute = true;
	                	}
	                	break;
	                case LOW_ACTION_POSITION:
	                case NORMAL_ACTION_POSITION:
	                case HIGH_ACTION_POSITION:
	                	mMuteButton.setPressed(false);
	                	mMuteButton.setBackgroundResource(R.drawable.mute_normal_layer);
	                	// Example: the stored level is 0 and High is picked. Since the call is
	                	// muted, togglemute runs again to unmute it.
	                	if (currentVal == 0) {
	                		unmute = true;
	                	}
	                	break;
	             }
	             if (unmute) {
	            	 // togglemute returns the new mute state, and the same value is applied to the
	            	 // system microphone so that both agree.
	            	 boolean mute = Receiver.engine(c).togglemute(-1);
	 		 		 MmxLog.d("InCallScreen: onMenuClick[]: muted="+mute);
	 		 		 AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	 		 		 audioManager.setMicrophoneMute(mute);	            	 
	             }
				 Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
				 // The picked position is saved as the new level whether or not mute was toggled.
				 // onMuteClick reads it next time to highlight the current level.
				 editor.putInt(getString(R.string.sp_mic_gain), position).commit();
	         } 
        }
    };
    
	public void onKeypadClick(View v) {
		MmxLog.d("InCallScreen: onKeypadClick[" + v + "]:");
		// The first half of the flip: the container turns from 0 to 90 degrees, then SwapViews
		// shows the keypad and turns it from -90 to 0.
		applyRotation(true, 0 , 90);
	}

	public void onHideKeyPadClick(View v) {
		MmxLog.d("InCallScreen: onHideKeyPadClick[" + v + "]:");
		// The reverse flip: 0 to -90, then SwapViews shows the action pane from 90 to 0. The
		// end/answer row comes back right away, while showing the keypad swaps in the end/hide row
		// only at the midpoint.
		applyRotation(false, 0, -90);
		mEndAnswerTable.setVisibility(View.VISIBLE);
		mEndHideTable.setVisibility(View.GONE);
	}

	public void onHoldClick(View v) {
		MmxLog.d("InCallScreen: onHoldClick[" + v + "]:");
		if (!mInConference) {
			// A single call that is still ringing cannot be held. The ToggleButton has already
			// checked itself on the tap, so it is unchecked again here.
			if (mCallListAdapter.getCount() == 1 && 
				mCallListAdapter.getItem(0).getSipCallAgentState() == CallState.UA_STATE_INCOMING_CALL) {
			   mHoldButton.setChecked(false);
			} else {
				showProgressDialog(HOLD_TIMEOUT);
				Receiver.engine(this).togglehold();
			}
		} else {
			showProgressDialog(HOLD_TIMEOUT);
			// In a conference, each listed call is toggled by id so that all are held or resumed
			// together.
			for (SipCallInfo callInfo : mCallListAdapter.getItems()) {
				Receiver.engine(this).togglehold(callInfo.getCallID());
			}
		}

	}
	
	public void onSwapClick(View v) {
		MmxLog.d("InCallScreen: onSwapClick[" + v + "]:");
		Vector<SipCallInfo> aHoldCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_HOLD);
        Vector<SipCallInfo> aActiveCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCALL);
        boolean cancel = true;
        // Swapping needs at least one held and one active call. Toggling hold on every listed call
        // then resumes the held one and holds the active one; each toggle leaves the other calls
        // alone (0), since a resume would otherwise hold the active call a second time.
        if (aHoldCalls != null && !aHoldCalls.isEmpty()) {
        	if (aActiveCalls != null && !aActiveCalls.isEmpty()) {
        		cancel = false;
        	}
        }
        if (cancel) {
        	MmxLog.d("InCallScreen: onSwapClick["+v+"]: Cancelled");
        	return;
        }			
		showProgressDialog(HOLD_TIMEOUT);
		for (SipCallInfo callInfo : mCallListAdapter.getItems()) {
			Receiver.engine(this).togglehold(callInfo.getCallID(), 0);
		}
	}
	
	public void onMuteClick(View v) {
		// Each tap clears the bar and rebuilds it. The actions must be added in the same order as
		// the position constants, because the listener saves the picked position as the gain
		// level. A stored value outside 0 to 3 adds no actions.
		mBarMic.clearAllQuickActions();
		int micGainVal = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.sp_mic_gain), 1);
		switch (micGainVal) {
			// The current level gets the blue icon and the others white. The mute button's
			// background shows pressed only at level 0.
			case MUTE_ACTION_POSITION:
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_blue,   R.string.mic_mute));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white, R.string.mic_low));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white,   R.string.mic_normal));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white,  R.string.mic_high));
				mMuteButton.setBackgroundResource(R.drawable.mute_pressed_layer);
				break ;
			case LOW_ACTION_POSITION:
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white,   R.string.mic_mute));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_blue, R.string.mic_low));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white,   R.string.mic_normal));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white,  R.string.mic_high));
				mMuteButton.setBackgroundResource(R.drawable.mute_normal_layer);
				break ;
			case NORMAL_ACTION_POSITION:
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white,   R.string.mic_mute));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white, R.string.mic_low));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_blue,   R.string.mic_normal));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white,  R.string.mic_high));
				mMuteButton.setBackgroundResource(R.drawable.mute_normal_layer);
				break ;
			case HIGH_ACTION_POSITION:
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white,   R.string.mic_mute));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white, R.string.mic_low));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_white,  R.string.mic_normal));
				mBarMic.addQuickAction(new QuickAction(this, R.drawable.mic_blue,  R.string.mic_high));
				mMuteButton.setBackgroundResource(R.drawable.mute_normal_layer);
				break ;
		}
		mBarMic.show(v);	
	}

	public void onSpeakerClick(View v) {
		MmxLog.d("InCallScreen: onSpeakerClick[" + v + "]:");
		toggleSpeaker();
	}

	public void onDtmfClick(View v) {
		MmxLog.d("InCallScreen: onDtmfClick[" + v + "]:");
		mReceiver.sendDtmf(dtmfDelegator.getDtmfChar(v), 250);
		
	}

	public void onEndCallClick(View v) {
		MmxLog.d("InCallScreen: onEndCallClick[" + v + "]:");
		reject();
	}
	
	public void onEndIncomingCallClick(View v) {
		MmxLog.d("InCallScreen: onEndIncomingCallClick[" + v + "]:");
		Vector<SipCallInfo> aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCOMING_CALL);
		if (aCalls != null && !aCalls.isEmpty()) {
			// Only the first ringing call is rejected. Any other ringing calls stay.
			final SipCallInfo tmpCallInfo = aCalls.elementAt(0);	    
			Receiver.engine(ApplicationContext.get()).rejectcall(tmpCallInfo.getCallID());	
		}		
	}

	public void onAnswerClick(View v) {
		MmxLog.d("InCallScreen: onAnswerClick[" + v + "]:");
		answer();
	}

	public void onTransferClick(View v) {
		MmxLog.d("InCallScreen: onTransferClick[" + v + "]:");
		// The same guard as onHoldClick: a single ringing call cannot be transferred, so the
		// button's pressed look is cleared.
		if (mCallListAdapter.getCount() == 1 && 
			mCallListAdapter.getItem(0).getSipCallAgentState() == CallState.UA_STATE_INCOMING_CALL) {
			mTransferButton.setPressed(false);
		} else {
			// Set on each click: the number dialogs are built once, so their creation sets it only
			// the first time.
			mLastSelectedSubMenu = InCallMenuCallOption.TRANSFER;
			// Opens the transfer-mode choice. That choice then opens the number-source dialog for
			// TRANSFER_DIALOG_ID.
			showDialog(TRANSFER_MODE_DIALOG_ID);
		}
	}
	
	public void onAttendedTransferClick(View v) {
		MmxLog.d("InCallScreen: onAttendedTransferClick[" + v + "]:");
		// Needs at least two listed calls. The transfer uses the last listed call; with two calls,
		// pos is 1.
		if (mCallListAdapter.getItems().size() > 1) {	  
			showProgressDialog(HOLD_TIMEOUT);
			int pos = mCallListAdapter.getItems().size() - 1;
			final SipCallInfo callInfo = mCallListAdapter.getItems().get(pos);
			Receiver.engine(ApplicationContext.get()).attendedTransfer(callInfo.getCallID());
		} else {
			MmxLog.d("InCallScreen: can't complete attended transfer, " +
					"there should be at least two active calls.");
		}
	}

	public void onAddNewClick(View v) {
		MmxLog.d("InCallScreen: onAddNewClick[" + v + "]:");
		mLastSelectedSubMenu = InCallMenuCallOption.NEW;
		// Opens the number-source dialog, whose picks start contact, directory or keypad selection
		// for a new call.
		showDialog(NEW_CALL_DIALOG_ID);
	}
	
	public void onConferenceClick(View v) {
		MmxLog.d("InCallScreen: onConferenceClick[" + v + "]:");
		Vector<SipCallInfo> sipCallInfos = mReceiver.getCallInfo();
		int activeCallsCntr = 0;
		// A conference needs at least two calls known to the receiver.
		if (null == sipCallInfos || sipCallInfos.size() < 2) {
			MmxLog.d("InCallScreen: onConferenceClick[" + v + "]: No calls or only 1");
			return;
		}
        Vector<SipCallInfo> aHoldCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_HOLD);
        Vector<SipCallInfo> aActiveCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCALL);
        boolean cancel = true;
        // Goes on only if a call is in progress and there is either a held call or a conference
        // already running. Without a held call outside a conference there is nothing to join.
        if (aHoldCalls != null && !aHoldCalls.isEmpty() || mInConference) {
        	if (aActiveCalls != null && !aActiveCalls.isEmpty()) {
        		cancel = false;
        	}
        }
        if (cancel) {
        	MmxLog.d("InCallScreen: onConferenceClick["+v+"]: Cancelled");
        	return;
        }
		// The button acts as a toggle: a second tap during a conference breaks it up instead of
		// joining again.
		if (mInConference) {
			onBreakConferenceClick(v);
			MmxLog.d("InCallScreen: onConferenceClick["+v+"]: Already on Conference");
			return;
		}
		// Counts both held and in-call calls. Example: one INCALL and one HOLD give 2, so the
		// calls are joined.
		for (SipCallInfo info : sipCallInfos) {
			if (info.getSipCallAgentState() == CallState.UA_STATE_HOLD
					|| info.getSipCallAgentState() == CallState.UA_STATE_INCALL) {
				activeCallsCntr++;
			}
		}
		if (activeCallsCntr > 1) {
			conferenceCalls();
			showProgressDialog(HOLD_TIMEOUT);
		} else {
			MmxLog.d("InCallScreen: onConferenceClick["+v+"]: Need at least 2 active calls");
		}
	}
	
	public void onBreakConferenceClick(View v) {
		MmxLog.d("InCallScreen: onBreakConferenceClick[" + v + "]:");
		Vector<SipCallInfo> sipCallInfos = mReceiver.getCallInfo();
		int activeCallsCntr = 0;
		if (null == sipCallInfos || sipCallInfos.size() < 2) {
			MmxLog.d("InCallScreen: onBreakConferenceClick[" + v + "]: No calls or only 1");
			return;
		}
		if (!mInConference) {
			MmxLog.d("InCallScreen: onBreakConferenceClick[" + v + "]: Not on Conference");
			return;
		}
		// Only INCALL calls count here, unlike in onConferenceClick, because conference members
		// are expected to be in progress rather than held.
		for (SipCallInfo info : sipCallInfos) {
			if (info.getSipCallAgentState() == CallState.UA_STATE_INCALL) {
				activeCallsCntr++;
			}
		}
		if (activeCallsCntr > 1) {
			breakConferenceCalls();
			showProgressDialog(HOLD_TIMEOUT);
		} else {
			MmxLog.d("InCallScreen: onBreakConferenceClick["+v+"]: Need at least 2 active calls");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MmxLog.d("InCallScreen: onNewIntent");
	}

	@Override
	public void onPause() {
		super.onPause();
		MmxLog.d("VoipCallScreenEx: onPause");
		Vector<SipCallInfo> sipCallInfos = mReceiver.getCallInfo();
		CallState call_state = null;
		if (sipCallInfos == null) {
			return;
		}

		//we try to get next state to go to 
		Vector<SipCallInfo> aCalls = Receiver.ccCallMgr.getCalls();
		int callID = -1;
		for (SipCallInfo tmp : aCalls) {
			call_state = tmp.getSipCallAgentState();
			if (call_state == CallState.UA_STATE_HOLD) {
				callID = tmp.getCallID();
				break;
			}
		}
		if (callID == -1) {
			SipCallInfo call = Receiver.ccCallMgr.getCallInfo(-1);
			if (call != null) {
				call_state = call.getSipCallAgentState();
			} else {
				call_state = CallState.UA_STATE_IDLE;
			}
		}
		switch (call_state) {
		case UA_STATE_INCALL:
			break;
		case UA_STATE_HOLD:
			break;
		case UA_STATE_IDLE:
			// With no call or only the last one left and idle, the screen closes 2 seconds later
			// through MSG_BACK. A muted gain of 0 is reset to 1, so that the next call does not
			// start muted.
			if (aCalls == null || aCalls.size() == 1) {
				MmxLog.d("VoipCallScreenEx: onPause: previously it would stuck!!!!!!!!!!!!!!!!!!!!");
				mHandler.sendEmptyMessageDelayed(MSG_BACK, 2000);
				if (PreferenceManager.getDefaultSharedPreferences(this).
						getInt(getString(R.string.sp_mic_gain), 1) == 0) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putInt(getString(R.string.sp_mic_gain), 1).commit();
				}				
			}
			break;			
		case UA_STATE_INCOMING_CALL:
			// A ringing call is brought forward through Receiver.moveTop with its id.
			int id = Receiver.ccCallMgr.getCallInfo(-1).getCallID();
			Receiver.moveTop(id);
			break;			
		}
		screenOff(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		Vector<SipCallInfo> sipCallInfos = mReceiver.getCallInfo();
		// Finishes at once only when no close is already pending. If MSG_BACK is queued, the
		// screen stays until the handler finishes it.
		if (sipCallInfos == null && !mHandler.hasMessages(MSG_BACK)) {
			MmxLog.d("Moving back");
			finish();
			return;
		}
		mCallListAdapter.clear();		
		Vector<SipCallInfo> aCalls;
		CallState callState = null;
		// Checked in priority order: a ringing call wins over in-call, then held, then outgoing,
		// and idle is the fallback. Example: one held call and one ringing call give
		// UA_STATE_INCOMING_CALL, which shows the answer and small end buttons.
		aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCOMING_CALL);
		if (aCalls != null && aCalls.size() > 0) {
			mAnswerButton.setVisibility(View.VISIBLE);
			callState = CallState.UA_STATE_INCOMING_CALL;
		} else {
			mAnswerButton.setVisibility(View.GONE);
		}
		
		if (sipCallInfos != null) {
			for (SipCallInfo tmp : sipCallInfos) {
				MmxLog.d("Call state onResume(): " + tmp.getSipCallAgentState());
			}
		}
		if (callState == null) {
			aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCALL);
			if (aCalls != null && aCalls.size() > 0) {
				callState = CallState.UA_STATE_INCALL;
			} else {
				aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_HOLD);
				if (aCalls != null && aCalls.size() > 0) {
					callState = CallState.UA_STATE_HOLD;
				} else {
					aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_OUTGOING_CALL);
					if (aCalls != null && aCalls.size() > 0) {
						callState = CallState.UA_STATE_OUTGOING_CALL;
					} else {
						aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_IDLE);
						callState = CallState.UA_STATE_IDLE;
					}
				}
			}
		}
		
		switch (callState) {
		case UA_STATE_INCALL:
			showBigEnd();
			screenOff(true);
			mHoldButton.setChecked(false);
			break;		
		case UA_STATE_HOLD:
			showBigEnd();
			screenOff(true);
			// The hold toggle matches the chosen state: checked for HOLD and unchecked for INCALL.
			mHoldButton.setChecked(true);
			break;
	    case UA_STATE_OUTGOING_CALL:
	    	showBigEnd();
	    	break;
		case UA_STATE_INCOMING_CALL:
			showEndAnswer();
			break;
		case UA_STATE_IDLE:
			// With only idle calls and no close pending, the muted gain is reset the same way as
			// in onPause and the screen finishes.
			if (!mHandler.hasMessages(MSG_BACK)) {				
				MmxLog.d("VoipCallScreenEx: onResume: removing call!!!");
				if (PreferenceManager.getDefaultSharedPreferences(this).
						getInt(getString(R.string.sp_mic_gain), 1) == 0) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putInt(getString(R.string.sp_mic_gain), 1).commit();
				}
				finish();
			} 
			break;
		default:
			showBigEnd();
			break;
		}
		// Cleared again, then refilled with every call that is not IDLE or UNDEF.
		// updateCallActions and getCallActionsPane rely on this count.
		mCallListAdapter.clear();
		
		aCalls = Receiver.ccCallMgr.getCalls();
		if (aCalls != null && !aCalls.isEmpty()) {
			MmxLog.d("VoipCallScreenEx: onResume: aCalls size: " + aCalls.size());
			for (SipCallInfo callInfo : aCalls) {
				if (callInfo.getSipCallAgentState() != CallState.UA_STATE_IDLE &&
					callInfo.getSipCallAgentState() != CallState.UA_STATE_UNDEF){
				  mCallListAdapter.add(callInfo);
				}
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		// Must run after the adapter is filled, since the visible pane depends on its count.
		updateCallActions();
		dtmfDelegator.resume();
		ensureSpeakerButtonState();
		mCompleteTransfer.setEnabled(false);
		// During an attended transfer with two or more calls, only the complete-transfer button
		// stays useful. Swap and conference are disabled, and the method returns before the
		// conference reset below.
		if (sipCallInfos != null && sipCallInfos.size() > 1) {
			if (mAttendantTransfer) {
				mCompleteTransfer.setEnabled(true);
				mCompleteTransfer.setImageResource(R.drawable.complete_transfer);
				mSwapButton.setEnabled(false);
				mConferenceButton.setEnabled(false);
				return;
			}

			// Swap is disabled when the first two calls are both HOLDING outside a conference,
			// because neither call is active to swap with.
			if (sipCallInfos.get(0).getState() == State.HOLDING
					&& sipCallInfos.get(1).getState() == State.HOLDING && !mInConference) {
				mSwapButton.setEnabled(false);
			} else {
				mSwapButton.setEnabled(true);
			}
		} else {
			// Fewer than two calls means no conference can be running, so the flag and button are
			// reset.
			mInConference = false;
			mConferenceButton.setPressed(false);
		}
		if (!mCompleteTransfer.isEnabled()) {
			mCompleteTransfer.setImageResource(R.drawable.complete_transfer_disabled);
		} else {
			mCompleteTransfer.setImageResource(R.drawable.complete_transfer);
		}
		//content only for conference calls
		if (!mInConference) {
			mConferenceButton.setChecked(false);
			mConferenceButton.setEnabled(true);
		}
	    // Joining is blocked while any listed call is still ringing or dialing.
	    if (mCallListAdapter.getCount() > 1 && aCalls != null && !aCalls.isEmpty()) {
			for (SipCallInfo callInfo : aCalls) {
				if (callInfo.getSipCallAgentState() == CallState.UA_STATE_INCOMING_CALL ||
					callInfo.getSipCallAgentState() == CallState.UA_STATE_OUTGOING_CALL) {
					mConferenceButton.setEnabled(false);
					break;
				}
			}
	    }
	}

	private void showBigEnd() {
		mAnswerButton.setVisibility(View.GONE);
		mEndButtonSmall.setVisibility(View.GONE);
		mEndButtonBig.setVisibility(View.VISIBLE);
	}
	
	private void showEndAnswer() {
		mEndButtonBig.setVisibility(View.GONE);
		mAnswerButton.setVisibility(View.VISIBLE);
		mEndButtonSmall.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns the green quality icon for ACTIVE and HOLDING calls. The tick handler in mHandler
	 * replaces it with a loss-based colour.
	 */
	private int getQualityIndicator() {
		return 	R.drawable.icon_call_quality_green;
	}
	
	/**
	 * States in which the keypad button starts enabled in displayMainCallStatus, before the switch
	 * there adjusts other buttons.
	 */
	EnumSet<State> mKeypadActiveStates = EnumSet.of(State.ACTIVE, State.HOLDING, State.DIALING,
			State.ALERTING);

	/**
	 * Skipped while a progress dialog is up, so a pending hold request does not have its toggle
	 * overwritten. The local holding is fixed at false, so the check only ever clears a checked
	 * hold button.
	 */
	private void ensureHoldButtonState() {
		if(!progressDialogShown) {
			if (mReceiver.getCallInfo() == null) {
				return;
			}
			boolean holding = false;
			if (holding && !mHoldButton.isChecked() || !holding && mHoldButton.isChecked()) {
				MmxLog.d("InCallScreen: ensureHoldButtonState: holding=" + holding +". fixed.");
				mHoldButton.setChecked(holding);				
			}
		}
	}
	
	private void ensureSpeakerButtonState() {
		boolean speakerOn = mReceiver.getSpeakerOn();
		// Brings the toggle in line with the receiver's speaker state. It changes the button only
		// when the two differ.
		if (speakerOn && !mSpeakerButton.isChecked() || !speakerOn && mSpeakerButton.isChecked()) {
			MmxLog.d("InCallScreen: ensureSpeakerButtonState: speakerOn=" + speakerOn +". fixed.");
			mSpeakerButton.setChecked(speakerOn);					
		}
	}

	@Override
	void displayMainCallStatus(SipCallInfo call) {
		MmxLog.d("InCallScreen: displayMainCallStatus: state: ["+call.getState()+"]");
		State state = call.getState();
		final boolean enabled = mKeypadActiveStates.contains(state);
		mKeypadButton.setEnabled(enabled);
		ensureHoldButtonState();
		// Each state enables or disables only some buttons. HOLDING changes just the status icon
		// and the hold button, so the others keep the state the last call to this method gave
		// them.
		switch (state) {
		case IDLE:
		case DISCONNECTED:
			mStatus.setImageResource(R.drawable.icon_call_quality_unknown);
			mKeypadButton.setEnabled(false);
			mMuteButton.setEnabled(false);
			mHoldButton.setEnabled(false);
			mSpeakerButton.setEnabled(false);
			mEndButtonBig.setEnabled(false);
			mNewCallButton.setEnabled(false);
			mTransferButton.setEnabled(false);
			break;

		case ACTIVE:
			mStatus.setImageResource(getQualityIndicator());
			mKeypadButton.setEnabled(true);
			mMuteButton.setEnabled(true);
			mHoldButton.setPressed(false);
			mHoldButton.setEnabled(true);
			mSpeakerButton.setEnabled(true);
			mNewCallButton.setEnabled(true);
			mTransferButton.setEnabled(true);
			break;

		case HOLDING:
			mStatus.setImageResource(getQualityIndicator());
			mHoldButton.setPressed(true);
			break;

		case DIALING:
		case ALERTING:
			mStatus.setImageResource(R.drawable.icon_call_quality_unknown);
			//disable hold
			mHoldButton.setEnabled(false);
			break;

		case INCOMING:
		case WAITING:
			mKeypadButton.setEnabled(false);
			mMuteButton.setEnabled(false);
			mHoldButton.setEnabled(false);
			mSpeakerButton.setEnabled(false);
			mEndButtonBig.setEnabled(false);
			mNewCallButton.setEnabled(false);
			mTransferButton.setEnabled(false);
			break;
		default:
			MmxLog.d("InCallScreen: displayMainCallStatus: WHAT STATE IS THIS?");
			mStatus.setImageResource(R.drawable.icon_call_quality_unknown);
			break;
		}
	}
	
	private void applyRotation(boolean flag, float start, float end) {
	    // Find the center of the container
	    final float centerX = mContainer.getWidth() / 2.0f;
	    final float centerY = mContainer.getHeight() / 2.0f;
	    MmxLog.d("InCallScreen.applyRotation: " + mContainer.getHeight() + " " + mContainer.getTop());
		MmxLog.d("InCallScreen: applyRotation: centerX="+centerX+"; centerY="+centerY+"; start="+start+"; end=" + end); 
	    // Create a new 3D rotation with the supplied parameter
	    // The animation listener is used to trigger the next animation
	    final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
	    rotation.setDuration(500);
	    rotation.setFillAfter(true);
	    rotation.setInterpolator(new AccelerateInterpolator());
	    rotation.setAnimationListener(new DisplayNextView(flag));
	    mContainer.startAnimation(rotation);
	}
	
	/**
	 * Carries the direction flag from applyRotation to SwapViews: true means show the keypad,
	 * false means show the action pane.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
        private boolean mFlag;

        public DisplayNextView(boolean flag) {
			mFlag = flag;
		}

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Posted rather than run here, so the view swap and the new animation start after the
            // finished animation's callback returns.
            mContainer.post(new SwapViews(mFlag));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }
	
	private final class SwapViews implements Runnable {
        private boolean mFlag;
		public SwapViews(boolean flag) {
			mFlag = flag;
		}

        public void run() {
    	    // Find the center of the container
    	    final float centerX = mContainer.getWidth() / 2.0f;
    	    final float centerY = mContainer.getHeight() / 2.0f;
    	    MmxLog.d("InCallScreen.SwapViews: run: " + mContainer.getHeight() + " " + mContainer.getTop());
    	    MmxLog.d("InCallScreen.SwapViews: run: centerX="+centerX+"; centerY="+centerY+"; mFlag="+mFlag);
    	    Rotate3dAnimation rotation;
            // Chosen at swap time from the adapter count, so the pane that comes back matches the
            // current number of calls.
            final View menuTable = getCallActionsPane();
    		if (mFlag) {
    			menuTable.setVisibility(View.GONE);
        	    mDtmfTable.setVisibility(View.VISIBLE);
        	    rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
        	    mEndAnswerTable.setVisibility(View.GONE);
        		mEndHideTable.setVisibility(View.VISIBLE);
    		} else {
    			mDtmfTable.setVisibility(View.GONE);
    			menuTable.setVisibility(View.VISIBLE);
    			menuTable.requestFocus();
        		rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
    		}
    		rotation.setDuration(500);
    		rotation.setFillAfter(true);
    		rotation.setInterpolator(new DecelerateInterpolator());
    		mContainer.startAnimation(rotation);
        }
    }

	@Override
	protected void reject() {
		// After the base reject, if calls are still known but getCallsNotOnState(IDLE) returns
		// null, the screen closes through MSG_BACK 2 seconds later.
		super.reject();
		MmxLog.d("InCallScreen: reject: ccCall: [" + mReceiver.getCallInfo() + "]");	
        
		if (mReceiver.getCallInfo() != null 
				  && mReceiver.getCallsNotOnState(CallState.UA_STATE_IDLE) == null) {
			mHandler.sendEmptyMessageDelayed(MSG_BACK, 2000);
		}
	}

	@Override
	protected void hideDtmf() {
		Animation currentAnimation = mContainer.getAnimation();
		int visibility = mDtmfTable.getVisibility();
		MmxLog.d("InCallScreen: hideDtmf:[" + currentAnimation +"]; visibility="+visibility);
		// Flips back only when the keypad is showing. Otherwise the action pane is already in
		// front.
		if (visibility == View.VISIBLE) {
			onHideKeyPadClick(mHideKeypad);
		}
	}
	
	private View getCallActionsPane() {
		// More than one listed call selects the two-call pane. Zero or one selects the one-call
		// pane, the same rule updateCallActions uses.
		return mCallListAdapter.getCount() > 1 ? mTwoCallsActions : mOneCallActions;
	}
	
	private void updateCallActions() {
		MmxLog.d("VoipCallScreenEx: updateCallActions: " + mCallListAdapter.getCount());
		if (mCallListAdapter.getCount() > 1) {
			mOneCallActions.setVisibility(View.GONE);
			mTwoCallsActions.setVisibility(View.VISIBLE);
		} else if (mCallListAdapter.getCount() == 1) {
			mOneCallActions.setVisibility(View.VISIBLE);
			mTwoCallsActions.setVisibility(View.GONE);
		} else {
			mOneCallActions.setVisibility(View.VISIBLE);
			mTwoCallsActions.setVisibility(View.GONE);			
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		MmxLog.d("CallScreenBase: onCreateDialog["+id+"]");
		String title;
		switch (id) {
		case NEW_CALL_DIALOG_ID:
			// Sets the menu option that the base class reads after a number is picked. This runs
			// only when Android first builds the dialog for this id.
			mLastSelectedSubMenu = InCallMenuCallOption.NEW;
			title = getString(R.string.add_new_call);
			break;
		case TRANSFER_DIALOG_ID: 
			mLastSelectedSubMenu = InCallMenuCallOption.TRANSFER;
			title = getString(R.string.transfer_call);
			break;
		case TRANSFER_MODE_DIALOG_ID:
			return buildSelectTransferModeDialog() ;
		default:
			return super.onCreateDialog(id);
		}		
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(title);
		// With the group directory on, choice 0 is the directory, 1 phone contacts and 2 the
		// manual keypad. Without it, the directory entry is missing, so each index moves down by
		// one.
		if (getResources().getBoolean(R.bool.bool_group_directory)) {
			ab.setItems(getResources().getStringArray(R.array.number_source), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface d, int choice) {
					switch (choice) {
					case 0: //group dir
						startGroupDirectory(DIRECTORY_REQUEST_CODE);
						break;
					case 1: //phone contacts
						startPhoneContacts(PICK_CONTACT_REQUEST_CODE);
						break;
					case 2: //manual
						showDialog(KEYPAD_DIALOG_ID);
						break;
					// Any other index clears the attended-transfer flag.
					default:
						mAttendantTransfer = false;
						break;
					}
				}
			});
		} else {
			ab.setItems(getResources().getStringArray(R.array.number_source_no_directory), new OnClickListener() {
	
				@Override
				public void onClick(DialogInterface d, int choice) {
					switch (choice) {
					case 0: //phone contacts
						startPhoneContacts(PICK_CONTACT_REQUEST_CODE);
						break;
					case 1: //manual
						showDialog(KEYPAD_DIALOG_ID);
						break;
					default:
						mAttendantTransfer = false;
						break;
					}
				}
			});
		}
		return ab.create();		
	}
	
	private Dialog buildSelectTransferModeDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.transfer_mode);
				
		ab.setItems(getResources().getStringArray(R.array.transfer_method), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface d, int choice) {
				switch (choice) {
				case 0:
					// Choice 0 sets the attended-transfer flag and choice 1 clears it. Both then
					// ask for the target number in the same transfer dialog.
					mAttendantTransfer = true;
					showDialog(TRANSFER_DIALOG_ID);
					break;
				case 1:
					mAttendantTransfer = false;
					showDialog(TRANSFER_DIALOG_ID);
					break;
				}
			}
		});
		
		return ab.create();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Vector<SipCallInfo> aCalls;

		switch (keyCode) {
	    // Back never leaves the screen. It rejects the first ringing call, if there is one, and is
	    // always consumed.
	    case KeyEvent.KEYCODE_BACK:		    	
	        aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCOMING_CALL);
			if (aCalls != null && !aCalls.isEmpty()) {
				Receiver.engine(ApplicationContext.get()).rejectcall(aCalls.get(0).getCallID());
	        }
		    return true;	
	    // The call and camera keys are consumed, so they do nothing while this screen is in front.
	    case KeyEvent.KEYCODE_CALL:
	    	return true;
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	        aCalls = Receiver.ccCallMgr.getCallsByState(CallState.UA_STATE_INCOMING_CALL);
	        // While a call rings, either volume key only silences the ringtone and the key is
	        // consumed.
	        if (aCalls != null && !aCalls.isEmpty()) {
	    		Receiver.stopRingtone();
	        	return true;
	        } else if (DeviceDetector.getDeviceType() == DeviceType.SAMSUNG_GALAXY_S_LINE) {
	        	boolean volumeUp = KeyEvent.KEYCODE_VOLUME_UP == keyCode ? true: false;
	        	if (aCalls != null && aCalls.size() > 0) {
	        		Receiver.engine(this).setVolumeLevel(volumeUp, aCalls.elementAt(0).getCallID());	
	        	}
	        }
	        // Otherwise the key falls through to the default handling, which adjusts the
	        // voice-call stream set in onCreate.
	        break;
	    case KeyEvent.KEYCODE_CAMERA:
	    	return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
}

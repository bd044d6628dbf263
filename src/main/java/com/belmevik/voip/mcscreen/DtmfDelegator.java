package com.belmevik.voip.mcscreen;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

/**
 * Maps the twelve keypad buttons to their dial characters and local DTMF tones, and plays the tone
 * while a button is held.
 */
public class DtmfDelegator {

	/**
	 * Indexes into the button-ID array the constructor takes. POUND is 10 and STAR is 11, so the
	 * array needs at least 12 entries.
	 */
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int THREE = 3;
	public static final int FOUR = 4;
	public static final int FIVE = 5;
	public static final int SIX = 6;
	public static final int SEVEN = 7;
	public static final int EIGHT = 8;
	public static final int NINE = 9;
	public static final int POUND = 10;
	public static final int STAR = 11;

	/**
	 * This map is used to lookup the character dialed for a given button press.
	 */
	private HashMap<Integer, Character> mDisplayMap;

	/**
	 * This map is used to lookup the tone to be played in local in-call mode for
	 * a given button press.
	 */
	private HashMap<Integer, Integer> mToneMap;

	/**
	 * The DTMF tone volume relative to other sounds in the stream
	 */
	private static final int TONE_RELATIVE_VOLUME = 80;

	/**
	 * The stream type used for dialing tones
	 */
	private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;

	/**
	 * Activity helper
	 */
	private Activity mActivity;

	/**
	 * Set up the DTMF delegator
	 * 
	 * @param activity
	 *            the parent activity
	 * @param dtmf_buttons
	 *            the button view IDs, indexed by ZERO..NINE, POUND and STAR
	 */
	public DtmfDelegator(Activity activity, int[] dtmf_buttons) {
		mActivity = activity;

		// Set up a map of button IDs to character codes.
		mDisplayMap = new HashMap<Integer, Character>();
		mToneMap = new HashMap<Integer, Integer>();
		mDisplayMap.put(dtmf_buttons[ONE], '1');
		mDisplayMap.put(dtmf_buttons[TWO], '2');
		mDisplayMap.put(dtmf_buttons[THREE], '3');
		mDisplayMap.put(dtmf_buttons[FOUR], '4');
		mDisplayMap.put(dtmf_buttons[FIVE], '5');
		mDisplayMap.put(dtmf_buttons[SIX], '6');
		mDisplayMap.put(dtmf_buttons[SEVEN], '7');
		mDisplayMap.put(dtmf_buttons[EIGHT], '8');
		mDisplayMap.put(dtmf_buttons[NINE], '9');
		mDisplayMap.put(dtmf_buttons[ZERO], '0');
		mDisplayMap.put(dtmf_buttons[POUND], '#');
		mDisplayMap.put(dtmf_buttons[STAR], '*');

		// Set up mToneMap
		mToneMap.put(dtmf_buttons[ONE], ToneGenerator.TONE_DTMF_1);
		mToneMap.put(dtmf_buttons[TWO], ToneGenerator.TONE_DTMF_2);
		mToneMap.put(dtmf_buttons[THREE], ToneGenerator.TONE_DTMF_3);
		mToneMap.put(dtmf_buttons[FOUR], ToneGenerator.TONE_DTMF_4);
		mToneMap.put(dtmf_buttons[FIVE], ToneGenerator.TONE_DTMF_5);
		mToneMap.put(dtmf_buttons[SIX], ToneGenerator.TONE_DTMF_6);
		mToneMap.put(dtmf_buttons[SEVEN], ToneGenerator.TONE_DTMF_7);
		mToneMap.put(dtmf_buttons[EIGHT], ToneGenerator.TONE_DTMF_8);
		mToneMap.put(dtmf_buttons[NINE], ToneGenerator.TONE_DTMF_9);
		mToneMap.put(dtmf_buttons[ZERO], ToneGenerator.TONE_DTMF_0);
		mToneMap.put(dtmf_buttons[POUND], ToneGenerator.TONE_DTMF_P);
		mToneMap.put(dtmf_buttons[STAR], ToneGenerator.TONE_DTMF_S);

		// One listener serves every button. It always returns false so the button's own touch and
		// click handling still runs after the tone.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int tone = getTone(v);
				if (tone < 0) {
					// unexpected button id, touch is no-op
					return false;
				}

				// Do not play DTMF tone, if the phone is either on SILENT or
				// VIBRATE mode.
				AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
				// Checked on every touch, so a ringer-mode change during a call takes effect on
				// the next press.
				int ringerMode = audioManager.getRingerMode();
				if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
						|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE))
					return false;

				// Play tone if it is in proper state
				synchronized (mToneGeneratorLock) {
					// Null between pause() and resume(), or after creation failed; touches then
					// play nothing.
					if (mToneGenerator == null) {
						// mToneGenerator creation fails, just ignore this
						// triggered DTMF tone
						return false;
					}
					// The tone starts on press and stops on release or cancel, so it lasts as long
					// as the finger is down. Other actions such as moves leave it playing.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Play DTMF tone locally for user
						mToneGenerator.startTone(tone);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						mToneGenerator.stopTone();
						break;
					}
				}
				// Let the view handle the touch as well.
				return false;
			}
		};

		// Only button IDs in the map get the listener, and each distinct ID is wired once. Every
		// ID must exist in the activity's layout.
		for (int viewId : mDisplayMap.keySet()) {
			View button = mActivity.findViewById(viewId);
			button.setOnTouchListener(touchListener);
		}
	}

	private ToneGenerator mToneGenerator;
	/**
	 * Guards mToneGenerator, which the touch handler and resume()/pause() all read or replace.
	 */
	private Object mToneGeneratorLock = new Object();

	/**
	 * Creates the generator only if none exists. It also points the volume keys at the same stream
	 * the tones use.
	 */
	protected void resume() {

		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				try {
					mToneGenerator = new ToneGenerator(
							DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
					mActivity
							.setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
				} catch (RuntimeException e) {
					// A failed construction leaves the generator null, so later touches are
					// ignored rather than throwing.
					mToneGenerator = null;
				}
			}
		}
	}

	/**
	 * Releases the generator; resume() must run again before tones play.
	 */
	protected void pause() {

		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
	}

	protected int getTone(View view) {
		return mToneMap.get(view.getId());
	}

	protected char getDtmfChar(View view) {
		return mDisplayMap.get(view.getId());
	}
}

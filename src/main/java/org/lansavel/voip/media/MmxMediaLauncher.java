/*
 * Sets up and tears down the media side of one call: an RTP socket, an audio engine with a codec
 * chosen from the payload type, a reader thread and a DTMF thread. Incoming packets flow from the
 * socket through RtpMediaDataSource and the reader thread into the AudioEngine, and the engine
 * hands encoded frames to RtpMediaDataHandler, which sends them to the remote peer. Calls are
 * expected in the order constructor, startMedia, any hold/unhold/speaker/DTMF calls, stopMedia,
 * then closeMedia. closeMedia drops the engine, so methods that call mAudioEngine without a null
 * check must not be used after it.
 */
package org.lansavel.voip.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.Observer;

import org.lansavel.util.ArgumentRunnable;
import org.lansavel.util.DeviceDetector;
import org.lansavel.util.MmxLog;
import org.lansavel.util.bluetooth.Bluetooth;
import org.lansavel.voip.ApplicationContext;
import org.lansavel.voip.media.codec.G711Codec;
import org.lansavel.voip.media.codec.G729Codec;
import org.lansavel.voip.media.codec.iLBCCodec;
import org.lansavel.voip.media.config.AudioConfiguration;
import org.lansavel.voip.media.impl.AudioRecordingSource;
import org.lansavel.voip.media.impl.IMediaDataSource;
import org.lansavel.voip.media.impl.JitterBuffer;
import org.lansavel.voip.media.impl.PreallocatedAudioFrames;
import org.lansavel.voip.media.impl.ThreadedMediaDataProvider;
import org.lansavel.voip.media.old.AbstractMediaLauncher;
import org.lansavel.voip.network.NetSipUdpSocket;

/**
 * Implements the launcher interface on top of the AudioEngine pipeline; one instance serves one
 * call, identified by mCallId.
 */
public class MmxMediaLauncher implements AbstractMediaLauncher {
	public static final String TONE = "TONE";   

	private int mLocalPort;
	private String mRemoteAddr;
	private int mRemotePort;
	private int mSampleRate;
	private int mFrameSize;
	private int mPayloadType;
	private int mInitialMode;
	/**
	 * Set once the audio mode in effect before the call has been read, so that later restarts of
	 * the same call do not overwrite it.
	 */
	private boolean mInitialModeSaved;
	/**
	 * Last speaker state the engine accepted; unHoldMedia re-applies it.
	 */
	private boolean mSpeakerOn = false;
	private int mCallId;



	private NetSipUdpSocket mSocket;
	private RtpMediaDataHandler mRtpHandler;
	private IMediaDataSource mRtpSource;
	private ThreadedMediaDataProvider mRtpReaderThread;
	private AudioEngine mAudioEngine;
	private HandlerThread mDtmfHandlerThread;
	/**
	 * Runs DTMF sends on their own looper, because RtpMediaDataHandler.sendDTMF sleeps between end
	 * packets.
	 */
	private Handler mDtmfHandler;


	/**
	 * Picks a codec from payloadType and passes it to the engine; an unknown type throws
	 * IllegalArgumentException before any socket or thread exists.
	 */
	public MmxMediaLauncher(int localPort, String remoteAddr, int remotePort, int sampleRate, int frameSize, int payloadType, boolean incomingMode, int callID) {

		MmxLog.d("MmxMediaLauncher: MmxMediaLauncher: " + localPort + " " + remoteAddr + " " + remotePort + " " + sampleRate + " " + frameSize + " " + payloadType);
		mLocalPort = localPort;
		mRemoteAddr = remoteAddr;
		mRemotePort = remotePort;
		mSampleRate = sampleRate;
		// The doubled value sizes the codec and the send buffer; startMedia halves it again for
		// the RTP timestamp step, so frameSize 160 gives 320-byte buffers and a step of 160.
		mFrameSize = frameSize * 2;
		mPayloadType = payloadType;
		mCallId = callID;

		mAudioEngine = new AudioEngine(incomingMode);
		ICodec codec;
		switch(mPayloadType) {

		case PayloadTypes.G711_ALAW:
			codec = new G711Codec(mFrameSize, G711Codec.Type.ALAW);
			break;

		case PayloadTypes.G711_ULAW:
			codec = new G711Codec(mFrameSize, G711Codec.Type.ULAW);
			break;

		case PayloadTypes.iLBC:
			codec = new iLBCCodec(mFrameSize);
			break;

		case PayloadTypes.G729:
			codec = new G729Codec(mFrameSize);
			break;
		default:
			// The dynamic iLBC payload type is not a compile-time constant
			if (mPayloadType != PayloadTypes.dynamiciLBC) {
				throw new IllegalArgumentException("Unsupported payload type: " + mPayloadType);
			}
			codec = new iLBCCodec(mFrameSize);
			break;
		}
		// A setCodec failure is only logged, so the constructor still returns a launcher.
		try {
			mAudioEngine.setCodec(codec, mFrameSize, mSampleRate);
		} catch (Exception ex) {
			MmxLog.e("MmxMediaLauncher: MmxMediaLauncher: setCodec called for first time and threw exception, this is a bug: " + ex.toString());
			ex.printStackTrace();
		}
	}


	public boolean mute() {
		MmxLog.d("MmxMediaLauncher: mute: ");
		return mAudioEngine.toggleMicrophoneMute();
	}

	/**
	 * Needs a prior startMedia, which creates mDtmfHandler; the packets are built and sent on the
	 * DTMF thread, not on the caller's thread.
	 */
	public void sendDTMF(final char tone) {
		MmxLog.d("MmxMediaLauncher: sendDTMF: " + mDtmfHandler);
		mDtmfHandler.post(new ArgumentRunnable<Character>(tone) {
            public void run(Character tone) {
            	try {
					mRtpHandler.sendDTMF(tone);
				} catch (IOException ex) {
					MmxLog.e("MmxMediaLauncher.sendDTMF: run: Error while sending DTMF packet: " + ex.toString());
					ex.printStackTrace();
				}
            }
        });
	}	

	public boolean getSpeakerOn() { 
		return mSpeakerOn;
	}

	/**
	 * If the device allows setSpeakerphoneOn, it is called directly. Otherwise, with a running
	 * engine, the engine is restarted with the speakerphone off and the speakerphone is switched
	 * on only afterwards. A failure in that path reports false. With no running engine, mSpeakerOn
	 * keeps its old value and that value is returned.
	 */
	public boolean speaker(boolean on) {
		MmxLog.d("MmxMediaLauncher: speaker: " + on);
		AudioManager am = (AudioManager) ApplicationContext.get().getSystemService(Context.AUDIO_SERVICE);
		// There are devices which do not support audio manager call - setspeakerphone, so handle them as exceptions. 
		if(AudioConfiguration.get().supportsSetSpeakerphoneOn()) {
			am.setSpeakerphoneOn(on);
		} else if(mAudioEngine != null && mAudioEngine.isStarted()) {
			MmxLog.d("MmxMediaLauncher: speaker: supportsSetSpeakerphoneOn() = false");
			try {
				mAudioEngine.stop();	
				am.setSpeakerphoneOn(false);
				mAudioEngine.start();
				if(on) {
					am.setSpeakerphoneOn(true); 
				}		
			} catch (Exception e) {
				MmxLog.e("MmxMediaLauncher: speaker: error while performing speaker workaround");
				e.printStackTrace();
				mSpeakerOn = false; 
				return mSpeakerOn;
			}
		}
		//Make sure mAudioEngine is running else NULL pointer exception can occur while toggle speaker.
		if(mAudioEngine != null && mAudioEngine.isStarted()) {
			mSpeakerOn = on;
			mAudioEngine.toggleSpeaker(mSpeakerOn);
		}
		return mSpeakerOn;
	}

	/**
	 * Builds the pipeline for one start, so it can run again after stopMedia(false). It wires
	 * reader thread to engine to RTP sender before the engine starts. Any exception triggers a
	 * full stop and a false result.
	 */
	public boolean startMedia() {
		MmxLog.d("MmxMediaLauncher: startMedia: 1");
		try {
			
			if(AudioConfiguration.get().getUseInCallMode()) {
				AudioManager am = (AudioManager) ApplicationContext.get().getSystemService(Context.AUDIO_SERVICE);
				// The mode before the call's first start is saved so that closeMedia(true) can
				// restore it; a restart of the same call keeps it.
				if (!mInitialModeSaved) {
					mInitialMode = am.getMode();
					mInitialModeSaved = true;
				}
				am.setMode(AudioManager.MODE_IN_CALL);
			}

			MmxLog.d("MmxMediaLauncher: startMedia:2");
			// Prepares 500 frames of mFrameSize bytes; stopMedia(true) frees them again.
			PreallocatedAudioFrames.init(mFrameSize, 500);
			mSocket = new NetSipUdpSocket(mLocalPort);
			mRtpSource = new RtpMediaDataSource(mSocket);
			mRtpHandler = new RtpMediaDataHandler(mSocket, mRemoteAddr, mRemotePort, mPayloadType, mFrameSize, mFrameSize / 2);
			MmxLog.d("MmxMediaLauncher: startMedia: 3");
			// The engine's output target must be set before the engine starts, so that the first
			// encoded frame already has a sender.
			mAudioEngine.setNextHandler(mRtpHandler);
			mRtpReaderThread = new ThreadedMediaDataProvider(mRtpSource, "RtpReaderThread");
			mRtpReaderThread.setNextHandler(mAudioEngine);
			MmxLog.d("MmxMediaLauncher: startMedia: 4");
			mAudioEngine.start();	
		
			mRtpReaderThread.start();
			boolean blueToothStarted = true;
			MmxLog.d("MmxMediaLauncher: startMedia: bluetooth checked in UI = "+blueToothStarted);
			if (blueToothStarted){
				enableBluetooth();
			}
			
			MmxLog.d("MmxMediaLauncher: startMedia: 5");
			// The thread is created only when none exists; stopMedia quits it and clears the
			// field, so each start after a stop gets a new DTMF looper.
			if(mDtmfHandlerThread == null) {
				mDtmfHandlerThread = new HandlerThread("DTMF");
				mDtmfHandlerThread.start();
				mDtmfHandler = new Handler(mDtmfHandlerThread.getLooper());		
			}
			MmxLog.d("MmxMediaLauncher: startMedia: Done");

		} catch (Exception e) {
			MmxLog.e("MmxMediaLauncher: MmxMediaLauncher: " + e.toString());
			e.printStackTrace();
			// Full stop also frees the preallocated frames, so a later start reinitialises them.
			stopMedia(true);
			return false;
		}
		return true;
	}

	/**
	 * With a running engine, it re-applies the saved speaker state and resumes it. If that fails,
	 * it stops the media without freeing the frames and starts again. With a stopped engine, it
	 * restarts only on the one device type checked and otherwise returns false.
	 */
	public boolean unHoldMedia() {
		MmxLog.d("MmxMediaLauncher: unHoldMedia: ");	
		boolean result = false;
		if(mAudioEngine.isStarted()) {
			try {
				speaker(mSpeakerOn);
				result = mAudioEngine.unHold();
			} catch (Exception ex) {
				String error = ex.getMessage();
				MmxLog.d("MmxMediaLauncher: unHoldMedia Error: " + error);
				// The running media is stopped before it is started again.
				stopMedia(false);
				result = startMedia();
			}
		} else {
			// On other devices a stopped engine is left stopped.
			if(DeviceDetector.getDeviceType() == DeviceDetector.DeviceType.SAMSUNG_GALAXY_S_LINE) {
				result = startMedia();
			}
		}
		return result;
	}

	/**
	 * Disables Bluetooth, closes the socket, stops the reader thread and the DTMF looper, then
	 * stops the engine, and always returns true. It uses mAudioEngine without a null check, so it
	 * has to run before closeMedia.
	 */
	public boolean stopMedia(boolean fullClose) {
		MmxLog.d("MmxMediaLauncher: stopMedia: 1");
		cleanupBluetooth();
		if(mSocket != null) {
			mSocket.disconnect();
			mSocket.close();
		}

		MmxLog.d("MmxMediaLauncher: stopMedia: 2");
		if(mRtpReaderThread != null && mRtpReaderThread.isStarted()) {
			mRtpReaderThread.stop();
		}

		MmxLog.d("MmxMediaLauncher: stopMedia: 3");
		if(mDtmfHandlerThread != null) {
			mDtmfHandlerThread.getLooper().quit();
			mDtmfHandlerThread = null;	
		}

		MmxLog.d("MmxMediaLauncher: stopMedia: 4");
		if(mAudioEngine.isStarted()) {
			mAudioEngine.stop();
		}
		
		// A partial stop keeps the preallocated frames for the next startMedia; a full stop frees
		// them.
		if(!fullClose) {
			MmxLog.d("MmxMediaLauncher: stopMedia: skip 5");
		} else {
			MmxLog.d("MmxMediaLauncher: stopMedia: 5");
			PreallocatedAudioFrames.destroy();
		}
		return true;
	}

	/**
	 * Returns true when the engine is not running, because there is nothing to hold then.
	 */
	public boolean holdMedia() {
		MmxLog.d("MmxMediaLauncher: holdMedia");	
		boolean result = true;
		if(mAudioEngine.isStarted()) {
			try {
				mAudioEngine.hold();
			} catch (Exception ex) {
				MmxLog.e("MmxMediaLauncher: holdMedia: " + ex.toString());
				ex.printStackTrace();
				// A failed hold ends the media entirely rather than leaving a half-held engine.
				result = stopMedia(true);
			}
		} 
		return result;
	}

	/**
	 * Only drops references and does not stop threads or sockets, so stopMedia is expected to have
	 * run first.
	 */
	public void closeMedia(boolean fullClose) {
		MmxLog.d("MmxMediaLauncher: closeMedia: ");

		mSocket = null;
		mRtpReaderThread = null;
		mRtpSource = null;
		mRtpHandler = null;
		mAudioEngine = null;

		if(fullClose) {
			AudioManager am = (AudioManager)ApplicationContext.get().getSystemService(Context.AUDIO_SERVICE);
			// Restores the mode that startMedia saved before its first switch to in-call mode.
			if(AudioConfiguration.get().getUseInCallMode()) {
				am.setMode(mInitialMode);
			}
			am.setSpeakerphoneOn(false);
			am.setMicrophoneMute(false);
		}
	}


	public void switchToInCallMode() {
		MmxLog.d("MmxMediaLauncher: setRingback: ");
		try {
			mAudioEngine.switchToInCallMode();
		} catch (Exception ex) {
			MmxLog.e("MmxMediaLauncher: setRingback: " + ex.toString());
			ex.printStackTrace();
		}
	}

	public void adjustAudioLevel(boolean toIncrease) { 
		// Ignored while the engine is stopped.
		if(mAudioEngine.isStarted()) {
			mAudioEngine.adjustAudioLevel(toIncrease);
		} 
	}

	public void enableBluetooth() { 
		if (AudioConfiguration.get().isBluetoothAvailable() == true) {
			Bluetooth.enable(true, ApplicationContext.get());
		}
	}
	
	/**
	 * Checks isBluetoothSupported, while enableBluetooth checks isBluetoothAvailable, so cleanup
	 * may run where enabling did not.
	 */
	void cleanupBluetooth() {
      if (AudioConfiguration.get().isBluetoothSupported()) {
		Bluetooth.enable(false, ApplicationContext.get());
      }
	}

	@Override	
	public boolean isIncomingMode() { 
		return mAudioEngine.isIncomingMode();
	}

	public int getCallId() {
		return mCallId;
	}

	public void releaseMic() {
		if(mAudioEngine != null) {
			mAudioEngine.releaseMic();
		}		
	}


	@Override
	public AudioRecordingSource getAudioRecordingSourceObj() {
		// The getters and registrations below check for null, so they return null or do nothing
		// after closeMedia instead of throwing.
		return mAudioEngine == null ? null: mAudioEngine.getAudioRecordingSource(); 
	}


	@Override
	public Object getAdaptiveNoiseGate() {
		return mAudioEngine == null ? null: mAudioEngine.getAdaptiveNoiseGate();  
	}


	@Override
	public void registerForIncomingRtp(Object audioDataHandler) { if(mAudioEngine != null) { mAudioEngine.registerForIncomingRtp((Observer)audioDataHandler); } }


	@Override
	public JitterBuffer getEchoCancellerObject() { 
		return mAudioEngine == null ? null: mAudioEngine.getEchoCanceller(); 
	}


	@Override
	public void registerForEchoCanceller(Object echoCanceller) {
		if(mAudioEngine != null) {
			mAudioEngine.registerForEchoCanceller((JitterBuffer) echoCanceller); 
		}		
	}

	@Override
	public void unregisterForIncomingRtp() {
		if(mAudioEngine != null) {
			mAudioEngine.unregisterForIncomingRtp(); 
		}		
	}

	@Override
	public int getRemoteAudioPort() {
		return mRemotePort;
	}
}

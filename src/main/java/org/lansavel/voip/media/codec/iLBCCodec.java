package org.lansavel.voip.media.codec;

import org.lansavel.util.ArrayUtils;
import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.ICodec;
import org.lansavel.voip.media.MediaData;
import org.lansavel.voip.media.impl.PreallocatedAudioFrames;

import sipdroid.ilbc.iLBC;

/**
 * 
 * Implements iLBC encoding/decoding.
 * 
 */
public class iLBCCodec implements ICodec {

    private iLBC miLBC;
    private short mDecSpeech[];
    private byte mInEncodedFrame[];

    private short mEncSpeech[];
    private byte mOutEncodedFrame[];

    /**
     * The sizes of this instance's mode.
     */
    private int mEncodedFrameSizeBytes;
    private int mSpeechFrameSizeBytes;
    private int mSpeechFrameSizeShorts;

    private int mFrameSize;
    private MediaData mFinalEncodedData;

    /**
     * Creates iLBC codec with frame size that can be decoded or encoded.
     * Instance may only be used with this frame size.
     * 
     * @param frameSize
     */
    public iLBCCodec(int frameSize) {
	MmxLog.d("iLBCCodec: frameSize: " + frameSize);

	// Initialize speech and frame sizes depending on block size
	miLBC = new iLBC();
	// 320 bytes are 160 samples, one 20 ms frame encoding to 38 bytes. Otherwise a frame is 240
	// samples (480 bytes) encoding to 50 bytes. For example, 960 selects 20 ms and 480 selects 30
	// ms.
	if (frameSize % 320 == 0) {
	    // The frameSize is a multiple of 320. We therefore use 20ms frames
	    miLBC.init();
	    mSpeechFrameSizeShorts = 160;
	    mSpeechFrameSizeBytes = mSpeechFrameSizeShorts * 2;
	    mEncodedFrameSizeBytes = 38;
	} else {
	    // Otherwise we use 30ms frames
	    miLBC.init(30);
	    mSpeechFrameSizeShorts = 240;
	    mSpeechFrameSizeBytes = mSpeechFrameSizeShorts * 2;
	    mEncodedFrameSizeBytes = 50;
	}

	mDecSpeech = new short[mSpeechFrameSizeShorts];
	mInEncodedFrame = new byte[mEncodedFrameSizeBytes];

	mEncSpeech = new short[mSpeechFrameSizeShorts];
	mOutEncodedFrame = new byte[mEncodedFrameSizeBytes];

	// The output buffer holds the encoded frames of one input frame: 960 bytes in 20 ms mode
	// give three frames of 38 bytes.
	int finalEncodedSize = mEncodedFrameSizeBytes * (frameSize / mSpeechFrameSizeBytes);
	MmxLog.d("iLBC: finalEncodedSize: " + finalEncodedSize);
	mFrameSize = frameSize;
	mFinalEncodedData = new MediaData(new byte[finalEncodedSize], 0, finalEncodedSize);
    }

    @Override
    public ChainedMediaDataHandler getDecodingHandler() {
	return new ChainedMediaDataHandler() {

	    @Override
	    public void handle(MediaData data) throws Exception {

		MediaData speechData = PreallocatedAudioFrames.getNext();
		int offset = data.getOffset();
		int length = data.getLength();
		int j = 0;
		// Only whole encoded frames that also fit the output frame are decoded; leftover bytes are
		// dropped.
		int numFrames = Math.min(length / mEncodedFrameSizeBytes,
				speechData.getByteData().length / mSpeechFrameSizeBytes);
		for (int i = 0; i < numFrames; i++) {
		    System.arraycopy(data.getByteData(), i * mEncodedFrameSizeBytes + offset, mInEncodedFrame, 0,
				    mEncodedFrameSizeBytes);

		    // The length passed is the full encoded frame size of the current mode, 38 or 50
		    // bytes.
		    miLBC.decode(mInEncodedFrame, mDecSpeech, mInEncodedFrame.length);

		    ArrayUtils.convertShortArrayToByteArray(mDecSpeech, 0, speechData.getByteData(), j
				    * mSpeechFrameSizeBytes, mSpeechFrameSizeShorts);
		    j++;
		}
		speechData.setLength(j * mSpeechFrameSizeBytes);
		pass(speechData);
	    }
	};
    }

    @Override
    public ChainedMediaDataHandler getEncodingHandler() {
	return new ChainedMediaDataHandler() {

	    @Override
	    public void handle(MediaData data) throws Exception {

		// For example, frameSize 480 in 30 ms mode gives one frame of 50 bytes.
		for (int i = 0; i < mFrameSize / mSpeechFrameSizeBytes; i++) {

		    ArrayUtils.convertByteArrayToShortArray(data.getByteData(), i * mSpeechFrameSizeBytes
				    + data.getOffset(), mEncSpeech, 0, mSpeechFrameSizeShorts);

		    miLBC.encode(mEncSpeech, 0, mOutEncodedFrame, mEncSpeech.length);

		    System.arraycopy(mOutEncodedFrame, 0, mFinalEncodedData.getByteData(), i * mEncodedFrameSizeBytes,
				    mEncodedFrameSizeBytes);
		}
		// The same buffer is passed on every call, so downstream must use it before the next call.
		pass(mFinalEncodedData);
	    }
	};
    }

}

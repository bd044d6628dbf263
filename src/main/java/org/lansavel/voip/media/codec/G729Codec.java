/*
 * Encodes and decodes G.729A through the G729A library, keeping a separate decoder and encoder
 * with their own state arrays for the life of the instance. Audio is handled in blocks of 80
 * samples (160 PCM bytes), each matching one 10-byte encoded frame. Encoding walks a fixed
 * frameSize of PCM block by block and packs the results into one reused output buffer. Decoding
 * walks whole 10-byte frames and appends the speech to a preallocated frame.
 */
package org.lansavel.voip.media.codec;

import org.lansavel.util.ArrayUtils;
import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.ICodec;
import org.lansavel.voip.media.MediaData;
import org.lansavel.voip.media.impl.PreallocatedAudioFrames;

import voiceage.g729a.G729A;

/**
 * 
 * Implements G.729 encoding/decoding.
 * 
 */
public class G729Codec implements ICodec {

    private G729A mG729aDecoder;
    private int mDecState[];
    private short mDecSpeech[];
    private byte mInEncodedFrame[];

    private G729A mG729aEncoder;
    private int mEncState[];
    private short mEncSpeech[];
    private byte mOutEncodedFrame[];

    private static final int ENCODED_FRAME_SIZE_BYTES = 10;
    private static final int SPEECH_FRAME_SIZE_BYTES = 160;
    private static final int SPEECH_FRAME_SIZE_SHORTS = 80;

    private int mFrameSize;
    private MediaData mFinalEncodedData;

    /**
     * Creates G.729 codec with frame size that can be decoded or encoded.
     * Instance may only be used with this frame size.
     * 
     * @param frameSize
     */
    public G729Codec(int frameSize) {
	MmxLog.d("G729Codec: G729Codec: frameSize: " + frameSize);

	mG729aDecoder = new G729A();
	int decStateSize = mG729aDecoder.DIFg729aqueryBlockSize();
	// The reported block size is shifted right by two to size the int array passed as state.
	mDecState = new int[decStateSize >> 2];
	mDecSpeech = new short[SPEECH_FRAME_SIZE_SHORTS];
	mInEncodedFrame = new byte[ENCODED_FRAME_SIZE_BYTES];

	// The state must be initialised before the first decode, and it carries over between frames,
	// so one state per stream is kept.
	mG729aDecoder.DIFg729ainit(mDecState);

	mG729aEncoder = new G729A();
	int encStateSize = mG729aEncoder.EIFg729aqueryBlockSize();
	mEncState = new int[encStateSize >> 2];
	mEncSpeech = new short[SPEECH_FRAME_SIZE_SHORTS];
	mOutEncodedFrame = new byte[ENCODED_FRAME_SIZE_BYTES];

	mG729aEncoder.EIFg729ainit(mEncState);

	// The 16:1 ratio of 160 PCM bytes to 10 encoded bytes, e.g. 320 bytes of speech give 20
	// encoded bytes.
	int finalEncodedSize = frameSize / 16;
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
		// Only whole 10-byte frames are decoded, and no more than the output frame holds. A
		// remainder shorter than 10 bytes is ignored, and 25 input bytes decode two frames into
		// 320 bytes.
		int numFrames = Math.min(length / ENCODED_FRAME_SIZE_BYTES,
				speechData.getByteData().length / SPEECH_FRAME_SIZE_BYTES);
		for (int i = 0; i < numFrames; i++) {
		    System.arraycopy(data.getByteData(), i * ENCODED_FRAME_SIZE_BYTES + offset, mInEncodedFrame, 0,
				    ENCODED_FRAME_SIZE_BYTES);

		    mG729aDecoder.DIFg729adecode(mDecState, mInEncodedFrame, mDecSpeech, 0);

		    ArrayUtils.convertShortArrayToByteArray(mDecSpeech, 0, speechData.getByteData(), j
				    * SPEECH_FRAME_SIZE_BYTES, SPEECH_FRAME_SIZE_SHORTS);
		    j++;
		}
		// Length reflects frames actually decoded, so zero input yields an empty frame that is
		// still passed on.
		speechData.setLength(j * SPEECH_FRAME_SIZE_BYTES);
		pass(speechData);
	    }
	};
    }

    @Override
    public ChainedMediaDataHandler getEncodingHandler() {
	return new ChainedMediaDataHandler() {

	    @Override
	    public void handle(MediaData data) throws Exception {

		// For a frameSize of 320 this runs twice, filling bytes 0–9 and 10–19 of the output.
		for (int i = 0; i < mFrameSize / SPEECH_FRAME_SIZE_BYTES; i++) {

		    ArrayUtils.convertByteArrayToShortArray(data.getByteData(), i * SPEECH_FRAME_SIZE_BYTES
				    + data.getOffset(), mEncSpeech, 0, SPEECH_FRAME_SIZE_SHORTS);

		    mG729aEncoder.EIFg729aencode(mEncState, mEncSpeech, mOutEncodedFrame);

		    System.arraycopy(mOutEncodedFrame, 0, mFinalEncodedData.getByteData(), i * ENCODED_FRAME_SIZE_BYTES,
				    ENCODED_FRAME_SIZE_BYTES);
		}
		// The shared output buffer is passed each time and overwritten by the next call.
		pass(mFinalEncodedData);
	    }
	};
    }

}

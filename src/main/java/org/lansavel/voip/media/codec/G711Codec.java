/*
 * Converts between 16-bit linear PCM bytes and one-byte-per-sample A-law or u-law G.711 data,
 * chosen by the Type given at construction. Each handler obtained from an instance works on the
 * instance's arrays, so every call overwrites what the previous call produced. Encoding takes
 * exactly frameSize bytes of PCM and emits frameSize/2 encoded bytes. Decoding writes into a frame
 * taken from PreallocatedAudioFrames.
 */
package org.lansavel.voip.media.codec;

import org.lansavel.util.ArrayUtils;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.ICodec;
import org.lansavel.voip.media.MediaData;
import org.lansavel.voip.media.impl.PreallocatedAudioFrames;

/**
 * 
 * Implements G.711 encoding/decoding.
 * 
 */
public class G711Codec implements ICodec {

    public enum Type {
	ALAW, ULAW
    }

    /**
     * Upper bound on samples decoded per call, because it sizes the decode scratch array.
     */
    private static final int MAX_FRAME_SIZE = 1024;

    private MediaData mEncodedData;
    private short[] mEncodedShorts;
    private short[] mDecodedShorts;
    private Type mType;

    /**
     * Creates G.711 codec with frameSize. Instance may only be used with this
     * frameSize.
     * 
     * @param frameSize
     * @param type
     */
    public G711Codec(int frameSize, Type type) {
	// frameSize counts PCM bytes: two bytes per sample, and each sample encodes to one byte, so
	// 320 input bytes give 160 output bytes.
	mEncodedData = new MediaData(new byte[frameSize / 2], 0, frameSize / 2);
	mEncodedShorts = new short[frameSize / 2];
	mDecodedShorts = new short[MAX_FRAME_SIZE];
	mType = type;
    }

    @Override
    public ChainedMediaDataHandler getDecodingHandler() {
	return new ChainedMediaDataHandler() {

	    @Override
	    public void handle(MediaData data) throws Exception {

		MediaData linearData = PreallocatedAudioFrames.getNext();

		// Each encoded byte yields one sample, capped by the scratch array and by the output
		// frame's capacity in samples. For example, 160 input bytes decode to 160 samples and 320
		// output bytes.
		int numSamples = Math.min(data.getLength(),
				Math.min(mDecodedShorts.length, linearData.getByteData().length / 2));

		if (mType == Type.ALAW) {
		    G711.alaw2linear(data.getByteData(), data.getOffset(), mDecodedShorts, 0, numSamples);
		}
		else if (mType == Type.ULAW) {
		    G711.ulaw2linear(data.getByteData(), data.getOffset(), mDecodedShorts, 0, numSamples);
		}

		// Convert decoded samples to byte array
		ArrayUtils.convertShortArrayToByteArray(mDecodedShorts, 0, linearData.getByteData(), 0, numSamples);

		linearData.setLength(numSamples * 2);
		linearData.setSequence(data.getSequence());

		pass(linearData);
	    }
	};
    }

    @Override
    public ChainedMediaDataHandler getEncodingHandler() {
	return new ChainedMediaDataHandler() {

	    @Override
	    public void handle(MediaData data) throws Exception {
		// Reads a fixed frameSize bytes from the input's offset, whatever its length, so callers
		// must supply a full frame.
		ArrayUtils.convertByteArrayToShortArray(data.getByteData(), data.getOffset(), mEncodedShorts, 0,
				mEncodedShorts.length);
		if (mType == Type.ALAW) {
		    G711.linear2alaw(mEncodedShorts, 0, mEncodedData.getByteData(), mEncodedShorts.length);
		}
		else if (mType == Type.ULAW) {
		    G711.linear2ulaw(mEncodedShorts, 0, mEncodedData.getByteData(), mEncodedShorts.length);
		}

		// The same MediaData is passed on every call, so downstream must consume it before the
		// next encode.
		pass(mEncodedData);
	    }
	};
    }
}

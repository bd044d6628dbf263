package org.lansavel.voip.media.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.util.ArrayUtils;
import org.lansavel.voip.media.ChainedMediaDataHandler;
import org.lansavel.voip.media.ICodec;
import org.lansavel.voip.media.IMediaDataHandler;
import org.lansavel.voip.media.MediaData;
import org.lansavel.voip.media.impl.PreallocatedAudioFrames;
import org.lansavel.voip.media.old.Dtmf;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric tests of the audio codecs and of the DTMF payload builder. Most tests wire a codec's
 * encoding handler to its decoding handler, or either of them to a handler that keeps the last
 * MediaData it is given. They then push one frame of 16-bit samples through and compare lengths or
 * samples. The G.711 test also checks single sample conversions against fixed expected bytes and
 * values.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

	/**
	 * 320 bytes are 160 16-bit samples, which makes the 20 ms frame of an 8000 Hz tone.
	 */
	private static final int FRAME_BYTES = 320;

	/** One 20 ms frame of a 1 kHz tone, little-endian. */
	private static short[] tone() {
		short[] samples = new short[FRAME_BYTES / 2];
		for (int i = 0; i < samples.length; i++) {
			// At 8000 samples a second a 1 kHz sine repeats every 8 samples. Sample 2 is therefore
			// sin(pi/2) times 12000, which is 12000.
			samples[i] = (short) (12000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
		}
		return samples;
	}

	/** Encodes then decodes one frame through the codec's handlers. */
	private static short[] roundTrip(ICodec codec, short[] samples) throws Exception {
		// Sets up ten preallocated frames of FRAME_BYTES before the chain runs.
		PreallocatedAudioFrames.init(FRAME_BYTES, 10);
		final MediaData[] out = new MediaData[1];
		ChainedMediaDataHandler encoder = codec.getEncodingHandler();
		final ChainedMediaDataHandler decoder = codec.getDecodingHandler();
		// Chains the encoder into the decoder and the decoder into a keeper, so one handle call on
		// the encoder carries the frame all the way through.
		encoder.setNextHandler(decoder);
		decoder.setNextHandler(new IMediaDataHandler() {
			public void handle(MediaData data) {
				out[0] = data.clone();
			}
		});
		byte[] pcm = new byte[FRAME_BYTES];
		ArrayUtils.convertShortArrayToByteArray(samples, 0, pcm, 0, samples.length);
		encoder.handle(new MediaData(pcm, 0, FRAME_BYTES));
		// The decoded frame must come back at the input's 320 bytes.
		assertEquals(FRAME_BYTES, out[0].getLength());
		short[] decoded = new short[samples.length];
		ArrayUtils.convertByteArrayToShortArray(out[0].getByteData(), 0, decoded, 0, decoded.length);
		return decoded;
	}

	@Test
	public void g711LawsMatchTheStandardAndKeepTheSignal() throws Exception {
		assertEquals((byte) 0xff, G711.linear2ulaw((short) 0));
		assertEquals((byte) 0xd5, G711.linear2alaw((short) 0));
		assertEquals((byte) 0x80, G711.linear2ulaw(Short.MAX_VALUE));
		assertEquals((byte) 0xaa, G711.linear2alaw(Short.MAX_VALUE));
		assertEquals(-32124, G711.ulaw2linear((byte) 0x00));
		assertEquals(-32256, G711.alaw2linear((byte) 0x2a));
		short[] tone = tone();
		for (G711Codec.Type type : G711Codec.Type.values()) {
			short[] decoded = roundTrip(new G711Codec(FRAME_BYTES, type), tone);
			for (int i = 0; i < tone.length; i++) {
				// Allows an error of a sixteenth of the sample's size plus 16: for the 12000 peak
				// that is 750 + 16 = 766.
				assertTrue(type + " sample " + i, Math.abs(decoded[i] - tone[i]) <= Math.abs(tone[i]) / 16 + 16);
			}
		}
	}

	@Test
	public void g711EncodesAFrameThatStartsInsideALargerBuffer() throws Exception {
		final MediaData[] out = new MediaData[1];
		ChainedMediaDataHandler encoder = new G711Codec(FRAME_BYTES, G711Codec.Type.ALAW).getEncodingHandler();
		encoder.setNextHandler(new IMediaDataHandler() {
			public void handle(MediaData data) {
				out[0] = data.clone();
			}
		});
		byte[] pcm = new byte[2 * FRAME_BYTES];
		// Writes the tone into the second half of a 640-byte buffer and encodes it from offset
		// 320.
		ArrayUtils.convertShortArrayToByteArray(tone(), 0, pcm, FRAME_BYTES, FRAME_BYTES / 2);
		encoder.handle(new MediaData(pcm, FRAME_BYTES, FRAME_BYTES));
		// Copied out before the second handle call replaces out[0].
		byte[] inside = java.util.Arrays.copyOf(out[0].getByteData(), out[0].getLength());
		encoder.handle(new MediaData(java.util.Arrays.copyOfRange(pcm, FRAME_BYTES, 2 * FRAME_BYTES), 0, FRAME_BYTES));
		// The same frame at offset 0 must encode to the same bytes, so the encoder has to read
		// from the frame's offset and not from the start of the buffer.
		assertArrayEquals(java.util.Arrays.copyOf(out[0].getByteData(), out[0].getLength()), inside);
	}

	@Test
	public void iLbcCodesEveryFrameInTheModeOfItsOwnInstance() throws Exception {
		PreallocatedAudioFrames.init(960, 10);
		iLBCCodec thirty = new iLBCCodec(480);
		iLBCCodec twenty = new iLBCCodec(960);
		final MediaData[] out = new MediaData[1];
		IMediaDataHandler keep = new IMediaDataHandler() {
			public void handle(MediaData data) {
				out[0] = data.clone();
			}
		};
		ChainedMediaDataHandler encoder = twenty.getEncodingHandler();
		encoder.setNextHandler(keep);
		// 960 bytes of silence fed into the instance built with 960 must come out as three frames
		// of 38 bytes, 114 in all.
		encoder.handle(new MediaData(new byte[960], 0, 960));
		assertEquals(3 * 38, out[0].getLength());
		ChainedMediaDataHandler decoder = thirty.getDecodingHandler();
		decoder.setNextHandler(keep);
		// The instance built with 480 takes a 50-byte frame and must decode it to 480 bytes.
		decoder.handle(new MediaData(new byte[50], 0, 50));
		assertEquals(480, out[0].getLength());
	}

	@Test
	public void g729FrameDecodesToSpeechOfTheSameLength() throws Exception {
		G729Codec codec = new G729Codec(FRAME_BYTES);
		short[] tone = tone();
		short[] decoded = null;
		// Five frames go through the same codec instance, and only the last decoded frame is
		// checked.
		for (int i = 0; i < 5; i++) {
			decoded = roundTrip(codec, tone);
		}
		// The decoded frame's mean absolute level must be more than a quarter of the tone's, so
		// silence or a much weakened signal fails.
		assertTrue(ArrayUtils.arrayAbsAverage(decoded) > ArrayUtils.arrayAbsAverage(tone) / 4);
	}

	@Test
	public void dtmfEventFollowsRfc4733() {
		byte[] payload = new byte[4];
		// Each payload is compared with fixed bytes: once for '#' with the final flag true, and
		// once for '7' with it false.
		Dtmf.buildDtmfPayload(payload, 0, '#', 1280, true);
		assertArrayEquals(new byte[] { 11, (byte) 0x8a, 0x05, 0x00 }, payload);
		Dtmf.buildDtmfPayload(payload, 0, '7', 160, false);
		assertArrayEquals(new byte[] { 7, 0x0a, 0x00, (byte) 0xa0 }, payload);
	}
}

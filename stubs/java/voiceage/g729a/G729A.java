/*
 * Stand-in for the native G.729 Annex A codec that G729Codec was written against: the methods it
 * calls, through a JNI shim (stubs/jni/g729a.c) over Debian's libbcg729. Written for this project.
 */
package voiceage.g729a;

public class G729A {

	static {
		System.loadLibrary("g729a");
	}

	/** Bytes of decoder state to allocate. */
	public native int DIFg729aqueryBlockSize();

	public native void DIFg729ainit(int[] state);

	/** Decodes one 10-byte frame into 80 samples; bfi is 1 for a lost frame. */
	public native void DIFg729adecode(int[] state, byte[] in, short[] out, int bfi);

	/** Bytes of encoder state to allocate. */
	public native int EIFg729aqueryBlockSize();

	public native void EIFg729ainit(int[] state);

	/** Encodes 80 samples into one 10-byte frame. */
	public native void EIFg729aencode(int[] state, short[] in, byte[] out);
}

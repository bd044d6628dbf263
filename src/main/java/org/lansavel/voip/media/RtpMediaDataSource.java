package org.lansavel.voip.media;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.impl.IMediaDataSource;
import org.lansavel.voip.network.NetRtpPckt;
import org.lansavel.voip.network.NetRtpSocket;
import org.lansavel.voip.network.NetSipUdpSocket;

/**
 * Reads one RTP packet per get call and returns a MediaData that points at its payload inside the
 * shared receive buffer. The same MediaData and buffer are reused on every call, so a caller must
 * finish with the result before calling get again. Loss statistics go into static counters shared
 * by all instances.
 */
public class RtpMediaDataSource implements IMediaDataSource {
	/**
	 * Size of the receive buffer for incoming RTP packets.
	 */
	private static final int RTP_RECEIVE_LENGTH = 1024;
	private NetRtpSocket mSocket;
	private NetRtpPckt mPacket;
	private MediaData mData;
    public static float lost=0;
    public static float good=0;
    /**
     * The gap is measured on the low 8 bits, modulo 256, and no comparison is made while the
     * previous sequence number is 0. Example: the previous number is 10, so 11 is expected;
     * receiving 13 gives a gap of 2, adding 2 to lost and 1 + 1 to good.
     */
    private int seq,gseq,getseq,gap,payloadType,expseq;
	

	public RtpMediaDataSource(NetSipUdpSocket socket) {
		MmxLog.d("RtpMediaDataSource: RtpMediaDataSource: ");
		mSocket = new NetRtpSocket(socket);
		mPacket = new NetRtpPckt(new byte[RTP_RECEIVE_LENGTH], 0);
		mData = new MediaData(new byte[0], 0, 0);
	}

	public MediaData get() throws Exception {
			mSocket.receive(mPacket);
			
			gseq = mPacket.getSequenceNumber();
			if(seq!=0){
				getseq = (gseq & ( 255 ));
				expseq = ((++seq) & ( 255 ));
				gap = (getseq - expseq) & 255;

				if(gap > 0){
					lost=lost+gap;
					good=good+(gap-1);
				}
				
				good++;
			}
			
			seq = gseq;
			
			// Offset and length exclude the RTP header, so the next handler sees only the encoded
			// payload.
			mData.setByteData(mPacket.getPacket());
			mData.setOffset(mPacket.getHeaderLength());
			mData.setLength(mPacket.getPayloadLength());
			mData.setSequence(mPacket.getSequenceNumber());
			return mData;
	}
}

/*
 * Builds RTP packets from encoded frames and sends them to one remote address, and also sends DTMF
 * events as payload type 101. Audio and DTMF share one sequence counter and one timestamp counter.
 * Both senders lock the instance, so their packets never interleave mid-event and the numbering
 * stays continuous.
 */
package org.lansavel.voip.media;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.media.old.Dtmf;
import org.lansavel.voip.network.NetRtpPckt;
import org.lansavel.voip.network.NetRtpSocket;
import org.lansavel.voip.network.NetSipUdpSocket;

public class RtpMediaDataHandler implements IMediaDataHandler {
	private static final int RTP_HEADER_LENGTH = 12;
	/**
	 * Holds the 12-byte RTP header plus the 4-byte DTMF event payload.
	 */
	byte[] mDtmfBuf = new byte[16]; 
	private NetRtpPckt mDtmfPacket;
	private NetRtpSocket mSocket;
	private NetRtpPckt mPacket;
	private int mSequence = 0;
	private int mTimestamp = 0;
	private int mPcmFrameSize;
	private int mPayloadType;

	public RtpMediaDataHandler(NetSipUdpSocket socket, String remoteAddress, int remotePort, int payloadType, int maxFrameSize, int pcmFrameSize) throws UnknownHostException {
		MmxLog.d("RtpMediaDataHandler: RtpMediaDataHandler: " + remoteAddress + " " + remotePort + " " + payloadType + " " + maxFrameSize);
		mDtmfPacket = new NetRtpPckt(mDtmfBuf, 0);
		mPayloadType = payloadType;
		mSocket = new NetRtpSocket(socket, InetAddress.getByName(remoteAddress), remotePort);
		// One reusable packet sized for the largest frame plus the header; handle overwrites it on
		// each call.
		mPacket = new NetRtpPckt(new byte[maxFrameSize + RTP_HEADER_LENGTH], maxFrameSize + RTP_HEADER_LENGTH);
		mPcmFrameSize = pcmFrameSize;
	}

	/**
	 * The timestamp advances before sending and the sequence number after. With a pcmFrameSize of
	 * 160, the first packets carry sequence 0, 1, 2 and timestamps 160, 320, 480.
	 */
	public void handle(MediaData data) throws Exception {
		synchronized(this) {
			mPacket.setPayload(data.getByteData(), data.getLength());
			mPacket.setTimestamp(mTimestamp += mPcmFrameSize);
			mPacket.setPayloadType(mPayloadType);
			mPacket.setSequenceNumber(mSequence++);
			mSocket.send(mPacket);
		}
	}

	/**
	 * Sends 8 event packets for one tone, all sharing the event timestamp. Each packet advances
	 * mTimestamp by pcmFrameSize, so with 160 the durations run 160, 320, … 1280. The first five
	 * packets take sequence numbers s to s+4, and the three end packets all carry s+5, after which
	 * mSequence is s+6. The lock is held across the three 160 ms sleeps, so audio sends wait about
	 * 480 ms.
	 */
	public void sendDTMF(char value) throws IOException {
		synchronized(this) {
			mTimestamp += mPcmFrameSize;
			mDtmfPacket.setPayloadType(101);
			mDtmfPacket.setPayloadLength(4);
			// Reuses the audio stream's source identifier so the peer sees the events on the same
			// stream.
			mDtmfPacket.setSscr(mPacket.getSscr());
			mDtmfPacket.setTimestamp(mTimestamp);		
			long dttime = mTimestamp;	
			boolean isEnd = false;
			// Packets 0 to 2 carry the marker bit; packets 5 to 7 are flagged as end packets.
			for(int counter = 0; counter < 8; counter ++) {
				switch(counter) {
				case 0:
					mDtmfPacket.setSequenceNumber(mSequence++);
					mDtmfPacket.setMarker(true);
					break;
				case 1:
					mDtmfPacket.setSequenceNumber(mSequence++);
					mDtmfPacket.setMarker(true);
					break;
				case 2:
					mDtmfPacket.setSequenceNumber(mSequence++);
					mDtmfPacket.setMarker(true);
					break;
				case 3:
					mDtmfPacket.setSequenceNumber(mSequence++);	
					mDtmfPacket.setMarker(false);
					break;
				case 4:
					mDtmfPacket.setSequenceNumber(mSequence++);	
					mDtmfPacket.setMarker(false);
					break;
				case 5:
					// The three end packets repeat one sequence number, used up by the last.
					mDtmfPacket.setSequenceNumber(mSequence);
					mDtmfPacket.setMarker(false);
					isEnd = true;
					break;
				case 6:
					mDtmfPacket.setSequenceNumber(mSequence);
					mDtmfPacket.setMarker(false);
					isEnd = true;
					break;
				case 7:
					mDtmfPacket.setSequenceNumber(mSequence++);
					mDtmfPacket.setMarker(false);
					isEnd = true;
					break;									
				}
				mTimestamp += mPcmFrameSize;
				int duration = (int)(mTimestamp - dttime);		
				Dtmf.buildDtmfPayload(mDtmfBuf, RTP_HEADER_LENGTH, value, duration, isEnd);
				mSocket.send(mDtmfPacket);
				if(counter >= 5) { 
					// short pause after each end packet
					try {
						Thread.sleep(160);
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
			}
		}
	}
}

package org.lansavel.broadsoft.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The TCP (or TLS) connection to the OCI server. Its reader ends each document: it reports the
 * end of the stream right after {@code </BroadsoftDocument>}, and goes on with the next document
 * on the next read, so that a parser can be set on it once a document.
 */
public class OCISocket {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final String DOCUMENT_END = "</BroadsoftDocument>";

	private final String mHost;
	private final int mPort;
	private final boolean mSsl;
	private Socket mSocket;
	private OutputStreamWriter mWriter;
	private DocumentReader mReader;

	public OCISocket(String host, int port, boolean ssl) {
		mHost = host;
		mPort = port;
		mSsl = ssl;
	}

	public void connect() throws IOException {
		Socket socket = mSsl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
		mSocket = socket;
		mWriter = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		mReader = new DocumentReader(new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")));
	}

	public OutputStreamWriter getOutputStream() {
		return mWriter;
	}

	public Reader getReader() {
		return mReader;
	}

	public boolean isConnected() {
		return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
	}

	public void close() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	/**
	 * Ends the stream at the end of each document. The real end of the connection is an
	 * IOException.
	 */
	private static class DocumentReader extends Reader {
		private final BufferedReader mIn;
		private int mMatched = 0;
		private boolean mDocumentEnded = false;
		private boolean mInDocument = false;

		DocumentReader(BufferedReader in) {
			mIn = in;
		}

		@Override
		public int read(char[] buffer, int offset, int length) throws IOException {
			if (mDocumentEnded) {
				mDocumentEnded = false;
				return -1;
			}
			int count = 0;
			while (count < length && (count == 0 || mIn.ready())) {
				int c = mIn.read();
				if (c < 0) {
					if (count > 0) {
						return count;
					}
					throw new IOException("connection closed");
				}
				if (!mInDocument && Character.isWhitespace(c)) {
					continue;
				}
				mInDocument = true;
				buffer[offset + count++] = (char) c;
				mMatched = c == DOCUMENT_END.charAt(mMatched) ? mMatched + 1 : (c == DOCUMENT_END.charAt(0) ? 1 : 0);
				if (mMatched == DOCUMENT_END.length()) {
					mMatched = 0;
					mInDocument = false;
					mDocumentEnded = true;
					break;
				}
			}
			return count;
		}

		@Override
		public void close() throws IOException {
			mIn.close();
		}
	}
}

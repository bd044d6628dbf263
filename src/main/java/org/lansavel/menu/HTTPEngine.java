/*
 * Sends one configured HTTP request per attempt and reports each attempt's outcome to observers as
 * a ResponseBean. Callers set the URL, method, content type, body, credentials and attempt count,
 * then call run, usually on its own thread. Each attempt opens a fresh connection, writes the body
 * only for POST, and reads the body only on status 200 or 201, which also ends the loop. Every
 * attempt takes at least two seconds and ends with one notification. The two inner classes send
 * TLS trust and host name checks to the platform defaults.
 */
package org.lansavel.menu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Observable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.util.ByteArrayBuffer;
import org.lansavel.util.Base64;
import org.lansavel.util.MmxLog;
import org.lansavel.util.Utils;

/**
 * 
 * This class allows one to send HTTP request to the server 
 */
public class HTTPEngine extends Observable implements Runnable {

	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";

	public static final String NO_CODE = "";
	public static final int CODE = 0;
	public static final int BODY = 1;

	private static final String GENERAL_ERROR_CODE = "-1";
	private static final String GENERAL_ERROR_MSG = "An error has occured. Please try again";
	/**
	 * Minimum length of each attempt in ms: a request that finishes after 500 ms is followed by a
	 * 1500 ms sleep before observers are notified.
	 */
	private static long MIN_HTTP_TIME = 2 * 1000L;

	// platform host name verifier, captured before anything else can replace it
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	private String method = HTTPEngine.METHOD_POST;
	private String serverUrl;
	private String postData;
	private String authorization;
	private String mContentType = null;
	/**
	 * Applied only as the read timeout, in milliseconds; no connect timeout is set.
	 */
	private int TIMEOUT = 10000;
	private int mAttempts = 1;

	public HTTPEngine() {
	}

	public void setContentType(String aContentType) {
		mContentType = aContentType;
	}

	public HTTPEngine setUrl(String url) {
		this.serverUrl = url;
		return this;
	}

	public HTTPEngine setMethod(String method) {
		this.method = method;
		return this;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	public void setAuthorization(String authorization) {
		// The credential string is Base64 encoded once here, using the platform default charset,
		// and sent on every attempt as a Basic Authorization header; a null argument throws
		// NullPointerException from getBytes.
		this.authorization = Base64.encode(authorization.getBytes());
	}

	public void setAttempts(int attempts) {
		this.mAttempts = attempts;
	}
	/**
	 * @param httpCon
	 * @return String data
	 * @throws IOException
	 */
	private String readResponse(HttpURLConnection httpCon) throws IOException {

			InputStream is = httpCon.getInputStream();

			// The buffer starts at capacity 1 and grows as bytes are appended one at a time until
			// read returns -1 at end of stream.
			ByteArrayBuffer byteBuffer = new ByteArrayBuffer(1);

			int b = -1;
			while ((b = is.read()) != -1)
				byteBuffer.append(b);

			// Decoded with the platform default charset.
			String response = new String(byteBuffer.toByteArray());

			return response;
	}

	private void writeData(HttpURLConnection httpCon, String data)
			throws IOException {
		MmxLog.d("HTTPEngine: writeData: " + data);
		OutputStream os = null;
		try {
			os = httpCon.getOutputStream();
			// The writer uses the platform default charset, the same encoding run uses to compute
			// the fixed streaming length, so the declared byte count matches what is written.
			OutputStreamWriter wr = new OutputStreamWriter(os);
			wr.write(data);
			wr.flush();
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	@Override
	public void run() {

		for (int i = 0; i < mAttempts; ++i) {
			long time1 = System.currentTimeMillis();
			// Starts as the general error so that an attempt failing before any status is read
			// still reports code -1 and the generic message.
			ResponseBean response = new ResponseBean(GENERAL_ERROR_CODE, GENERAL_ERROR_MSG);

			// Needed on every attempt because notifyObservers clears the changed flag; without it,
			// only the first attempt would reach observers.
			setChanged();

			try {
				URL url = new URL(serverUrl);
				HttpURLConnection httpCon = (HttpURLConnection) url
						.openConnection();

				httpCon.setRequestMethod(method);

				if (mContentType != null)
					httpCon.setRequestProperty("Content-Type", mContentType);
				else
					httpCon.setRequestProperty("Content-Type",
							"application/xml");

				// Only a POST has a body; output on another verb would turn it into a POST.
				httpCon.setDoOutput(HTTPEngine.METHOD_POST.equals(method));
				httpCon.setDoInput(true);
				if (authorization != null)
					httpCon.setRequestProperty("Authorization", "Basic "
							+ authorization);

				httpCon.setReadTimeout(TIMEOUT);

				if ((HTTPEngine.METHOD_POST.equals(method))
						&& (postData != null) && (postData.length() > 0)) {
					// The length is in encoded bytes, not characters, and must be set before the
					// body is written.
					httpCon.setFixedLengthStreamingMode(postData.getBytes().length);
				}

				try {
					if ((HTTPEngine.METHOD_POST.equals(method))
							&& (postData != null) && (postData.length() > 0)) {
						writeData(httpCon, postData);
					}

					// Sends the request if writing the body has not already done so, and blocks
					// until the status line arrives or the read timeout expires.
					int status = httpCon.getResponseCode();
					response.setDebugInfo("status=" + status);

					response.setCode(String.valueOf(status));

					// any other status moves on to the next attempt
					if (status == HttpURLConnection.HTTP_OK
							|| status == HttpURLConnection.HTTP_CREATED) {
						response.setMessage(readResponse(httpCon));
						// Returning here still runs both finally blocks, so the connection is
						// closed, the minimum duration is kept and observers get the successful
						// response before the loop ends.
						return;
					}
				} finally {
					httpCon.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();

				response.setDebugInfo(e.toString());
			} finally {
				MmxLog.d("HTTPEngine: run: serverUrl: [" + serverUrl
						+ "]; method: [" + method + "]; response: ["
						+ response.toString() + "]");

				long d = System.currentTimeMillis() - time1;

				if (MIN_HTTP_TIME - d > 0)
					Utils.sleep(MIN_HTTP_TIME - d);

				// Observers receive one response per attempt, so three failed attempts produce
				// three notifications.
				notifyObservers(response);
			}

			
		}
	}

	/**
	 * Certificate trust manager that validates certificate chains against the
	 * platform's default trust store.
	 */
	public class MyTrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType)

		throws CertificateException {
			defaultTrustManager().checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)

		throws CertificateException {
			defaultTrustManager().checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			try {
				return defaultTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				// When no default trust manager can be built, the accepted-issuer list is empty
				// instead of an exception.
				return new X509Certificate[0];
			}
		}

		/**
		 * A new factory is built on every check; init with a null KeyStore loads the platform
		 * default trust store, and the first X509TrustManager found is used. Setup errors are
		 * wrapped in CertificateException.
		 */
		private X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No default X509TrustManager");
		}

	}

	// host name verifier that defers to the platform's default verifier
	public class MyVerifier implements HostnameVerifier {

		public boolean verify(String hostname, SSLSession session) {

			return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);

		}

	}

}

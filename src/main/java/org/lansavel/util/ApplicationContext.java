package org.lansavel.util;

import java.net.ProxySelector;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import android.app.Application;
import android.content.Context;

/**
 * The application object: gives the application context and one shared HTTP client to code that
 * has no context of its own.
 */
public class ApplicationContext extends Application {

	private static ApplicationContext sInstance;
	private HttpClient mHttpClient;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// After a restart as after the sign-in: VoIP, the callback caller and the handlers are
		// installed once the install is activated.
		org.lansavel.customer.CustomerFirstTimeInitializer.initialize();
	}

	public static Context get() {
		return sInstance;
	}

	/**
	 * A thread-safe client shared by all requests. It goes through the proxy that the system
	 * settings name (http.proxyHost, https.proxyHost), if any.
	 */
	public synchronized HttpClient getHttpClient() {
		if (mHttpClient == null) {
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpParams params = new BasicHttpParams();
			DefaultHttpClient client = new DefaultHttpClient(
					new ThreadSafeClientConnManager(params, registry), params);
			client.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
			mHttpClient = client;
		}
		return mHttpClient;
	}
}

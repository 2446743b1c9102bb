/*
 * Builds an Apache HttpClient that presents a client certificate from a PKCS12 file.
 * getNewHttpClient loads the file into a KeyStore with the given password, wraps it in
 * ClientCertSocketFactory, and registers that factory as the only scheme, https on port 443,
 * behind a thread-safe connection manager. Any failure along the way is logged and becomes a null
 * return.
 */
package com.example.sslvpn_android_sdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An HttpClient that presents a PKCS12 client certificate and checks the gateway's certificate and
 * host name against the device's trusted certificates.
 */
public class Certificate_HttpClient {

	/**
	 * @return the client, or null when the file can't be read with that password
	 */
	public HttpClient getNewHttpClient(String certificatePath, String certificatePassword) {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// The stream is closed in finally, so a wrong password, which makes load throw, still
			// releases the file handle.
			FileInputStream in = new FileInputStream(certificatePath);
			try {
				// A null password throws here; the exception is caught below and the caller gets
				// null.
				keyStore.load(in, certificatePassword.toCharArray());
			} finally {
				in.close();
			}
			SSLSocketFactory sf = new ClientCertSocketFactory(keyStore, certificatePassword);

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			// Redirects are not followed, so a 3xx reply reaches the caller as is.
			params.setBooleanParameter("http.protocol.handle-redirects", false);
			SchemeRegistry registry = new SchemeRegistry();
			// Only https is registered, so a request to an http URL finds no scheme and fails.
			registry.register(new Scheme("https", sf, 443));
			// The thread-safe manager lets one client be shared by several threads at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			LogTool.printStackTrace(e);
			return null;
		}
	}

	private static class ClientCertSocketFactory extends SSLSocketFactory {
		/**
		 * Field initialisers run after the super constructor and before the body below, so
		 * sslContext already exists when the constructor initialises it.
		 */
		private final SSLContext sslContext = SSLContext.getInstance("TLS");

		ClientCertSocketFactory(KeyStore keyStore, String password) throws Exception {
			super(keyStore, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password.toCharArray());
			// The key managers from the keystore supply the client certificate; passing null trust
			// managers makes the SSLContext use the platform's default ones, so the gateway's
			// certificate must chain to one the device trusts.
			sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException {
			// Both ways of creating a socket go through this context rather than the one the
			// superclass built, so its key managers are the ones actually used.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}

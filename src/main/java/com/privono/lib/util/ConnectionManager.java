/*
 * Sends URL-encoded form POSTs through one shared Apache HttpClient owned by a process-wide
 * singleton. getClient builds the client lazily on a thread-safe pooled connection manager.
 * shutdown2 closes its connections and drops it, so the next request builds a new one. postForm
 * returns the response body as text for status 200, counts successes and failures in
 * AppStatsManager, and consumes the entity to release the pooled connection. isNetworkAvailable is
 * a separate static check of the active network.
 */
package com.privono.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;

import com.privono.photo.metadata.AppStatsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class ConnectionManager {

	private static final ConnectionManager instance = new ConnectionManager();

	/**
	 * 10,000 ms, used as the connect timeout, the socket read timeout and the wait for a pooled
	 * connection.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 1000 * 10;

	/**
	 * Read and written only inside the synchronized getClient and shutdown2.
	 */
	private HttpClient client = null;

	public static ConnectionManager getInstance() {
		return instance;
	}

	private ConnectionManager() {
	}

	/**
	 * Registers only the http scheme on port 80. If building throws, the error is logged and null
	 * is returned; the field stays null, so the next call tries again.
	 */
	private synchronized HttpClient getClient() {
		if (client == null) {
			try {
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				HttpClientParams.setRedirecting(params, true);

				HttpConnectionParams.setConnectionTimeout(params, DEFAULT_SOCKET_TIMEOUT);
				HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
				ConnManagerParams.setTimeout(params, DEFAULT_SOCKET_TIMEOUT);

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

				ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

				client = new DefaultHttpClient(cm, params);
			} catch (Exception ex) {
				AppLog.logError("ConnectionManager", ex, null);
			}
		}
		return client;
	}

	public synchronized final void shutdown2() {
		try {
			if (client != null) {
				client.getConnectionManager().shutdown();
				client = null;
			}
		} catch (Exception ex) {
			AppLog.logError("ConnectionManager", ex, null);
		}
	}

	/**
	 * Any exception, including a null from getActiveNetworkInfo when no network is active, yields
	 * false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
				return connectivityManager.getActiveNetworkInfo().isAvailable();
		} catch (Exception ex) {
			// ignored
		}
		return false;
	}

	/**
	 * Non-200 responses return null and count neither success nor failure. An IOException aborts
	 * the request before the failure is counted and rethrown; other exceptions are counted and
	 * rethrown as they are.
	 */
	public final String postForm(String url, List<NameValuePair> nvps) throws Exception {
		HttpPost request = null;
		String content = null;
		HttpEntity httpEntity = null;
		try {
			request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(nvps));
			HttpResponse response = getClient().execute(request);
			InputStream inputStream = null;
			// Taken for every status, so that the finally block consumes it and frees the connection
			httpEntity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200) {
				if (httpEntity != null) {
					inputStream = httpEntity.getContent();
				}
				AppStatsManager.recordNetconnSucceed();
			}
			if (inputStream != null) {
				content = readStream(inputStream);
			}
			return content;
		} catch (IOException e) {
			if (request != null)
				request.abort();
			AppStatsManager.recordNetconnFailed();
			throw e;
		} catch (Exception ee) {
			AppStatsManager.recordNetconnFailed();
			throw ee;
		} finally {
			if (httpEntity != null) {
				httpEntity.consumeContent();
				httpEntity = null;
			}
		}
	}

	/**
	 * Appends "\n" after each line, so "a\r\nb" becomes "a\nb\n", decoding with the platform
	 * default charset. A read error is logged and the text read so far is returned; the stream is
	 * closed either way.
	 */
	private static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024 * 4);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			AppLog.logError("ConnectionManager", e, null);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				// ignored
			}
		}
		return sb.toString();
	}
}

/*
 * Wraps Apache HttpClient to send GET and POST requests against a base URL and reports failures as
 * ConnectionException. It keeps three clients: mConnection serves text, generic streams and
 * images, and mVideoChannel and mAudioChannel each serve one kind of stream, so those streams run
 * on clients separate from mConnection. Credentials stored by setBasicAuthencation are put on all
 * three clients and reused whenever a reset method rebuilds a client before a stream request.
 * setUrl must be called first, because every request path except getTextFromURL puts mUrl in front
 * of the given path.
 */
package com.obnonor.android.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ConnectionManager {
	private static final String TAG = "ConnectionManager";
	/**
	 * Base URL placed in front of each relative path by plain concatenation, so it must carry any
	 * separator the paths lack.
	 */
	private String mUrl;
	private AbstractHttpClient mConnection;
	private AbstractHttpClient mVideoChannel;
	private AbstractHttpClient mAudioChannel;
	/**
	 * Stored so the reset methods can give rebuilt clients the same credentials; these stay null
	 * until setBasicAuthencation is called.
	 */
	private String mUsername;
	private String mPassword;

	/**
	 * Milliseconds: 10 s to open a connection and 30 s of read inactivity.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 30000;
	/**
	 * Default bound in pixels that loadImage passes to the halving loop in
	 * loadImageWithConstraint.
	 */
	private static final int MAXIMUM_IMAGE_SIZE = 800;

	public ConnectionManager() {
		// All three clients share this one params object, which holds the cookie policy, the user
		// agent and both default timeouts.
		HttpParams params = new BasicHttpParams();
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		HttpProtocolParams.setUserAgent(params, " Android app 1.0.0");
		HttpConnectionParams.setConnectionTimeout(params,
				DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

		mConnection = new DefaultHttpClient(params);
		mVideoChannel = new DefaultHttpClient(params);
		mAudioChannel = new DefaultHttpClient(params);
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Builds one provider that matches any host and port and installs it on all three clients, so
	 * every request from this manager answers auth challenges with these credentials. The values
	 * are also kept for the reset methods.
	 */
	public void setBasicAuthencation(String username, String password) {
		mUsername = username;
		mPassword = password;
		Credentials loginCredentials = new UsernamePasswordCredentials(username, password);

		AuthScope authenticationScope = new AuthScope(AuthScope.ANY_HOST,
				AuthScope.ANY_PORT);
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(authenticationScope,
				loginCredentials);
		mConnection.setCredentialsProvider(credentialsProvider);
		mVideoChannel.setCredentialsProvider(credentialsProvider);
		mAudioChannel.setCredentialsProvider(credentialsProvider);
	}

	/**
	 * Replaces each client's parameters with a new set that holds these two timeouts in
	 * milliseconds. A client that a reset method rebuilds later gets the default parameters again.
	 */
	public void setTimeOut(int connectionTimeout, int socketTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		mConnection.setParams(params);
		mVideoChannel.setParams(params);
		mAudioChannel.setParams(params);
	}

	/**
	 * Throws away mConnection and builds a new client with the default parameters and the stored
	 * credentials. Only getInputStream calls it, and after that getString, postString and
	 * openHttpGet use the new client.
	 */
	private void resetChannel() {
		HttpParams params = new BasicHttpParams();
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		HttpProtocolParams.setUserAgent(params, " Android app 1.0.0");
		HttpConnectionParams.setConnectionTimeout(params,
				DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

		mConnection = new DefaultHttpClient(params);
		Credentials loginCredentials = new UsernamePasswordCredentials(mUsername, mPassword);

		AuthScope authenticationScope = new AuthScope(AuthScope.ANY_HOST,
				AuthScope.ANY_PORT);
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(authenticationScope,
				loginCredentials);
		mConnection.setCredentialsProvider(credentialsProvider);
	}

	/**
	 * Does the same rebuild as resetChannel but on mAudioChannel alone; it runs at the start of
	 * every getAudioInputStream.
	 */
	private void resetAudioChannel() {
		HttpParams params = new BasicHttpParams();
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		HttpProtocolParams.setUserAgent(params, " Android app 1.0.0");
		HttpConnectionParams.setConnectionTimeout(params,
				DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

		mAudioChannel = new DefaultHttpClient(params);
		Credentials loginCredentials = new UsernamePasswordCredentials(mUsername, mPassword);

		AuthScope authenticationScope = new AuthScope(AuthScope.ANY_HOST,
				AuthScope.ANY_PORT);
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(authenticationScope,
				loginCredentials);
		mAudioChannel.setCredentialsProvider(credentialsProvider);
	}

	/**
	 * Does the same rebuild as resetChannel but on mVideoChannel alone; it runs at the start of
	 * every getVideoInputStream.
	 */
	private void resetVideoChannel() {
		HttpParams params = new BasicHttpParams();
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		HttpProtocolParams.setUserAgent(params, " Android app 1.0.0");
		HttpConnectionParams.setConnectionTimeout(params,
				DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

		mVideoChannel = new DefaultHttpClient(params);
		Credentials loginCredentials = new UsernamePasswordCredentials(mUsername,mPassword);

		AuthScope authenticationScope = new AuthScope(AuthScope.ANY_HOST,
				AuthScope.ANY_PORT);
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(authenticationScope,
				loginCredentials);
		mVideoChannel.setCredentialsProvider(credentialsProvider);
	}

	/**
	 * Same as the two-argument form with no query parameters.
	 */
	public InputStream getInputStream(String pUrl) throws ConnectionException {
		return this.getInputStream(pUrl, null);
	}

	/**
	 * Rebuilds mConnection, then sends a GET to mUrl + pUrl + query string. On 200 it returns the
	 * entity's live content stream, which the caller reads. For any other status it drains the
	 * entity, then throws BAD_AUTHENCATION for 401 and a plain ConnectionException for every other
	 * code. Protocol and I/O errors become BAD_CONNECTION.
	 */
	public synchronized InputStream getInputStream(String pUrl, Params params)
			throws ConnectionException {
		resetChannel();
		pUrl = mUrl + pUrl;
		LogUtil.d("getString" + pUrl);
		if (params != null) {
			pUrl += params.getHttpGetParams();
		}
		HttpGet httpGet = new HttpGet(pUrl);
		HttpResponse httpResponse = null;
		try {
			httpResponse = mConnection.execute(httpGet);
			int status = httpResponse.getStatusLine().getStatusCode();
			// Draining the failed response before throwing frees its connection so the client can
			// reuse it.
			if (status != HttpStatus.SC_OK) {
				releaseEntity(httpResponse);
			}
			if (status == HttpStatus.SC_OK) {
				return httpResponse.getEntity().getContent();
			} else if(status == HttpStatus.SC_UNAUTHORIZED) {
				throw new ConnectionException(
						ConnectionException.Type.BAD_AUTHENCATION,
						ConnectionManager.class);
			} else {
				throw new ConnectionException();
			}
		} catch (ClientProtocolException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		} catch (IOException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		}

	}

	/**
	 * Works like getInputStream but does not rebuild the client, and reads the whole 200 body into
	 * a String with EntityUtils.
	 */
	public synchronized String getString(String pUrl, Params params) throws ConnectionException {
		pUrl = mUrl + pUrl;
		LogUtil.d("getString" + pUrl);
		if (params != null) {
			pUrl += params.getHttpGetParams();
		}
		HttpGet httpGet = new HttpGet(pUrl);
		HttpResponse httpResponse = null;
		try {
			httpResponse = mConnection.execute(httpGet);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				releaseEntity(httpResponse);
			}
			if (status == HttpStatus.SC_OK) {
				return EntityUtils.toString(httpResponse.getEntity());
			} else if(status == HttpStatus.SC_UNAUTHORIZED) {
				throw new ConnectionException(
						ConnectionException.Type.BAD_AUTHENCATION,
						ConnectionManager.class);
			} else {
				throw new ConnectionException();
			}
		} catch (ClientProtocolException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		} catch (IOException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		}
	}

	/**
	 * Posts params as a UTF-8 form body to mUrl + pUrl; with null params the request carries no
	 * body. If building the body fails on encoding, it throws BAD_PARAMETER before any request is
	 * sent. Status and error handling match getString.
	 */
	public synchronized String postString(String pUrl, Params params) throws ConnectionException {
		pUrl = mUrl + pUrl;
		LogUtil.d("ConnectionManager", "postString: " + pUrl);
		HttpPost httpPost = new HttpPost(pUrl);
		if (params != null) {
			try {
				httpPost.setEntity(params.getHttpPostParams());
			} catch (UnsupportedEncodingException e) {
				throw new ConnectionException(
						ConnectionException.Type.BAD_PARAMETER,
						ConnectionManager.class);
			}
		}

		HttpResponse httpResponse = null;
		try {
			httpResponse = mConnection.execute(httpPost);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				releaseEntity(httpResponse);
			}
			if (status == HttpStatus.SC_OK) {
				return EntityUtils.toString(httpResponse.getEntity());
			} else if(status == HttpStatus.SC_UNAUTHORIZED) {
				throw new ConnectionException(
						ConnectionException.Type.BAD_AUTHENCATION,
						ConnectionManager.class);
			} else {
				throw new ConnectionException();
			}
		} catch (ClientProtocolException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		} catch (IOException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		}
	}

	public Bitmap loadImage(String path, Params params) throws ConnectionException {
		return loadImageWithConstraint(path, params, MAXIMUM_IMAGE_SIZE);
	}

	/**
	 * Downloads the image twice: the first time to read only its size, the second time to decode
	 * it with a power-of-two sample size. It returns null when the size can't be read or when
	 * decoding throws, which is logged, not rethrown. Transport errors from openHttpGet still come
	 * out as BAD_CONNECTION.
	 */
	public Bitmap loadImageWithConstraint(String path, Params params, int imageSize) throws ConnectionException {
		LogUtil.d("loadImageWithConstraint " + path);
		String imageUrl = mUrl + path;
		if(params != null) {
			imageUrl += params.getHttpGetParams();
		}
		Bitmap bitmap = null;
		Options options = loadImageParameter(imageUrl);
		// Sizes that are not positive mean the bounds pass read nothing usable, and the method
		// then returns null without the second request.
		if (options != null && options.outWidth > 0 && options.outHeight > 0) {
			int scaleFactor = 1;
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			// Halves both sides until either one fits within imageSize. Example with 800:
			// 3000x2000 becomes 1500x1000 (factor 2), then 750x500 (factor 4), and the loop stops,
			// so inSampleSize is 4. A 3000x600 image is not scaled at all because its height
			// already fits.
			while (outWidth > imageSize && outHeight > imageSize) {
				scaleFactor *= 2;
				outWidth /= 2;
				outHeight /= 2;
			}

			// These options come from the bounds pass, so inJustDecodeBounds must be cleared;
			// otherwise this decode would again return no bitmap.
			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleFactor;
			InputStream is = openHttpGet(imageUrl);
			if(is != null) {
				try {
					bitmap = BitmapFactory.decodeStream(is, null, options);
					// Reading to the end of the entity lets HttpClient release the connection.
					consumeInputStream(is);
				} catch (Exception e) {
					LogUtil.e(TAG, e);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Decodes with inJustDecodeBounds set, so only outWidth and outHeight are filled and no pixels
	 * are allocated. It always returns the options object. If no stream came back, the sizes stay
	 * 0, and the caller checks for that.
	 */
	private Options loadImageParameter(String path) throws ConnectionException {
		LogUtil.d("loadImageParameter " + path);
		Options options = new Options();
		options.inJustDecodeBounds = true;
		InputStream is = openHttpGet(path);
		if(is != null) {
			try {
				BitmapFactory.decodeStream(is, null, options);
				consumeInputStream(is);
			} catch (Exception e) {
				LogUtil.e("Exception on getting decoding option");
			}
		}
		return options;
	}

	/**
	 * Returns quietly on 200. Otherwise it drains the body, then throws BAD_AUTHENCATION for 401
	 * or a plain ConnectionException for any other code. An error while getting the content is
	 * printed and only skips the drain.
	 */
	private void checkResponse(HttpResponse response) throws ConnectionException {
		int status = response.getStatusLine().getStatusCode();
		InputStream is = null;
		if (status != HttpStatus.SC_OK) {
			if (status == HttpStatus.SC_UNAUTHORIZED) {
				try {
					is = response.getEntity().getContent();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (is != null) {
					consumeInputStream(is);
				}

				throw new ConnectionException(
						ConnectionException.Type.BAD_AUTHENCATION,
						ConnectionManager.class);
			} else {
				try {
					is = response.getEntity().getContent();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (is != null) {
					consumeInputStream(is);
				}
				throw new ConnectionException();
			}
		}
	}

	/**
	 * Sends a GET to a full URL, with no mUrl prefix, on mConnection and returns the content
	 * stream once checkResponse passes. ClientProtocolException and IOException become
	 * BAD_CONNECTION. Any other exception is logged and null is returned, so callers check for
	 * null.
	 */
	private synchronized InputStream openHttpGet(String path) throws ConnectionException {
		//Connection to server
		HttpGet httpGet = new HttpGet(path);
		HttpResponse httpResponse;
		try {
			httpResponse = mConnection.execute(httpGet);
			checkResponse(httpResponse);
			return httpResponse.getEntity().getContent();
		} catch (ClientProtocolException e) {
			throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
		} catch (IOException e) {
			throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}
		return null;
	}

	/**
	 * Reads one byte at a time to the end of the stream and does not close it; a read error is
	 * printed and ends the drain.
	 */
	private void consumeInputStream(InputStream is) {
		try {
			while(is.read() != -1) {}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * consumeContent reads away whatever is left of the entity; a response with no entity is
	 * skipped.
	 */
	private static void releaseEntity(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static one-off GET on a new client that has only the default timeouts and no credentials.
	 * The URL gets fixURL escaping but no mUrl prefix, and the body is read whatever the status
	 * code. Any exception is printed and null is returned, and the client's connection manager is
	 * shut down in every case.
	 */
	public static String getTextFromURL(String url) {
		String path = URLGenerator.fixURL(url);
		LogUtil.d(TAG, "getTextFromURL Request: " + path);

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params,
				DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

		AbstractHttpClient client = new DefaultHttpClient(params);

		HttpGet request = new HttpGet(path);
		String text = null;
		try {
			HttpResponse response = client.execute(request);
			// A response with no Content-Type header throws here, and the general catch turns that
			// into a null result.
			LogUtil.d(response.getEntity().getContentType().getValue());
			text = getStringFromInputStream(response.getEntity().getContent());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		LogUtil.d(TAG, "getTextFromURL Resopnse from " + path + ": " + text);
		return text;
	}

	/**
	 * Reads the stream as UTF-8, line by line, and joins the lines with no separator, so "a\nb"
	 * comes back as "ab". An I/O error returns what was read so far, and the stream is not closed.
	 */
	private static String getStringFromInputStream(InputStream is) {
		StringBuilder text = new StringBuilder();
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));
			String line = null;
			LogUtil.d("getStringFromInputStream");
			while ((line = reader.readLine()) != null) {
				LogUtil.d(line);
				text.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text.toString();
	}

	/**
	 * Follows the same flow as getInputStream on the video client, which is rebuilt first. It is
	 * not synchronized, so it does not take the lock that the mConnection methods hold. The
	 * Content-Type header is only logged.
	 */
	public InputStream getVideoInputStream(String pUrl, Params params)
			throws ConnectionException {
		resetVideoChannel();
		pUrl = mUrl + pUrl;
		LogUtil.d("getVideoInputStream " + pUrl);
		if (params != null) {
			pUrl += params.getHttpGetParams();
		}
		HttpGet httpGet = new HttpGet(pUrl);
		HttpResponse httpResponse = null;
		try {
			httpResponse = mVideoChannel.execute(httpGet);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				releaseEntity(httpResponse);
			}
			Header header = httpResponse.getFirstHeader("Content-Type");
			if(header != null) {
				LogUtil.v("Test", "Got header " + header.getValue());
			}
			if (status == HttpStatus.SC_OK) {
				return httpResponse.getEntity().getContent();
			} else if (status == HttpStatus.SC_UNAUTHORIZED) {
				throw new ConnectionException(
						ConnectionException.Type.BAD_AUTHENCATION,
						ConnectionManager.class);
			} else {
				throw new ConnectionException();
			}
		} catch (ClientProtocolException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		} catch (IOException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		}
	}

	/**
	 * Audio version of getVideoInputStream. Unlike the others, it logs any code other than 200 or
	 * 401 and throws it as UNKNOWN_ERROR, not as a plain ConnectionException.
	 */
	public InputStream getAudioInputStream(String pUrl, Params params)
			throws ConnectionException {
		resetAudioChannel();
		pUrl = mUrl + pUrl;
		LogUtil.d("getAudioInputStream " + pUrl);
		if (params != null) {
			pUrl += params.getHttpGetParams();
		}
		HttpGet httpGet = new HttpGet(pUrl);
		HttpResponse httpResponse = null;
		try {
			httpResponse = mAudioChannel.execute(httpGet);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				releaseEntity(httpResponse);
			}
			if (status == HttpStatus.SC_OK) {
				return httpResponse.getEntity().getContent();
			} else if (status == HttpStatus.SC_UNAUTHORIZED) {
				throw new ConnectionException(
						ConnectionException.Type.BAD_AUTHENCATION,
						ConnectionManager.class);
			} else {
				LogUtil.e("Connection Error: " + Integer.toString(status));
				throw new ConnectionException(
						ConnectionException.Type.UNKNOWN_ERROR,
						ConnectionManager.class);
			}
		} catch (ClientProtocolException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		} catch (IOException e) {
			throw new ConnectionException(
					ConnectionException.Type.BAD_CONNECTION,
					ConnectionManager.class);
		}
	}
}

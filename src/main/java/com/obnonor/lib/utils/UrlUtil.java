/*
 * Static HTTP helpers built on Apache HttpClient for GET, POST and PUT, plus string helpers for
 * URL path encoding, user-info handling, Basic auth and image file suffixes. Each request method
 * parses the URL and turns any user:password in it into a credentials provider. It then rebuilds
 * the target from protocol, host, optional port and file, executes it on a client with 30-second
 * connect and read timeouts, and returns the response body stream. The String variants read that
 * stream through StreamUtil.toString. Caught URL and I/O failures are printed and become null, and
 * no state is kept between calls.
 */
package com.obnonor.lib.utils;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UrlUtil
{
	// Encode but keep "/"
	public static String encodePath(final String sPath)
	{
		// Each "/"-separated segment is encoded on its own, so the slashes survive. For example,
		// "a b/c+d" gives "a%20b/c%2Bd", because URLEncoder turns a space into "+", which is then
		// rewritten to %20, and turns a literal "+" into %2B. A leading "/" yields an empty first
		// segment, so the result also starts with "/".
		LogUtil.v(sPath);
		String sUrlEncoded = "";

		try
		{
			int nStart = 0;
			for (int nCur=sPath.indexOf("/", 0); nCur!=-1; nCur=sPath.indexOf("/", nStart))
			{
				sUrlEncoded += URLEncoder.encode(sPath.substring(nStart, nCur), "UTF-8").replaceAll("\\+", "%20") + "/";
				nStart = nCur + 1;
			}

			sUrlEncoded += URLEncoder.encode(sPath.substring(nStart), "UTF-8").replaceAll("\\+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			LogUtil.e("UnsupportedEncodingException");
		}

		// If encoding fails, whatever was built before the failure is returned, which is "" when
		// the first segment fails.
		return sUrlEncoded;
	}

	public static String getAuth(final String sPath)
	{
		final int nAuthStart = sPath.indexOf("://");
		if (nAuthStart == -1)
			return null;

		final int nAuthEnd = sPath.indexOf("@", nAuthStart + 3);
		if (nAuthEnd == -1)
			return null;

		return sPath.substring(nAuthStart + 3, nAuthEnd);
	}

	public static String removeAuth(final String sPath)
	{
		final String sAuth = getAuth(sPath);
		if (sAuth == null)
			return sPath;

		// String.replace removes every occurrence of "user:pass@", not only the one after the
		// scheme.
		return sPath.replace(sAuth + "@", "");
	}

	/**
	 * Base64-encodes the raw user-info part of the URL exactly as it appears, with no
	 * percent-decoding and no line breaks (NO_WRAP), for use after "Basic " in an Authorization
	 * header.
	 */
	public static String getBasicAuth(final String sPath)
	{
		try
		{
			URL url = new URL(sPath);
			byte[] bAuth = Base64.encode(url.getUserInfo().getBytes("UTF-8"), Base64.NO_WRAP);
			return new String(bAuth, "UTF-8");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds the same Basic token from separate parts, so "u" and "p" encode the bytes of "u:p". A
	 * null argument is concatenated as the text "null".
	 */
	public static String getBasicAuth(final String sUser, final String sPass)
	{
		try
		{
			byte[] bAuth = Base64.encode((sUser + ":" + sPass).getBytes("UTF-8"), Base64.NO_WRAP);
			return new String(bAuth, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null when the URL carries no user info. The request methods then leave the client's
	 * existing credentials provider untouched.
	 */
	private static CredentialsProvider getCredentialsFromUrl(final URL url)
	{
		// Determine if we need credentials
		if (url.getUserInfo() == null)
		{
			return null;
		}

		final String[] sParts = url.getUserInfo().split(":", 2);
		// With no ":", the password is empty. "user:" also gives an empty password. Only the first
		// ":" separates user and password, so the password may itself contain ":".
		final String[] sUserPass = new String[] { sParts[0], sParts.length > 1 ? sParts[1] : null };
		if (sUserPass[0] == null)
		{
			sUserPass[0] = "";
		}

		if (sUserPass[1] == null)
		{
			sUserPass[1] = "";
		}

		// Only the user name is logged, never the password.
		LogUtil.v("User: " + sUserPass[0]);

		final UsernamePasswordCredentials oCred = new UsernamePasswordCredentials(sUserPass[0], sUserPass[1]);
		// These credentials are offered only to the URL's host, and to its port when one is named.
		final AuthScope oAuth = new AuthScope(url.getHost(), url.getPort());

		final CredentialsProvider oCredProvider = new BasicCredentialsProvider();
		oCredProvider.setCredentials(oAuth, oCred);

		return oCredProvider;
	}

	public static InputStream getInputStream(final String sUrl)
	{
		return getInputStream(null, sUrl);
	}

	/**
	 * A caller-supplied client keeps its own parameters, but it gets its credentials provider
	 * replaced whenever the URL has user info. Passing null creates a fresh client with 30000 ms
	 * timeouts. The returned stream belongs to the caller, who must read and close it to release
	 * the connection.
	 */
	public static InputStream getInputStream(AbstractHttpClient httpClient, final String sUrl)
	{
		try
		{
			URL url = new URL(sUrl);

			// Create Get request
			String sTarget = new String();
			if (httpClient == null)
			{
				httpClient = new DefaultHttpClient();
				final HttpParams httpParameters = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			}

			CredentialsProvider cred = getCredentialsFromUrl(url);
			if (cred != null)
			{
				httpClient.setCredentialsProvider(cred);
			}

			if (url.getPort() > 0)
			{
				sTarget = new StringBuilder(url.getProtocol()) //
						.append("://") //
						.append(url.getHost()) //
						.append(":") //
						.append(url.getPort()) //
						.append(url.getFile()) //
						.toString();
			}
			else
			{
				sTarget = new StringBuilder(url.getProtocol()) //
						.append("://") //
						.append(url.getHost()) //
						.append(url.getFile()) //
						.toString();
			}

			String sAuth = new String();
			if (url.getUserInfo() != null)
				sAuth = getBasicAuth(sUrl);

			LogUtil.v("getInputStream", sTarget);

			HttpGet httpget = new HttpGet(sTarget);
			// Besides the credentials provider, the Basic header is sent on the first request, so
			// the server need not send an authentication challenge first.
			if (url.getUserInfo() != null)
				httpget.setHeader("Authorization", "Basic " + sAuth);

			// Execute request
			HttpResponse response = httpClient.execute(httpget);
			final int nHttpStatus = response.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, is treated as an error. The
			// body is consumed first so the connection can be reused, and then the status code is
			// carried out in HttpRuntimeException.
			if (nHttpStatus != 200)
			{
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
				throw new HttpRuntimeException(nHttpStatus);
			}

			return response.getEntity().getContent();

		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		catch (ConnectTimeoutException e)
		{
			e.printStackTrace();
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static String getString(final String sUrl)
	{
		return getString(null, sUrl);
	}

	public static String getString(AbstractHttpClient httpClient, final String sUrl)
	{
		// Returns null when the request failed or when reading the body throws.
		InputStream isTemp = getInputStream(httpClient, sUrl);
		if (isTemp != null)
		{
			try
			{
				return StreamUtil.toString(isTemp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Shared by the public and private POST overloads, which differ only in the entity they build.
	 * Unlike GET, a non-200 status is only logged, and the error body is still returned as the
	 * stream.
	 */
	private static InputStream postInputStream(final String sUrl, final HttpEntity entity)
	{
		try
		{
			final URL url = new URL(sUrl);

			// Create Post request
			String sTarget = new String();
			// Like the GET path, this client gets 30 s connect and read timeouts. It sends no Basic
			// header up front and relies only on the credentials provider.
			final AbstractHttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);

			CredentialsProvider cred = getCredentialsFromUrl(url);
			if (cred != null)
			{
				httpClient.setCredentialsProvider(cred);
			}

			if (url.getPort() > 0)
			{
				sTarget = new StringBuilder(url.getProtocol()) //
						.append("://") //
						.append(url.getHost()) //
						.append(":") //
						.append(url.getPort()) //
						.append(url.getFile()) //
						.toString();
			}
			else
			{
				sTarget = new StringBuilder(url.getProtocol()) //
						.append("://") //
						.append(url.getHost()) //
						.append(url.getFile()) //
						.toString();
			}

			LogUtil.v("postInputStream", sTarget);

			HttpPost httppost = new HttpPost(sTarget);
			httppost.setEntity(entity);

			// Execute request
			final HttpResponse response = httpClient.execute(httppost);
			final int nHttpStatus = response.getStatusLine().getStatusCode();
			if (nHttpStatus != 200)
			{
				LogUtil.e("Post Status Error: " + nHttpStatus);
			}

			return response.getEntity().getContent();

		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		catch (ConnectTimeoutException e)
		{
			e.printStackTrace();
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static InputStream postInputStream(final String sUrl, final List<NameValuePair> postData)
	{
		try
		{
			// Sends the pairs as an application/x-www-form-urlencoded body with UTF-8 escaping.
			final HttpEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
			return postInputStream(sUrl, entity);
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds a multipart body: each postData pair becomes a UTF-8 text part, and each fileData
	 * value is read as a file path whose file is attached under the pair's name. Either list may
	 * be null. Parts keep list order, with text parts before file parts.
	 */
	private static InputStream postInputStream(final String sUrl, final List<NameValuePair> postData, final List<NameValuePair> fileData)
	{
		try
		{
			final MultipartEntity entity = new MultipartEntity();

			if (postData != null)
			{
				for (final NameValuePair nv : postData)
				{
					entity.addPart(nv.getName(), new StringBody(nv.getValue(), Charset.forName("UTF-8")));
				}
			}

			if (fileData != null)
			{
				for (final NameValuePair nv : fileData)
				{
					entity.addPart(nv.getName(), new FileBody(new File(nv.getValue())));
				}
			}

			return postInputStream(sUrl, entity);
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		return null;
	}

	public static InputStream postInputStream(final String sUrl, final String sContents)
	{
		try
		{
			// The string is sent as the whole body in the "UTF8" charset. This overload sets no
			// content type of its own; the only content type is what StringEntity supplies.
			final HttpEntity entity = new StringEntity(sContents, "UTF8");
			return postInputStream(sUrl, entity);
		}
		catch (java.nio.charset.UnsupportedCharsetException e1)
		{
			e1.printStackTrace();
		}

		return null;
	}

	public static String postString(final String sUrl, final List<NameValuePair> query)
	{
		InputStream isTemp = postInputStream(sUrl, query);
		if (isTemp != null)
		{
			try
			{
				return StreamUtil.toString(isTemp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Same flow as the POST path but with a PUT request whose form-encoded body is built here. An
	 * encoding failure from UrlEncodedFormEntity is an IOException, so it ends in the IOException
	 * handler and returns null.
	 */
	private static InputStream putInputStream(final String sUrl, final List<NameValuePair> query)
	{
		try
		{
			final URL url = new URL(sUrl);

			// Create Put request
			String sTarget = new String();
			final AbstractHttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);

			CredentialsProvider cred = getCredentialsFromUrl(url);
			if (cred != null)
			{
				httpClient.setCredentialsProvider(cred);
			}

			if (url.getPort() > 0)
			{
				sTarget = new StringBuilder(url.getProtocol()) //
						.append("://") //
						.append(url.getHost()) //
						.append(":") //
						.append(url.getPort()) //
						.append(url.getFile()) //
						.toString();
			}
			else
			{
				sTarget = new StringBuilder(url.getProtocol()) //
						.append("://") //
						.append(url.getHost()) //
						.append(url.getFile()) //
						.toString();
			}

			LogUtil.v("putInputStream", sTarget);

			HttpPut httpput = new HttpPut(sTarget);
			httpput.setEntity(new UrlEncodedFormEntity(query, "UTF-8"));

			// Execute request
			final HttpResponse response = httpClient.execute(httpput);
			// As with POST, a non-200 status is only logged, and the body is still returned.
			final int nHttpStatus = response.getStatusLine().getStatusCode();
			if (nHttpStatus != 200)
			{
				LogUtil.e("Put Status Error: " + nHttpStatus);
			}

			return response.getEntity().getContent();

		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		catch (ConnectTimeoutException e)
		{
			e.printStackTrace();
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static String putString(final String sUrl, final List<NameValuePair> query)
	{
		// Returns null when the request failed or when reading the body throws.
		InputStream isTemp = putInputStream(sUrl, query);
		if (isTemp != null)
		{
			try
			{
				return StreamUtil.toString(isTemp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	public static String postString(final String sUrl, final List<NameValuePair> query, final List<NameValuePair> file)
	{
		// Goes through the private multipart overload, so the values in file are local file paths,
		// not file contents.
		InputStream isTemp = postInputStream(sUrl, query, file);
		if (isTemp != null)
		{
			try
			{
				return StreamUtil.toString(isTemp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	public static String postString(final String sUrl, final String sContents)
	{
		InputStream isTemp = postInputStream(sUrl, sContents);
		if (isTemp != null)
		{
			try
			{
				return StreamUtil.toString(isTemp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Decides only by the path's suffix, not by file contents. For example, "PHOTO.JPEG" is true,
	 * "a.png" is false, and "a.jpg?x=1" is false because of the trailing query.
	 */
	public static boolean isImage(final String sPath)
	{
		return isJpg(sPath) || isGif(sPath);
	}

	public static boolean isJpg(final String sPath)
	{
		// Locale.US keeps lower-casing independent of the device locale, so an "I" in a suffix
		// always maps to "i".
		return sPath.toLowerCase(Locale.US).endsWith(".jpg") || sPath.toLowerCase(Locale.US).endsWith(".jpeg");
	}

	public static boolean isGif(final String sPath)
	{
		return sPath.toLowerCase(Locale.US).endsWith(".gif");
	}

}

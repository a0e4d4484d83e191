/*
 * Sends HTTP GET requests through one shared Apache HTTP client and turns each reply into a value
 * or a failure. Each public method calls connect, which parses the location, moves any user info
 * into the client's credentials provider and runs the request. The method then checks the status:
 * on 200 it reads the body in its own format (key=value table, bitmap, image size, text,
 * fixed-size binary event records or a raw stream), and on other codes it throws an Exception
 * whose message is one of the EXCEPTION_ constants. A provider set by one URL stays on the client
 * for later requests whose URL has no user info. Bodies are read to the end or closed so the
 * client can run its next request; getInputStreamFromUrl leaves that to its caller.
 */
package com.sysavia.tracercam.ConnectionManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obnonor.lib.utils.StreamUtil;
import com.sysavia.tracercam.ListNodeEditView.ListNodeEditViewTab;
import com.sysavia.tracercam.LogBrowser.DvrEventLog;
import com.sysavia.tracercam.NodeManager.DvrController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NodeConnection {
	private static final String TAG = "NodeConnection";
	
	/**
	 * These strings are thrown as Exception messages, so callers compare getMessage() against
	 * them.
	 */
	public final static String EXCEPTION_CONNECTION_BAD_AUTH = "ExceptionConnectionBadAuth";
	public final static String EXCEPTION_CONNECTION_FAIL = "ExceptionConnectionFail";
	public final static String EXCEPTION_CONNECTION_IMAGE_DECODE_ERROR = "ExceptionConnectionImageDecodeError";
	public final static String EXCEPTION_CONNECTION_NOT_FOUND = "ExceptionConnectionNotFound";
	public final static String EXCEPTION_CONNECTION_TIMEOUT = "ExceptionConnectionTimeOut";
	/**
	 * Aliases hold the same strings, so either name matches. The image decode message has no
	 * alias.
	 */
	public final static String ExceptionConnectionBadAuth = EXCEPTION_CONNECTION_BAD_AUTH;
	public final static String ExceptionConnectionFail = EXCEPTION_CONNECTION_FAIL;
	public final static String ExceptionConnectionNotFound = EXCEPTION_CONNECTION_NOT_FOUND;
	public final static String ExceptionConnectionTimeOut = EXCEPTION_CONNECTION_TIMEOUT;
	
    /**
     * Milliseconds: 10 s and 15 s.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 15 * 1000;

	private ListNodeEditViewTab mEditView;
	/**
	 * One client serves every request from this instance, so the credentials it carries persist
	 * across calls.
	 */
	private AbstractHttpClient mConnection;
	
	public NodeConnection(){
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT); 
		// The read timeout also uses the 10 s connection value, so both the connect wait and each
		// read wait are 10 s.
		HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT); 
		
		mConnection = new DefaultHttpClient(httpParams);
	}
	
	/**
	 * Returns null when the URL has no user info, and connect then keeps the client's current
	 * provider.
	 */
	private CredentialsProvider getCredentialsFromUrl(URL url){
		CredentialsProvider credentialsProvider = null;
		if (url.getUserInfo() == null)
			return credentialsProvider;
		
		// The limit keeps trailing empty parts, so "user:" gives ["user", ""]. "user" alone is
		// padded to an empty password. For "a:b:c" the password is "b:c".
		String[] info = url.getUserInfo().split(":", 2);
		if (info.length < 2){
			info = new String[]{ info[0], "" };
		}
		
		if (info[0] == null){
			info[0] = "";
		}
		if (info[1] == null){
			info[1] = "";
		}
		UsernamePasswordCredentials c = new UsernamePasswordCredentials(info[0], info[1]);
		// The credentials are offered only to the host and port named in the location.
		AuthScope authScope = new AuthScope(url.getHost(), url.getPort());
		credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(authScope, c);
		return credentialsProvider;
	}
	
	/**
	 * Returns the response for every status. Only parse and transport errors become exceptions
	 * here, so each caller does its own status mapping.
	 */
	private HttpResponse connect(String location) throws Exception{
        URL mURL = null;
		try {
			mURL = new URL(location);
		} catch (MalformedURLException e) {
			// A location that cannot be parsed, such as one with an unknown protocol, is reported
			// as a plain failure.
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
        CredentialsProvider credentialsProvider;
		try {
			credentialsProvider = getCredentialsFromUrl(mURL);
			if (credentialsProvider != null){
				mConnection.setCredentialsProvider(credentialsProvider);
			}
		} catch (NullPointerException e1) {
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}
        // The user info is left out of the rebuilt address because credentials go through the
        // provider instead. getPort() is -1 when the location names no port, so the protocol's
        // default port is used then. getFile() keeps the query string.
        String mURLString = mURL.getProtocol() + "://" + mURL.getHost() + ":" + (mURL.getPort() == -1 ? mURL.getDefaultPort() : mURL.getPort()) + mURL.getFile();
        HttpGet imageHttpGet = new HttpGet(mURLString);
        try {
        	HttpResponse response = mConnection.execute(imageHttpGet);
        	// Callers never read a body other than 200, so it is released here for the next request.
        	if (response.getStatusLine().getStatusCode() != 200)
        		consume(response.getEntity());
        	return response;
        } catch (IllegalArgumentException e) {
        	throw new Exception(EXCEPTION_CONNECTION_FAIL);
		} catch (SocketException e){
			throw new Exception(EXCEPTION_CONNECTION_TIMEOUT);
		} catch (ConnectTimeoutException e){
			throw new Exception(EXCEPTION_CONNECTION_TIMEOUT);
		} catch (SocketTimeoutException e){
			throw new Exception(EXCEPTION_CONNECTION_TIMEOUT);
		} catch (ClientProtocolException e) {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		} catch (IOException e) {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}
	
	/**
	 * The body is not parsed as XML. Each line is split at "<br>", then each piece at "=". For
	 * "a=1<br>b=<br>c=x=y": a maps to "1"; "b=" splits to ["b"] because trailing empty parts are
	 * dropped, so b maps to ""; "c=x=y" gives three parts and is logged and skipped. A repeated
	 * key keeps its last value.
	 */
	public Hashtable<String, String> openXmlUrl(String location) throws Exception {
		Hashtable<String, String> mResultTable = new Hashtable<String, String>();
		Log.v(TAG, "openXmlUrl " + location);
		HttpResponse mResponse = connect(location);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();
		if (connectionStatus == 200) {
			InputStream is = mResponse.getEntity().getContent();
		    BufferedReader mReader = new BufferedReader(new InputStreamReader(is), 128);
		    String line;
		    while((line = mReader.readLine()) != null) {
		    	for (String nextData: line.split("<br>")){
			    	String[] data_split = nextData.split("=");
			    	if (data_split.length == 2)
			    		mResultTable.put(data_split[0], data_split[1]);
			    	else if (data_split.length == 1)
			    		mResultTable.put(data_split[0], "");
			    	else
			    		Log.e(TAG, "Error Decoding " + nextData);
		    	}		    	
		    }		    
		    while(is.read() != -1) {};
		} else if (connectionStatus == 401) { //401 represent Authorization required. Wrong Username or Password
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}else if (connectionStatus == 404) { //404 represent Not found.
			throw new Exception(EXCEPTION_CONNECTION_NOT_FOUND);
		}else {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
		return mResultTable;
	}
	
	/**
	 * sampleSize is BitmapFactory's inSampleSize. A value of 4 gives a quarter of each dimension,
	 * about 1/16 of the pixels, and values of 1 or less decode at full size. A 404 maps to the
	 * plain failure here, not to not-found.
	 */
	public Bitmap openImageUrl(String imageLocation, int sampleSize) throws Exception {
		Log.v(TAG, "openImageUrl " + imageLocation + " sampleSize " + Integer.toString(sampleSize));
		HttpResponse mResponse = connect(imageLocation);
			int connectionStatus = mResponse.getStatusLine().getStatusCode();
			if (connectionStatus == 200) {
				HttpEntity entity = mResponse.getEntity();
				InputStream mInStream = entity.getContent();
				BitmapFactory.Options mOpts = new BitmapFactory.Options();
				mOpts.inSampleSize = sampleSize;
				Bitmap mImage = BitmapFactory.decodeStream(mInStream, null, mOpts);
				while (mInStream.read() != -1){ };
				consume(entity);

				if (mImage == null){
					throw new Exception(EXCEPTION_CONNECTION_IMAGE_DECODE_ERROR);
				}
				return mImage;
			} else if (connectionStatus == 401) { //401 represent Authorization required. Wrong Username or Password
				throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
			}else {
				throw new Exception(EXCEPTION_CONNECTION_FAIL);
			}
	}
	
	/**
	 * Closing a streaming entity's content stream ends that response. A null entity and a
	 * non-streaming entity are left alone.
	 */
	public static void consume(final HttpEntity entity) throws IOException {
        if (entity == null) {
            return;
        }
        if (entity.isStreaming()) {
            InputStream instream = entity.getContent();
            if (instream != null) {
                instream.close();
            }
        }
    }
	
	public Bitmap openImageUrl(String imageLocation) throws Exception {
		// Sample size 1 decodes at full resolution.
		return openImageUrl(imageLocation, 1);
	}
	
	/**
	 * Makes two requests: one reads only the image size, then, if width and height are both
	 * positive, a second fetches the image at sample size 1. Otherwise it returns null without a
	 * second request.
	 */
	public Bitmap openImageUrlWithConstraint(String imageLocation, int maxSize) throws Exception {
		int imageSize[] = openImageUrlForParameter(imageLocation);
		if (imageSize[0] > 0 && imageSize[1] > 0){
			int width = imageSize[0];
			int height = imageSize[1];
			return openImageUrl(imageLocation, 1);
		} else {
			return null;
		}
		
	}
	
	/**
	 * Returns {width, height}. With inJustDecodeBounds set, BitmapFactory reads only the header
	 * and returns no bitmap. When the header cannot be read it sets both sizes to -1.
	 */
	public int[] openImageUrlForParameter(String imageLocation) throws Exception {
		int[]imageSize = new int[2];
		Log.v(TAG, "openImageUrlForParameter " + imageLocation);
		HttpResponse mResponse = connect(imageLocation);
			int connectionStatus = mResponse.getStatusLine().getStatusCode();
			if (connectionStatus == 200) {
		        InputStream mOut = mResponse.getEntity().getContent();
		        BitmapFactory.Options o = new BitmapFactory.Options();
		        o.inJustDecodeBounds = true;
		        BitmapFactory.decodeStream(mOut, null, o);
		        consume(mResponse.getEntity());
		        imageSize[0] = o.outWidth;
		        imageSize[1] = o.outHeight;
			} else if (connectionStatus == 401) { //401 represent Authorization required. Wrong Username or Password
				throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
			}else {
				throw new Exception(EXCEPTION_CONNECTION_FAIL);
			}
		return imageSize;
	}
	
	/**
	 * Fires a request whose body is thrown away, so only the status matters: 200 returns normally
	 * and any other code throws.
	 */
	public void openUrl(String location) throws Exception {
		HttpResponse mResponse = connect(location);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();
		Log.v(TAG, "openUrl " + location + " connectionStatus : " + connectionStatus);
		if (connectionStatus == 200) {
			InputStream is = mResponse.getEntity().getContent();		    		    
		    while(is.read() != -1) {};
		} else if (connectionStatus == 401) { //401 represent Authorization required. Wrong Username or Password
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}else {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}
	
	/**
	 * The body is decoded as UTF-8 and its lines are joined with no separator, so "a\nb" returns
	 * "ab". A 404 gives the not-found message.
	 */
	public String getTextFromURL(String location) throws Exception {
		Log.d(TAG, "getTextFromURL " + location);
		HttpResponse mResponse = connect(location);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();
		if (connectionStatus == 200) {
			HttpEntity entity = mResponse.getEntity();
			InputStream is = entity.getContent();		    		    
			// A read error inside getStringFromInputStream is printed, and the text read up to
			// that point is returned.
			String ret = getStringFromInputStream(is);
			while(is.read() != -1) {};
			consume(entity);
			return ret;
		} else if (connectionStatus == 401) { //401 represent Authorization required. Wrong Username or Password
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		} else if (connectionStatus == 404) { //404 represent Not found.
			throw new Exception(EXCEPTION_CONNECTION_NOT_FOUND);
		} else {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}
	
	/**
	 * Binary event records are parsed by getDvrLogFormInputStream. Any status other than 200 or
	 * 401 is logged with its code before throwing.
	 */
	public ArrayList<DvrEventLog> getDvrLogFromURL(String location) throws Exception {
		Log.d(TAG, "getDvrLogFromURL " + location);
		HttpResponse mResponse = connect(location);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();
		if (connectionStatus == 200) {
			InputStream is = mResponse.getEntity().getContent();
			ArrayList<DvrEventLog> log = getDvrLogFormInputStream(is);
			while(is.read() != -1) {};
			return log;
		} else if (connectionStatus == 401) { //401 represent Authorization required. Wrong Username or Password
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		} else {
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}
	
	/**
	 * The response body is handed back unread. The connection stays in use until the caller reads
	 * the stream to its end or closes it.
	 */
	public InputStream getInputStreamFromUrl(String location) throws Exception{
		Log.d(TAG, "getInputStreamFromUrl " + location);
		HttpResponse mResponse = connect(location);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();
		if (connectionStatus == 200) {
			InputStream is = mResponse.getEntity().getContent();
			return is;
		} else if (connectionStatus == 401) { //401 represent Authorization required. Wrong Username or Password
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}else {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}
	
	////////////TRACER APIs //////////// 	
	public Hashtable<String, String> openXmlUrlForTracer(String location) throws Exception {
		// Same as openXmlUrl, but each line is split at "&" as in a query string, so "a=1&b="
		// gives a mapped to "1" and b mapped to "".
		Hashtable<String, String> mResultTable = new Hashtable<String, String>();
		Log.v(TAG, "openXmlUrl " + location);
		HttpResponse mResponse = connect(location);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();
		if (connectionStatus == 200) {
			InputStream is = mResponse.getEntity().getContent();
		    BufferedReader mReader = new BufferedReader(new InputStreamReader(is), 128);
		    String line;
		    while((line = mReader.readLine()) != null) {
		    	for (String nextData: line.split("&")){
			    	String[] data_split = nextData.split("=");
			    	if (data_split.length == 2)
			    		mResultTable.put(data_split[0], data_split[1]);
			    	else if (data_split.length == 1)
			    		mResultTable.put(data_split[0], "");
			    	else
			    		Log.e(TAG, "Error Decoding " + nextData);
		    	}
		    }
		    while(is.read() != -1) {};
		} else if (connectionStatus == 401) { //401 represent Authorization required. Wrong Username or Password
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}else if (connectionStatus == 404) { //404 represent Not found.
			throw new Exception(EXCEPTION_CONNECTION_NOT_FOUND);
		}else {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
		return mResultTable;
	}
	
	/**
	 * Reads the body line by line and checks every name in tagName against each line, so one line
	 * can feed several tags. The closing tag is removed, the line is trimmed and split at the
	 * opening tag, and values[1] is the text after its first occurrence: "  <name>cam</name>"
	 * becomes "<name>cam", then ["", "cam"], so name maps to "cam". Tag names go into replaceAll
	 * and split as regular expressions, so metacharacters in a name act as patterns.
	 */
	public Hashtable<String, String> getTagValueFromXML(String location, String[] tagName) throws Exception{
		Hashtable<String, String> result = new Hashtable<String, String>();
		Log.v(TAG, "getTagValueFromXML " + location);
		HttpResponse mResponse = connect(location);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();
		if (connectionStatus == 200) {
			InputStream is = mResponse.getEntity().getContent();
		    BufferedReader mReader = new BufferedReader(new InputStreamReader(is), 128);
		    String line;
		    while((line = mReader.readLine()) != null) {
		    	for (String currentTag: tagName){
		    		String modLine = line.replaceAll("</" + currentTag + ">", "").trim();
		    		if (modLine.contains("<" + currentTag + ">")){
		    			String[] values = modLine.split("<" + currentTag + ">", -1); 
		    			if (result.get(currentTag) == null){
		    				result.put(currentTag, values[1]);
		    			} else {
		    				// repeated tags are stored as tag1, tag2, ...
		    				int index = 1;
		    				// A third "name" line finds "name" and "name1" taken and stores its
		    				// value as "name2".
		    				while (result.get(currentTag + index) != null){
		    					index++;
		    				}
		    				result.put(currentTag + index, values[1]);
		    			}
		    		}
		    	}		    	
		    }		    
		} else if (connectionStatus == 401) { //401 represent Authorization required. Wrong Username or Password
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}else if (connectionStatus == 404) { //404 represent Not found.
			throw new Exception(EXCEPTION_CONNECTION_NOT_FOUND);
		}else {
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
		return result;	
	}
	//////////// TRACER APIs ENDED //////////// 
	
	private String getStringFromInputStream(InputStream is){

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			// readLine strips line endings, so they are lost in the joined result.
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} 

		return sb.toString();

	}
	
	/**
	 * Skips a 28-byte header, then reads fixed-size records: 6 bytes each, or 10 when
	 * DvrController.Event_N1_CGI is set. A 46-byte body in 6-byte mode yields three records.
	 * Records whose getTime() is not positive are dropped.
	 */
	private ArrayList<DvrEventLog> getDvrLogFormInputStream(InputStream is){
		int EVENT_RECODR_SIZE = 6;
		if (DvrController.Event_N1_CGI)
			EVENT_RECODR_SIZE = 10;

		ArrayList<DvrEventLog> log = new ArrayList<DvrEventLog>();
		
		try {
			StreamUtil.skipStream(is, 28);
			Log.d(TAG, "EventType = " + DvrController.Event_N1_CGI);
			byte[] data = new byte[EVENT_RECODR_SIZE];
			// The loop runs while StreamUtil.readStream reports a filled record. After an
			// IOException the records collected so far are returned.
			while (StreamUtil.readStream(is, data, data.length)){
				DvrEventLog eventLog = new DvrEventLog(data);
				if (eventLog.getTime() > 0){
					log.add(eventLog);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} 

		return log;
	}
}

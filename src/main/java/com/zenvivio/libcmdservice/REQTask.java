/*
 * Runs one request-reply exchange on a fresh connection to a local port as an AsyncTask. The
 * caller sets the request bytes with setReqData and the fallback id with setCmdID before execute.
 * doInBackground sends the bytes, parses the reply frame (little-endian revision and length
 * header) into mResultJson and returns success, and onPostExecute hands both to the listener on
 * the UI thread. On failure the result is false and mResultJson holds cmd_id.
 */
package com.zenvivio.libcmdservice;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class REQTask extends AsyncTask<String, Integer, Boolean> {

    private final static String TAG = "REQTask";

    protected ReqResultListener mReqResultListener = null;

    protected REQPacket reqPacket = null;
    protected byte[] mData = null;
    protected String cmd_id = null;
    protected String mResultJson;


	/**
	 * Discards its arguments, so the debug messages passed to it are never written.
	 */
	private void nlog(String tag, String msg) {
	}
	
	
	public REQTask(REQPacket req) {
		reqPacket = req;
		mReqResultListener = req.mListener;
	}
	
	/**
	 * Cancels the task and drops the listener, so no result reaches it.
	 */
	public void CancelTask() {
		cancel(true);
		mReqResultListener = null;
	}
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	
	@Override
	protected Boolean doInBackground(String... path) {
		
		Socket socket = null;
		OutputStream out = null;
		DataInputStream mExit = null;
		int downloadSize = 0;
		/*
		 * sent/receive command
		 */
		
		if(CMDService.LOG_OUT)
			nlog(TAG,"Connect to "+ reqPacket.port);
		
		try {
			socket = new Socket("127.0.0.1", reqPacket.port);
			socket.setSoTimeout(reqPacket.timeout);
			out = socket.getOutputStream();
			mExit = new DataInputStream(socket.getInputStream());
			byte[] data = mData;

    		// The first read takes at most 2048 bytes and may hold the header plus part or all of
    		// the payload.
    		byte[] mRevBuffer_Header = new byte[2048];
    		
			nlog(TAG, "send:  " + "\n" + HexDump.dump(TAG, data));
		    out.write(data, 0, data.length);
		    out.flush();
		    int totalbread=0;
		
		   
    		// A single read; fewer than 8 bytes counts as a failed request, with no retry.
    		totalbread = mExit.read(mRevBuffer_Header); // read reply header
    		int Revision;
	    	int json_length;
    		if(totalbread<8) {
    			if(CMDService.LOG_OUT)
    				Log.v(TAG, "Invalid response length " + totalbread);
    			mResultJson = cmd_id;
    			return false;
    		}
    		ByteBuffer byteBufferArray = ByteBuffer.wrap(mRevBuffer_Header);				
    		byteBufferArray.order(ByteOrder.LITTLE_ENDIAN);
    		Revision = byteBufferArray.getInt();

	        // For other revisions the whole read, header bytes included, becomes text cut at the
	        // first NUL.
	        if(Revision!=1) {
	        	// Error 
				byte[] mJsonBuffer = new byte[totalbread];
				byteBufferArray.rewind();
				byteBufferArray.get(mJsonBuffer);
				mResultJson = new String(mJsonBuffer);
	        	
				String[] m = mResultJson.split("\0");
                mResultJson = m[0];
				if(CMDService.LOG_OUT)
					nlog(TAG,"receive buffer " + mResultJson);
	        } else {
	        	// Get Response
    	    	json_length = byteBufferArray.getInt();
	        	if(CMDService.LOG_OUT)
	        		nlog(TAG,"recv: " + totalbread + "/" + json_length);
				if(totalbread>8) {
					// read json
					byte[] mJsonBuffer = new byte[totalbread-8];
				
    				byteBufferArray.get(mJsonBuffer);
    				mResultJson = new String(mJsonBuffer).split("\0")[0];
    				// Payload bytes still to come: with 2048 bytes read and a length of 5000, 2040
    				// arrived and 2960 remain.
    				downloadSize = json_length - mJsonBuffer.length;
    			} else {
    				mResultJson = "";
    				downloadSize = json_length;
    			}
				
				if(downloadSize>0) {
					if(CMDService.LOG_OUT)
        				nlog(TAG,"reminding:  " + downloadSize + ": " + json_length + "\n" + mResultJson);
					// read until the peer stops sending
					ByteArrayOutputStream mRestBytes = new ByteArrayOutputStream();
					// The bytes already received are kept, and the final text is everything
					// received until the end of stream, with no NUL cut; a read timeout here
					// throws and fails the request.
					mRestBytes.write(mRevBuffer_Header, 8, totalbread - 8);
					while(true) {
						int gotSize = mExit.read(mRevBuffer_Header);
						if(gotSize<=0)
							break;
						mRestBytes.write(mRevBuffer_Header, 0, gotSize);
					}
					mResultJson = new String(mRestBytes.toByteArray());
				}
			
				if(CMDService.LOG_OUT)
        			nlog(TAG,"Rep:  " + Revision + ": " + json_length + "\n" + mResultJson);
	        }
	        
			// An empty reply counts as a failure.
			if(mResultJson.length()<=0) {
				if(CMDService.LOG_OUT)
					Log.v(TAG, "Invalid json length");
				mResultJson = null;
				mResultJson = cmd_id;
				return false;
			}
			
			// succeed
			return true;
		
		} catch (Exception err) {
			// Any exception, including a timeout or unset request data, ends as a failure carrying
			// cmd_id.
			mResultJson = cmd_id;
			
			if(CMDService.LOG_OUT)
				Log.i(TAG, "Exception: " + err.toString());
			return false;
		} finally {
			// close connection
			if( socket != null ) {
				try {
					if(CMDService.LOG_OUT)
						Log.i(TAG, "closing the socket");
					socket.close();
				} catch (IOException err) {
					err.printStackTrace();
				}
			}
			if( mExit != null ) {
				try {
					mExit.close();
				} catch (IOException err) {
					err.printStackTrace();
				}
			}
			if( out != null ) {
				try {
					out.close();
				} catch (IOException err) {
					err.printStackTrace();
				}
			}
		}// finally
		
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		mReqResultListener = null;
		super.onCancelled();
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		
		// Runs on the UI thread after doInBackground; on failure result is false and the text is
		// cmd_id.
		if (mReqResultListener != null)
			mReqResultListener.onReqComplete(result, mResultJson);
		super.onPostExecute(result);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Sets CMD ID from application input as CMD is defined.
	 * The cmd_id is reported as the result when the request fails.
     * @param cid command id
	 */
	public void setCmdID(String cid) {
		cmd_id = cid;
	}
	
	/**
	 * Sets data from application input as CMD is defined.
	 * 
     * @param d request data
	 */
	public void setReqData(byte[] d) {
		mData = d;

	};
	
}; // REQTask

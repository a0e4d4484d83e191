/*
 * Reads framed audio slices from a URL, decodes each payload with MuLawDecoder.decode and plays
 * the 16-bit samples on an 8 kHz mono AudioTrack. start() opens the connection, sets up
 * credentials from the URL's user info and creates the track, and only then launches the thread.
 * run() reads a 20-byte header and then the rest of the slice into the shared buffer, and hands
 * type-5 slices to post(), which batches frames before writing them. setRunning(true) must be
 * called before start(), because run() exits at once while the flag is false.
 */
package com.sysavia.tracercam.ConnectionManager;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.IPCamHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class G711ULawDecoder extends Thread{
	
	private URL mURL;
	
	private URLConnection mConnection;
	
	private DataInputStream mDataInputStream = null;
	
	private String mAccount;
	
	private String mPassword;
	
	private Handler mErrorHandler;
	
	private AudioTrack mAudioTrack = null;
	
	private final int BUF_SIZE = 2 * 1024;            
	private final static int	FIRST_RECV_LEN		= 20;
	private final static int 	FRAME_BUFFER		= 10;
	
	private byte[] buf = new byte[BUF_SIZE];   
	/**
	 * Header bytes still missing. Partial reads count it down to 0, which triggers parsing, and
	 * parsing resets it to FIRST_RECV_LEN for the next slice.
	 */
	private int iFirstRecvLen = FIRST_RECV_LEN;
	private int iDataType = 0;
	private int iRecv = 0;
	/**
	 * Next write position in buf. It is set to FIRST_RECV_LEN after a header so the payload lands
	 * right behind it, and it returns to 0 when a slice completes.
	 */
	private int iOffset = 0;
	private int iDataLength = 0;
	private int iDataStart = 0;
	private int iWaitToRecv = 0;
	
	private List<short[]>	list = new ArrayList<short[]>();
	
	private volatile boolean threadRunning;
	
	/**
	 * If the URL is malformed, mURL stays null and start() returns without running. User info is
	 * split at the first colon only: "user:pa:ss" gives account "user" and password "pa:ss", and
	 * user info with no colon gives an empty password.
	 */
	public G711ULawDecoder(String url, Handler error_handler){
		try {
			LogUtil.v("Creating AudioStream");
			this.mURL = new URL(url);
		} catch (MalformedURLException e) {
			LogUtil.e("Invalid URL");
			e.printStackTrace();
		}
		
		mErrorHandler = error_handler;
		
		String userinfo = mURL != null ? mURL.getUserInfo() : null;
		if(userinfo != null){
			String[] splits = userinfo.split(":", 2);
			mAccount = splits[0];
			mPassword = splits.length > 1 ? splits[1] : "";
		}
		
		LogUtil.v("UserInfo: " + mAccount);
	}
	
	public void setRunning(boolean bRun){
		threadRunning = bRun;
	}
	
	public boolean isRunning(){
		return threadRunning;
	}
	
	/**
	 * When the URL, connection, input stream or buffer size fails, this returns without starting
	 * the thread, so mErrorHandler gets no message in those cases.
	 */
	public synchronized void start(){
		if (mURL == null) {
			LogUtil.e("Invalid URL");
			return;
		}
		try {
			mConnection = mURL.openConnection();
		} catch (IOException e) {
			LogUtil.e("openConnection Failed");
			e.printStackTrace();
			return;
		}
		
		mConnection.setRequestProperty("Host", mURL.getHost());
		
		//set username & password
		Authenticator.setDefault (new Authenticator() {
		    protected PasswordAuthentication getPasswordAuthentication() {
		        if (mPassword == null || !mURL.getHost().equalsIgnoreCase(getRequestingHost()))
		        	return null;
		        return new PasswordAuthentication(mAccount, mPassword.toCharArray());
		    }
		});
		
		try {
			mDataInputStream = new DataInputStream(new BufferedInputStream(mConnection.getInputStream()));
			LogUtil.v("Input Stream Constructed");
		} catch (IOException e) {
			LogUtil.e("getInputStream Failed");
			e.printStackTrace();
			closeStream();
			return;
		}
		
		if(mAudioTrack != null){
			mAudioTrack.release();
			mAudioTrack = null;
		}
    	int bufSize = AudioTrack.getMinBufferSize(8000, 
    			AudioFormat.CHANNEL_CONFIGURATION_MONO, 
    			AudioFormat.ENCODING_PCM_16BIT);
    	if (bufSize == AudioTrack.ERROR_BAD_VALUE || bufSize == AudioTrack.ERROR) {
    		LogUtil.e("Unable to get minimum buffer size");
			closeStream();
			return;
		}		
    	if (mAudioTrack == null) { 
    		try{
    			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
    					8000, 
    					AudioFormat.CHANNEL_CONFIGURATION_MONO, 
    					AudioFormat.ENCODING_PCM_16BIT, 
    					bufSize, 
    					AudioTrack.MODE_STREAM);	
	    		if (mAudioTrack != null) {	
	    			mAudioTrack.play(); 	
				}
    		}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}	
    	}	
		super.start();
	}
	
	@Override
	public void run() {
		super.run();
		
		while(true){
			
			// The flag is checked only between blocking reads, so setRunning(false) takes effect
			// once the pending read returns.
			if(!threadRunning)
				break;
			
			//a slice whose payload is all read is not read further until it is released
			if(iDataLength > 0 && iWaitToRecv <= 0)
				continue;
			
			if(iFirstRecvLen > 0 && iWaitToRecv <= 0){
				try {
					iRecv = mDataInputStream.read(buf, iOffset, iFirstRecvLen);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				
				if (iRecv < 0) { 
					//HTTP session failed
					if (iOffset == 0) {
						LogUtil.e("HTTP No Input Data");
					}
					else {
						LogUtil.e("HTTP Invalid Data");
					}
					break;
				} 
				
				LogUtil.v(iRecv + "Bytes Read");
				iOffset += iRecv;
				iFirstRecvLen -= iRecv;
			}
			
			if(!threadRunning)
				break;

			//parse the header once it is complete
			if(iFirstRecvLen == 0){
				int dataStart = -1;
				// Bytes 0-3 must be the characters 3297, byte 4 is the audio offset in buf and
				// byte 5 is the slice type. Bytes 12-14 form a little-endian 24-bit size that is
				// halved: 0x40, 0x06, 0x00 gives 1600, so the length is 800.
				if (buf[0] == '3' && buf[1] == '2' && buf[2] == '9' && buf[3] == '7') {
					dataStart = (int) buf[4];	
		
					iDataType = (int) buf[5];	
					
					iDataLength = 0;
					iDataLength += (buf[14] & 0xFF) << (8 * 2);
					iDataLength += (buf[13] & 0xFF) << (8 * 1);
					iDataLength += (buf[12] & 0xFF) << (8 * 0);
					iDataLength = iDataLength >> 1;
					iDataLength &= 0x00FFFFFF;
	
					iOffset 	= FIRST_RECV_LEN;
				    iDataStart 	= dataStart;
					
					//bytes still to read for this slice
					iWaitToRecv = iDataLength + (dataStart - FIRST_RECV_LEN);
					
					iFirstRecvLen = FIRST_RECV_LEN;
					
					// A slice fills buf[0 .. dataStart + iDataLength), so with 2048 bytes
					// iWaitToRecv may be at most 2028. With dataStart 24 and 800 audio bytes, 804
					// bytes are read.
					if (BUF_SIZE < iWaitToRecv + FIRST_RECV_LEN) {
						//over buff range
						LogUtil.e("ERR_DATA_INVALID_AUDIO_SIZE");
						break;
					}
					
					if (iWaitToRecv < 1) {
						//Invalid Data Length
						LogUtil.e("ERR_DATA_INVALID_AUDIO_LENGTH");
						break;
					}	
					
					if (dataStart < 0) {
						//Invalid Data Start
						LogUtil.e("ERR_DATA_INVALID_AUDIO_OFFSET");
						break;
					}
				}
				else {
					//unsupport audio format 
					LogUtil.e("ERR_DATA_UNSUPPORT_AUDIO_FORMAT");
					break;
				}							
			}
			
			if(!threadRunning)
				break;
			
			if(iWaitToRecv > 0){
				int nDataLeftToRead = iWaitToRecv;
				try {
					iRecv = mDataInputStream.read(buf, iOffset, nDataLeftToRead);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				
				if (iRecv < 0) {	
					//HTTP stream closed
					LogUtil.e("HTTP_STREAM_CLOSED");
					break;
				}	
	
				LogUtil.v(iRecv + "Bytes Read");
				
				iOffset += iRecv;
				iWaitToRecv -= iRecv;
				
				//has read all data in this slice
				if (iWaitToRecv == 0) {
					
					//push AUDIO
					if (iDataType == 5) {
						post(buf,iDataStart,iDataLength);						
					}
					
					//reset for the next slice
					iDataLength 		= -1;
					iWaitToRecv 		= -1;			
			   	iOffset 			= 0;
				}
			}
		}
		
		// If the flag is still set here, a read error, end of stream or bad header ended the loop,
		// so it is reported; a stop through setRunning(false) is not reported.
		if(threadRunning)
			if(mErrorHandler != null)
				mErrorHandler.sendEmptyMessage(IPCamHandler.MSG_AUDIOPLAYER_ERROR);
		
		if(mAudioTrack != null){
			mAudioTrack.release();
			mAudioTrack = null;
		}
		
		closeStream();
	}
	
	private void closeStream() {
		if (mDataInputStream != null) {
			try {
				mDataInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mDataInputStream = null;
		}
		if (mConnection instanceof HttpURLConnection) {
			((HttpURLConnection) mConnection).disconnect();
		}
	}
	
	/**
	 * Decodes using the fields iDataStart and iDataLength. Nothing plays until an eleventh frame
	 * is queued; then all eleven are written in arrival order and the list empties, so playback
	 * runs in batches of FRAME_BUFFER + 1.
	 */
	protected void post(byte[] _In, int _Off, int _Len) {
		
		short[] data = MuLawDecoder.decode(_In, iDataStart, iDataLength); 
		
		list.add(data);
		
		if(list.size() > FRAME_BUFFER){
			while(list.size() > 0){
				data = list.get(0);
				list.remove(0);
				LogUtil.v("Get Audio Data " + data.length);
				mAudioTrack.write(data, 0, data.length);
			}
		}
	}
}

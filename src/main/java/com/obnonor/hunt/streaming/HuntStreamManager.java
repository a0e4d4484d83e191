/*
 * Runs one video session to a camera or recorder node, live or playback. start opens an HTTP
 * stream on a worker thread and reads a short handshake. It then sends stream or playback
 * configuration and hands the stream to a parser thread, which fills per-channel circular frame
 * buffers that H264 player threads read. Decoded bitmaps return through onH264VideoImage and
 * onHuntVideoImage and go to every registered listener. A switch counter and an open lock order
 * each open against stop and switchChannel, and configPlayback turns pause, seek and speed changes
 * into request URLs.
 */
package com.obnonor.hunt.streaming;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.common.AudioFrame;
import com.obnonor.common.FormatType;
import com.obnonor.common.VideoFrame;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.obnonor.hunt.streaming.chat.HuntChatManager;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.StreamUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.sixffmpeg.H264GCMCallback;
import com.obnonor.sixffmpeg.H264VideoStreamCallback;
import com.obnonor.sixffmpeg.H264VideoStreamPlayer;
import com.obnonor.sixffmpeg.HuntAudioStreamPlayer;
import com.sysavia.tracercam.LiveView.NodeThumbView;
import com.sysavia.tracercam.Logger;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HuntStreamManager implements H264VideoStreamCallback, HuntStreamParserCallback{
	private static String		 TAG=HuntStreamManager.class.getSimpleName();
	/**
	 * Set both by getInstance and by the constructor, so the most recently constructed manager
	 * becomes the shared one.
	 */
	private static  HuntStreamManager sInstance = null ;
	/**
	 * Channel count used by getInstance; it sizes the video buffer array and, through
	 * OpenVideoDecoder, the player array.
	 */
	private static int m_s32CurrentMaxChannel = 16;	
	/**
	 * Static, so every manager shares it; PlayBackCGiPackage clears it after its last request.
	 */
	private static boolean mCGILock = false ;
	private NodeController mNode ;
	private int mChannel ;
	private boolean isThreadStart = false ;
    private Parameters.StreamStatus mPlaybackStatus ;
    private boolean mAudioOn = false ;
    private boolean mChatOn = false ;
    private boolean mHighQuality = true ;
	private HuntStreamParser mHuntStreamParserThread = null ;
	private HuntAudioStreamPlayer mAudioThread = null ;
	private RecieveFrameMonitor mRecieveFrameMonitor = null;
	/**
	 * One player per video frame buffer. OpenVideoDecoder creates the players and stop discards
	 * them; switchChannel keeps them.
	 */
	private H264VideoStreamPlayer[] mVideoThreadarr = null ;
	/**
	 * Field initializers run before the constructor body, so each buffer is built with 360 slots.
	 */
	private int						MaxFrameSize = 360 ;
	private int m_iTimeZone = 0;
	private int mRate = 0;
	/**
	 * Holds the ten handshake bytes from a non-IP-camera stream. While it is null, configStream
	 * and configPlayback return without building a request.
	 */
	private String mSessionId = null ;
	private String mPlaybackTime ;
	private InputStream mHuntInputStream = null ;
	private InputStream mHuntInputAudioStream = null ;
	private AbstractHttpClient mClient = null ;  
	public  HuntChatManager manager = HuntChatManager.getInstance();
	/**
	 * Indexed by slot within the current page; slot 0 also serves single-channel mode and IP
	 * cameras.
	 */
	private CircularFrameBuffer<VideoFrame> m_arrVideoFrameArray [] = null;
	private CircularFrameBuffer<AudioFrame> m_arrAudioFrame ;
	/**
	 * Passed unchanged to the parser and players; -1 until setGetImageTime is called.
	 */
	private long mGetImageTime = -1;
	H264GCMCallback mGcmCallback=null;
	private boolean mPlayStatus = true ;
	/**
	 * mChannelStart and mChannelNum both -1 means single-channel mode. Any other pair selects
	 * paged mode, where mChannelNum slots start at mChannelStart.
	 */
	private int mChannelStart = -1 ;
	private int mChannelNum = -1;
	private Parameters.DeviceType mDeviceType = null ;
	/**
	 * 0 while an open is pending or after an open was dropped; otherwise the openStream code.
	 */
	private int openStreamResult = 0;
	/**
	 * Incremented by every SwitchChannelStop. An open task compares its snapshot against it to
	 * tell whether it has been overtaken.
	 */
	private volatile int mSwitchCount = 0;
	/**
	 * Held across an entire open task, so two opens never run openStream at the same time.
	 */
	private final Object mOpenLock = new Object();
	
	/**
	 * A concurrent queue lets listeners be added or removed while a frame thread is iterating in
	 * notifyImage.
	 */
	ConcurrentLinkedQueue<HuntVideoStreamCallback> mListeners = new ConcurrentLinkedQueue<HuntVideoStreamCallback>();
	
	public static HuntStreamManager getInstance() {
		// Lazily builds a manager with the 16-channel default.
		if(sInstance == null) sInstance = new HuntStreamManager(m_s32CurrentMaxChannel);
		return sInstance;
	}
	
	public void setGCMCallback(H264GCMCallback Callback){
		mGcmCallback = Callback;
	}

	public void setListener(HuntVideoStreamCallback listener) {
		// Replaces every registered listener with this one.
		mListeners.clear();
		mListeners.add(listener);
	}

	public void addListener(HuntVideoStreamCallback listener) {
		mListeners.add(listener);
	}

	public void removeListener(HuntVideoStreamCallback listener) {
		mListeners.remove(listener);
	}

	/**
	 * Runs on whichever thread delivered the image and calls each listener in registration order.
	 */
	private void notifyImage(int channel, long imageTime, Bitmap bitmap) {
		for(HuntVideoStreamCallback listener : mListeners) {
			listener.onHuntVideoImage(channel, imageTime, bitmap);
		}
	}
	

	/**
	 * Allocates one audio buffer and Channel_Max video buffers, each holding 360 frames. No
	 * decoders or threads are created here.
	 */
	public HuntStreamManager(int Channel_Max) {
		mRecieveFrameMonitor = new RecieveFrameMonitor();
		sInstance = this;
		m_arrAudioFrame = new CircularFrameBuffer<AudioFrame>(MaxFrameSize);
		m_arrVideoFrameArray = new CircularFrameBuffer[Channel_Max];
		for(int index = 0; index < Channel_Max; index++) 	m_arrVideoFrameArray[index] = new CircularFrameBuffer<VideoFrame>(MaxFrameSize);
	}
	public boolean isAudioOn(){
		return mAudioOn ;
	}
	public boolean isChatOn(){
		return mChatOn ;
	}
	/**
	 * Selects single-channel mode by resetting the page fields to -1.
	 */
	public void setNode(NodeController node, int channel) {
		mNode = node;
		mChannel = channel;
		mChannelStart = -1 ;
		mChannelNum = -1 ;
	}
	/**
	 * Selects paged mode; mChannel becomes 0, so openStream builds its stream path for channel 0.
	 */
	public void setNode(NodeController node, int channelStart, int ChannelNum) {
		mNode = node;
		mChannel = 0;
		mChannelStart = channelStart ;
		mChannelNum = ChannelNum ;
	}
	public boolean isHighQuality(){ return mHighQuality ;}
	public void setDeviceType(Parameters.DeviceType type){ mDeviceType = type ;}
	/**
	 * start HuntStreamManager
	 */
	synchronized public void start() {
		
		Log.e(TAG, "***********+++++++++++--------------- start()=>"+isThreadStart);
		// Cleared before the task starts, so a poller never sees the code from a previous open.
		openStreamResult = 0;
		// The monitor loops only while its running flag is true, and that flag is set by
		// recieveFrameMonitorParameters.
		new Thread(mRecieveFrameMonitor).start();
		// The stream is opened off the calling thread, so getOpenStreamResult stays 0 until
		// openStream returns. Decoders are created only before the first start since the last
		// stop; a restart after switchChannel reuses the running players.
		// Opens run one at a time. One that a later switch or stop has overtaken is skipped, or
		// closed again if the switch came while it was opening.
		final int switchCount = mSwitchCount;
		Thread t = new Thread(new Runnable() {
			public void run() {
				synchronized (mOpenLock) {
					if(switchCount != mSwitchCount) return;
					if(!isThreadStart) OpenVideoDecoder(FormatType.Video_Format.H264);
					int result = openStream();
					// Locking the manager orders this result write against stop and switchChannel,
					// which both run under the same monitor.
					synchronized (HuntStreamManager.this) {
						if(switchCount != mSwitchCount) closeConnection();
						else openStreamResult = result;
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Returns 1, -1, -2 or -3 as documented on openStream, or 0 while pending or after an
	 * overtaken open.
	 */
	public int getOpenStreamResult(){
		return openStreamResult ;
	}
	
	/**
	 * The counter is raised before the connection is closed. An open that finishes afterwards
	 * therefore sees the mismatch and closes the connection it made.
	 */
	private void SwitchChannelStop(){
		Log.e(TAG, "***********+++++++++++--------------- SwitchChannelStop()");
		mRecieveFrameMonitor.stopThread();
		mRecieveFrameMonitor = new RecieveFrameMonitor();
		mSwitchCount++;
		closeConnection();
		// Clearing the playback time makes the next openStream send live stream configuration
		// instead of a playback request.
		mPlaybackTime = null ;
	}

	/**
	 * Releases the audio player, parser, streams, HTTP client and session id of one connection.
	 */
	private void closeConnection(){
		if(mAudioThread!=null){
			mAudioThread.stopThread() ;
			mAudioThread=null ;
		}

		// The parser is stopped and detached from this manager before its input streams are closed
		// beneath it.
		if(mHuntStreamParserThread != null)  mHuntStreamParserThread.stopThread();
		if(mHuntStreamParserThread != null) {
			mHuntStreamParserThread.setCallback(null);
			mHuntStreamParserThread = null;
		}

		if(mHuntInputStream != null) {
			try {
				mHuntInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mHuntInputStream = null ;
		}
		if(mHuntInputAudioStream != null ){
			try {
				mHuntInputAudioStream.close() ;
			} catch (IOException e) {
				e.printStackTrace();
			}
			mHuntInputAudioStream = null ;
		}
		// Shutting down the connection manager releases the HTTP connection the streams were read
		// from.
		if(mClient != null ) mClient.getConnectionManager().shutdown();
		mClient = null ;
		mSessionId = null;				
	}

	/**
	 * stop HuntStreamManager
	 */
	@Override
	synchronized public void stop() {
		Log.e(TAG, "***********+++++++++++--------------- stop()");
		// Stopping the players here forces the next start to create new ones through
		// OpenVideoDecoder.
		if(mVideoThreadarr!=null){
			for(int i=0;i<mVideoThreadarr.length;i++){
				if(mVideoThreadarr[i]!=null){
					mVideoThreadarr[i].stopThread() ;
					mVideoThreadarr[i]=null ;
				}
			}			
			mVideoThreadarr=null ;
		}
		SwitchChannelStop();		
		mPlaybackStatus = null ;	
		
		// Lets the next start open decoders and start the new player threads.
		isThreadStart = false ;
	}
	
	/**
	 * Keeps the players alive: it pauses each one, flushes its buffer and resizes it for the new
	 * page, then closes the connection. start must be called again to open the new page.
	 */
	synchronized public void switchChannel(int Startchannel, int Channelnum){
		Log.e(TAG, "switchChannel mCurrentPage= "+Startchannel+",mIPCamView.length="+ Channelnum);
		mChannelStart = Startchannel ;
		mChannelNum = Channelnum ;
		if(mVideoThreadarr!=null && m_arrVideoFrameArray!=null){
			for(int i=0;i<mVideoThreadarr.length; i++){
				setVideoStreamPlayerTreadSleep(i, true) ;
				m_arrVideoFrameArray[i].bufferFlush();
				mVideoThreadarr[i].switchPageInit(mChannelNum);
			}
		}
		SwitchChannelStop();
	}

	public void setStreamParserFrameCount(int frameCount) {
		if(mHuntStreamParserThread != null) mHuntStreamParserThread.setFrameCount(frameCount);
	}

	public int getStreamParserFrameCount() {
		if(mHuntStreamParserThread != null) return mHuntStreamParserThread.getFrameCount();
		return 0;
	}
	

	/**
	 * @return 1:opened, -1:close, -2:full, -3:cannot open
	 */
	private int openStream() {
		// Returns -3 while any part of the previous connection is still held; closeConnection
		// releases them all.
		if(mHuntStreamParserThread!=null || mHuntInputStream!=null || mSessionId!=null||mClient != null) return -3;
		String streamPath = null ;
		String audioStreamPath = null;
		
		// A video server gets video and audio APIs, an IP camera gets camera video and audio APIs,
		// and any other node gets only a video path.
		if (mNode.getState().isVideoServer){
			streamPath = mNode.getSite().getVideoServer_StreamApi(mChannel) ;
			audioStreamPath = mNode.getSite().getVideoServer_AudioStreamApi(mChannel) ;
		}
		else if (mNode.getSite().isIpcam()){
			streamPath = mNode.getSite().getCameraVideoStreamApi(mChannel);
			audioStreamPath = mNode.getSite().getCameraAudioStreamApi() ;			
		}
		else {
			android.util.Log.e("closeSocket","mChannel="+mChannel) ;
			streamPath = mNode.getSite().getCameraVideoStreamApi(mChannel) ;
		}
		// Only the first mChannelNum buffers are flushed, so in single-channel mode, where the
		// count is -1, nothing is flushed.
		for(int i = 0; i < mChannelNum; i++) m_arrVideoFrameArray[i].bufferFlush();	
		try {
			mClient = new DefaultHttpClient() ;  			
			Log.e("testtest","**********url="+streamPath) ;
			Log.e("testtest","openStream...ChannelStart="+mChannelStart + ",ChannelNum "+mChannelNum+",mChannel="+mChannel + " ,m_arrVideoFrameArray="+m_arrVideoFrameArray + ",mPlaybackTime="+mPlaybackTime);
			mHuntInputStream = UrlUtil.getInputStream(mClient, streamPath);
			if(mNode.getSite().isIpcam()) {
				// An IP camera answers with an 18-byte header, and a "Streaming 1: Close" prefix
				// makes the open return -1. The early returns leave the client and stream set, so
				// later opens return -3 until closeConnection runs.
				byte[] szDeviceIDBuffer = new byte[18];
				StreamUtil.readStream(mHuntInputStream, szDeviceIDBuffer, szDeviceIDBuffer.length);
				String responseString = new String(szDeviceIDBuffer, "windows-1251");
				if (responseString.startsWith("Streaming 1: Close")){					
					return -1 ;
				}
			} else {
				// Any other device answers with 10 bytes: "FULL" gives -2, and anything else is
				// kept as the session id.
				byte[] data = new byte[10];							
				StreamUtil.readStream(mHuntInputStream, data, data.length);
				String responseString = new String(data, "windows-1251");
				if(responseString.startsWith("FULL")){
					LogUtil.e("Connection Full");
					return -2 ;
				}
				else mSessionId = responseString;

				if (mPlaybackTime!=null){
					// The Config request also sends stream configuration through configStream, and
					// PlaybackCgiTask then issues the playback URL on its own thread.
					Thread CGIfastForward = new PlaybackCgiTask(configPlayback(Parameters.PlaybackStatus.Config,null)) ;
					CGIfastForward.start() ;
				}else {
					// Without a playback time, the live configuration matches the mode chosen by
					// setNode.
					if( mChannelStart == -1 &&  mChannelNum == -1) configStream();
					else configStream(mChannelStart, mChannelNum);
				}
			}
			
			// An IP camera has a separate audio stream, and its parser fills buffer 0 and the
			// audio buffer.
			if(mNode.getSite().isIpcam()){
				mHuntInputAudioStream = UrlUtil.getInputStream(audioStreamPath);
				mHuntStreamParserThread = new HuntStreamParser(
						mHuntInputStream, mHuntInputAudioStream, mNode.getSite().isIpcam(), m_arrVideoFrameArray[0], m_arrAudioFrame) ;
			}else{
				// In single-channel mode the parser fills buffer 0; in paged mode it gets every
				// buffer plus the page range.
				if( mChannelStart == -1 &&  mChannelNum == -1)
					mHuntStreamParserThread = new HuntStreamParser(
						mHuntInputStream, mNode.getSite().isIpcam(), m_arrVideoFrameArray[0], mPlaybackStatus, mGetImageTime, m_arrAudioFrame);				
				else 
					mHuntStreamParserThread = new HuntStreamParser(
						mHuntInputStream, mNode.getSite().isIpcam(), 
						m_arrVideoFrameArray, 
						mPlaybackStatus, mGetImageTime, 
						mChannelStart, 
						mChannelNum, 
						m_arrAudioFrame);
			}				
			
			mHuntStreamParserThread.setCallback(this);
			mHuntStreamParserThread.setChannel(mChannel);
			mHuntStreamParserThread.setName("Parser Thread");
			mHuntStreamParserThread.start();	
			
			// Reapplies the stored audio and chat settings to the new parser and session id.
			active_two_way_audio(mAudioOn,mChatOn);						
			
			// Only a stream status of Playback configures the players for playback; null and Live
			// both give live.
			if(mPlaybackStatus == Parameters.StreamStatus.Playback)setVideoStreamPlayerInital(mGetImageTime,true);
			else setVideoStreamPlayerInital(mGetImageTime,false);
						
			return 1;	
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -3;
		
	}
	
	private void active_two_way_audio(boolean audio, boolean chat){
		setAudio(audio);
		setChat(chat);
	}

	/**
	 * The flag is stored even without a parser, so the next openStream applies it.
	 */
	public void setAudio(boolean on) {
		mAudioOn = on;
		if(mHuntStreamParserThread != null) {
			mHuntStreamParserThread.setAudioOn(mAudioOn);
		}
	}			
	/**
	 * manager.start receives mChatOn before it is updated to the new value.
	 */
	public void setChat(boolean on){
		if(on && manager!=null){
			manager.setNode(mNode, mChannel, mSessionId);			
			manager.start(mChatOn) ;
		}else{
			manager.stop();
		}
		mChatOn = on;
	}
	
	public void setResoluation(){
		LogUtil.e("setupResoluation !!!");
		if(mHuntStreamParserThread!=null){
			LogUtil.e("mHuntStreamParserThread!=null");
			// High quality is sent to the parser as 1 and low quality as 0.
			int quality = mHighQuality ? 1 : 0 ;
			mHuntStreamParserThread.setResoluation(quality) ;
		}
	}
	public boolean toggleHighQuality() {
		mHighQuality = !mHighQuality;
		setHighQuality(mHighQuality);
		return mHighQuality;
	}
	public void setHighQuality(boolean on) {
		mHighQuality = on;
	}
	public void setGetImageTime(long GetImageTime){
	  	mGetImageTime = GetImageTime;
	}
	/**
	 * Overwrites mHighQuality with the site's resolution for this channel. The request runs on a
	 * new thread and its result is only logged.
	 */
	private void configStream() {		
		if (mSessionId == null || mNode.getSite().isIpcam()) return;
		int VideoNum = mNode.getState().getVideoNumber();
		mHighQuality = mNode.getSite().getNVRchResoluation(mChannel) ;	
		String api = mNode.getSite().getStreamConfigApi(mSessionId, mChannel,true, mHighQuality, VideoNum);
		if (null != api) {
			new Thread(new Runnable() {
				public void run() {
					String string = UrlUtil.getString(api);
					if(string!=null)LogUtil.e("ConfigString API: "+api+ " Result: "+string);
					else LogUtil.e("ConfigString API: "+api+ " Result: null");
				}
			}).start();
		}
	}	
	
	private void configStream(int Channel, int Channelnum) {
		// Also skipped when the session id begins with a NUL character. That path sleeps 500 ms on
		// the calling thread, which is the open task when called from openStream.
		if (mSessionId == null || mNode.getSite().isIpcam() || mSessionId.charAt(0) == '\0'){
			try {
				Thread.sleep(500) ;
			} catch (InterruptedException e) {	
				e.printStackTrace();
			}
			LogUtil.e("IPCam not yet");
			return;
		}
		int maxChannel       = mNode.getState().getVideoNumber();  
		// Paged mode always requests low quality.
		mHighQuality = false ; 	//for nvr
		int ChannelNum = Channelnum ; 
		// clamp the page so it does not run past the last channel
		if( (Channel + ChannelNum) > maxChannel )ChannelNum = maxChannel-Channel ;
		// With 16 channels, Channel 12 and Channelnum 9, the clamp gives ChannelNum 16-12 = 4, so
		// the request covers channels 12 to 15.
		String api = mNode.getSite().getStreamConfigApi(mSessionId, this.mChannel, false, mHighQuality, Channel , ChannelNum, maxChannel);			
		if (null != api) {
			new Thread(new Runnable() {
				public void run() {
					String string = UrlUtil.getString(api);					
					if(string!=null)LogUtil.e("ConfigString API: "+api+ " Result: "+string);
					else LogUtil.e("ConfigString API: "+api+ " Result: null");
				}
			}).start();
		}
	}
	

	/**
	 * Resets speed to 0, stores the seek time and clears the parser's playback state. It returns
	 * the Resume URL without sending it.
	 */
	public String setPlayback(String time){		
		mRate = 0 ;
		mPlaybackTime = time ;
		if(mHuntStreamParserThread!=null)mHuntStreamParserThread.resetPbStatus();
		return configPlayback(Parameters.PlaybackStatus.Resume, null) ;
	}
	
	/**
	 * Same as setPlayback, but keeps the current speed and the parser state.
	 */
	public String setTimePlayCGI(String time)
	{
		mPlaybackTime = time ;
		return configPlayback(Parameters.PlaybackStatus.Resume, null) ;
	}
	
	public void setPlaybackStatus(boolean playback){
		if(playback) mPlaybackStatus = Parameters.StreamStatus.Playback ;
		else mPlaybackStatus = Parameters.StreamStatus.Live ;		
	}
	public Parameters.StreamStatus getPlaybackStatus(){
		return mPlaybackStatus ;	
	}
	
	/**
	 * configRate keeps this value between -3 and 3; 0 means normal speed.
	 */
	public int getPlaybackSpeed(){
		return mRate ;
	}
	
	/**
	 * The parser may not exist yet, so a helper thread polls every 100 ms. Once a parser exists it
	 * applies whatever mPlayStatus holds at that moment.
	 */
	public void setPlayStatus(boolean playing){		
		mPlayStatus = playing ;
		Thread t = new Thread(new Runnable() {
			public void run() {
				while(mHuntStreamParserThread==null){
					try {Thread.sleep(100);} catch (Exception e) {e.printStackTrace();}					
				}
				mHuntStreamParserThread.setPlayStatus(mPlayStatus);
			}
		});
		t.start();
		// Pausing at a non-normal speed drops the frames queued in buffer 0.
		if(!mPlayStatus && mRate !=0){
			m_arrVideoFrameArray[0].bufferFlush() ;
		}
	}
	
	/**
	 * Applies the current speed to player 0 and empties its buffer; the players must already
	 * exist.
	 */
	public void flushBuffer(){
		mVideoThreadarr[0].setSpeed(mRate);
		m_arrVideoFrameArray[0].bufferFlush();
	}
	
	public void setCGILoadingLock(boolean lock)
	{
		mCGILock = lock;
	}
	
	public boolean getCGILoadingLock()
	{
		return mCGILock;
	}
	@Override
	synchronized public String configPlayback(Parameters.PlaybackStatus status, TextView speed){
		
		if (mSessionId == null || mNode.getSite().isIpcam())return null ;
		String api = null;		
		int VideoNum = mNode.getState().getVideoNumber();

		switch (status) {
		case Config:
			configStream();
            api = mNode.getSite().getPlaybackConfigApi(mSessionId, mChannel, true, mPlaybackTime, VideoNum);
            break ;
		case Resume:
			api = mNode.getSite().getPlaybackConfigApi(mSessionId, mChannel, true, mPlaybackTime, VideoNum);
            break ;
		case Pause:
			api = mNode.getSite().getPlayback_Pause_ConfigApi(mSessionId, mChannel, true);
			break;
		case Play:
			api = mNode.getSite().getPlayback_Rate_ConfigApi(mSessionId, mChannel, true, mRate, speed,VideoNum, mDeviceType);
			break ;			
		case Stop:
			api = mNode.getSite().getPlayback_Stop_ConfigApi(mSessionId, mChannel, true);
			break ;
		case Forward:
		case Reverse:
			api = mNode.getSite().getPlayback_Rate_ConfigApi(mSessionId, mChannel, true, mRate, speed, VideoNum, mDeviceType);
            break ;
        default:  
            break ;
		}
		return api ;
	}	
	
	
     /**
      * Moves speed one step within -3..3 and tells player 0 at once. Example: mRate 2 going
      * forward becomes 3 and returns the Forward URL, while a further step shows "Limited". A step
      * that lands on 0, or any step while paused, returns null.
      */
     public String configRate(final Context ctx, TextView textView, boolean forward){
		Log.e("configRate", "forward="+forward+",mRate="+mRate+",mPlayStatus="+mPlayStatus) ;
		if(forward && mRate<3){
			mRate = mRate + 1 ;
			mVideoThreadarr[0].setSpeed(mRate);
			if(mPlayStatus && mRate !=0){
				return configPlayback(Parameters.PlaybackStatus.Forward, textView); 
			}else return null ;
		}
		else if(!forward && mRate>-3){
			mRate = mRate - 1 ; 
			mVideoThreadarr[0].setSpeed(mRate);
			if(mPlayStatus && mRate !=0){
				return configPlayback(Parameters.PlaybackStatus.Reverse, textView); 
			}else return null ;
		}
		else {
			Toast.makeText(ctx, "Limited", Toast.LENGTH_SHORT).show() ;
			return null ;
		}	
	}	

	 /**
	  * Sends one playback request on its own thread and keeps the response in result.
	  */
	 public static class PlaybackCgiTask extends Thread {
    	 String playback_url ;
    	 String result ;
    	 public PlaybackCgiTask(String CGIUrl){
    		playback_url = CGIUrl ; 
    	 }
    	 public void run(){
    			if(playback_url!=null){
					result = UrlUtil.getString(playback_url);
                    Logger.e("PlayBackCGI "+playback_url+" ----> Result="+result);
    			}    			
        	super.run() ;
    	 }
 	   }
	
	
   /**
    * Sends the URLs in list order, so result.get(i) holds the response to CGIUrl.get(i). It then
    * clears the shared loading lock.
    */
   public static class PlayBackCGiPackage extends Thread{
   	
   	ArrayList<String> CGIUrl ;
   	ArrayList<String> result = new ArrayList<String>() ;
   	HuntStreamManager mManager ;
   	public PlayBackCGiPackage(ArrayList<String> CGIUrl, HuntStreamManager manager ){
   		this.CGIUrl = CGIUrl ; 
   		mManager = manager ;
   	}    	 
   	public void run(){
   			Logger.e("PlayBackCGI -----------------PackageCGI-----------------") ;
			for(int i=0;i<CGIUrl.size();i++){
				result.add(UrlUtil.getString(CGIUrl.get(i)));
				Logger.e("PlayBackCGI "+CGIUrl.get(i)+" ----> Result="+result.get(i));
			}
			Logger.e("PlayBackCGI --------------------------------------------") ;
		  mManager.setCGILoadingLock(false);
    	  
       	super.run() ;
   	 }
   }   
	
	@Override
	public void onH264VideoImage(int channel, long imageTime, Bitmap bitmap) {
		notifyImage(channel, imageTime, bitmap);
	}	
	
	@Override
	public void onHuntVideoImage(int channel, long imageTime, Bitmap bitmap) {
		// IP cameras are reported under the channel they were opened with
		if(mNode.getSite().isIpcam()){
			notifyImage(mChannel, imageTime, bitmap);
		}else{
			notifyImage(channel, imageTime, bitmap);
		}	
	}
	
	@Override
	public void setTimeZone(int TimeZone){
		m_iTimeZone = TimeZone;
	}	
	
	
	/**
	 * Ignored before decoders exist or for an id past the last player.
	 */
	public void setVideoStreamPlayerTreadSleep(int play_id, boolean sleep)
	{					 						
		if (m_arrVideoFrameArray == null || mVideoThreadarr == null)return ;	
		if(play_id >= mVideoThreadarr.length)return;
		mVideoThreadarr[play_id].setThreadSleep(sleep);
	}
	/**
	 * In single-channel mode, player 0 takes mChannel as its id and is started only on the first
	 * call. In paged mode, player i shows channel mChannelStart+i. Example: start 4 and count 4 on
	 * 16 players wakes players 0..3 for channels 4..7 and puts players 4..15 to sleep.
	 */
	public void setVideoStreamPlayerInital(long GetImageTime, boolean bPlayBack)
	{
		if(mVideoThreadarr == null || m_arrVideoFrameArray == null) return ;
		if( mChannelStart == -1 &&  mChannelNum == -1){
			mVideoThreadarr[0].id 		 		= mChannel ;
			mVideoThreadarr[0].setGetImageTime(GetImageTime);
			mVideoThreadarr[0].setPlayback(bPlayBack);
			mVideoThreadarr[0].setChannelStart(mChannelStart);
			mVideoThreadarr[0].switchPageInit(mChannelNum);
			if(!isThreadStart)mVideoThreadarr[0].start();				
			setVideoStreamPlayerTreadSleep(0,false) ;
		} else{
			// Replaces the id OpenVideoDecoder gave player 0; other players keep their index ids.
			mVideoThreadarr[0].id 		 		= 0 ;
			for(int i=0; i<mVideoThreadarr.length; i++){
				mVideoThreadarr[i].setGetImageTime(GetImageTime);
				mVideoThreadarr[i].setPlayback(bPlayBack);
				mVideoThreadarr[i].setChannelStart(mChannelStart+i);
				mVideoThreadarr[i].switchPageInit(mChannelNum);
				// A Thread can only be started once, so only players not yet started are started;
				// later calls just reconfigure them and change their sleep state.
				if(mVideoThreadarr[i].getState() == Thread.State.NEW)mVideoThreadarr[i].start();	
				Log.d(TAG, "nvr stat ="+mVideoThreadarr[i].getState()) ;
				if(i<mChannelNum){
				setVideoStreamPlayerTreadSleep(i,false) ;
				}else{
					setVideoStreamPlayerTreadSleep(i,true) ;	
				}
			}
		}						
		// Marks the players as started, so later starts reuse them until stop.
		isThreadStart = true ;		
	}
	
	@Override
	public void OpenVideoDecoder(FormatType.Video_Format format) {
		if(mVideoThreadarr != null || m_arrVideoFrameArray == null) return;
		mVideoThreadarr = new H264VideoStreamPlayer[m_arrVideoFrameArray.length];
		Log.d(TAG, "mVideoThreadarr="+mVideoThreadarr.length) ;
		for( int i = 0; i < m_arrVideoFrameArray.length; i++){			
			if(format == FormatType.Video_Format.H264) {
				Log.d(TAG, "Video decoder with H264 mChannel="+mChannel+",i="+i) ;
				mVideoThreadarr[i] = new H264VideoStreamPlayer(m_arrVideoFrameArray[i],this, mGcmCallback , 3);
				mVideoThreadarr[i].id = i ;
				mVideoThreadarr[i].setName("Video Thread CH" + new DecimalFormat("00").format(i));
			}
		}
	}

	@Override
	public void OpenVideoDecoder(FormatType.Video_Format format, long GetImageTime, boolean bPlayBack) {	
	}
	@Override
	public void OpenAudioDecoder(FormatType.Audio_Format format, int SampleRate) {
		if((mAudioThread==null) && (mNode.getSite().isIpcam() || ((mChannelStart == -1) &&  (mChannelNum == -1)))){
			mAudioThread = new HuntAudioStreamPlayer(m_arrAudioFrame, format, SampleRate) ;
			mAudioThread.setName("Audio Thread");
			mAudioThread.start() ;
		} 
	}

	public void setActivity(Activity atv){
	}
	@Override
	public void SetVideoType(int channel, int Recording_type) {
		
		if(mVideoThreadarr[channel] != null)
		{
			mVideoThreadarr[channel].setVideoType(Recording_type);
		}
		
	}
	
	@Override
	public int GetChannelNumber() {
		
		return mChannelNum;
	}
	
	/**
	 * Hands the arrays to the current monitor and marks it running. A monitor replaced by a switch
	 * needs this call again.
	 */
	public void recieveFrameMonitorParameters(int[] channelCounter, int[] preChannelCounter,
											  int[] dataNoChangeCounter, NodeThumbView[] views){
		mRecieveFrameMonitor.setParameters(channelCounter, preChannelCounter, dataNoChangeCounter, views);
	}
	
	/**
	 * Every 3 s it compares each channel's frame counter with the previous reading. After six
	 * unchanged checks in a row, about 18 s, the thumbnail gets a blue image and the count
	 * restarts, so a stalled channel is repainted every 18 s. All four arrays are indexed up to
	 * channelCounter.length.
	 */
	public class RecieveFrameMonitor implements Runnable{
		int[]channelCounter, preChannelCounter, dataNoChangeCounter;
		NodeThumbView[] updateImageToBlue;
		volatile boolean isThreadRunning = false ;
		public void setParameters(int[]channelCounterinput, int[] preChannelCounterinput,
								  int[] dataNoChangeCounterinput, NodeThumbView[] updateImageToBlueinput){
			isThreadRunning = true ;
			channelCounter = channelCounterinput ;
			preChannelCounter = preChannelCounterinput ;
			dataNoChangeCounter = dataNoChangeCounterinput ;
			updateImageToBlue = updateImageToBlueinput ;						
		}

		public void stopThread(){
			isThreadRunning = false ;
		}
		
		public void run(){
  		  // One blue bitmap is shared by every stalled thumbnail.
  		  Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
		  bm.eraseColor(Color.BLUE);
		  
		  while(isThreadRunning){
			  for(int i=0; i < channelCounter.length; i++){
				  if(channelCounter[i] == preChannelCounter[i] ){
					  dataNoChangeCounter[i]++ ;
				  }
				  else dataNoChangeCounter[i] = 0 ;
				  if(dataNoChangeCounter[i] >5){
					  updateImageToBlue[i].update(bm);
					  dataNoChangeCounter[i]=0 ;
				  }
				  preChannelCounter[i] = channelCounter[i];
			  }			  
				try {
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
					// An interrupted sleep ends the monitor loop.
					break ;
				}		
		  }
		}
	}
	
	@Override
	public void CallStreamReconnect() {
		
	}

	
}

/*
 * Runs a thread that takes VideoFrames from mBuffer, decodes them through H264RawStreamDecoder and
 * hands the bitmaps to H264VideoStreamCallback. With mGetImageTime at -1, frames are shown live
 * or, in playback, paced by their timestamps against elapsed wall-clock time scaled by mSpeed. Any
 * other mGetImageTime makes the loop look for the first decodable frame at or after that time,
 * pass it to gcm_callback and ask the callback to stop. stopThread ends the loop, after which the
 * buffer is flushed, the decoder channels are closed and getThreadFinished returns true.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

import com.obnonor.common.VideoFrame;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.obnonor.lib.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is to decode and play h.264 video
 */
public class H264VideoStreamPlayer extends Thread {

	public CircularFrameBuffer<VideoFrame> mBuffer = null;
	private H264VideoStreamCallback mCallback=null;
	private H264GCMCallback gcm_callback=null;

	private H264RawStreamDecoder mDecoder = null;
	private volatile boolean mThreadRunning = true;
	
	/**
	 * True before run starts and after it ends; false only while run is in progress.
	 */
	private volatile boolean isThreadFinished=true;
	
	private long mGetImageTime=-1;
	private Bitmap Push_Image=null;
	private boolean mIsPlayback=false; 
	/**
	 * Used as a power of two in playback pacing: 0 plays at recorded speed and each step doubles
	 * it.
	 */
	private volatile int mSpeed = 0;

	public int m_ucVideoType = 0;
	public int id;
	/**
	 * True means playback must resync on the next key frame; in snapshot mode it means the
	 * 10-second timer has not started yet.
	 */
	volatile boolean IsFirstDraw=true;
	
	private int mChannelstrat=-1;

	/**
	 * While true, frames are still taken from the buffer and dropped, but none is decoded.
	 */
	private volatile boolean mIsThreadSleep = true;

	private int ms32ChannelNumber = 16;

	public H264VideoStreamPlayer(CircularFrameBuffer<VideoFrame> buffer, H264VideoStreamCallback cb, H264GCMCallback gcms, int ucVideoType) {
		mBuffer = buffer;
		mCallback=cb;
		gcm_callback=gcms;
		m_ucVideoType = ucVideoType;
		this.mIsPlayback=false;
	}
	
	public void setGetImageTime(long time){
		mGetImageTime=time;
	}
	
	public void setPlayback(boolean flag){
		this.mIsPlayback=flag;
	}
	

	public void setChannelStart(int channel){
		mChannelstrat=channel;
	}

	public void setThreadSleep(boolean en){
		this.mIsThreadSleep = en;
	}

	public void setVideoType(int type){
		this.m_ucVideoType = type;
	}

	public void switchPageInit(int channelNumber){
		LogUtil.e("id=" + id +", channelNumber=" + channelNumber );
		ms32ChannelNumber = channelNumber;

		if(mDecoder != null)
			mDecoder.switchPageInit();
	}

	public void stopThread(){
		mThreadRunning=false;

	}


	/**
	 * Forces a resync so pacing restarts from the new speed; the sign is dropped, so -2 paces like
	 * 2.
	 */
	public void setSpeed(int speed){
		IsFirstDraw=true;
		LogUtil.e("Reset TimeStamp");
		this.mSpeed = Math.abs(speed);
	}


	@Override
	public void run() {
		isThreadFinished=false;

		// The decoder channel is the start channel modulo 16, else 0; construction blocks until
		// the native open succeeds. A page switch may change mChannelstrat before the end, so the
		// opened channel is kept for closing.
		int openChannel = mChannelstrat!=-1 ? mChannelstrat%16 : 0;
		if(mChannelstrat!=-1){
			mDecoder = new H264RawStreamDecoder(m_ucVideoType,mChannelstrat%16);
		}else{
			mDecoder = new H264RawStreamDecoder(m_ucVideoType,0);
		}

		// Wall-clock time and frame timestamp captured at the resync key frame; playback pacing
		// measures from both.
		long StartTime=0;
		long FirstTimeStamp=0;
		// Reset only on resync, so playback decode failures add up across frames; the fifth forces
		// a resync.
		int fail_cunter = 0;

		while (mThreadRunning) {


            if(!mThreadRunning) {
                LogUtil.e("Thread break id="+id);
                break;
            }



			VideoFrame frame = null;
			frame = mBuffer.peek();
			Bitmap image = null;
			// The peeked frame is removed whether or not it gets decoded, so each pass consumes
			// one frame.
			mBuffer.dropOldest();
			try {

				if(frame != null && mIsThreadSleep == false){
					if(mGetImageTime==-1){

						if(IsFirstDraw && mIsPlayback){
							// Skip ahead to the next key frame
							while(mThreadRunning && ( frame == null || !frame.keyFrame) && mIsPlayback){
								frame = mBuffer.peek();
								mBuffer.dropOldest();

								if(frame == null || mIsThreadSleep){
									Thread.sleep(100);
								}

							}
							// The scan can also end on a non-key frame when playback is switched
							// off or the thread stops; IsFirstDraw then stays true.
							if(frame != null && frame.keyFrame) {
								StartTime = System.currentTimeMillis();
								FirstTimeStamp = frame.timeStamp;
								IsFirstDraw=false;
								fail_cunter = 0;
							}
						}

						if(mIsPlayback && !IsFirstDraw) {

							//
							// 播放的時候 太快阻斷的作法 v
							//
							while (mThreadRunning) {
								if(mIsThreadSleep)
									break;
								long sTimeMillis= System.currentTimeMillis();
								long diff=sTimeMillis-StartTime;

								// A frame is decoded only once its distance from the first
								// timestamp is at most 1000 ms plus elapsed time times 2^mSpeed;
								// e.g. speed 1 after 2000 ms allows 5000 ms, so a frame at 6000 ms
								// waits.
								if( Math.abs(frame.timeStamp - FirstTimeStamp) <= (1000+diff*Math.pow(2, mSpeed))) {

									if(mChannelstrat!=-1){
										image = mDecoder.decodeImage(frame.videoBuffer,
												 frame.dataLength,id,m_ucVideoType);
									}else{
										image = mDecoder.decodeImage(frame.videoBuffer,
												 frame.dataLength,0,m_ucVideoType);

									}

									if (image != null){
										if (mCallback != null && mThreadRunning) {
											mCallback.onH264VideoImage(id,frame.timeStamp, image);
										}
										break;
									}else{
										// The same frame is retried after 10 ms; once IsFirstDraw
										// is set, the loop exits to resync.
										Thread.sleep(10);
										fail_cunter++;
                                        if(fail_cunter>4)
                                            IsFirstDraw = true;
                                        if(IsFirstDraw)
                                            break;
										continue;
									}

								}else{
                                    Thread.sleep(100);

                                    // A frame more than 10 s from the first timestamp in either
                                    // direction forces a resync instead of a long wait.
                                    if(Math.abs(frame.timeStamp-FirstTimeStamp)>10000){
                                        IsFirstDraw = true;
                                    }

                                    if(IsFirstDraw)
                                        break;
									continue;
								}
							}
						//
						// 播放的時候 太快阻斷的作法 ^
						//
						}else if(!mIsPlayback) {
							if(frame.keyFrame)
								mBuffer.setIframeCount(false);

							// Uses the start channel modulo ms32ChannelNumber; e.g. start channel
							// 18 with 16 channels decodes on channel 2.
							if(mChannelstrat!=-1){
								image = mDecoder.decodeImage(frame.videoBuffer,
										frame.dataLength,mChannelstrat%ms32ChannelNumber,m_ucVideoType);
							}else{
								image = mDecoder.decodeImage(frame.videoBuffer,
										frame.dataLength,0,m_ucVideoType);
							}

							if (image == null) {
								LogUtil.e("image null time stamp: "+ new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS").format(new Date(frame.timeStamp)));

							}else{
								if (mCallback != null && mThreadRunning) {
									if(mChannelstrat!=-1) {
										mCallback.onHuntVideoImage(mChannelstrat, frame.timeStamp, image);

										SimpleDateFormat sdf22 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
										String dateString22 = sdf22.format(new Date(frame.timeStamp));
									}else {
										mCallback.onH264VideoImage(id, frame.timeStamp, image);
									}
								}
								// Allows at most one delivered frame per 20 ms, so live display
								// stays below 50 frames per second.
								Thread.sleep(20);
							}
						}

					}else{

						if(IsFirstDraw){
							StartTime = System.currentTimeMillis();
							IsFirstDraw=false;
						}

						//
						// 10秒內如果還找不到照片 則跳錯誤訊息並停止
						//
						if(System.currentTimeMillis()-StartTime>10000){
							LogUtil.e("Spend too much time (10sec)!!!");
							// Past the limit, stop is requested again on every later frame while
							// decoding continues, until the thread is stopped.
							if(mCallback !=null){
								mCallback.stop();
							}
						}

						Push_Image=mDecoder.decodeImage(frame.videoBuffer,
									frame.dataLength,0,m_ucVideoType);

						//
						// 找到符合的照片 + 符合精度 結束thread
						//
						LogUtil.e("target time : "+ mGetImageTime+"now frame time :"+frame.timeStamp);
						// A frame at the target time that fails to decode is skipped and the next
						// one is tried.
						if (frame.timeStamp>=mGetImageTime && Push_Image!=null) {
							if (mThreadRunning) {
								gcm_callback.SetBitMap(Push_Image);
								LogUtil.e("mCallback.stop()");
								if(mCallback !=null){
									mCallback.stop();
								}
							}
							Thread.sleep(1);
						}
					}
				}else{
					Thread.sleep(100);
				}
			}catch (Exception e) {
				LogUtil.e("Exception=" + e.getMessage());
				e.printStackTrace();
				break;
			}
		}
		mBuffer.bufferFlush();

		if(mChannelstrat!=-1){
			// Closes channel id % 16 and, if it differs, the channel opened at start; e.g. start
			// 18 with id 5 opens 2, then closes 5 and 2.
			mDecoder.close(id%16);
			if(openChannel != id%16)
				mDecoder.close(openChannel);
		}else{
			mDecoder.close(0);
		}
		LogUtil.e("run.... ch="+mChannelstrat+"id="+id+"............................end");
		isThreadFinished=true;
		// No Runnable was passed to the Thread constructor, so this call does nothing.
		super.run();
	}
	
	public boolean getThreadFinished(){
		return isThreadFinished;
		}

	public boolean getThreadrunning() {
		return mThreadRunning;
	}

}

/*
 * Decodes H.264 or H.265 frames taken from a shared CircularFrameBuffer on its own thread, using
 * an Android MediaCodec software decoder. The run loop waits for a key frame and cuts the
 * parameter sets out of it to configure a fresh codec. It then feeds each later frame to the codec
 * and drains at most one output buffer per input. Output is rendered to the Surface from
 * setSurface or, when no surface is set, converted from I420 to a Bitmap and handed to the
 * callback. Other threads steer the loop through volatile flags (sleep, stop, snapshot request),
 * and setFrameSize must come before a session starts.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.obnonor.common.VideoFrame;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.obnonor.ffmpeg.FfmpegChangeDataFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class MediaCodecVideoStreamPlayer  extends Thread {		
	private final String TAG = "MediaCodecVideo";
	public CircularFrameBuffer<VideoFrame> mBuffer;	
	private H264RawStreamDecoder mDecoder = null;
	private H264VideoStreamCallback mCallback = null;
	/**
	 * Keeps the outer loop of run() alive, but the inner decode loops test only
	 * Thread.interrupted(), so a running session ends only through interrupt() or an exception
	 * before this flag is looked at again.
	 */
	private volatile boolean mThreadRunning = false;
	private boolean isThreadFinished = true;
	/**
	 * Starts true, so a freshly started thread idles in 100 ms steps until setThreadSleep(false);
	 * run() sets it back to true when it exits.
	 */
	private volatile boolean mIsThreadSleep = true; 
	public int id;
	
	boolean IsFirstDraw = true;
	private Surface mSurface = null;
	private int ms32Width;
	private int ms32Height;
	/**
	 * Snapshot handshake: getImage raises isSavePhoto and clears saveImage, then the decode thread
	 * lowers the flag and fills saveImage from the next rendered output buffer.
	 */
	private volatile boolean isSavePhoto = false;
	private volatile Bitmap saveImage = null;
	/**
	 * Read at each key frame: 3 builds an H.264 decoder, 4 an HEVC one, and any other value ends
	 * the session at once without a decoder.
	 */
	public  int m_ucVideoType;	
	/**
	 * Only the surface path updates this, with the timestamp of the frame most recently queued
	 * when an output buffer was rendered.
	 */
	private long 	mDecodeFrameTime=0;
	private FfmpegChangeDataFormat changeFormatDecoder;
	
	
	public void setSurface(Surface surface) {
		mSurface = surface;
	}

	public void setThreadSleep(boolean bSleep) {
		mIsThreadSleep = bSleep;
	}
	
	public void setVideoType(int VideoType) {
		m_ucVideoType = VideoType;
	}
	
	public void stopThread() {
		mThreadRunning = false;
	}
	
	/**
	 * Width and height are read when the codec format is built and on every I420 conversion; until
	 * this is called both are 0.
	 */
	public void setFrameSize(int width, int height) {
		ms32Width  = width;
		ms32Height = height;
		Log.d(TAG, "setFrameSize ms32Width=" + ms32Width + ",ms32Height=" + ms32Height);
	}
	
	
	public long getDecodeFrameTime() {
		return mDecodeFrameTime;
	}
	
	
	/**
	 * sleep is the static Thread.sleep, so the calling thread polls, up to 10 times 30 ms (about
	 * 300 ms), and gets null if nothing was converted in that time. Only the surface path of run()
	 * serves the request, so with no surface the result is null.
	 */
	public Bitmap getImage() {
		saveImage = null;
		isSavePhoto = true;
		for(int i=10; i > 0 && saveImage == null; i--) {
			try {
				sleep(30); 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return saveImage;
	}
	
	
	/**
	 * When a snapshot has been requested, converts the decoded I420 frame into saveImage.
	 * @param prBuf decoded I420 frame data
	 * @param size number of bytes to read from prBuf
	 */
	private void CovertI420ToBitmap(ByteBuffer prBuf, int size) {
	    // Checked and lowered on the decode thread, so one request gives at most one conversion; a
	    // failed conversion is logged and saveImage stays null.
	    if(isSavePhoto) {
	    	isSavePhoto = false;
	    	try {
	    		byte[] i420 = new byte[size];
	    		prBuf.get(i420);
	    		saveImage = changeFormatDecoder.decode_I420ToRGB(i420, ms32Width, ms32Height);
	    	} catch(Exception e) {
	    		Log.d(TAG, "File not found: " + e.getMessage());
	    	}
	    }
	}		
	
	public MediaCodecVideoStreamPlayer(CircularFrameBuffer<VideoFrame> buffer, H264VideoStreamCallback cb,int VideoType) {
		mBuffer = buffer;
		mCallback = cb;
		m_ucVideoType = VideoType;
		changeFormatDecoder = new FfmpegChangeDataFormat();
	}
	
	@Override
	public void run() {
		Log.d(TAG, "run()....");
		mThreadRunning = true;
		
        MediaCodec decoder = null;
        
		while(mThreadRunning) {
			isThreadFinished = false;		
			try {
				// while sleeping, decoding is skipped but the codec is still stopped below
				decodeSession: {
				if(mIsThreadSleep) {
					Log.d(TAG, "MediaCodec mIsThreadSleep....");
					this.sleep(100);    
					break decodeSession;
				}	
				
				byte header_sps[] = null;
				byte header_pps[] = null;
				byte header_vps[] = null;		
	            ByteBuffer[] inputBuffers = null;
	            ByteBuffer[] outputBuffers = null;
				int s32pps_sps_length = 0;
				// 3 or 4 once a decoder has been created for this key frame, 0 otherwise
				int codecType = 0;
				
				VideoFrame frame = null;
				
				// Frames before the first key frame are dropped, since the codec can't be
				// configured without its parameter sets; a null from the buffer is retried after
				// 100 ms.
				while (true) {
					frame = mBuffer.get();
					if (frame == null)
					{
						Log.d(TAG, "frame==null");
						this.sleep(100);
						continue;
					}
					
					if (frame.keyFrame) {
						mBuffer.setIframeCount(false);
						Log.d(TAG, "MediaCodec..........run() m_ucVideoType="+m_ucVideoType);
						if(m_ucVideoType==3) {
							header_sps = get_header_sps(frame.videoBuffer,m_ucVideoType);
							header_pps = get_header_pps(frame.videoBuffer,m_ucVideoType);
							// A missing parameter set leaves codecType at 0, so neither decode
							// branch runs and the session goes straight to the flush.
							if(header_sps == null || header_pps == null){
								break;
							}
							// This count includes both start codes and is cut from the front of
							// each key frame later; a 14-byte SPS and an 8-byte PPS give 22.
							s32pps_sps_length = header_sps.length + header_pps.length;
							Log.d(TAG, "s32pps_sps_length = "+s32pps_sps_length+" ,header_sps.length = "+header_sps.length+" ,header_pps.length = "+header_pps.length);	
							// A codec from an earlier session was only stopped and reset, so it is
							// released before another is created.
							if(decoder!=null) decoder.release();
							decoder = MediaCodec.createByCodecName("OMX.google.h264.decoder");
							codecType = 3;
						}
						else if(m_ucVideoType==4) {
							header_vps = get_header_vps(frame.videoBuffer);
							header_sps = get_header_sps(frame.videoBuffer,m_ucVideoType);
							header_pps = get_header_pps(frame.videoBuffer,m_ucVideoType);
							
							if(header_vps == null || header_sps == null || header_pps == null){
								break;
							}
							
							// HEVC takes all three parameter sets in one csd-0 buffer, so they are
							// joined as VPS, SPS, PPS and the result takes the place of
							// header_sps.
							byte[] csd = new byte[header_vps.length+header_sps.length+header_pps.length];
							Arrays.fill(csd, (byte)0x00);
							System.arraycopy(header_vps, 0, csd, 0,header_vps.length);
							System.arraycopy(header_sps, 0, csd,header_vps.length,header_sps.length);
							System.arraycopy(header_pps, 0, csd,header_vps.length+header_sps.length,header_pps.length);
							header_sps = csd;
							
							if(decoder!=null) decoder.release();
							decoder = MediaCodec.createByCodecName("OMX.google.hevc.decoder");
							codecType = 4;
						}
						break;
					}
					else
					{
						frame = null;
					}
				}
				

				MediaFormat mediaFormat = null;	
				if(codecType==3) {
					mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, ms32Width, ms32Height);
					mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps)); // SPS
					mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps)); // PPS
					decoder.configure(mediaFormat, mSurface, null, 0);
					decoder.start();
					inputBuffers = decoder.getInputBuffers();
		            outputBuffers = decoder.getOutputBuffers();
		            
		            // On the first pass the key frame already in hand is decoded, so the buffer is
		            // not read again.
		            boolean isFirstFrame = true;
		            // Thread.interrupted() clears the interrupt flag, so after this loop ends the
		            // thread goes on to the next outer pass instead of stopping.
		            while (!Thread.interrupted()) {
		            	if(!isFirstFrame) {
		            		frame = mBuffer.get();			            		
			            	if(frame == null) {
				                this.sleep(20);
				                continue;
				            }			   
		            	}
		            	byte[] buf = null;	
				        if (frame.keyFrame) {
				        	mBuffer.setIframeCount(false);
				        	isFirstFrame = false;					            	
				        	// Cuts the byte count measured from the first key frame's SPS and PPS
				        	// off the front, which yields slice data only while each key frame
				        	// starts with parameter sets of that same size; a count above the
				        	// frame length gives null and the frame is skipped.
				        	buf = h264_remove_sps_pps(frame.videoBuffer, s32pps_sps_length);
				        	if(buf==null)
				        		continue;
				        } else {
				        	buf = new byte[frame.dataLength];
				        	System.arraycopy(frame.videoBuffer, 0, buf, 0, frame.dataLength);
				        }
				        
				        int inputBufIndex = 0;
				        // Spins with a 1 µs timeout, so the thread stays here as long as the codec
				        // holds every input buffer.
				        do {					    
				        	inputBufIndex = decoder.dequeueInputBuffer(1);                       
				        } while (inputBufIndex < 0);                    

				        if (inputBufIndex >= 0) {
				        	ByteBuffer buffer = inputBuffers[inputBufIndex];
				        	buffer.clear();				                
				        	int implementElement = buf.length;
				        	if (implementElement < 0) {
				        		Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
				        		decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				        		break;
				        	} else {
				        		buffer.clear();
				        		buffer.put(buf);                        
				        		decoder.queueInputBuffer(inputBufIndex, 0, implementElement, 0, 0);			                
				        	}
				        }   

				        // drain decoder output
				        int outputBufferIndex = 100;			            				            
				        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				        // The timeout is in microseconds, so this waits up to 100 ms; a timeout
				        // then sleeps another 100 ms.
				        outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo,100000);  
				        switch (outputBufferIndex) {
				            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
				                outputBuffers = decoder.getOutputBuffers();
				                break;
				            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				                MediaFormat format = decoder.getOutputFormat();
				                Log.d(TAG, "New format " + format);					                    
				                break;
				            case MediaCodec.INFO_TRY_AGAIN_LATER:
				                Log.d(TAG, "dequeueOutputBuffer timed out!");
				                this.sleep(100);
				                break;
				            default:
				                ByteBuffer prBuf = outputBuffers[outputBufferIndex];
				                // Without a surface the I420 bytes are copied, converted and sent
				                // with frame.timeStamp, the frame just queued, which need not be
				                // the one this output came from; the buffer is released
				                // unrendered.
				                if(mSurface ==null)
				                {
				                	byte[] imageFormat = new byte[bufferInfo.size];
				                	prBuf.get(imageFormat);
				                	long t1 = System.nanoTime();
				                    Bitmap bitmap= changeFormatDecoder.decode_I420ToRGB(imageFormat, ms32Width, ms32Height);
				                    mCallback.onH264VideoImage(id,frame.timeStamp,bitmap);
				                    long t2 = System.nanoTime();
				                    Log.e("MediaCodecVideo","used:" + TimeUnit.NANOSECONDS.toMillis(t2 - t1) + " ms");
				                    
				                    decoder.releaseOutputBuffer(outputBufferIndex, false);
				                }
				                else {				                	
				                	mDecodeFrameTime = frame.timeStamp;				                	
				                    // duplicate() gives the snapshot its own read position, and
				                    // the bytes are read before releaseOutputBuffer hands the
				                    // buffer back and renders it.
				                    CovertI420ToBitmap(prBuf.duplicate(),bufferInfo.size);
				                	decoder.releaseOutputBuffer(outputBufferIndex, true);
				                }
				                break;
				        }
		            }			            
					
				} else if (codecType==4) {
					// Same flow as the H.264 branch, except that the codec gets one csd-0 and key
					// frames are trimmed by searching for the IDR slice, not by a fixed length.
					mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, ms32Width, ms32Height);

					
					mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps)); // VPS+SPS+PPS
					
					decoder.configure(mediaFormat, mSurface, null, 0);
					decoder.start();
					inputBuffers = decoder.getInputBuffers();
		            outputBuffers = decoder.getOutputBuffers();
		            
		            boolean isFirstFrame = true;
		            
		            while (!Thread.interrupted()) {
		            	if(!isFirstFrame) {
		            		frame = mBuffer.get();			            		
			            	if(frame == null) {
				                this.sleep(20);
				                continue;
				            }			   
		            	}
		            	byte[] buf = null;	
				        if (frame.keyFrame) {
				        	mBuffer.setIframeCount(false);
				        	isFirstFrame = false;					            	
				        	buf = h265_remove_vps_sps_pps(frame.videoBuffer);
				        	if(buf==null)
				        		continue;
				        } else {
				        	buf = new byte[frame.dataLength];
				        	System.arraycopy(frame.videoBuffer, 0, buf, 0, frame.dataLength);
				        }
				        
				        int inputBufIndex = 0;
				        do {					    
				        	inputBufIndex = decoder.dequeueInputBuffer(1);                       
				        } while (inputBufIndex < 0);                    

				        if (inputBufIndex >= 0) {
				        	ByteBuffer buffer = inputBuffers[inputBufIndex];
				        	buffer.clear();				                
				        	int implementElement = buf.length;
				        	if (implementElement < 0) {
				        		Log.d("testCodec", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
				        		decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				        		break;
				        	} else {
				        		buffer.clear();
				        		buffer.put(buf);                        
				        		decoder.queueInputBuffer(inputBufIndex, 0, implementElement, 0, 0);			                
				        	}
				        }   

				        // drain decoder output
				        int outputBufferIndex = 100;			            				            
				        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				        outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo,100000);  
				        switch (outputBufferIndex) {
				            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				                Log.d("testCodec", "INFO_OUTPUT_BUFFERS_CHANGED");
				                outputBuffers = decoder.getOutputBuffers();
				                break;
				            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				                MediaFormat format = decoder.getOutputFormat();
				                Log.d("testCodec", "New format " + format);					                    
				                break;
				            case MediaCodec.INFO_TRY_AGAIN_LATER:
				                Log.d("testCodec", "dequeueOutputBuffer timed out!");
				                this.sleep(100);
				                break;
				            default:
				                ByteBuffer prBuf = outputBuffers[outputBufferIndex];
				                if(mSurface ==null)
				                {
				                	byte[] imageFormat = new byte[bufferInfo.size];
				                	prBuf.get(imageFormat);
				                	
				                    Bitmap bitmap= changeFormatDecoder.decode_I420ToRGB(imageFormat, ms32Width, ms32Height);
				                    mCallback.onH264VideoImage(id,frame.timeStamp,bitmap);
				                    
				                    decoder.releaseOutputBuffer(outputBufferIndex, false);
				                }
				                else {				                	
				                	mDecodeFrameTime = frame.timeStamp;				                	
				                    CovertI420ToBitmap(prBuf.duplicate(),bufferInfo.size);
				                	decoder.releaseOutputBuffer(outputBufferIndex, true);
				                }
				                break;
				        }
		            }
				}
				// Reached only when the frame loop ends; the sleep branch and exceptions skip
				// these lines, so isThreadFinished stays false on those paths.
				Log.e(TAG, "thread interrupted...........end");
				mBuffer.bufferFlush();
				isThreadFinished = true;
				}
				
			}catch (InterruptedException e) {
				Log.e(TAG, "InterruptedException++++++++++");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
		    }     
			// Runs after every pass, sleeping ones included; reset() exists only from API 21, and
			// on older devices the stopped codec is released when the next session creates one.
			Log.e(TAG, "decoder  stop,reset");
			if(decoder!=null)
			{
			   decoder.stop();
				if(Build.VERSION.SDK_INT>=21)
				{
					decoder.reset();
				}
		    } 
		} 
		if(decoder!=null)
	    {
	    	decoder.release();
	    }
	    // Both flags return to their start values; super.run() does nothing, since the thread was
	    // built without a Runnable.
	    mThreadRunning = false;
	    mIsThreadSleep = true; 
	    Log.e(TAG, "MediaCodec run...........end");
		super.run();
	}
	
	public boolean getThreadFinished() {		
		return isThreadFinished;
	}
	public boolean getThreadrunning() {
		return mThreadRunning;
	}

	
	/**
	 * Finds the first VPS behind a 4-byte start code; the HEVC type is (b & 0x7E) >> 1 of the
	 * header byte. Returns it with its start code, up to the next 4-byte start code or index
	 * length - 1, or null if there is none.
	 */
	private byte[] get_header_vps(byte[] header_buf)
    {
		 for (int i = 0; i + 4 < header_buf.length; i++) {
             if (header_buf[i] == 0 && header_buf[i + 1] == 0 && header_buf[i + 2] == 0 && header_buf[i + 3] == 1) {
                 // 0x40 = 32
                 if (((header_buf[i+4] & 0x7E) >> 1) == 32) {
                	 int j = 4 + i;
                	 while (j < header_buf.length - 1
                			 && !isNalStartCode(header_buf, j)) {
                		 j++;
                	 }
                	 byte[] intArray = new byte[j-i];
                	 Arrays.fill(intArray, (byte)0x00);
                	 System.arraycopy(header_buf, i, intArray, 0,intArray.length); 
                	 return intArray;
                 }
             }
         }
         return null;
    }
	
	/**
	 * Returns the first SPS with its start code. For type 3 the H.264 type is the low five bits
	 * (0x67 & 0x1F = 7); for type 4 it is (b & 0x7E) >> 1 (0x42 gives 33). The copy ends at the
	 * next 4-byte start code or index length - 1; other types give null.
	 */
	private byte[] get_header_sps(byte[] header_buf,int VideoType) {
		for (int i = 0; i + 4 < header_buf.length; i++) {
			if (VideoType == 3) {
				if (header_buf[i] == 0 && header_buf[i + 1] == 0 && header_buf[i + 2] == 0 && header_buf[i + 3] == 1) {
					if ((header_buf[i + 4] & 0x1F) == 7) {
						int j = 4 + i;
						while (j < header_buf.length - 1
								&& !isNalStartCode(header_buf, j)) {
							j++;
						}
						byte[] intArray = new byte[j - i];
						Arrays.fill(intArray, (byte) 0x00);
						System.arraycopy(header_buf, i, intArray, 0, intArray.length);
						return intArray;
					}
				}
			} else if (VideoType == 4) {
				if (header_buf[i] == 0 && header_buf[i + 1] == 0 && header_buf[i + 2] == 0 && header_buf[i + 3] == 1) {
					if (((header_buf[i + 4] & 0x7E) >> 1) == 33) {
						int j = 4 + i;
						while (j < header_buf.length - 1
								&& !isNalStartCode(header_buf, j)) {
							j++;
						}
						byte[] intArray = new byte[j - i];
						Arrays.fill(intArray, (byte) 0x00);
						System.arraycopy(header_buf, i, intArray, 0, intArray.length);
						return intArray;
					}
				}
			}
		}
        return null;
    }
	/**
	 * Same scan as get_header_sps but for the PPS: H.264 type 8 (0x68 & 0x1F) or HEVC type 34
	 * (0x44 gives 34).
	 */
	private byte[] get_header_pps(byte[] header_buf,int VideoType) {
		for (int i = 0; i + 4 < header_buf.length; i++) {
			if (VideoType == 3) {
				if (header_buf[i] == 0 && header_buf[i + 1] == 0 && header_buf[i + 2] == 0 && header_buf[i + 3] == 1) {
					if ((header_buf[i + 4] & 0x1F) == 8) {
						int j = 4 + i;
						while (j < header_buf.length - 1
								&& !isNalStartCode(header_buf, j)) {
							j++;
						}
						byte[] intArray = new byte[j - i];
						Arrays.fill(intArray, (byte) 0x00);
						System.arraycopy(header_buf, i, intArray, 0, intArray.length);
						return intArray;
					}
				}
			} else if (VideoType == 4) {
				if (header_buf[i] == 0 && header_buf[i + 1] == 0 && header_buf[i + 2] == 0 && header_buf[i + 3] == 1) {
					if (((header_buf[i + 4] & 0x7E) >> 1) == 34) {
						int j = 4 + i;
						while (j < header_buf.length - 1
								&& !isNalStartCode(header_buf, j)) {
							j++;
						}
						byte[] intArray = new byte[j - i];
						Arrays.fill(intArray, (byte) 0x00);
						System.arraycopy(header_buf, i, intArray, 0, intArray.length);
						return intArray;
					}
				}
			}
		}
		return null;
    }
	

	
	/**
	 * Only the 4-byte form 00 00 00 01 counts, so a NAL ended by a 3-byte start code runs on into
	 * the next one; an out-of-range i gives false rather than an exception.
	 */
	private static boolean isNalStartCode(byte[] buf, int i) {
		return i >= 0 && i + 3 < buf.length
				&& buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1;
	}

	/**
	 * A 100-byte frame and a length of 22 give the 78 bytes from offset 22; a length equal to
	 * buf.length gives an empty array, and one outside 0..buf.length gives null.
	 */
	private byte[] h264_remove_sps_pps(byte[] buf,int sps_pps_length)
    {
		if (sps_pps_length < 0 || sps_pps_length > buf.length) {
			return null;
		}
		int datasize = buf.length-sps_pps_length;
		byte[]	data = new byte[datasize];
		System.arraycopy(buf, sps_pps_length, data, 0,data.length); 
        return data;
	}
	
	/**
	 * Keeps everything from the first start code whose header byte is exactly 38 (type 19, layer
	 * bit clear) to the end of buf, later NALs included; returns null if none is found, and the
	 * caller then skips the frame.
	 */
	private byte[] h265_remove_vps_sps_pps(byte[] buf) {
           byte[] vcl_without_vs_sufix = null;
            for (int i = 0; i + 4 < buf.length; i++) {
                if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1) {
                    // 0x26 IDR = 19 
                    if (buf[i+4] == 38) {
                    	vcl_without_vs_sufix = new byte[buf.length - i];
                    	Arrays.fill(vcl_without_vs_sufix, (byte)0x00);
                    	System.arraycopy(buf, i, vcl_without_vs_sufix, 0,vcl_without_vs_sufix.length);  

                        break;
                    }
                }
            }
          
            return vcl_without_vs_sufix;
	}

}

/*
 * Parses a framed camera or recorder media stream on worker threads and feeds the results into
 * circular frame buffers and a callback. run starts one thread for each supplied InputStream. The
 * video thread reads a stream header keyed by a four-byte marker. For recorder streams it then
 * reads a sub-header and an image header. It then queues H.264/H.265 frames, decodes JPEG frames
 * to bitmaps for the callback, queues audio, or skips the payload so the next header starts where
 * expected. The audio thread does the same for IP camera audio only. Both loops run while the
 * inherited threadRunning flag holds and share mAudioOn, s32FrameCount, isG711type and the
 * callback, which should be set before run because several paths call it without a null check.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;
import android.util.Log;

import com.obnonor.android.util.StopableThread;
import com.obnonor.common.AudioFrame;
import com.obnonor.common.FormatType;
import com.obnonor.common.VideoFrame;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class HuntStreamParser extends StopableThread {
    private static String TAG = HuntStreamParser.class.getSimpleName();
    
    private HuntStreamParserCallback mCallback;
    private InputStream mHuntInputStream;
    private InputStream mHuntInputAudioStream = null;
    private int mChannel = -1;
    private int mChannelStart = -1;

    /**
     * Upper bound on one payload, 1920*1080*4*3 = 24,883,200 bytes. A header declaring more than
     * this stops the IP camera and recorder video paths and breaks the audio loop, so a corrupt
     * length never turns into a huge allocation.
     */
    private static final int MAX_SINGLE_FRAME_SIZE = 1920 * 1080 * 4 * 3;
	/**
	 * Passed unchanged to ImageUtil.Bytes2Bitmap for every JPEG frame decoded here.
	 */
	private static final int MAX_JPEG_FRAME_SIZE = 1000;

    private int mResoChange;
    private long mImageTime = -1;
    
    private boolean isG711type = false;

    /**
     * Holds the format last mapped by setVideoType, which compares it to decide whether to ask the
     * callback to open a decoder.
     */
    private FormatType.Video_Format videoType = null;
    
    /**
     * Single-channel video queue, used when mChannelStart is -1. HeaderParser flushes it and sets
     * it to null when its loop ends.
     */
    public CircularFrameBuffer<VideoFrame> arr_video_frames;
    public CircularFrameBuffer<AudioFrame> arr_audio_frames ;
    
    private Thread ParserVideoThread = null;
    private Thread ParserAudioThread  = null;
    /**
     * Counts audio frames handed on while audio is on. It is -1 after a reset, when audio is off,
     * or when a new video parse starts.
     */
    private int s32FrameCount = -1;
    
    private boolean mIsIpcam;
    
    private static final int MAX_IFRAME_IN_QUEUE = 1;
    
    /**
     * Offset in milliseconds taken from the IP camera system header and subtracted from each IP
     * camera frame time before queueing.
     */
    private int timeZone = 0;

    private long mGetImageTime = -1;
    
    private boolean mIsPlayback = false;
    /**
     * While true, the playback throttle in PushVideoFrameInQueue sends Play again after it has
     * paused the source.
     */
    private boolean mPlayStatus = true;
    
    /**
     * Gates non-key frames. P/B frames are skipped until a key frame (or a JPEG frame) has been
     * seen since the last reset or system header, so the decoder never starts in the middle of a
     * group of pictures.
     */
    private boolean mKeyFrameGot = false;
    
    /**
     * Per-channel video queues for multi-channel mode, indexed by image channel minus
     * mChannelStart.
     */
    private CircularFrameBuffer<VideoFrame>[] m_arrVideoFrameArray;   
    private int mChannelNum = -1;
    
    /**
     * Per-channel admission flags for the queue back-pressure. While a flag is false only key
     * frames are queued. Sixteen entries bound the usable channel indices.
     */
    private boolean[] isPushToBuffer = new boolean[16];

    private boolean mAudioOn = false;
    
    /**
     * Two-stream form: video and audio come from separate streams, and both go into single
     * buffers. mChannelStart stays -1, so recorder video is filtered by mChannel.
     */
    public HuntStreamParser(InputStream input, InputStream hunt_audio, boolean isipcam , CircularFrameBuffer<VideoFrame> aiBuffer,  CircularFrameBuffer<AudioFrame> audioBuffer) {
        mIsIpcam = isipcam;
        mHuntInputStream = input;
        mHuntInputAudioStream = hunt_audio;
    	arr_video_frames = aiBuffer;
        arr_audio_frames = audioBuffer;
        isPushToBuffer[0] = true;
    }

    /**
     * Single-stream, single-buffer form. A Playback status turns on the queue throttling and the
     * ucPlayback filtering in HeaderParser.
     */
    public HuntStreamParser(InputStream hunt, boolean isipcam , CircularFrameBuffer<VideoFrame> aiBuffer, Parameters.StreamStatus mediaStatus, long getImageTime, CircularFrameBuffer<AudioFrame> audioBuffer ) {
        mIsIpcam = isipcam;
        mHuntInputStream = hunt;
    	arr_video_frames = aiBuffer;
        
        if(mediaStatus ==  Parameters.StreamStatus.Playback)
            mIsPlayback = true;
       
        mGetImageTime = getImageTime;
        arr_audio_frames = audioBuffer;
        isPushToBuffer[0] = true;
    }
    
    /**
     * Multi-channel form: recorder channels Start to Start+Num-1 go to aiBuffer[0] to
     * aiBuffer[Num-1]. All sixteen admission flags start open.
     */
    public HuntStreamParser(InputStream hunt, boolean isipcam ,CircularFrameBuffer<VideoFrame>[] aiBuffer,  Parameters.StreamStatus mediaStatus, long getImageTime, int Start, int Num, CircularFrameBuffer<AudioFrame> audioBuffer)
    {
        mIsIpcam = isipcam;
        mHuntInputStream = hunt;
        mChannelStart = Start;
        mChannelNum = Num;
    	m_arrVideoFrameArray = aiBuffer;
        
        if(mediaStatus == Parameters.StreamStatus.Playback)
            mIsPlayback = true;
        
        mGetImageTime = getImageTime;
        arr_audio_frames = audioBuffer;
        
        for(int i = 0 ; i  < 16 ; i ++ )
        {
            isPushToBuffer[i] = true;
        }
        	
    }
    
    

    public void setChannel (int channel) {
        mChannel = channel;
    }

    public void setAudioOn (boolean isOn) {
         mAudioOn = isOn;
    }

    public void setResoluation(int reso) {
        mResoChange = reso;
    }
    
    public void setPlayStatus( boolean isplay)
    {
        mPlayStatus = isplay;
    }
    
    /**
     * run returns right after starting the workers, so this reports whether either worker thread
     * is still parsing. The outer thread's own state does not tell you that.
     */
    public boolean isThreadAlive(){
    	return (ParserVideoThread != null && ParserVideoThread.getState() != Thread.State.TERMINATED) || (ParserAudioThread != null && ParserAudioThread.getState() != Thread.State.TERMINATED); 
    }

    /**
     * Starts the audio worker, if an audio stream was given, before the video worker. The method
     * then falls through to the inherited run.
     */
    @Override
    public void run() {
        if(mHuntInputAudioStream != null)
            AudioStreamThread(mHuntInputAudioStream);

        if(mHuntInputStream!=null)
            VideoStreamThread(mHuntInputStream);


        super.run();
    }
    
    private void VideoStreamThread(final InputStream video){
    	ParserVideoThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HeaderParser(video);
				
			}
		});
    	ParserVideoThread.setName("Parser video thread");
    	ParserVideoThread.start();
    }
    
    private void AudioStreamThread(final InputStream audio){
    	ParserAudioThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HeaderAudioParser(audio);
				
			}
		});
    	ParserAudioThread.setName("Parser audio thread");
    	ParserAudioThread.start();
    }

    /**
     * Reads length bytes in chunks of at most 2048 and queues each chunk as its own AudioFrame
     * whose dataLength is the chunk size. For example, 5000 bytes become frames of 2048, 2048 and
     * 904. It returns false on the first failed or throwing read, and chunks already queued stay
     * in the buffer.
     */
    private boolean writeDataToStream(InputStream stream, int length) throws IOException {
        int index = 0;
        boolean result = true;
        int count = 2048;
    	    
	    int remain = 0;
        while (index < length) {
            remain = length - index;
            if (remain > count) remain = count;

            // every queued frame keeps its own buffer
            byte[] buffer = new byte[count];

            try {


                boolean ret = StreamUtil.readStream(stream,buffer, remain);
                if(ret){
                	 AudioFrame audioFmae = new AudioFrame();
                     audioFmae.dataLength = remain;
                     audioFmae.data = buffer;
                     arr_audio_frames.put(audioFmae);
                }else{
                	LogUtil.e("Error Reading Stream");
                	return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            index += remain;
        }

        return result;
    }

    /**
     * Reads a whole audio payload into one buffer and queues it as one frame. An exception is only
     * printed, so the audio loop carries on with the next header.
     */
    private void PushAudioFrameInQueue(InputStream hunt, int length){
    	byte[] buffer = new byte[length];
    	AudioFrame data = new AudioFrame();
    	try {
			StreamUtil.readStream(hunt, buffer, length);
			data.dataLength = length;
			data.data = buffer;
			arr_audio_frames.put(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Uses raw InputStream.read, which may return fewer bytes than asked. Each partial read is
     * copied into an exactly sized array and queued as a separate frame. For example, 1000 bytes
     * read as 600 then 400 give two frames. The loop stops at end of stream or on an IOException,
     * leaving the rest of the payload unread.
     */
    private void PushAudioFrameNVRQueue(InputStream hunt, int length){
        byte[] buffer = new byte[length];
        while (length > 0) {
            int size = 0;
            try {
                size = hunt.read(buffer, 0, length);
            }  catch (IOException e) {
                e.printStackTrace();
                break;
            }
            if (size < 0)
                break;
            byte [] newbuffer = new byte[size];
            for(int i = 0 ; i < newbuffer.length ; i++){
            	newbuffer[i] = buffer[i];
            }
            AudioFrame audioFrame = new AudioFrame();
            audioFrame.dataLength = size;
            audioFrame.data = newbuffer;
            arr_audio_frames.put(audioFrame);
            length -= size;
        }

    }

    /**
     * Formats a timestamp as "20yy/MM/dd HH:mm:ss" in UTC. IP camera times are milliseconds and
     * others are seconds. With is2004 the two-digit year is lowered by one. For example,
     * 1,000,000,000 seconds formats as "010909014640" and gives "2001/09/09 01:46:40", or
     * "2000/09/09 01:46:40" with is2004.
     */
    public static String convertToHumanReadableDate(boolean is2004, long dvr_date_time, boolean isIpCam)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss",  Locale.TAIWAN);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        if( isIpCam )
        {
            cal.setTimeInMillis(dvr_date_time);
        }
        else
        {
            cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(dvr_date_time));
        }
        String orgTime = formatter.format(cal.getTime());
        int orgYear = Integer.valueOf(orgTime.substring(0, 2));
        if (is2004 == true) {
            orgYear--;
            // DecimalFormat("00") keeps the year two characters wide so it overwrites exactly the
            // first two characters of the formatted string.
            String str_year = new DecimalFormat("00").format(orgYear);
            char[] chars = orgTime.toCharArray();
            str_year.getChars(0, 2, chars, 0);
            orgTime = String.copyValueOf(chars);
        }
        else
        {
            String str_year = new DecimalFormat("00").format(orgYear);
            char[] chars = orgTime.toCharArray();
            str_year.getChars(0, 2, chars, 0);
            orgTime = String.copyValueOf(chars);
        }
        return "20" + orgTime.substring(0, 2) + "/" + orgTime.substring(2, 4) + "/" + orgTime.substring(4, 6) + " " +
                orgTime.substring(6, 8) + ":" + orgTime.substring(8, 10) + ":" + orgTime.substring(10, 12);
    }

    /**
     * Single-buffer video enqueue. In playback mode it throttles the source. In live mode it
     * records key frames in the buffer's I-frame count, which DeleteUntilOneGOP reads. The payload
     * is always read in full before any decision to drop it, so the stream stays aligned on the
     * next header.
     */
    private void PushVideoFrameInQueue(InputStream hunt, boolean isKeyFrame, int length, long time){

        if(mIsPlayback) {
                // Above 300 queued frames the source is told to pause. This thread then polls
                // every 100 ms until 100 or fewer remain or parsing is stopped, and resumes with
                // Play only if mPlayStatus still allows it. The pause request needs a callback.
                if (arr_video_frames.available() > 300) {
                    Log.e("PushVideoFrameInQueue", "mBuffer available pause");
                    new HuntStreamManager.PlaybackCgiTask(mCallback.configPlayback(Parameters.PlaybackStatus.Pause, null)).start();
                    while (threadRunning && arr_video_frames.available() > 100) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    if (mCallback != null && mPlayStatus)
                        new HuntStreamManager.PlaybackCgiTask(mCallback.configPlayback(Parameters.PlaybackStatus.Play, null)).start();
                }
        }else
        {
            if (isKeyFrame == true) {
                arr_video_frames.setIframeCount(true);
            }
        }
    	byte[] buffer = new byte[length];
    	VideoFrame data = new VideoFrame();

		try {
			
			
			// A short or failed read ends the parse loop, because the stream position can no
			// longer be trusted.
			if (!StreamUtil.readStream(hunt, buffer, length)) {
				threadRunning = false;
				return;
			}

		} catch (IOException e) {
			e.printStackTrace();
			threadRunning = false;
			return;
		}
		data.keyFrame=isKeyFrame;
		data.dataLength=length;
		data.videoBuffer=buffer;
		data.timeStamp=time;

		if(arr_video_frames.available() > 60)
            isPushToBuffer[0] = false;

        if(arr_video_frames.available() < 10 && isKeyFrame && !isPushToBuffer[0])
            isPushToBuffer[0] = true;

        if(isPushToBuffer[0] || isKeyFrame)
		    arr_video_frames.put(data);
		
    }

    /**
     * Multi-channel variant: ch is the zero-based buffer index, not the recorder channel. There is
     * no playback throttle and no I-frame counting here, and the drop threshold is 100 instead of
     * 60.
     */
    private void PushVideoFrameInQueue(InputStream hunt, boolean isKeyFrame, int length, long dvr_time_value,int ch){
        byte[] buffer = new byte[length];
        VideoFrame data = new VideoFrame();

        try {
            if (!StreamUtil.readStream(hunt, buffer, length)) {
                threadRunning = false;
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            threadRunning = false;
            return;
        }
        data.keyFrame=isKeyFrame;
        data.dataLength=length;
        data.videoBuffer=buffer;
        data.timeStamp=dvr_time_value;

        if(m_arrVideoFrameArray[ch] .available() > 100)
            isPushToBuffer[ch] = false;

        if(m_arrVideoFrameArray[ch] .available() < 10 && isKeyFrame && !isPushToBuffer[ch])
            isPushToBuffer[ch] = true;

        if(isPushToBuffer[ch]  || isKeyFrame )
            m_arrVideoFrameArray[ch].put(data);

    }    
    
    /**
     * Drops the oldest frames until the I-frame count is at most one, then keeps dropping non-key
     * frames until a key frame heads the queue. Example: I P P I P I P with count 3 loses I, P, P,
     * I, P and leaves I P. This relies on the I-frame count matching the key frames actually
     * queued, because peek is called while the count is above one.
     */
    private void DeleteUntilOneGOP() {
    	
    	int delcount = 0;
    	boolean HaveMoreThanOneIFrame = false;
    	
    	if(arr_video_frames.getIframeCount() > 1) {
            HaveMoreThanOneIFrame = true;
    	}
    	
        while(HaveMoreThanOneIFrame) {
        	
        	if(arr_video_frames.peek().keyFrame) {
        		arr_video_frames.setIframeCount(false);
        		arr_video_frames.dropOldest();
        		delcount ++;
        		
        		if(arr_video_frames.getIframeCount() > 1)
        			HaveMoreThanOneIFrame = true;
        		else
        			HaveMoreThanOneIFrame = false;
        		
        		if(!HaveMoreThanOneIFrame) {
        			while (arr_video_frames.available() > 0) {
        				if ( !arr_video_frames.peek().keyFrame) {
        					arr_video_frames.dropOldest();
        					delcount ++;
        				} else {
        					break;
        				}
        			}
        		}
        	
        	} else {
        		arr_video_frames.dropOldest();
	        	delcount ++;
	        }
        }

        if(delcount > 0) {
            LogUtil.e("drop framee : " + delcount + "buffer available = " + arr_video_frames.available());
        }
    }

    /**
     * Same trimming as DeleteUntilOneGOP() but applied to the buffer of one channel index.
     */
    private void DeleteUntilOneGOP(int iChannel) {

        int delcount = 0;
        boolean HaveMoreThanOneIFrame = false;

        if(m_arrVideoFrameArray[iChannel].getIframeCount() > 1) {
            HaveMoreThanOneIFrame = true;
        }

        while(HaveMoreThanOneIFrame) {

            if(m_arrVideoFrameArray[iChannel].peek().keyFrame) {
                m_arrVideoFrameArray[iChannel].setIframeCount(false);
                m_arrVideoFrameArray[iChannel].dropOldest();
                delcount ++;

                if(m_arrVideoFrameArray[iChannel].getIframeCount() > 1)
                    HaveMoreThanOneIFrame = true;
                else
                    HaveMoreThanOneIFrame = false;

                if(!HaveMoreThanOneIFrame) {
                    while (m_arrVideoFrameArray[iChannel].available() > 0) {
                        if ( !m_arrVideoFrameArray[iChannel].peek().keyFrame) {
                            m_arrVideoFrameArray[iChannel].dropOldest();
                            delcount ++;
                        } else {
                            break;
                        }
                    }
                }

            } else {
                m_arrVideoFrameArray[iChannel].dropOldest();
                delcount ++;
            }
        }

        if(delcount > 0) {
            LogUtil.e("CH = "  + iChannel + "drop framee : " + delcount + "buffer available = " + m_arrVideoFrameArray[iChannel].available());
        }
    }
    
    public void setCallback(HuntStreamParserCallback callback) {
        mCallback = callback;
    }
    
    /**
     * Bitmaps are dropped when no callback is set.
     */
    private void notifyVideoImage(int ch, long timeValue, Bitmap extra) {
        if (null != mCallback) {
        	mCallback.onHuntVideoImage(ch, timeValue, extra);
        }
    }


    /**
     * Makes the video path skip P/B frames again until the next key frame, for example after
     * playback is repositioned.
     */
    public void resetPbStatus() {
        mKeyFrameGot = false;
    }

	public int getFrameCount() {
		return s32FrameCount;
	}

	public void setFrameCount(int s32FrameCount) {
		this.s32FrameCount = s32FrameCount;
	}

    /**
     * Main video parse loop. Each pass reads one header and consumes exactly its payload, by
     * queueing, decoding or skipping it, so the next pass starts on the next header. Any exception
     * or cleared threadRunning ends the loop, after which every video buffer in use is flushed.
     */
    private void HeaderParser(InputStream hunt){
    	HuntStreamHeader header = null;
    	long dataLength = 0;
        
        HuntHeader subheader = null;
        int ucPlayback = 0;
        
        LogUtil.e("++++++++++ closeSocket..........this="+this.hashCode()+".................start threadRunning="+threadRunning + ",mChannel="+mChannel+",mChannelStart="+mChannelStart +",isplayback="+mIsPlayback);



        // Both are reset at the start of each parse, so a reused parser waits for a fresh key
        // frame and restarts the audio count.
        mKeyFrameGot = false;
		s32FrameCount = -1;
        try {
            while (threadRunning) {

                // magic bytes of the stream header
                byte key[] = new byte[4];
                // The marker HuntStreamHeader looks for depends on the source kind chosen at
                // construction. The audio loop uses the same pair.
                if ( mIsIpcam ) {
                    key[0] = 0x33;
                    key[1] = 0x32;
                    key[2] = 0x39;
                    key[3] = 0x37;
                }else{
                    key[0] = 0x03;
                    key[1] = 0x02;
                    key[2] = 0x09;
                    key[3] = 0x07;
                }
                header = new HuntStreamHeader(hunt, key);

                if (header.isValid()) {
                    int imageChannel;
                    dataLength = header.getDataLength();
                    long time = header.getFrameTime();
                    // For IP camera headers an out-of-range length stops the loop before any
                    // payload is read.
                    if(header.isHuntIpcam() && (dataLength < 0 || dataLength > MAX_SINGLE_FRAME_SIZE))
                    {
                        LogUtil.e("Invalid Stream Header Data Length: " + dataLength);
                        this.threadRunning = false;
                    }
                    else if(header.isHuntIpcam())
                    {
                        // A system frame announces stream properties. It reports the video type,
                        // audio type and time zone to the callback and state, and clears
                        // mKeyFrameGot so frames are queued again only from the next key frame.
                        if(header.isHuntIpcamSystemframe())
                        {
                            mKeyFrameGot = false;
                            HuntSystemHeader sysHeader = new HuntSystemHeader(hunt);
                            CheckVideoType(sysHeader, null, true);
                            setAudioType(sysHeader.getAudioType());

                            // minutes to milliseconds
                            timeZone= sysHeader.getTimeZone();
                            timeZone = timeZone*60000 ;

                        }
                        else if(header.isHuntIpcamIframe())
                        {
                            if(header.isIpcamH264())
                            {
                                mKeyFrameGot = true;
                                // Frame time is shifted by the system header's time zone offset
                                // before queueing.
                                PushVideoFrameInQueue(hunt, true, (int) dataLength, time - timeZone);
                            }
                            else if(header.isIpcamJpeg())
                            {
                                mKeyFrameGot = true;

                                byte[] imageData = new byte[(int) dataLength];
                                StreamUtil.readStream(hunt, imageData, (int) dataLength);

                                Bitmap bitmap = ImageUtil.Bytes2Bitmap(imageData, MAX_JPEG_FRAME_SIZE);
                                if (bitmap != null)
                                {
                                    // IP camera JPEG images carry no frame time here, so -1 is
                                    // passed as the time value.
                                    notifyVideoImage(header.getChannel(), -1, bitmap);
                                }

                            }
                            else
                                StreamUtil.skipStream(hunt,(int)dataLength);

                        }
                        else if(header.isHuntIpcamPorBframe())
                        {
                            // Without a prior key frame the P/B payload is skipped rather than
                            // queued, keeping the stream aligned.
                            if(mKeyFrameGot)
                                PushVideoFrameInQueue(hunt,false, (int) dataLength, time - timeZone);
                            else
                                StreamUtil.skipStream(hunt,(int)dataLength);

                        }
                        else if(header.isHuntIpcamJpegframe())
                        {
                            StreamUtil.skipStream( hunt, (int) dataLength);
                        }
                        else
                            StreamUtil.skipStream( hunt, (int) dataLength);

                    }
                    else if( header.isHuntDvr() && header.isHuntDvrStream() )
                    {
                        // Recorder streams carry a sub-header, then an image header. Both must
                        // parse as valid before the payload is used.
                        ucPlayback = 0;
                        if (header.useSubHeaderV1()) {
                            subheader = new HuntSubHeaderV1(hunt);
                            // V1 carries no playback flag: in playback every frame is one
                            ucPlayback = mIsPlayback ? 1 : 0;
                        } else if (header.useSubHeaderV2()) {
                            // The V2 sub-header supplies the playback flag. The callback's time
                            // zone is set to 0 for these streams.
                            subheader = new HuntSubHeaderV2(hunt);
                            ucPlayback = subheader.getucPlayback();
                            if (null != mCallback) {
                                mCallback.setTimeZone(0);
                            }

                        } else {
                            subheader = null;
                        }
                        if(subheader != null && subheader.isValid() && (subheader.getDataLength() > 0))
                        {
                            HuntImageHeader imageHeader = null;
                            if (header.useImageHeaderV1()) {
                                imageHeader = new HuntImageHeaderV1(hunt);
                            } else if (header.useImageHeaderV2()) {
                                imageHeader = new HuntImageHeaderV2(hunt);
                            } else if (header.useImageHeaderV3()) {
                                imageHeader = new HuntImageHeaderV3(hunt);
                            } else {
                                imageHeader = null;
                            }
                            // CheckVideoType runs for every valid image header, so the callback
                            // learns each channel's codec from each frame.
                            if (imageHeader != null && imageHeader.isValid()) {
                                CheckVideoType(null, imageHeader, false);
                                dataLength = imageHeader.getDataLength();
                                mImageTime = imageHeader.getDataTime();
                                if (dataLength < 0) {
                                    LogUtil.e("Invalid Image Header Data Length: " + dataLength);
                                } else if(dataLength > MAX_SINGLE_FRAME_SIZE) {
                                    this.threadRunning = false;
                                } else if( ucPlayback == 0 && mIsPlayback)
                                {
                                    // In playback mode, frames whose playback flag is 0 are
                                    // discarded.
                                    StreamUtil.skipStream(hunt, (int) dataLength);
                                }
                                else if(mChannelStart != -1)
                                {
                                    // Multi-channel mode: only channels in [mChannelStart,
                                    // mChannelStart+mChannelNum) are queued, at index
                                    // channel-mChannelStart. For example, Start 4 and Num 4 map
                                    // channels 4 to 7 onto indices 0 to 3 and skip channel 8. This
                                    // path does not wait for a key frame.
                                    imageChannel = imageHeader.getChannel();
                                    if (imageHeader.isMPEG4()) {
                                        LogUtil.e("imageHeader = MPEG4, not supported");
                                        StreamUtil.skipStream(hunt, (int) dataLength);
                                    } else if (imageHeader.isH264()||imageHeader.isH265())
                                    {
                                        if (m_arrVideoFrameArray != null && mChannelStart <= imageChannel && imageChannel < (mChannelStart + mChannelNum))
                                        {
                                            if (imageHeader.isKeyFrame()) {
                                                PushVideoFrameInQueue(hunt, true, (int) dataLength, mImageTime, imageChannel - mChannelStart);
                                            } else {
                                                PushVideoFrameInQueue(hunt, false, (int) dataLength, mImageTime, imageChannel - mChannelStart);
                                            }
                                        }
                                        else {
                                            StreamUtil.skipStream(hunt, (int) dataLength);
                                        }
                                    }
                                    else if (imageHeader.isAudio()) {
                                        StreamUtil.skipStream(hunt, (int) dataLength);
                                    }
                                    else if (imageHeader.isJPEG()) {
                                        // A JPEG frame counts as a key frame, so later H.264/H.265
                                        // P frames on the single-channel path are accepted.
                                        mKeyFrameGot = true;
                                        byte [] imageData = new byte [(int) dataLength];
                                        StreamUtil.readStream(hunt, imageData, (int) dataLength);

                                        Bitmap bitmap = ImageUtil.Bytes2Bitmap(imageData, MAX_JPEG_FRAME_SIZE);
                                        if (null != bitmap) {
                                            notifyVideoImage(imageChannel, mImageTime, bitmap);
                                        }
                                    } else {
                                        StreamUtil.skipStream(hunt, (int) dataLength);
                                    }
                                }
                                else if ( imageHeader.getChannel() == mChannel) {

                                    // Single-channel mode: only frames whose channel equals
                                    // mChannel are used, and others fall to the skip below.
                                    if (imageHeader.isMPEG4()) {
                                        // MPEG4
                                        LogUtil.e("MPEG4, not supported");
                                        StreamUtil.skipStream(hunt, (int) dataLength);
                                    }
                                    else if (imageHeader.isH264()||imageHeader.isH265())
                                    {
                                        // Key frames are always queued and open the gate, while
                                        // P/B frames before the first key frame are skipped.
                                        if (imageHeader.isKeyFrame())
                                        {
                                            PushVideoFrameInQueue(hunt,true, (int) dataLength, mImageTime);
                                            mKeyFrameGot = true;
                                        }
                                        else
                                        {
                                            if( mKeyFrameGot )
                                                PushVideoFrameInQueue(hunt,false, (int) dataLength, mImageTime);
                                            else{
                                                LogUtil.e("555....skipStream");
                                                StreamUtil.skipStream(hunt, (int)dataLength);
                                            }
                                        }
                                    }
                                    else if( imageHeader.isAudio())
                                    {
                                        // Recorder audio arrives in the video stream. When audio
                                        // is on, the decoder type is reported for each frame, the
                                        // payload is queued in read-sized pieces and the count
                                        // goes up. When audio is off, the payload is skipped and
                                        // the count is reset to -1.
                                        if( mAudioOn )
                                        {
                                            setAudioType(imageHeader.getAudioType());
                                            PushAudioFrameNVRQueue(hunt, (int)dataLength);
                                            s32FrameCount ++;
                                        }
                                        else
                                        {
                                            s32FrameCount = -1;
                                            StreamUtil.skipStream(hunt, (int)dataLength);
                                        }
                                    }
                                    else if (imageHeader.isJPEG()) {
                                        mKeyFrameGot = true;
                                        byte [] imageData = new byte [(int) dataLength];
                                        StreamUtil.readStream(hunt, imageData, (int) dataLength);

                                        Bitmap bitmap = ImageUtil.Bytes2Bitmap(imageData, MAX_JPEG_FRAME_SIZE);
                                        if (null != bitmap) {
                                            notifyVideoImage(imageHeader.getChannel(), mImageTime, bitmap);
                                        }
                                    } else{

                                        StreamUtil.skipStream(hunt, (int)dataLength);
                                    }
                                }
                                else
                                {
                                    LogUtil.e("skipStream Channel #" + imageHeader.getChannel() + " Length " + (int) dataLength);
                                    StreamUtil.skipStream(hunt, (int)dataLength);
                                }

                            }
                            else
                            {
                                Log.i("dataLength++", "Bad Image Header");
                            }
                        }
                        else
                        {
                            Log.i("dataLength++", " Bad Sub Header");
                        }
                    }else{
                        // Header kinds not handled here are skipped by their declared length so
                        // parsing can continue.
                        StreamUtil.skipStream( hunt, header.getDataLength());
                    }
                }
                else {
                    // An invalid header means the stream is out of step, so parsing stops.
                    Log.i("dataLength++", "header is not valid");
                    this.threadRunning = false;
                }
                // Yields briefly after every frame.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }
        catch (SocketTimeoutException e) {
            LogUtil.e("SocketTimeoutException "+e.getMessage());
        }
        catch (Exception e) {
            LogUtil.e("IOException....591 "+e.getMessage());
            e.printStackTrace();
        }
        
        // Flushing on exit stops consumers from reading stale frames. The single-buffer reference
        // is also dropped.
        if(m_arrVideoFrameArray != null )
        {
            for (int i = 0; i < m_arrVideoFrameArray.length; i ++ )
            {
                m_arrVideoFrameArray[i].bufferFlush();
            }
        }
        else
        {
            arr_video_frames.bufferFlush();
            arr_video_frames = null;
        }
        LogUtil.e("================================================= closeSocket...this="+this.hashCode()+"........................end threadRunning="+threadRunning);
    }

    /**
     * Audio-only parse loop for the separate audio stream. Only IP camera audio frames are used,
     * and other IP camera frames are skipped by length. An out-of-range length breaks the loop.
     * mAudioOn is read on every frame, so setAudioOn takes effect immediately.
     */
    private void HeaderAudioParser( InputStream hunt ){
    	HuntStreamHeader header = null;
    	int dataLength = 0;
    	
    	try {
            
            while (threadRunning) {

                byte key[] = new byte[4];
                if ( mIsIpcam ) {
                    key[0] = 0x33;
                    key[1] = 0x32;
                    key[2] = 0x39;
                    key[3] = 0x37;
                }else{
                    key[0] = 0x03;
                    key[1] = 0x02;
                    key[2] = 0x09;
                    key[3] = 0x07;
                }
                header = new HuntStreamHeader(hunt, key);
                if (header.isValid()) {
                    long frameLength = header.getDataLength();
                    if (frameLength < 0 || frameLength > MAX_SINGLE_FRAME_SIZE) {
                        LogUtil.e("Invalid Audio Header Data Length: " + frameLength);
                        break;
                    }
                    dataLength = (int) frameLength;
                    if( header.isHuntIpcam() )
                    {
                        if( header.isHuntIpcamAudio() )
                        {
                            if( !mAudioOn )
                            {
                            // stop audio
                            	s32FrameCount = -1;
                                StreamUtil.skipStream( hunt, dataLength);
                                continue;
                            }
                            else
                            {
                                s32FrameCount ++;
                                // isG711type is set by setAudioType when a system header arrives
                                // on the video thread. G.711 payloads are queued in chunks of at
                                // most 2048 bytes, and other payloads as one frame.
                                if(isG711type)
                                {

                                    if(!writeDataToStream( hunt, dataLength ) )
                                    {
                                        LogUtil.e("Write Data To Stream Failed");
                                    }
                                }
                                else{
                                    PushAudioFrameInQueue(mHuntInputAudioStream,dataLength);
                                }
                            }
                        }
                        else
                        {
                            StreamUtil.skipStream( hunt, dataLength);
                            continue;
                        }
                    }
                    else
                    {
                        Log.e("audioheader", "Read Header Stream Failed in HeaderAudioParser" );
                        continue;
                    }
                }
            }
        }
        catch (SocketTimeoutException e) {
            LogUtil.e("SocketTimeoutException-audio");
        }
        catch (Exception e) {
            LogUtil.e("IOException-audio");
            e.printStackTrace();
        }
    }

    /**
     * Maps a codec index to a format. IP camera codes 1 to 4 and recorder codes 0 to 3 differ, so
     * the same index means different formats, such as 1 giving MPEG4 for a camera and H.264 for a
     * recorder. Only H.264 and H.265 ask the callback to open a decoder. An index outside the
     * table leaves videoType unchanged.
     */
    private void setVideoType(int index, boolean isIpc) {
        if(isIpc) {
            switch (index) {
                case 1:
                    videoType = FormatType.Video_Format.MPEG4;
                    break;
                case 2:
                    videoType = FormatType.Video_Format.JPEG;
                    break;
                case 3:
                    videoType = FormatType.Video_Format.H264;
                    break;
                case 4:
                	videoType = FormatType.Video_Format.H265;
                    break;    
            }
        } else {
            switch (index) {
                case 0:
                    videoType = FormatType.Video_Format.MPEG4;
                    break;
                case 1:
                    videoType = FormatType.Video_Format.H264;
                    break;
                case 2:
                    videoType = FormatType.Video_Format.JPEG;
                    break;
                case 3:
                	videoType = FormatType.Video_Format.H265;
                    break;    
            }
        }
        if(videoType == FormatType.Video_Format.H264 || videoType == FormatType.Video_Format.H265)
        {
            if(null != mCallback)
                mCallback.OpenVideoDecoder(videoType, mGetImageTime, mIsPlayback);
        }else{
            Log.d(TAG, "Decoder not support!");
        }

    }

    /**
     * Maps an audio codec code to a format and asks the callback to open an audio decoder at the
     * application's sample rate. Code 2 also switches the audio loop to chunked G.711 handling,
     * and nothing here clears that again. Codes 10 and 11 both mean AAC, and unlisted codes fall
     * to UNKNOW.
     */
    private void setAudioType(int sampleRate) {
        FormatType.Audio_Format audioType;
        switch(sampleRate){
            case 2:
                audioType = FormatType.Audio_Format.G711;
                isG711type = true;
                break;
            case 5:
            	 audioType = FormatType.Audio_Format.UNKNOW;
                break;
            case 6:
                audioType = FormatType.Audio_Format.G726_16k;
                break;
            case 7:
                audioType = FormatType.Audio_Format.G726_24k;
                break;
            case 8:
                audioType = FormatType.Audio_Format.G726_32k;
                break;
            case 9:
                audioType = FormatType.Audio_Format.G726_40k;
                break;
            case 10:
    		case 11:
    			audioType = FormatType.Audio_Format.AAC;
    			break;
            default:
                audioType = FormatType.Audio_Format.UNKNOW;
        }
        if(null != mCallback)
            mCallback.OpenAudioDecoder(audioType, IPCamApplication.getInstance().getAudioSampleRate());

    }

    /**
     * Reports a codec code to the callback: 4 for H.265 and 3 for H.264. IP camera system headers
     * always give channel 0, and any type other than 4 is reported as 3. Recorder frames are
     * reported on channel modulo the callback's channel count, so channel 5 of 4 maps to 1, and
     * codecs other than H.264/H.265 are not reported.
     */
    private void CheckVideoType(HuntSystemHeader sysHeader,HuntImageHeader imageHeader,boolean isIPcam){
   		  if( isIPcam )
   		  {
   			int videoType = sysHeader.getVideoType();
   			if( videoType == 4)
   				mCallback.SetVideoType(0, 4);
   			else
   				mCallback.SetVideoType(0, 3);
   		  }
   		  else
   		  {
   			if(imageHeader.isH265())
   			    mCallback.SetVideoType(imageHeader.getChannel()%mCallback.GetChannelNumber(), 4);
   			else if(imageHeader.isH264())
   				mCallback.SetVideoType(imageHeader.getChannel()%mCallback.GetChannelNumber(), 3);
   		  }
    }
}

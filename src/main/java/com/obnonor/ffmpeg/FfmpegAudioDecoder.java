/*
 * Wraps a native audio decoder. The constructor registers this object through a weak reference as
 * the target for native PCM callbacks, then creates the decoder for the given type and channel and
 * throws if that fails. Encoded bytes go in through decode_audio, and decoded PCM comes back via
 * onHuntAudioDecodePcm and is handed to the stream callback. destoryHuntAudioDecoder tears down
 * the native side and drops the callback.
 */
package com.obnonor.ffmpeg;

import android.util.Log;

import com.obnonor.sixffmpeg.HuntAudioStreamCallback;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class FfmpegAudioDecoder extends HuntAudioDecoder implements FfmpegAudioCallback {
    private static final String TAG = "ucAudioType";
    private HuntAudioStreamCallback audio_callback; 
    FileOutputStream fos;
    static {
        // The component libraries are loaded ahead of the ffmpeg JNI library, in the same order as
        // the other native wrappers here.
        System.loadLibrary("avutil-56");
        System.loadLibrary("avcodec-58");
        System.loadLibrary("avformat-58");
        System.loadLibrary("swresample-3");
        System.loadLibrary("swscale-5");

        System.loadLibrary("ffmpeg");

    }
    public FfmpegAudioDecoder(HuntAudioStreamCallback callback, int audio_type, int channel)
    {
    	// The weak reference lets this decoder be collected even while the native side still holds
    	// the listener.
    	nativeSetListener(new WeakReference<FfmpegAudioCallback>(this));
    	if (!initHuntAudioDecoder(audio_type, channel)) {
    		throw new IllegalStateException("The audio decoder occured error in initalize");
    	}
    	audio_callback = callback;
    }
    private native static boolean createAudioDeocder(int audio_type, int channel);
    private native static void destoryAudioDeocder();
    public native void nativeSetListener(Object listener);
	private native static void decodeAudioBuffer(byte[] buffer, int length);
	    
    private boolean initHuntAudioDecoder(int audio_type, int channel)
    {

        boolean result;
        // The native methods are static and receive no reference to this object, so the listener
        // registered above is the only route back for PCM output.
        result = createAudioDeocder(audio_type, channel);
        
        if(result)
        {
        		Log.d(TAG,"The audio decoder is initalize");	
        }
            else{
            	Log.e(TAG,"The audio decoder occured error in initalize");	

            }
        	
        // Returns whether the native decoder was created.
        return result;
    }
   
    @Override
    public void decode_audio(byte[] buffer, int offset, int length) {
         // Native decoding reads from index 0, so a payload at a nonzero offset is copied out first.
         decodeAudioBuffer(offset == 0 ? buffer : Arrays.copyOfRange(buffer, offset, offset + length), length);
    }
    @Override
    public void destoryHuntAudioDecoder() {
    	destoryAudioDeocder();
    	audio_callback= null;
    }
    @Override
    public void onHuntAudioDecodePcm(byte[] pcm, int size) {
        // audio_callback is null once destoryHuntAudioDecoder has run.
        audio_callback.onPcmAudioPlay1(pcm, size);
    }

}

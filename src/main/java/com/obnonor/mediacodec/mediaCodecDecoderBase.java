/*
 * Holds the state shared by the decoder thread subclasses: codec header bytes, the raw input queue
 * their run() polls, the decoded output queue it fills, and the pause and running flags. Callers
 * hand over both queues with setBuffer before start(). For the H.264 and H.265 decoders they also
 * set the headers first, because run() reads them while configuring the codec. setPausePlay may be
 * called from another thread while run() loops.
 */
package com.obnonor.mediacodec;

import android.graphics.Bitmap;

import com.obnonor.ffmpeg.FfmpegBasePlayer;

import java.util.Arrays;
import java.util.Queue;

/**
 * mediaCodec decoder Base
 */
public class mediaCodecDecoderBase extends Thread {

    protected byte[] header_sps;
    protected byte[] header_pps;

    protected byte[] h265CombineHeader;

    /**
     * frame data Queue for all  stucture : RawInputFrame
     */
    protected Queue<FfmpegBasePlayer.RawInputFrame> inputFrameQueue;

    /**
     * Decoded Frame Queue for mjpeg Frame, H264, h265
     */
    protected Queue<DecodedOutFrame> outputFrameQueue;
    /**
     * Volatile, so a change made by another thread through setPausePlay is seen by the run() loop
     * on its next pass.
     */
    protected volatile boolean isPauseDecoding=false;
    /**
     * Starts true. A subclass run() sets it false when it gives up for lack of input, and
     * isDecoding() reports that.
     */
    protected boolean isDecoding=true;

    public class DecodedOutFrame{
        public Bitmap bitmap;
        public double timestamp;
    }

    public void seth264Header(byte[] sps,byte[] pps){
        header_sps=sps;
        header_pps=pps;
    }

    /**
     * Combines vps, sps and pps into one header
     * @param vps
     * @param sps
     * @param pps
     */
    public void seth265Header(byte[] vps,byte[] sps,byte[] pps){
        // Sized to the three lengths summed and filled in the order vps, sps, pps. For lengths 3,
        // 4 and 5 the parts start at offsets 0, 3 and 7 in a 12-byte array. A null argument throws
        // NullPointerException here.
        h265CombineHeader = new byte[vps.length + sps.length + pps.length];
        Arrays.fill(h265CombineHeader, (byte) 0);
        System.arraycopy(vps, 0, h265CombineHeader, 0, vps.length);
        System.arraycopy(sps, 0, h265CombineHeader, vps.length, sps.length);
        System.arraycopy(pps, 0, h265CombineHeader, vps.length + sps.length, pps.length);
    }
    
    public void setBuffer(Queue<FfmpegBasePlayer.RawInputFrame> input, Queue<DecodedOutFrame> out){
        // Only references are stored, so the caller and the decoder thread work on the same queue
        // objects.
        inputFrameQueue = input;
        outputFrameQueue = out;
    }

    public boolean isDecoding(){
        return isDecoding;
    }

    public void setPausePlay(boolean flag){
        isPauseDecoding=flag;
    }
    public boolean isPausePlay(){
        return isPauseDecoding;
    }
}

/*
 * Runs an H.265 decode thread. It opens the software HEVC codec by name, checks that 1920x1080 is
 * supported, and configures the codec with one combined VPS/SPS/PPS header and the given Surface.
 * Each pass polls one raw frame, queues it to the codec, and then drains every output that is
 * ready. Every fifth output becomes a Bitmap and is queued with the timestamp of the input frame
 * it came from. Exit conditions match the H.264 decoder: interrupt, an exception in the loop, or
 * three empty polls in a row. Afterwards the codec is stopped and released.
 */
package com.obnonor.mediacodec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.obnonor.ffmpeg.FfmpegBasePlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class mediaCodecH265Decoder extends mediaCodecDecoderBase {


    private MediaCodec decoder;
    private Surface mSurface;
    /**
     * The decoded frame size used by compressToBitmap. It changes only when the codec reports an
     * output format change.
     */
    private int aviVideoWidth=1920, aviVideoHeight=1080;
    /**
     * Size requested at configure time and checked against the codec's supported width and height
     * ranges.
     */
    private int MediaCodecWidth=1920, MediaCodecHeight=1080;
    
    /**
     * Sets isDecoding true, so the decoder counts as active from construction until run() clears
     * it.
     */
    public mediaCodecH265Decoder(Surface surface){
        mSurface=surface;
        isDecoding=true;
    }
    

    @Override
    public void run() {
        // The ranges stay null if codec creation or the capability lookup throws, and then run()
        // returns without decoding.
        Range<Integer> widthRange = null;
        Range<Integer> heightRange = null;
        try {
            // Throws IllegalArgumentException for an unknown codec name or IOException if the
            // codec cannot be created. Both are caught below.
            decoder = MediaCodec.createByCodecName("OMX.google.hevc.decoder");
            MediaCodecInfo decoderInfo = decoder.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilitiesForType = decoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
            widthRange = videoCapabilities.getSupportedWidths();
            heightRange = videoCapabilities.getSupportedHeights();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (widthRange != null && heightRange != null) {
            // Both default dimensions must lie inside the codec's ranges. Otherwise the codec is
            // released unconfigured.
            if (widthRange.contains(MediaCodecWidth) && heightRange.contains(MediaCodecHeight)) {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, MediaCodecWidth,
                        MediaCodecHeight);
                
                // h265CombineHeader must be set by seth265Header before start, or the length
                // read below throws.
                try {
                    Log.e("test0212","h265CombineHeader.length="+h265CombineHeader.length);
                    // The whole VPS+SPS+PPS header goes in as a single csd-0 buffer. A
                    // RuntimeException from here or from configure releases the codec and is
                    // rethrown, ending the thread.
                    format.setByteBuffer("csd-0",ByteBuffer.wrap(h265CombineHeader));
                    decoder.configure(format, mSurface, null, 0);
                } catch (RuntimeException e) {
                    decoder.release();
                    throw e;
                }

                if (decoder == null) {
                    Log.e("testCodec", "Can't find video info!");
                } else {
                    decoder.start();
                    ByteBuffer[] inputBuffers = decoder.getInputBuffers();
                    ByteBuffer[] videoBuffers = decoder.getOutputBuffers();

                    try {
                        // Counts empty polls in a row, each followed by a 100 ms sleep. After
                        // three, the check above clears isDecoding and exits, about 300 ms of
                        // idleness. Paused passes leave it unchanged.
                        int timeInterval = 0;
                        int decodeCount = 0;
                        // Frames waiting for output, keyed by the presentation time given to the codec.
                        HashMap<Long, DecodedOutFrame> pendingFrames = new HashMap<>();
                        // Counts 0, 1, 2 and so on per queued frame. It serves as the codec
                        // presentation time and as the pendingFrames key.
                        long inputIndex = 0;

                        while (!Thread.interrupted()) {
                            if(isPauseDecoding){
                                // An InterruptedException here is not caught locally. It goes to
                                // the outer catch and ends the loop.
                                sleep(50);
                                continue;
                            } else{
                                if (timeInterval > 2) {
                                    isDecoding=false;
                                    break;
                                }
                                if (inputFrameQueue.isEmpty()) {
                                    timeInterval++;
                                    try {
                                        sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        // Restores the interrupt flag so the while condition ends
                                        // the loop.
                                        Thread.currentThread().interrupt();
                                    }
                                } else {
                                    timeInterval = 0;

                                    //h265 input frame
                                    FfmpegBasePlayer.RawInputFrame h265Frame=inputFrameQueue.poll();
                                    byte[] decodeFrame = h265Frame.frameData;
                                    DecodedOutFrame decodedFrame= new DecodedOutFrame();
                                    // The timestamp comes from the input frame polled in this
                                    // pass. It stays with that frame until the codec returns
                                    // its output.
                                    decodedFrame.timestamp=h265Frame.timestamp;
                                    int inputBufferId;
                                    // Retries with a 1 microsecond timeout until an input buffer
                                    // is free or the thread is interrupted.
                                    do {
                                        inputBufferId = decoder.dequeueInputBuffer(1);
                                    } while (inputBufferId < 0 && !Thread.currentThread().isInterrupted());

                                    // After an interrupt the id can still be negative. The polled
                                    // frame is then dropped, and the while condition ends the
                                    // loop.
                                    if (inputBufferId >= 0) {//not is try again
                                        ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                                        // Rewinds the buffer for writing from index 0. A frame
                                        // bigger than the buffer's capacity throws
                                        // BufferOverflowException and ends decoding through the
                                        // outer catch.
                                        inputBuffer.clear();
                                        int sampleSize = decodeFrame.length;

                                        if (sampleSize < 0) {
                                            Log.d("testCodec", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                                            decoder.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                            break;
                                        } else {
                                            Log.d("testCodec", "sample size: " + sampleSize);
                                            inputBuffer.put(decodeFrame);
                                            // The output object itself, already carrying its
                                            // timestamp, is stored under the index it is about to
                                            // be queued with, so output n maps back to frame n.
                                            pendingFrames.put(inputIndex, decodedFrame);
                                            decoder.queueInputBuffer(inputBufferId, 0, sampleSize, inputIndex++, 0);

                                            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                            // A zero timeout means the call never waits. Outputs
                                            // are taken until none is ready.
                                            int outIndex;
                                            boolean drained = false;
                                            do {
                                            // Only INFO_TRY_AGAIN_LATER ends this inner loop. The
                                            // two change signals and real outputs loop again. For
                                            // example, with two outputs ready, two default passes
                                            // run and then TRY_AGAIN ends the loop with no sleep.
                                            outIndex = decoder.dequeueOutputBuffer(info, 0);
                                            switch (outIndex) {
                                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                                                    Log.d("test0212", "INFO_OUTPUT_BUFFERS_CHANGED");
                                                    // The old array is invalid after this signal, so the
                                                    // output buffers are fetched again before the next
                                                    // dequeue.
                                                    videoBuffers = decoder.getOutputBuffers();
                                                    break;
                                                }

                                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                                    // Subsequent data will conform to new format.
                                                    MediaFormat format1 = decoder.getOutputFormat();
                                                    // Used by compressToBitmap for every frame that
                                                    // follows.
                                                    aviVideoWidth = format1.getInteger(MediaFormat.KEY_WIDTH);
                                                    aviVideoHeight = format1.getInteger(MediaFormat.KEY_HEIGHT);
                                                    Log.e("test0212","h265 INFO_OUTPUT_FORMAT_CHANGED;w= "+aviVideoWidth+",h="+aviVideoHeight);

                                                    break;
                                                }

                                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                                    try {
                                                        // The sleep happens only when no output was drained
                                                        // on this pass, so a pass that produced output goes
                                                        // straight back to feeding input.
                                                        if (!drained) sleep(100);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                        Thread.currentThread().interrupt();
                                                    }
                                                    break;

                                                default: {
                                                    drained = true;
                                                    // presentationTimeUs returns the inputIndex the
                                                    // source frame was queued with. On a match the
                                                    // stored object, with its own timestamp, is used.
                                                    // Otherwise the object made for this pass's frame is
                                                    // used.
                                                    DecodedOutFrame pendingFrame = pendingFrames.remove(info.presentationTimeUs);
                                                    if (pendingFrame != null) {
                                                        decodedFrame = pendingFrame;
                                                    }
                                                    // only every 5th decoded frame is converted to a bitmap
                                                    if (decodeCount%5==0) {
                                                        ByteBuffer buffer = videoBuffers[outIndex];
                                                        // info.size bytes are copied from the buffer's
                                                        // current position and treated as I420 at the
                                                        // current output size.
                                                        byte[] bytesTmp = new byte[info.size];
                                                        buffer.get(bytesTmp);
                                                        decodedFrame.bitmap= compressToBitmap(bytesTmp);
                                                        outputFrameQueue.add(decodedFrame);
                                                        Log.e("test0214", "***out h265 decodedFrame time=" + decodedFrame.timestamp);
                                                    }                                                    
                                                    // Counts every real output, whether or not it was
                                                    // converted.
                                                    decodeCount++;

                                                    // false returns the buffer to the codec without
                                                    // rendering it to the Surface.
                                                    decoder.releaseOutputBuffer(outIndex, false);
                                                    break;
                                                }
                                            }
                                            } while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the loop ends decoding after being logged.
                        e.printStackTrace();
                    }

                    // These calls are outside any try, so an exception from stop or release
                    // propagates out of run().
                    decoder.stop();
                    decoder.release();
                }

            } else {
                // Reached when the default size is outside the supported ranges. The codec is
                // released without being configured.
                decoder.release();
            }
        }
        
        
    }
    
    
    
    /**
     * Converts I420 at the current output size to NV21, compresses it to JPEG at quality 80, and
     * decodes the JPEG to a Bitmap. The SoftReference is read back immediately, so the result is
     * what decodeStream returned, null on failure.
     */
    protected Bitmap compressToBitmap(byte[] data){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[]  nv21 = I420toNV21(data, aviVideoWidth, aviVideoHeight);
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, aviVideoWidth, aviVideoHeight, null);
        yuvImage.compressToJpeg(new Rect(0, 0, aviVideoWidth, aviVideoHeight), 80, baos);
        byte[] bytes = baos.toByteArray();

        ByteArrayInputStream isBm = new ByteArrayInputStream(bytes);
        SoftReference<Bitmap> bm = new SoftReference<Bitmap>(
                BitmapFactory.decodeStream(isBm,null,null));
        return bm.get();
    }

    
    // copies the Y plane and interleaves the V and U planes into NV21's VU plane
    protected byte[] I420toNV21(final byte[] i420, int width, int height) {
        // For 1920x1080, size is 2,073,600 and the result has 3,110,400 bytes. U is read from i420
        // starting at size, and V from size + size/4. Each goes into the interleaved VU plane: V
        // at even offsets, U at odd offsets. The input must be at least size*3/2 bytes long.
        int size = width * height;
        byte[] nv21Data = new byte[size * 3 / 2];
        System.arraycopy(i420, 0, nv21Data, 0, size);
        for (int i = 0; i < size / 4; i++) {
            nv21Data[size + i * 2 + 1] = i420[size + i];
        }
        for (int i = 0; i < size / 4; i++) {
            nv21Data[size + i * 2] = i420[size + size / 4 + i];
        }
        return nv21Data;
    }   

}

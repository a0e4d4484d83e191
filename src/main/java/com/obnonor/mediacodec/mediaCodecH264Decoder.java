/*
 * Runs an H.264 decode thread. It opens the software AVC codec by name and checks that 1920x1080
 * lies in its supported ranges. It then configures the codec with the SPS and PPS headers and the
 * given Surface, and loops: it polls a raw frame, copies it into a codec input buffer and checks
 * once for an output. Every fourth decoded output is turned into a Bitmap through I420 to NV21 to
 * JPEG and queued with the timestamp of its source frame. The loop ends on interrupt, on an
 * exception, or after three empty polls in a row, and then the codec is stopped and released.
 */
package com.obnonor.mediacodec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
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

public class mediaCodecH264Decoder extends mediaCodecDecoderBase {


    private MediaCodec decoder;
    private Surface mSurface;
    /**
     * aviVideoWidth and aviVideoHeight are the decoded frame size used by compressToBitmap. They
     * stay 1920x1080 until the codec reports an output format change.
     */
    private int aviVideoWidth=1920, aviVideoHeight=1080;
    /**
     * Size requested when configuring the codec, and checked against its supported width and
     * height ranges.
     */
    private int MediaCodecWidth=1920, MediaCodecHeight=1080;
    
    /**
     * isDecoding is set true here, so a caller sees the decoder as active from construction until
     * run() clears it.
     */
    public mediaCodecH264Decoder(Surface surface){
        mSurface=surface;
        isDecoding=true;
    }

    /**
     * Walks REGULAR_CODECS, skips encoders, and logs each decoder's name followed by every MIME
     * type it supports, by index.
     */
    private void displayDecoders() { // log all decoders and their supported types
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] list = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo info : list) {
            if (info.isEncoder()) {
                continue;
            }
            Log.i("test0710", "displayDecoders: " + info.getName());
            String[] supportedTypes = info.getSupportedTypes();
            for (int i = 0; i < supportedTypes.length; i++) {
                Log.i("test0710", "array[ " + i + "]=" + supportedTypes[i]);
            }
        }
    }
    
    

    @Override
    public void run() {
        // The ranges stay null if creating the codec or reading its capabilities throws, and then
        // run() returns without touching either queue.
        Range<Integer> widthRange = null;
        Range<Integer> heightRange = null;
        try {
            // createByCodecName throws IllegalArgumentException for an unknown name and
            // IOException if the codec cannot be created. Both are caught just below.
            decoder = MediaCodec.createByCodecName("OMX.google.h264.decoder");
            MediaCodecInfo decoderInfo = decoder.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilitiesForType = decoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
            widthRange = videoCapabilities.getSupportedWidths();
            heightRange = videoCapabilities.getSupportedHeights();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (widthRange != null && heightRange != null) {
            // With the default sizes, both 1920 and 1080 must fall inside the codec's ranges.
            // Otherwise the codec is released without being configured.
            if (widthRange.contains(MediaCodecWidth) && heightRange.contains(MediaCodecHeight)) {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecWidth,
                        MediaCodecHeight);
                
                try {
                    // SPS goes in as csd-0 and PPS as csd-1. If seth264Header was never called,
                    // wrap(null) throws NullPointerException. The catch below releases the codec
                    // and rethrows, which ends the thread.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));

                    decoder.configure(format, mSurface, null, 0);
                } catch (RuntimeException e) {
                    decoder.release();
                    throw e;
                }
                if (decoder == null) {
                    Log.e("testCodec", "Can't find video info!");
                } else {
                    decoder.start();
                    // These arrays are indexed by the buffer ids returned from dequeueInputBuffer
                    // and dequeueOutputBuffer.
                    ByteBuffer[] inputBuffers = decoder.getInputBuffers();
                    ByteBuffer[] videoBuffers = decoder.getOutputBuffers();

                    try {
                        // timeInterval counts empty polls in a row. Each empty poll sleeps 100 ms.
                        // After the third, the check above sees 3 > 2, clears isDecoding and
                        // leaves the loop, about 300 ms of idleness. A paused pass neither raises
                        // nor resets it.
                        int timeInterval = 0;
                        int decodeCount = 0;
                        // Used as the presentation time handed to the codec and as the
                        // pendingFrames key, counting 0, 1, 2 and so on per queued frame.
                        long inputIndex = 0;
                        HashMap<Long, FfmpegBasePlayer.RawInputFrame> pendingFrames = new HashMap<>();

                        while (!Thread.interrupted()) {
                            if(isPauseDecoding){
                                // An InterruptedException from this sleep is not caught here. It
                                // reaches the outer catch, which ends the loop before the codec is
                                // stopped.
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
                                        // Restoring the interrupt flag lets the while condition
                                        // see it and end the loop on the next check.
                                        Thread.currentThread().interrupt();
                                    }
                                } else {
                                    timeInterval = 0;

                                    //h264 input frame
                                    FfmpegBasePlayer.RawInputFrame h264Frame=inputFrameQueue.poll();
                                    // The timestamp defaults to the input frame polled in this
                                    // pass. An output takes the timestamp of the input frame it
                                    // was decoded from when that frame can be matched.
                                    byte[] decodeFrame = h264Frame.frameData;
                                    DecodedOutFrame decodedFrame= new DecodedOutFrame();
                                    decodedFrame.timestamp=h264Frame.timestamp;
                                    int inputBufferId;
                                    do {
                                        // Retries with a 1 microsecond timeout until an input
                                        // buffer is free. Nothing here checks for interrupt, so
                                        // the thread waits until the codec frees a buffer.
                                        inputBufferId = decoder.dequeueInputBuffer(1);
                                    } while (inputBufferId < 0);

                                    if (inputBufferId >= 0) {//not is try again
                                        ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                                        // clear() rewinds the buffer so put writes from index 0. A
                                        // frame larger than the buffer's capacity makes put throw
                                        // BufferOverflowException, which ends the loop through the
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
                                            // The frame is stored under the current index before
                                            // that index is queued and incremented, so frame n is
                                            // found again under key n when its output appears.
                                            pendingFrames.put(inputIndex, h264Frame);
                                            decoder.queueInputBuffer(inputBufferId, 0, sampleSize, inputIndex++, 0);

                                            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                            // A zero timeout returns at once, and only one output
                                            // is looked at per input frame. Outputs that are not
                                            // ready yet are picked up on later passes and matched
                                            // through pendingFrames.
                                            final int outIndex = decoder.dequeueOutputBuffer(info, 0);
                                            switch (outIndex) {
                                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                                                    Log.d("test0212", "INFO_OUTPUT_BUFFERS_CHANGED");
                                                    // The old array can no longer be used after this
                                                    // signal, so the output buffers are fetched again.
                                                    // No output is taken on this pass.
                                                    videoBuffers = decoder.getOutputBuffers();
                                                    break;
                                                }

                                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                                    // Subsequent data will conform to new format.
                                                    MediaFormat format1 = decoder.getOutputFormat();
                                                    // The new size is used by compressToBitmap for every
                                                    // later frame.
                                                    aviVideoWidth = format1.getInteger(MediaFormat.KEY_WIDTH);
                                                    aviVideoHeight = format1.getInteger(MediaFormat.KEY_HEIGHT);

                                                    break;
                                                }

                                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                                    try {
                                                        // With no output ready, this sleep also delays
                                                        // feeding the next input by 100 ms.
                                                        sleep(100);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                        Thread.currentThread().interrupt();
                                                    }
                                                    break;

                                                default: {
                                                    // presentationTimeUs carries back the inputIndex the
                                                    // source frame was queued with. If the key is found,
                                                    // the output takes that frame's timestamp; if not,
                                                    // it keeps the timestamp of the frame polled on this
                                                    // pass.
                                                    FfmpegBasePlayer.RawInputFrame srcFrame = pendingFrames.remove(info.presentationTimeUs);
                                                    if (srcFrame != null) {
                                                        decodedFrame.timestamp = srcFrame.timestamp;
                                                    }
                                                    // only every 4th decoded frame is converted to a bitmap
                                                    if (decodeCount%4==0) {
                                                        // info.size bytes are copied from the output
                                                        // buffer's current position and treated as an I420
                                                        // frame at the current output size.
                                                        ByteBuffer buffer = videoBuffers[outIndex];
                                                        byte[] bytesTmp = new byte[info.size];
                                                        buffer.get(bytesTmp);
                                                        decodedFrame.bitmap= compressToBitmap(bytesTmp);
                                                        outputFrameQueue.add(decodedFrame);
                                                        Log.e("test0214", "***out h264 decodedFrame time=" + decodedFrame.timestamp);
                                                    }
                                                    // Every real output is counted, converted or not, so
                                                    // outputs 0, 4, 8 and so on become bitmaps and the
                                                    // rest are dropped.
                                                    decodeCount++;
                                                    // Passing false hands the buffer back to the codec
                                                    // without rendering it to the Surface.
                                                    decoder.releaseOutputBuffer(outIndex, false);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the loop is logged and ends decoding. The codec is
                        // still stopped and released below.
                        e.printStackTrace();
                    }

                    try {
                        decoder.stop();
                        decoder.release();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // Reached when the default size is outside the supported ranges. The codec is
                // released without being configured or started.
                decoder.release();
            }
        }


    }


    /**
     * Wraps the frame as NV21 at the current output size, compresses it to JPEG at quality 80, and
     * decodes that JPEG into a Bitmap. The SoftReference is read back at once, so the result is
     * whatever decodeStream returned, which is null if decoding failed.
     */
    private Bitmap compressToBitmap(byte[] data){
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
    private byte[] I420toNV21(final byte[] i420, int width, int height) {
        // For a 4x2 frame, size is 8 and the result has 12 bytes. Y fills 0 to 7, U is read from
        // i420 8 and 9, and V from i420 10 and 11. The output chroma then goes V0, U0, V1, U1 at 8
        // to 11. The input must hold at least size*3/2 bytes or an index goes out of bounds.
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

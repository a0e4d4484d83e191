/*
 * Runs a decode thread for MJPEG frames without using MediaCodec. Each polled frame is decoded by
 * BitmapFactory into a half-size RGB_565 Bitmap, paired with the frame's timestamp, and added to
 * the output queue. Pause and empty-queue passes sleep 50 ms. isDecoding is cleared when the loop
 * ends. compressToBitmap and I420toNV21 turn an I420 frame into a Bitmap through NV21 and JPEG.
 */
package com.obnonor.mediacodec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.util.Log;
import android.view.Surface;

import com.obnonor.ffmpeg.FfmpegBasePlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;

public class mediaCodecMJPEGDecoder extends mediaCodecDecoderBase {


    private MediaCodec decoder;
    private Surface mSurface;
    private int aviVideoWidth=1920, aviVideoHeight=1080;
    private int MediaCodecWidth=1920, MediaCodecHeight=1080;
    
    public mediaCodecMJPEGDecoder(Surface surface){
        mSurface=surface;
        isDecoding=true;
    }
    

    @Override
    public void run() {

        // The loop runs until interrupted, or until the queue has stayed empty for about 500 ms
        // while not paused; then run() ends and clears isDecoding.
        int idle = 0;
        while (!isInterrupted() && idle < 10) {
            // While paused or while the queue is empty, the loop keeps sleeping.
            if(isPauseDecoding || inputFrameQueue.isEmpty()){
                // A paused pass resets the idle count to 0, so only unpaused empty passes move
                // toward the limit of 10.
                idle = isPauseDecoding ? 0 : idle + 1;
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep leaves the loop. run() still clears isDecoding
                    // afterwards.
                    break;
                }
                continue;
            } else{
                idle = 0;
                FfmpegBasePlayer.RawInputFrame mjepgFrame=inputFrameQueue.poll();
                byte[] decodeFrame = mjepgFrame.frameData;
                Log.e("test0214","********run mjpeg SoftReference+options4 pts="+mjepgFrame.timestamp);

                // decode at half size in RGB_565
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;   
                // Both dimensions are halved, so a 1920x1080 JPEG decodes to 960x540. In RGB_565
                // that is 2 bytes per pixel, 1,036,800 bytes.
                options.inSampleSize = 2;
                ByteArrayInputStream isBm = new ByteArrayInputStream(decodeFrame);  
                SoftReference<Bitmap> bm = new SoftReference<Bitmap>(
                        BitmapFactory.decodeStream(isBm,null,options));
                DecodedOutFrame dofTmp= new DecodedOutFrame();
                dofTmp.timestamp=mjepgFrame.timestamp;
                // decodeStream returns null for data it cannot decode. A frame is then queued with
                // a null bitmap but a valid timestamp.
                dofTmp.bitmap=bm.get();
                this.outputFrameQueue.add(dofTmp);
            }

        }
        // Cleared on every loop exit, whether from idleness or from interrupt.
        isDecoding=false;
    }   

    
    /**
     * Wraps I420 data as NV21 at the stored 1920x1080 size, compresses it to JPEG at quality 80,
     * and decodes the result with decodeByteArray.
     */
    protected Bitmap compressToBitmap(byte[] data){

        long time_Start = System.nanoTime();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[]  nv21 = I420toNV21(data, aviVideoWidth, aviVideoHeight);
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, aviVideoWidth, aviVideoHeight, null);
        yuvImage.compressToJpeg(new Rect(0, 0, aviVideoWidth, aviVideoHeight), 80, baos);
        byte[] bytes = baos.toByteArray();
        long time_compressToJpeg = System.nanoTime();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
    

    // copies the Y plane and interleaves the V and U planes into NV21's VU plane
    protected byte[] I420toNV21(final byte[] i420, int width, int height) {
        // For a 4x2 frame, size is 8 and the output has 12 bytes. U is read from i420 8 and 9, and
        // V from i420 10 and 11, and they land as V0, U0, V1, U1 at output 8 to 11.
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

/*
 * Converts frames between packed RGB and planar YUV through native routines. I420 input becomes an
 * RGB_565 Bitmap. ARGB input is converted to I420, then mirrorRotation flips it top to bottom and
 * swaps its chroma planes, and I420toNV12 can optionally interleave it. The Java-side plane
 * shuffles assume even width and height.
 */
package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FfmpegChangeDataFormat {

    static {
        System.loadLibrary("avutil-56");
        System.loadLibrary("avcodec-58");
        System.loadLibrary("avformat-58");
        System.loadLibrary("swresample-3");
        System.loadLibrary("swscale-5");
        System.loadLibrary("ffmpeg");
    }

    private native static byte[] I420ToRGB(byte[] src, int dw, int dh);
    private native static byte[] ARGBToI420(byte[] src,  int sw, int sh, int dw, int dh);

    
    public Bitmap decode_I420ToRGB(byte[] buffer, int width, int height) {
        byte[] argb = I420ToRGB(buffer, width, height);
        Bitmap bitmap = null;
        // The native array is copied straight into an RGB_565 bitmap, so it must hold at least
        // width*height*2 bytes or copyPixelsFromBuffer throws; a null result yields a null bitmap.
        if (argb != null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
        }
        return bitmap;
    }
    
    int count = 0;
    public byte[]decode_ARGB(byte[] buffer, int sw, int sh, int dw, int dh, boolean nv12) {
        byte[] i420 = ARGBToI420(buffer, sw, sh, dw, dh);
        // The following plane steps size everything from dw and dh, so the native output must be a
        // dw x dh I420 frame.
        i420 = mirrorRotation(i420, dw, dh);
        if (nv12) {
            // After mirrorRotation the first chroma plane holds the source's third plane, so that
            // plane lands at the even interleaved positions.
            return I420toNV12(i420, dw, dh);
        }
        return i420;
    }

    private byte[] rotateYUV420Degree180(byte[] src, int imageWidth, int imageHeight) {
		byte[] dst = new byte[imageWidth * imageHeight * 3 / 2];

		int i;
		int count = 0;
		for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
			dst[count++] = src[i];
		}

		for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth
				* imageHeight; i -= 2) {
			dst[count++] = src[i];
			dst[count++] = src[i - 1];
		}

		return dst;
	}
    
    
    private byte[] mirrorRotation(byte[] src, int imageWidth, int imageHeight) {
		byte[] dst = new byte[imageWidth * imageHeight * 3 / 2];
		int wh = imageWidth * imageHeight;
		int uvHeight = imageHeight / 2;

		// 旋转Y
		int k = 0;
		// Y rows are copied bottom row first, a vertical flip with columns untouched.
		for (int i = imageHeight-1; i >=0 ; i--) {
			for (int j = 0; j <imageWidth; j++) {
				dst[k++] = src[i * imageWidth + j];
			}
		}
		// 旋转V
		for (int i = uvHeight-1; i >=0  ; i--) {
			for (int j = 0; j < imageWidth / 2; j++) {
				// wh*5/4 is the start of the third plane, written here first; e.g. for 4x2, wh is
				// 8, so indices 10-11 come out before the second plane at 8-9.
				dst[k++] = src[wh*5/4 + i*(imageWidth/2) + j];
			}
		}
		// 旋转U
		for (int i = uvHeight-1; i >=  0; i--) {
			for (int j = 0; j <imageWidth / 2; j++) {
				dst[k++] = src[wh + i*(imageWidth/2) + j];
			}
		}

		return dst;
	}
    
	//I420 --> NV12
		private byte[] I420toNV12(byte[] i420,int imageWidth,int imageHeight) {
			byte[] nv12 = new byte[imageWidth * imageHeight * 3 / 2];
			int nLenY = imageWidth * imageHeight;
			int nLenU = nLenY / 4;
	 
			System.arraycopy(i420, 0, nv12, 0, nLenY);  // Y
			
			// e.g. for 4x2: Y fills 0-7, first-plane bytes 8 and 9 go to 8 and 10, and
			// second-plane bytes 10 and 11 go to 9 and 11.
			for (int i = 0; i < nLenU; i++) {
				nv12[nLenY + 2 * i] = i420[nLenY + i];                // U
			}
			
			for (int i = 0; i < nLenU; i++) {
				nv12[nLenY + 2 * i + 1] = i420[nLenY + nLenU + i];        // V
			}
			return nv12;    
		}
		
		private void saveYUVData(String path, byte[] yuv)
 	    {	
			count = 0;
			Log.e("test1022", "saveYUVData.............");
			File file = new File(path); 
			  
			FileOutputStream fos = null; 
			try {
				if(!file.exists()) { 
					file.createNewFile(); 
				} 
				fos = new FileOutputStream(file); 
				fos.write(yuv); 
			} catch (IOException e) { 
			e.printStackTrace(); 
			}  finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();	
					}
				}
			}
		} 

}

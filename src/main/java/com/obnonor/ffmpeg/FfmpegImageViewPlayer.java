/*
 * Shows each decoded bitmap in an attached ImageView and keeps the latest one. A view attached
 * later gets the current picture at once, and GetPlaybackImage can hand it out on demand.
 */
package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.obnonor.lib.utils.LogUtil;

public class FfmpegImageViewPlayer extends FfmpegBasePlayer {
    private ImageView mImageView;
    private boolean mViewReady = false;
    private Bitmap mLastImage;
    public Bitmap mSetImage;
    
    public FfmpegImageViewPlayer() {
        super(false);
    }

    public FfmpegImageViewPlayer(boolean playAudio) {
        super(playAudio);
    }

    /**
     * set view
     * @param imageView
     */
    public void setView(ImageView imageView) {
    	LogUtil.v("Set View");
    	// A null view is ignored and leaves the ready flag unchanged.
    	if (imageView != null) {
	    	mImageView = imageView;
	        if (mLastImage != null) {
	            mImageView.setImageBitmap(mLastImage);
	        }
	        mViewReady = true;
    	}
    }
    
    public void setSurfaceView(SurfaceView surfaceView) {
		mSurfaceViewPushVideo = surfaceView;
	}
    
    public void GetPlaybackImage(PlaybackImageCallback callback) {
        // The callback runs synchronously, and only once a frame has been decoded; otherwise it is
        // never called.
        if(mLastImage != null)
        {
        	callback.ImageCallback(mLastImage);
        }
    }
    
    @Override
    protected void onImage(Bitmap bitmap, double positoin) {
        // Null bitmaps are skipped, so the last good image stays cached.
        if(bitmap == null) {
            return;
        }
        mLastImage = bitmap;
        if(mImageView != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected boolean isViewReady() {
        return mViewReady;
    }
}

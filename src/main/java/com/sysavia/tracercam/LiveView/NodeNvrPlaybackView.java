/*
 * Shows playback frames in a single TransformableImageView that fills this FrameLayout, and
 * switches between a fit-centered still view and a matrix-scaled view that can be touched. Touch
 * handling goes to a TouchController_schedule built with the IPCamHandler stored by
 * setTouchhandler, so that handler must be set before setOnTouch or setImage if the listener is to
 * receive it. setOnTouch acts only the first time it is called on an instance. setImage installs
 * the touch mode again on every frame, whatever resetOnTouch did before.
 */
package com.sysavia.tracercam.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.LogBrowser.TouchController_schedule;

public class NodeNvrPlaybackView extends FrameLayout {

    private ActivityIndicator mLoadingView;
    private TransformableImageView mImageView;
    private IPCamHandler mIpCamHandler;
    private Handler mHandler = new Handler();
    private boolean onTouch = true;
    private boolean firstImage = false;

    public NodeNvrPlaybackView(Context context) {
        super(context);
        initView(context);
    }

    public NodeNvrPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NodeNvrPlaybackView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Called by every constructor, so the image view exists before any setter can touch it;
     * FIT_CENTER is the view's state until touch mode is turned on.
     */
    private void initView(Context context) {
        mImageView = new TransformableImageView(context);
        mImageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView);
    }


    /**
     * Only stored here; the value is read when a listener is constructed, so changing it later
     * does not affect a listener that is already installed.
     */
    public void setTouchhandler(IPCamHandler mIpCamHandler) {
        this.mIpCamHandler = mIpCamHandler;

    }

    /**
     * firstImage is never cleared in this class, so only the first call switches to MATRIX and
     * attaches a listener; every later call only logs.
     */
    public void setOnTouch() {
        LogUtil.d("LiveView setOnTouch");
        if (!firstImage) {
            firstImage = true;
            onTouch = false;
            LogUtil.d("LiveView setOnTouch" + firstImage);
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            mImageView.setOnTouchListener(new TouchController_schedule(getContext(), mImageView, mIpCamHandler));
        }
    }

    /**
     * Returns to the fit-centered still view and drops the listener, but leaves firstImage set, so
     * a later setOnTouch stays a no-op; only setImage restores touch mode.
     */
    public void resetOnTouch() {
        onTouch = false;
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnTouchListener(null);
    }

    /**
     * Each frame replaces the listener with a newly built TouchController_schedule, so touch state
     * held by the previous listener does not carry over between frames.
     */
    public void setImage(Bitmap image) {

        mImageView.setImageBitmap(image);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(new TouchController_schedule(getContext(), mImageView, mIpCamHandler));

    }

    public void setImageThread(final FfmpegImageViewPlayer mp) {

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();

    }

}

/*
 * Shows schedule playback frames in one TransformableImageView that fills this FrameLayout,
 * fit-centered until touch mode is turned on. In touch mode the view uses the MATRIX scale type
 * and a TouchController_schedule that receives the IPCamHandler given to setTouchhandler. The
 * handler is read only when a listener is built, so it must be set first. setOnTouch takes effect
 * once per instance, while setImage reinstalls touch mode with every bitmap it shows.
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

public class NodePlayBack_ScheduleView extends FrameLayout {

    private ActivityIndicator mLoadingView;
    private TransformableImageView mImageView;
    private IPCamHandler mIpCamHandler;
    private Handler mHandler = new Handler();
    private boolean onTouch = true;
    private boolean firstImage = false;

    public NodePlayBack_ScheduleView(Context context) {
        super(context);
        initView(context);
    }

    public NodePlayBack_ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NodePlayBack_ScheduleView(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Every constructor routes here, so mImageView is never null once the view exists.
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
     * The stored handler reaches touch handling only through listeners built after this call.
     */
    public void setTouchhandler(IPCamHandler mIpCamHandler) {
        this.mIpCamHandler = mIpCamHandler;

    }

    /**
     * Guarded by firstImage, which nothing in this class resets, so repeated calls after the first
     * change nothing.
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
     * Leaves firstImage true, so touch mode comes back only through setImage, not through
     * setOnTouch.
     */
    public void resetOnTouch() {
        onTouch = false;
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnTouchListener(null);
    }

    /**
     * Builds a new listener per bitmap, discarding any zoom or pan state that the previous
     * listener held.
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

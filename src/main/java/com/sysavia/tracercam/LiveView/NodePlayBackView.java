/*
 * Hosts a full-size TransformableImageView for playback and hands it to an FfmpegImageViewPlayer,
 * which draws frames into it. Pinch zoom comes from a TouchController built with fling off and
 * zoom on, which refits the content as soon as it is constructed. The flags onTouch and firstImage
 * decide when a new controller is attached: setOnTouch turns touch mode on, the next setImage(mp)
 * reattaches once and clears firstImage, and resize or resetOnTouch clear firstImage so the cycle
 * can repeat.
 */
package com.sysavia.tracercam.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.lib.utils.LogUtil;

public class NodePlayBackView extends FrameLayout {

    private ActivityIndicator mLoadingView;
    private TransformableImageView mImageView;
    private boolean onTouch = false;
    private boolean firstImage = false;
    private Bitmap getImage;

    public NodePlayBackView(Context context) {
        super(context);
        initView(context);
    }

    public NodePlayBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NodePlayBackView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mImageView = new TransformableImageView(context);
        mImageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView);
    }

    /**
     * Trace: the first call sets onTouch and firstImage to true and attaches a controller. A
     * following setImage(mp) sees both flags, clears firstImage and attaches another controller.
     * Later setImage calls attach nothing until setOnTouch runs again.
     */
    public void setOnTouch() {
        LogUtil.d("LiveView setOnTouch");
        onTouch = true;
        if (!firstImage) {
            firstImage = true;
            LogUtil.d("LiveView setOnTouch" + firstImage);
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            mImageView.setOnTouchListener(new TouchController(getContext(), mImageView, false, true));
        }
    }

    /**
     * Clears firstImage and goes back to FIT_CENTER, but unlike resetOnTouch it keeps a touch
     * controller attached and leaves onTouch as it is.
     */
    public void resize() {
        firstImage = false;
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnTouchListener(new TouchController(getContext(), mImageView, false, true));
    }

    /**
     * Clears both flags and removes the listener, so nothing is attached again until setOnTouch is
     * called.
     */
    public void resetOnTouch() {
        onTouch = false;
        firstImage = false;
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnTouchListener(null);
    }

    /**
     * Sets one decoded bitmap directly and leaves the scale type and listener as they are.
     */
    public void setImageFromffmpeg(Bitmap image) {
        mImageView.setImageBitmap(image);
    }

    /**
     * A null player is ignored. Otherwise the player receives the image view to draw into, and a
     * pending touch setup is applied once.
     */
    public void setImage(final FfmpegImageViewPlayer mp) {

        if (mp != null) {
            mp.setView(mImageView);

            if (onTouch && firstImage) {
                firstImage = false;
                mImageView.setScaleType(ImageView.ScaleType.MATRIX);
                mImageView.setOnTouchListener(new TouchController(getContext(), mImageView, false, true));
            }
        }

    }

    public void setImageThread(final FfmpegImageViewPlayer mp) {

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();

    }

}

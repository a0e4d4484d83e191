package com.sysavia.tracercam.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.NodeController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Live view of one camera or DVR channel, streamed through the shared HuntStreamManager; a
 * centered spinner shows until the first frame. Only the view that started last owns the
 * manager: its stop() (also on pause of the hosting activity and on detach) stops the stream.
 */
public class NodeLiveView extends FrameLayout {
    /** Last frame shown by any instance. */
    private static volatile Bitmap sLiveSnapshot;
    /** The instance the manager currently streams for, or null. */
    private static NodeLiveView sStreaming;

    private Handler mHandler = new Handler();
    private TransformableImageView mImageView;
    private ActivityIndicator mLoadingView;
    private TextView mTxtLiveTime;
    private TouchController mTouchController;
    private int mTouchWidth, mTouchHeight;
    private NodeController mController;
    private int mChannel;
    private boolean mIsHD;
    private volatile Bitmap mImage;
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final LifecycleEventObserver mLifecycleObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_PAUSE) {
                stop();
            }
        }
    };

    private final HuntVideoStreamCallback mCallback = new HuntVideoStreamCallback() {
        @Override
        public void onHuntVideoImage(int channel, final long time, final Bitmap image) {
            if (image == null) {
                return;
            }
            mImage = image;
            sLiveSnapshot = image;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showImage(image, time);
                }
            });
        }

        @Override
        public void showMessage(String message) {
        }

        @Override
        public void setChannel(int status) {
        }
    };

    public NodeLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // frame times are the device's wall clock counted as UTC
        mTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mImageView = new TransformableImageView(context);
        mImageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView);

        mLoadingView = new ActivityIndicator(context, null, android.R.attr.progressBarStyleSmall);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mLoadingView.setLayoutParams(params);
        addView(mLoadingView);
    }

    public void setIpcam(IPCamController nodeController) {
        setVideoServer(nodeController, 0);
    }

    public void setVideoServer(IPCamController nodeController, int ch) {
        mController = nodeController;
        mChannel = ch;
        mIsHD = nodeController.getSite().getHighQuality();
    }

    public void setDvr(DvrController nodeController, int ch, boolean isHD) {
        mController = nodeController;
        mChannel = ch;
        mIsHD = isHD;
    }

    public void setTxtLiveTime(TextView textView) {
        mTxtLiveTime = textView;
    }

    /**
     * Restarts the manager's stream on this view's node and channel; the previous owner stops
     * receiving frames.
     */
    public void start() {
        if (mController == null) {
            return;
        }
        sStreaming = this;
        mLoadingView.start();
        HuntStreamManager manager = HuntStreamManager.getInstance();
        manager.switchChannel(-1, -1);
        manager.setGetImageTime(-1);
        manager.setNode(mController, mChannel);
        manager.setHighQuality(mIsHD);
        manager.setPlaybackStatus(false);
        manager.setListener(mCallback);
        manager.start();
    }

    public void stop() {
        mLoadingView.stop();
        if (sStreaming == this) {
            sStreaming = null;
            HuntStreamManager manager = HuntStreamManager.getInstance();
            manager.removeListener(mCallback);
            manager.stop();
        }
    }

    /** The last frame this view received, or null; safe from any thread. */
    public Bitmap getImage() {
        return mImage;
    }

    public static Bitmap getLiveSnapshot() {
        return sLiveSnapshot;
    }

    /**
     * Digital zoom and pan on the image; repeated calls keep the zoom unless the size changed.
     */
    public void setOnTouch() {
        if (mTouchController != null && mTouchWidth == mImageView.getWidth()
                && mTouchHeight == mImageView.getHeight()) {
            return;
        }
        mTouchWidth = mImageView.getWidth();
        mTouchHeight = mImageView.getHeight();
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mTouchController = new TouchController(getContext(), mImageView, true, true);
        mImageView.setOnTouchListener(mTouchController);
    }

    public void resetOnTouch() {
        mTouchController = null;
        mImageView.setOnTouchListener(null);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void showImage(Bitmap image, long time) {
        if (mImage != image) {
            return;
        }
        boolean newSize = mImageView.getDrawable() == null
                || mImageView.getDrawable().getIntrinsicWidth() != image.getWidth()
                || mImageView.getDrawable().getIntrinsicHeight() != image.getHeight();
        mLoadingView.stop();
        mImageView.setImageBitmap(image);
        if (newSize && mTouchController != null) {
            mTouchController.setContentScaleType(3);
        }
        if (mTxtLiveTime != null && time > 0) {
            mTxtLiveTime.setText(mTimeFormat.format(new Date(time)));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() instanceof LifecycleOwner) {
            ((LifecycleOwner) getContext()).getLifecycle().addObserver(mLifecycleObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getContext() instanceof LifecycleOwner) {
            ((LifecycleOwner) getContext()).getLifecycle().removeObserver(mLifecycleObserver);
        }
        stop();
        super.onDetachedFromWindow();
    }
}

/*
 * Shows a camera or recorder channel as a thumbnail: an ImageView stretched to fill the frame,
 * with a small centered spinner until the first image arrives. A caller repeatedly invokes
 * update(), which checks the controller's state, fetches one snapshot through decodeJpeg and posts
 * the bitmap to the thread that created this view; its boolean result tells the caller whether to
 * keep polling. For IP cameras, playMJDateStart instead runs a worker thread that pulls frames
 * from the IPCamController until the static isRun flag turns false. UI work is always posted
 * through mHandler, because update, decodeJpeg and the worker run off the UI thread.
 */
package com.sysavia.tracercam.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.NodeManager.NodeState;
import com.sysavia.tracercam.R;

public class NodeThumbView extends FrameLayout {
    /**
     * Static, so it is shared by every thumbnail: setting it to false ends the MJ loop of all
     * running instances.
     */
    public static volatile boolean isRun = true;
    private int mSuccessiveNullImage;
    /**
     * A 16th consecutive failed snapshot switches the thumbnail to the offline image, because the
     * check is strictly greater than 15.
     */
    private static final int MAX_SUCCESSIVE_ERROR = 15;
    /**
     * A no-argument Handler binds to the looper of the thread constructing the view, which is
     * where all posted image and spinner changes run.
     */
    private Handler mHandler = new Handler();
    private NodeController mController;
    /**
     * Set only by setIpcam, and it is the controller the MJ worker uses, so playMJDateStart needs
     * setIpcam to have been called.
     */
    private IPCamController mIpCamController;
    private ImageView mImageView;
    private ActivityIndicator mLoadingView;
    private int mSuccessiveError;

    /**
     * Set only inside posted runnables, once an image has actually been shown; start() reads it to
     * decide whether to show the spinner.
     */
    private boolean isPlaying;
    private int mChannel;
    private volatile boolean isMJStart;
    /**
     * Shared runnable posted on each terminal failure; it stops the spinner and shows the offline
     * drawable.
     */
    private Runnable notifyError = new Runnable() {
        @Override
        public void run() {
            mLoadingView.stop();
            mImageView.setImageResource(R.drawable.offline);
        }
    };

    public NodeThumbView(Context context) {
        super(context);
        initView(context);
    }

    public NodeThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NodeThumbView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mImageView = new ImageView(context);
        mImageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        addView(mImageView);

        mLoadingView = new ActivityIndicator(context, null, android.R.attr.progressBarStyleSmall);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mLoadingView.setLayoutParams(params);
        addView(mLoadingView);

        isPlaying = false;
        isMJStart = false;
        mSuccessiveError = 0;
    }

    /**
     * Clears the picture and spinner but keeps isPlaying and mSuccessiveError, so once any image
     * has been shown, start() will not bring the spinner back after a controller swap.
     */
    public void reset() {
        mImageView.setImageResource(R.drawable.transparent);
        mLoadingView.stop();
    }

    public void setIpcam(IPCamController nodeController) {
        reset();
        mController = nodeController;
        mIpCamController = nodeController;
        LogUtil.d("ad");
    }

    public void setVideoServer(IPCamController nodeController, int chn) {
        reset();
        mController = nodeController;
        mChannel = chn;
    }

    public void setDvr(DvrController nodeController, int ch) {
        reset();
        mController = nodeController;
        mChannel = ch;
    }

    public void setVideoServer(DvrController nodeController, int chn) {
        reset();
        mController = nodeController;
        mChannel = chn;
    }

    public void start() {
        if (!isPlaying) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.start();
                }
            });
        }
    }

    /**
     * Result: false means stop polling, which happens when there is no controller, after more than
     * 15 consecutive failures, or when the state is neither online nor loading. Trace with the
     * counter at 15: one more failed decode raises it to 16, posts notifyError and returns false;
     * any success first resets it to 0.
     */
    public boolean update() {
        if (mController == null)
            return false;

        final NodeState state = mController.getState();
        if (state.isOnline()) {
            if (decodeJpeg()) {
                mSuccessiveError = 0;
                return true;
            } else {
                mSuccessiveError++;
                if (mSuccessiveError > MAX_SUCCESSIVE_ERROR) {
                    mHandler.post(notifyError);
                    return false;
                } else {
                    return true;
                }
            }
        } else if (state.isLoading()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImageView.setImageResource(R.drawable.loading);
                }
            });
            return true;
        }
        mHandler.post(notifyError);
        return false;
    }

    /**
     * Lets a caller push a frame it already has; a null bitmap is rejected with false and changes
     * nothing.
     */
    public boolean update(final Bitmap image) {
        if (image != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    mLoadingView.stop();
                    mImageView.setImageBitmap(image);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Picks the snapshot URL from the site and state. A single-video server uses the live
     * snapshot; a multi-channel server adds the state's start channel to the site channel, and a
     * start channel of -1 leaves no URL. Other IP cameras use the minimum-resolution snapshot, and
     * recorders use mChannel. A missing URL or bitmap returns false, which update counts as a
     * failure.
     */
    private boolean decodeJpeg() {
        if (mController != null) {
            String imageUrl = null;
            if (mController.getSite().isIpcam()) {
                if (mController.getState().isVideoServer) {
                    if (mController.getState().getVideoNumber() == 1)
                        imageUrl = mController.getSite().getLiveSnapshotApi();
                    else {
                        int start = mController.getState().getVideoServerStartChannel();
                        if (start != -1) {
                            int chn = mController.getSite().getVideoServerCH() + start;
                            imageUrl = mController.getSite().getVideoServerSnapshotApi(chn);
                        }
                    }
                } else {
                    imageUrl = mController.getSite().getSnapshotApi(mController.getState().getMinRes());
                }
            } else {
                // DVR and NVR
                imageUrl = mController.getSite().getDvrSnapshotApi(mChannel);
                LogUtil.e("Image URL: " + imageUrl);
            }

            if (imageUrl != null) {
                // Sized to the image view's current width and height, so a view not yet laid out
                // passes its zero sizes here.
                final Bitmap image = ImageUtil.ResizeBitmap(imageUrl, mImageView.getWidth(),
                        mImageView.getHeight(), true);
                if (image != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isPlaying = true;
                            mLoadingView.stop();
                            mImageView.setImageBitmap(image);
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The worker is only started, not awaited, so the returned isMJStart may still hold the value
     * from an earlier run rather than this one.
     */
    public boolean playMJDateStart() {

        playMJDate();


        return isMJStart;
    }

    /**
     * Worker thread: playMJ, then updateMJ until isRun is false, then stopMJ; an exception ends
     * the loop with a stack trace and stopMJ still runs. Requires setIpcam first.
     */
    private void playMJDate() {

        new Thread(new Runnable() {
            boolean updateResult;

            public void run() {
                // The loop has no delay of its own, so its pace is set by how long updateMJ takes
                // to return.
                try {
                    mIpCamController.playMJ();
                    mSuccessiveNullImage = 0;
                    while (isRun) {
                         updateResult = mIpCamController.updateMJ();

                        if (updateResult) {
                            isMJStart = true;

                            // getSnapshot() is read when the posted runnable runs on the UI
                            // thread, not when updateMJ succeeded, so it shows the latest frame at
                            // that moment.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isPlaying = true;
                                    mLoadingView.stop();
                                    mImageView.setImageBitmap(mIpCamController.getSnapshot());
                                }
                            });


                        } else {
                            // Written here on the worker thread, as is true above.
                            isMJStart = false;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        mIpCamController.stopMJ();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }).start();

    }
}

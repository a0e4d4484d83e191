/*
 * Turns raw touch events on a TransformableContent view into pan, pinch zoom and page-change
 * gestures. Each event goes to a GestureDetector when fling is enabled (used for scroll pans and
 * for swipes that call SingleIPCamView.changePage) and to a ScaleGestureDetector when zoom is
 * enabled. The transforms themselves are done by ContentTransformUtils. When a finger lifts, a
 * fit-to-boundary animation is built, and mAutoFitRunnable applies its matrix frame by frame until
 * it ends. During a gesture the parent view is told not to intercept touches, and the parent
 * regains that right on ACTION_UP.
 */
package com.sysavia.tracercam.LiveView;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import androidx.core.view.ViewCompat;

import com.sysavia.tracercam.SingleIPCamView.SingleIPCamPageFragment;
import com.sysavia.tracercam.SingleIPCamView.SingleIPCamView;
import com.sysavia.tracercam.utils.ContentTransformUtils;

public class TouchController implements View.OnTouchListener {

    /**
     * Zooming in is refused once the transformed width is already more than 3 times the boundary
     * width. The test runs before a step is applied, so one step can overshoot: with a 400 px
     * boundary, a width of 1150 and a factor of 1.1 grows to about 1265, after which further
     * zoom-in is ignored while zoom-out still works.
     */
    private static final int MAX_SCALE = 3;
    private static final long FIT_ANIM_DURATION = 300; // ms

    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector mGestureDetector;

    private TransformableContent mTransformContnet;
    private View mContentView;
    private Animation mFitAnimation;

    private boolean mIsFling;
    private boolean mIsZoom;
    private boolean mIsVerticalTransformLocked = false;
    private boolean mIsHorizontalTransfromLocked = false;
    private boolean mIsScaling = false;

    private final RectF mScaledRegion = new RectF();

    /**
     * Samples the fit animation at the current animation time, applies its matrix to the content,
     * and reposts itself for the next frame while getTransformation reports more frames.
     */
    private final Runnable mAutoFitRunnable = new Runnable() {
        private final Transformation mTransform = new Transformation();

        @Override
        public void run() {
            if (mTransformContnet != null && mFitAnimation != null) {
                boolean more = mFitAnimation.getTransformation(
                        AnimationUtils.currentAnimationTimeMillis(), mTransform);
                mTransformContnet.setContentMatrix(mTransform.getMatrix());
                if (more) {
                    ViewCompat.postOnAnimation(mContentView, this);
                }
            }
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener
            = new ScaleGestureDetector.OnScaleGestureListener() {
        private float mPrevX;
        private float mPrevY;

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsScaling = false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsScaling = true;
            mPrevX = detector.getFocusX();
            mPrevY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mTransformContnet != null) {
                final float nowX = detector.getFocusX();
                final float nowY = detector.getFocusY();

                float panX = nowX - mPrevX;
                float panY = nowY - mPrevY;
                ContentTransformUtils.panBy(mTransformContnet, panX, panY);

                ContentTransformUtils.getTransformedRegion(
                        mTransformContnet, mScaledRegion);

                // limit the image scale size if over MAX_SCALE
                float scale = detector.getScaleFactor();
                if (scale > 1.0f
                        && mScaledRegion.width() > MAX_SCALE * mTransformContnet.getBoundaryWidth()) {
                    // do nothing
                } else {
                    ContentTransformUtils.zoomBy(
                            mTransformContnet, scale, nowX, nowY);
                }

                mPrevX = nowX;
                mPrevY = nowY;

            }
            return true;
        }
    };

    private GestureDetector.OnGestureListener mOnGestureListener
            = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        // GestureDetector reports distance as the previous position minus the current one, so it
        // is negated to move the content with the finger; a locked axis contributes 0.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if (mTransformContnet != null) {
                float panX = mIsHorizontalTransfromLocked ? 0 : distanceX;
                float panY = mIsVerticalTransformLocked ? 0 : distanceY;

                ContentTransformUtils.panWithBoundary(mTransformContnet, -panX, -panY);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        // A swipe changes page only when its horizontal travel exceeds 100 px and the content sits
        // at fit size in width or in height. Example: a region 400.7 wide on a 400 boundary floors
        // to 400 and matches, so a swipe from x=300 to x=150 (travel 150, leftward) calls
        // changePage(false).
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            final RectF region = mScaledRegion;

            //mTransformContnet 是自訂義的 TransformableImageView ，繼承 TransformableContent
            ContentTransformUtils.getTransformedRegion(mTransformContnet, region);
            float regWidth = region.width();
            float boundaryWidth = mTransformContnet.getBoundaryWidth();
            float regHeight = region.height();
            float boundaryHeight = mTransformContnet.getBoubdaryHeight();

            float SingleTapUp1XValue;
            float SingleTapUp2XValue;
            try {
                // The first event can be null for some flings; that case is caught and the fling
                // is consumed without changing page.
                SingleTapUp1XValue = e1.getX();
                SingleTapUp2XValue = e2.getX();
            } catch (NullPointerException ne) {
                return true;
            }

            float valueUpAndDown = Math.abs(SingleTapUp1XValue - SingleTapUp2XValue);


            Boolean isRightwardDirection = SingleTapUp1XValue < SingleTapUp2XValue;

            // change page only when the image is not zoomed in
            if (valueUpAndDown > 100.0f && Math.floor(regWidth) == boundaryWidth) {
                if(isRightwardDirection) {
                    SingleIPCamView.changePage(isRightwardDirection);
                }else{
                    SingleIPCamView.changePage(isRightwardDirection);
                }
            }else if(valueUpAndDown > 100.0f && Math.floor(regHeight) == boundaryHeight){
                if(isRightwardDirection) {
                    SingleIPCamView.changePage(isRightwardDirection);
                }else{
                    SingleIPCamView.changePage(isRightwardDirection);
                }
            }

            return true;
        }
    };

    /**
     * fling gates the GestureDetector, so it enables both scroll panning and page swipes, while
     * zoom gates pinch. Content that is not a TransformableContent leaves mTransformContnet null.
     * Construction ends with an immediate fit (duration 0), so every new controller resets the
     * view's transform.
     */
    public TouchController(Context context, View contentView,
                           boolean fling, boolean zoom) {
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);

        mIsFling = fling;
        mIsZoom = zoom;
        mContentView = contentView;
        if (mContentView instanceof TransformableContent)
            mTransformContnet = (TransformableContent) contentView;
        if (!SingleIPCamPageFragment.isAudioState) {
            setContentScaleType(3);
        }
        autoFitScreen(true);
    }

    public void lockHorizontalTransformation() {
        mIsHorizontalTransfromLocked = true;
    }

    public void unlockHorizontalTransformation() {
        mIsHorizontalTransfromLocked = false;
    }

    /**
     * Both detectors see every event before the action switch. All events are consumed, even those
     * outside the handled cases, and ACTION_CANCEL releases interception without refitting.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mIsFling)
            mGestureDetector.onTouchEvent(event);
        if (mIsZoom)
            mScaleGestureDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
                stopInterceptEvent();
                return true;
            case MotionEvent.ACTION_UP:
                startInterceptEvent();
                autoFitScreen(false);
                return true;
        }

        return true;
    }

    /**
     * True when the content's left edge is past the view's left edge (x < 0), meaning a rightward
     * drag would reveal hidden content.
     */
    public boolean isTowardRightPannable() {
        boolean permit = false;
        if (mTransformContnet != null) {
            ContentTransformUtils.getTransformedRegion(mTransformContnet, mScaledRegion);
            if (mScaledRegion.left < 0)
                permit = true;
        }
        return permit;
    }

    /**
     * True when the content's right edge extends beyond the boundary width, so hidden content
     * remains on the right.
     */
    public boolean isTowardLeftPannable() {
        boolean permit = false;
        if (mTransformContnet != null) {
            int boundaryWidth = mTransformContnet.getBoundaryWidth();
            ContentTransformUtils.getTransformedRegion(mTransformContnet, mScaledRegion);
            if (mScaledRegion.right > boundaryWidth)
                permit = true;
        }
        return permit;
    }

    public void setContentScaleType(int boundaryType) {
        ContentTransformUtils.scale(mTransformContnet, boundaryType);
    }

    /**
     * An immediate fit uses duration 0, otherwise 300 ms. When createFitBoundaryAnimation returns
     * null, nothing is started or posted.
     */
    public void autoFitScreen(boolean immediately) {
        if (mTransformContnet != null) {
            long duration = immediately ? 0 : FIT_ANIM_DURATION;
            mFitAnimation = ContentTransformUtils
                    .createFitBoundaryAnimation(mTransformContnet, duration);
            if (mFitAnimation != null) {
                mFitAnimation.start();
                ViewCompat.postOnAnimation(mContentView, mAutoFitRunnable);
            }
        }
    }

    /**
     * Stops an enclosing scrolling parent, such as a pager, from taking over the gesture while a
     * finger is down; this needs the content view to be attached to a parent.
     */
    private void stopInterceptEvent() {
        mContentView.getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void startInterceptEvent() {
        mContentView.getParent().requestDisallowInterceptTouchEvent(false);
    }

}

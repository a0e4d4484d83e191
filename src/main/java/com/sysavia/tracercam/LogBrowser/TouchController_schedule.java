/*
 * Turns touch input on a view into panning, pinch zoom, double-tap zoom and left/right swipe
 * paging on transformable content, and reports taps and swipes to the camera handler as messages.
 * onTouch passes every event to both gesture detectors, then switches whether the parent may
 * intercept touches and, when the finger lifts, starts an animated fit back into the boundary. The
 * listeners and the fit runnable share mTransformContnet and the scratch rectangle mScaledRegion,
 * which each use refills from the content's current transform before reading it. When the view is
 * not TransformableContent, mTransformContnet stays null and the transform gestures do nothing,
 * but a confirmed single tap still sends its message.
 */
package com.sysavia.tracercam.LogBrowser;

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

import com.sysavia.tracercam.IPCamHandler;
import com.sysavia.tracercam.LiveView.TransformableContent;
import com.sysavia.tracercam.utils.ContentTransformUtils;

public class TouchController_schedule implements View.OnTouchListener {
    /**
     * Serves as the zoom factor for a double tap and as the cap, in multiples of boundary width,
     * beyond which pinch zoom-in is refused.
     */
    private static final int MAX_SCALE = 3;
    /**
     * Used as the fit animation duration when autoFitScreen is not immediate; immediate fits pass
     * zero instead.
     */
    private static final long FIT_ANIM_DURATION = 300;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector mGestureDetector;
    private IPCamHandler mCamHandler;

    private TransformableContent mTransformContnet;
    private Animation mFitAnimation;
    private View mContentView;
    private boolean mIsVerticalTransformLocked = false;
    private boolean mIsHorizontalTransfromLocked = false;
    private boolean mIsScaling = false;
    /**
     * Scratch rectangle overwritten by every getTransformedRegion call, so its values are only
     * meaningful right after the call that filled it.
     */
    private final RectF mScaledRegion = new RectF();

    /**
     * Each frame samples mFitAnimation at the current animation time, applies the resulting matrix
     * to the content, and reposts itself only while the animation reports more frames.
     */
    private final Runnable mAutoFitRunnable = new Runnable() {
        private final Transformation mTransform = new Transformation();

        @Override
        public void run() {
            if (mTransformContnet != null && mFitAnimation != null) {
                boolean hasNext = mFitAnimation.getTransformation(
                        AnimationUtils.currentAnimationTimeMillis(),
                        mTransform);
                mTransformContnet.setContentMatrix(mTransform.getMatrix());
                if (hasNext) {
                    ViewCompat.postOnAnimation(mContentView, this);
                }
            }
        }
    };

    /**
     * Java runs field initializers before the constructor body, so the listener fields passed to
     * both detectors are already non-null here.
     */
    public TouchController_schedule(Context context, View view, IPCamHandler camHandler) {
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);
        mCamHandler = camHandler;

        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once the detector knows no second tap followed, so a double tap does
                // not also send this message.
                mCamHandler.sendEmptyMessage(LogBrowser.MSG_SCHEDULE_CLICK);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mTransformContnet == null) {
                    return false;
                }
                // A region wider than the boundary means the content is zoomed in, so the tap
                // applies scale type 2; otherwise it zooms in. Example: boundary 1000 and region
                // 1000 is not wider, so the content zooms by 3 around the tap point.
                ContentTransformUtils.getTransformedRegion(mTransformContnet, mScaledRegion);
                TransformableContent content = mTransformContnet;
                if (mScaledRegion.width() > content.getBoundaryWidth()) {
                    setContentScaleType(2);
                } else {
                    ContentTransformUtils.zoomBy(content, MAX_SCALE, e.getX(), e.getY());
                }

                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        mContentView = view;
        // Only a view that is itself TransformableContent gets transformed; any other view leaves
        // mTransformContnet null.
        if (view instanceof  TransformableContent) {
            mTransformContnet = (TransformableContent) view;
        }
        // A zero-duration fit places the content inside its boundary as soon as the controller is
        // built.
        autoFitScreen(true);
    }

    public void lockHorizontalTransformation() {
        mIsHorizontalTransfromLocked = true;
    }

    public void unlockHorizontalTransformation() {
        mIsHorizontalTransfromLocked = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see each event before the switch, and returning true consumes every event
        // so the rest of the gesture keeps arriving here.
        mGestureDetector.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);
        final int action = event.getAction();
        // ACTION_MASK strips the pointer index bits, so only the plain down, cancel and up actions
        // match below.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // While a finger is down the parent is asked not to intercept, so it cannot take
                // over a pan or pinch in progress.
                stopInterceptEvent();
                break;
            case MotionEvent.ACTION_CANCEL:
                stopInterceptEvent();
                break;
            case MotionEvent.ACTION_UP:
                // On lift the parent may intercept again, and the content animates back to fit its
                // boundary over FIT_ANIM_DURATION.
                startInterceptEvent();
                autoFitScreen(false);
                break;
        }
        return true;
    }

    /**
     * True when the content's left edge is left of the view, so there is hidden content to reveal
     * by panning right. Example: left = -50 gives true, left = 0 gives false.
     */
    public boolean isTowardRightPannable() {
        if (mTransformContnet != null) {
            ContentTransformUtils.getTransformedRegion(mTransformContnet, mScaledRegion);
            return mScaledRegion.left < 0;
        }
        return false;
    }

    /**
     * True when the content's right edge extends past the boundary width, e.g. right 1200 against
     * width 1000.
     */
    public boolean isTowardLeftPannable() {
        if (mTransformContnet != null) {
            int viewWidth = mTransformContnet.getBoundaryWidth();
            ContentTransformUtils.getTransformedRegion(mTransformContnet, mScaledRegion);
            return mScaledRegion.right > viewWidth;
        }
        return false;
    }


    public void setContentScaleType(int scaleType) {
        ContentTransformUtils.scale(mTransformContnet, scaleType);
    }


    public void autoFitScreen(boolean immediate) {
        if (mTransformContnet != null) {
            long duration = immediate ? 0 : FIT_ANIM_DURATION;
            // A null animation from the utility means nothing is started or posted.
            mFitAnimation = ContentTransformUtils.createFitBoundaryAnimation(mTransformContnet, duration);
            if (mFitAnimation != null) {
                mFitAnimation.start();
                ViewCompat.postOnAnimation(mContentView, mAutoFitRunnable);
            }
        }
    }

    private void stopInterceptEvent() {
        mContentView.getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void startInterceptEvent() {
        mContentView.getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Each scale step first pans by how far the gesture focus moved since the last step, then
     * zooms around the new focus. Example: focus moving from (100, 100) to (110, 95) pans by (10,
     * -5).
     */
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        private float mPrevX;
        private float mPrevY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            TransformableContent content = mTransformContnet;
            if (content != null) {
                final float focusX = detector.getFocusX();
                final float focusY = detector.getFocusY();
                float translateX = focusX - mPrevX;
                float translateY = focusY - mPrevY;
                ContentTransformUtils.panBy(content, translateX, translateY);

                ContentTransformUtils.getTransformedRegion(content, mScaledRegion);
                // The width check runs before zooming, so one zoom-in step that starts just under
                // the cap can carry the width past it.
                float factor = detector.getScaleFactor();
                // Zooming in stops once the content is MAX_SCALE times the boundary width
                if (factor <= 1 || mScaledRegion.width() <= (content.getBoundaryWidth() * MAX_SCALE)) {
                    ContentTransformUtils.zoomBy(content, factor, focusX, focusY);
                }

                mPrevX = focusX;
                mPrevY = focusY;
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsScaling = true;
            // Starting from the current focus makes the first onScale pan by only the movement
            // since the gesture began.
            mPrevX = detector.getFocusX();
            mPrevY = detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsScaling = false;
        }
    };

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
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

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            TransformableContent content = mTransformContnet;
            if (content != null) {
                // A locked axis contributes no movement; the scroll distances are previous minus
                // current position, so they are negated to make the content follow the finger.
                float scrollX = mIsHorizontalTransfromLocked ? 0 : distanceX;
                float scrollY = mIsVerticalTransformLocked ? 0 :distanceY;
                ContentTransformUtils.panWithBoundary(content, -scrollX, -scrollY);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mTransformContnet == null) {
                return true;
            }
            RectF region = mScaledRegion;
            ContentTransformUtils.getTransformedRegion(mTransformContnet, region);
            float regionWidth = region.width();
            float viewWidth = mTransformContnet.getBoundaryWidth();

            float regionHeight = region.height();
            float viewHeight = mTransformContnet.getBoubdaryHeight();

            // A swipe pages only when the horizontal finger travel exceeds 100 and the content is
            // at fit size in width or height. Example: region width 1000.7 floors to 1000 and
            // equals boundary 1000, so it counts; a zoomed width of 1500 does not.
            float threshold = 100;
            float dx = Math.abs(e1.getX() - e2.getX());

            // Direction comes only from comparing the start and end x positions, not from the
            // fling velocity.
            Boolean bMoveToRight = e1.getX() < e2.getX();

            if ((dx > threshold && Math.floor(regionWidth) == viewWidth) || (dx > threshold && Math.floor(regionHeight) == viewHeight)) {
                if (bMoveToRight) {
                    // 오른쪽으로 swipe 했을 때
                    mCamHandler.sendEmptyMessage(LogBrowser.MSG_SCHEDULE_RIGHT);
                } else {
                    // 왼쪽으로 swipe 했을 때
                    mCamHandler.sendEmptyMessage(LogBrowser.MSG_SCHEDULE_LEFT);
                }
            }
            return true;
        }

    };

}

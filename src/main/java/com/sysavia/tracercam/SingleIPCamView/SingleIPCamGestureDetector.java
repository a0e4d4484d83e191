/*
 * Turns swipes on a view into camera movement messages sent to an IPCamHandler. It is installed as
 * the view's touch listener and passes every touch event to a GestureDetector that calls back into
 * it. Only flings act: a fling farther than the pixel threshold on an axis sends one empty message
 * for that axis's direction.
 */
package com.sysavia.tracercam.SingleIPCamView;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.sysavia.tracercam.IPCamHandler;

public class SingleIPCamGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private static final String TAG = "mSingleIPCamTouchManager";
	private static final int PTZ_THRESHOLD_X = 100;
	private static final int PTZ_THRESHOLD_Y = 100;

	private IPCamHandler mSingleIPCamHandler;
	private GestureDetector mGestureDetector;

	public SingleIPCamGestureDetector(IPCamHandler singleIPCamHandler) {
		this.mSingleIPCamHandler = singleIPCamHandler;

		// This object is both the touch listener and the gesture listener, so the detector calls
		// back into this class.
		mGestureDetector = new GestureDetector(this);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	// ----- Gesture -----
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on the down event keeps the gesture detector tracking the touch, so a
		// later fling can be reported.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		float startX = e1.getX();
		float startY = e1.getY();

		float endX = e2.getX();
		float endY = e2.getY();

		// The axes are tested separately. For a fling from (10,10) to (150,200), diffX is 140 and
		// diffY is 190, both above 100, so one rightward and one downward message are sent. A
		// fling of 80 pixels on each axis sends nothing.
		float diffX = Math.abs(startX - endX);
		float diffY = Math.abs(startY - endY);

		Boolean rightFlag = startX < endX ? true : false;
		Boolean downFlag = startY < endY ? true : false;

		// 水平滑動：向右 / 向左的 PTZ 指令
		if (diffX > PTZ_THRESHOLD_X) {
			mSingleIPCamHandler.sendEmptyMessage(rightFlag ? 32851 : 32852);
		}

		// 垂直滑動：向下 / 向上的 PTZ 指令
		if (diffY > PTZ_THRESHOLD_Y) {
			mSingleIPCamHandler.sendEmptyMessage(downFlag ? 32850 : 32849);
		}

		// The fling is reported as consumed even when neither threshold was passed.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}

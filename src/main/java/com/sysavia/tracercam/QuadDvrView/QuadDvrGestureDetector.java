/*
 * Turns horizontal flings on the view it listens to into page-change messages for a
 * QuadDvrHandler: touch events go to an internal GestureDetector, whose onFling posts
 * PREVIOUS_PAGE or NEXT_PAGE, while the other gesture callbacks do nothing.
 */
package com.sysavia.tracercam.QuadDvrView;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class QuadDvrGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener {
	@SuppressWarnings("unused")
	private static final String TAG = "QuadDvrGestureDetector";
	private GestureDetector mGestureDetector;
	private QuadDvrHandler mQuadDvrHandler;
	
	public QuadDvrGestureDetector(QuadDvrHandler handler){
		mQuadDvrHandler = handler;
		mGestureDetector = new GestureDetector(this);
	}

	/**
	 * Every event is fed to the detector, but false is returned, so the event is not consumed and
	 * the view's own touch handling still runs.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return false;
	}

	public boolean onFling(MotionEvent mFirstEvent, MotionEvent mSecondEvent,
			float velocityX, float velocityY) {
		float currX = mFirstEvent.getX();
		float currY = mFirstEvent.getY();
		float prevX = mSecondEvent.getX();
		float prevY = mSecondEvent.getY();
		float deviationX = Math.abs(currX - prevX);
		float deviationY = Math.abs(currY - prevY);
		// With float division, no vertical travel gives Infinity, which passes the ratio test, and
		// no travel at all gives NaN, which fails it.
		float ratio = deviationX / deviationY;
		Boolean left2right = currX < prevX;
		// Example: a first event at x=300 and a second at x=100, with 50 of vertical travel, give
		// deviationX 200 and a ratio of 4. The finger moved left, so NEXT_PAGE is sent.
		if (ratio > 2 && deviationX > 100){
			if (left2right){
				mQuadDvrHandler.sendEmptyMessage(QuadDvrHandler.PREVIOUS_PAGE);
			}else{
				mQuadDvrHandler.sendEmptyMessage(QuadDvrHandler.NEXT_PAGE);
			}
		}
		return true;
	}

	public void onLongPress(MotionEvent mFirstEvent) {		
	}

	public boolean onDown(MotionEvent mFirstEvent) {
		return true;
	}

	public boolean onSingleTapUp(MotionEvent mFirstEvent) {
		return false;
	}

	public boolean onScroll(MotionEvent mFirstEvent, MotionEvent mSecondEvent,
			float velocityX, float velocityY) {
		return false;
	}

	public void onShowPress(MotionEvent mFirstEvent) {
	}

}

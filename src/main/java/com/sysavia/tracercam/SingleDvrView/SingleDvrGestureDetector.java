/*
 * Turns fling gestures on a view into directional messages for an IPCamHandler. onTouch feeds
 * every touch event to a GestureDetector that reports back to this class. Only onFling acts: it
 * compares start and end points against fixed thresholds and sends an empty message per direction
 * crossed.
 */
package com.sysavia.tracercam.SingleDvrView;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.sysavia.tracercam.IPCamHandler;

public class SingleDvrGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener{
	private static final String TAG = "mSingleIPCamTouchManager";
	
	/**
	 * Distances are in pixels as MotionEvent.getX and getY report them, with no scaling for screen
	 * density.
	 */
	private static final int PTZ_THRESHOLD_X = 100;
	private static final int PTZ_THRESHOLD_Y = 100;
	
	// Define gesture detector
	private GestureDetector mGestureDetector;
	private IPCamHandler mSingleDvrHandler;
	
	public SingleDvrGestureDetector(IPCamHandler handler) {
		mSingleDvrHandler = handler;
		
		mGestureDetector = new GestureDetector(this);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean onFling(MotionEvent start, MotionEvent finish,
			float velocityX, float velocityY) {
		float startX = start.getX();
		float startY = start.getY();
		float finishX = finish.getX();
		float finishY = finish.getY();
		// The two axes are tested separately, so a diagonal fling can send two messages. From
		// (0,0) to (150,-120), both offsets exceed 100, giving FLING_RIGHT then FLING_UP.
		float offsetX = Math.abs(startX - finishX);
		float offsetY = Math.abs(startY - finishY);
		
		Boolean RightMode = startX < finishX;
		Boolean DownMode = startY < finishY;
		
		// Fling right / left
		if (offsetX > PTZ_THRESHOLD_X) {
			if (RightMode) 
				// Fling right
				mSingleDvrHandler.sendEmptyMessage(SingleDvrView.MSG_FLING_RIGHT);
			else 
				// Fling left
				mSingleDvrHandler.sendEmptyMessage(SingleDvrView.MSG_FLING_LEFT);
		}
		
		// Fling up / down
		if (offsetY > PTZ_THRESHOLD_Y) {
			if (DownMode) 
				// Fling Down
				mSingleDvrHandler.sendEmptyMessage(SingleDvrView.MSG_FLING_DOWN);
			else 
				// Fling up
				mSingleDvrHandler.sendEmptyMessage(SingleDvrView.MSG_FLING_UP);
		}
		
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent event) {
		// Returning true here lets the detector follow the rest of the gesture; returning false
		// would mean onFling is never called.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		// Do nothing
	}

	@Override
	public boolean onScroll(MotionEvent start, MotionEvent finish, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		// Do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
}

/*
 * Highlights a view's background while it is pressed and clears it to a transparent drawable on
 * release.
 */
package com.sysavia.tracercam.component;

import android.view.MotionEvent;
import android.view.View;

import com.sysavia.tracercam.R;

/**
 * 
 * Flash Background Color While Detecting Touch Event,
 * it need View.OnTouchListener interface.
 *
 */
public class FlashBackground implements View.OnTouchListener{

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			    view.setBackgroundResource(R.color.lyric_blue);		
				break;
			case MotionEvent.ACTION_UP:
			    view.setBackgroundResource(R.drawable.transparent);		
				break;
		}
		// Returning false leaves the event unconsumed, so the view's own onTouchEvent still
		// handles it afterwards.
		return false;
	}
}

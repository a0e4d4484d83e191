/*
 * A LinearLayout whose two constructors, for code and for XML inflation, both end in the initView
 * hook, so setup placed there runs however the view is built.
 */
package com.sysavia.tracercam.QuadView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NodeQuadView extends LinearLayout {
	
	/** Constructor */
	public NodeQuadView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
			
	}
	
	public NodeQuadView(Context context) {
		super(context);
		initView(context);
	}
	
	/** Initialize View */
	private void initView(Context context) {
		
	}
}

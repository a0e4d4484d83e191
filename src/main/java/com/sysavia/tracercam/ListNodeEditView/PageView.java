/*
 * RelativeLayout base for pages that must restart their content and stop their background threads
 * on request.
 */
package com.sysavia.tracercam.ListNodeEditView;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class PageView extends RelativeLayout {

	public PageView(Context context) {
		super(context);
	}
	
	public abstract void stopRunningThread();
	public abstract void refresh();

}

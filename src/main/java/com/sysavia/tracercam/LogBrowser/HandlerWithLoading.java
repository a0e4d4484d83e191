/*
 * Handler base type whose subclasses report load start, load completion and titled alerts.
 */
package com.sysavia.tracercam.LogBrowser;

import android.os.Handler;

public abstract class HandlerWithLoading extends Handler {
	
	public HandlerWithLoading(){
		
	}
	public abstract void onLoadStart();
	public abstract void onLoadComplete();
	public abstract void onAlert(String title,String message);
}

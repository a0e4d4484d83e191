/*
 * Holds an InputStream for subclasses that supply frames through getImage; close does nothing
 * unless overridden.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

import java.io.InputStream;

public abstract class H264StreamController {
	protected InputStream mInputStream;

	public H264StreamController(InputStream is) {
		mInputStream = is;
	}
	
	public abstract Bitmap getImage();

	
	public void close() {
	}
	
}

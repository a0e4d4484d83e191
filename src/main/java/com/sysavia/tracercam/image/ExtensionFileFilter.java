package com.sysavia.tracercam.image;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends in "." plus the given extension, e.g. "jpg".
 */
public class ExtensionFileFilter implements FileFilter {

	private String mSuffix;

	public ExtensionFileFilter(String extension) {
		mSuffix = "." + extension;
	}

	public boolean accept(File file) {
		return file.isFile() && file.getName().endsWith(mSuffix);
	}
}

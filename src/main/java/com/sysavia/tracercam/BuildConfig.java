package com.sysavia.tracercam;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.sysavia.tracercam";
}

package com.sysavia.tracercam;

import com.obnonor.lib.utils.LogUtil;

public class Logger {

	public static void e(String msg) {
		LogUtil.e(msg);
	}
}

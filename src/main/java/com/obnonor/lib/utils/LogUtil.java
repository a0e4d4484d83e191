/*
 * Wraps android.util.Log with a static on/off switch for each level, all writing under one shared
 * tag with the caller's tag folded into the message. The switches start with verbose off and the
 * rest on, and setup resets them together.
 */
package com.obnonor.lib.utils;

import android.util.Log;

public class LogUtil {

	public enum DebugLevel {
		VERBOSE, INFO, DEBUG, WARNING, ERROR, NONE
	};

	private static boolean VERBOSE  = false;
	private static boolean DEBUG    = true;
	private static boolean INFO     = true;
	private static boolean WRANING  = true;
	private static boolean ERROR    = true;
	private static DebugLevel DEBUG_LEVEL  = DebugLevel.DEBUG;
	private static String DEBUG_TAB = "Obnonor Application";

	/**
	 * Each flag includes the one before it in the chain VERBOSE, DEBUG, INFO, WARNING, ERROR, so a
	 * level turns on itself and every later one. For example, setup(INFO) leaves VERBOSE and DEBUG
	 * off and turns INFO, warnings and ERROR on, while NONE turns all of them off.
	 */
	public static void setup(DebugLevel level, String debugTab){
		DEBUG_LEVEL = level;
		DEBUG_TAB = debugTab;
		VERBOSE = (DEBUG_LEVEL == DebugLevel.VERBOSE);
		DEBUG = VERBOSE | (DEBUG_LEVEL == DebugLevel.DEBUG);
		INFO = DEBUG | (DEBUG_LEVEL == DebugLevel.INFO);
		WRANING = INFO |(DEBUG_LEVEL == DebugLevel.WARNING);
		ERROR = WRANING |(DEBUG_LEVEL == DebugLevel.ERROR);
	}

	public static void v(String msg) {
		if (VERBOSE)
			Log.v(DEBUG_TAB, msg);
	}

	public static void v(String tag, String msg) {
		if (VERBOSE)
			Log.v(DEBUG_TAB, tag + ": " + msg);
	}

	public static void d(String msg) {
		if (DEBUG)
			Log.d(DEBUG_TAB, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG)
			Log.d(DEBUG_TAB, tag + ": " + msg);
	}

	public static void w(String msg) {
		if (WRANING)
			Log.w(DEBUG_TAB, msg);
	}

	public static void w(String tag, String msg) {
		if (WRANING)
			Log.w(DEBUG_TAB, tag + ": " + msg);
	}

	public static void e(String msg) {
		if (ERROR)
			Log.e(DEBUG_TAB, msg);
	}

	public static void e(String tag, String msg) {
		if (ERROR)
			Log.e(DEBUG_TAB, tag + ": " + msg);
	}

	public static void e(String tag, String msg, Exception e) {
		if (ERROR)
			Log.e(DEBUG_TAB, tag + " :" + msg, e);
	}

	public static void e(String tag, Exception e) {
		if (ERROR)
			Log.e(DEBUG_TAB, tag, e);
	}

	/**
	 * Joins tag and message with " :", whereas i2 uses a single space.
	 */
	public static void i(String tag, String msg) {
		if (INFO)
			Log.i(DEBUG_TAB, tag + " :" + msg);
	}

	public static void i2(String tag, String msg) {
		if (INFO)
			Log.i(DEBUG_TAB, tag + " " + msg);
	}
}

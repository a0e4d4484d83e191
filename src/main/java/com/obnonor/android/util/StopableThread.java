package com.obnonor.android.util;

/**
 * Same thread shape as com.obnonor.lib.thread.StopableThread, under the name the streaming parser imports.
 */
public class StopableThread extends com.obnonor.lib.thread.StopableThread {
}

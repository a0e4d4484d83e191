/*
 * Abstract base that gives every frame a whole-second timestamp and an isVideo test to tell the
 * two kinds apart.
 */
package com.obnonor.common;

public abstract class Frame
{
	abstract public int getTimeStampSec();
	abstract public boolean isVideo();
}

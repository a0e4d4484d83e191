package com.obnonor.lib.utils;

/** The library's name for {@link com.obnonor.hunt.streaming.StreamUtil}: the same stream helpers. */
public class StreamUtil extends com.obnonor.hunt.streaming.StreamUtil {
}

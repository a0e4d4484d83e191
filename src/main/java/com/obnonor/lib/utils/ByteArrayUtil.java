package com.obnonor.lib.utils;

public class ByteArrayUtil {

	/**
	 * Returns the index of the first occurrence of needle in haystack, or -1.
	 */
	public static int search(byte[] haystack, byte[] needle) {
		int last = haystack.length - needle.length;
		outer:
		for (int i = 0; i <= last; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}

package com.obnonor.android.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamAccess {

    /**
     * Reads exactly len bytes into b at off; false when the stream ends first.
     */
    public static boolean readStream(InputStream is, byte[] b, int off, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int l = is.read(b, off + read, len - read);
            if (l < 0) {
                return false;
            }
            read += l;
        }
        return true;
    }

    public static boolean readStream(InputStream is, byte[] b, int len) throws IOException {
        return readStream(is, b, 0, len);
    }
}

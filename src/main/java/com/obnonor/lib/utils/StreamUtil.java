package com.obnonor.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
    private static final int BUFFER_SIZE = 4096;

    public static boolean readStream(InputStream is, byte[] b, int length) throws IOException {
        try {
            int l = is.read(b, 0, length);
            if (l < 0) {
                throw new IOException();
            }
            while (l < length) {
                int i = is.read(b, l, length - l);
                if (i == -1) {
                    break;
                }
                l += i;
            }
            return l == length;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void skipStream(InputStream is, int skipLength) throws IOException {
        while (skipLength > 1024) {
            readStream(is, new byte[1024], 1024);
            skipLength = skipLength - 1024;
        }
        readStream(is, new byte[skipLength], skipLength);
    }

    public static int skipUntilTag(InputStream is, byte[] tag) {
        int skip = 0;
        int bt;
        int pos = 0;
        try {
            while ((bt = is.read()) != -1) {
                skip++;
                if ((byte) bt == tag[pos]) {
                    pos++;
                    if (pos == tag.length) {
                        break;
                    }
                } else {
                    pos = 0;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return skip;
    }

    public static String toString(InputStream input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] b = new byte[BUFFER_SIZE];
        while (true) {
            int l = input.read(b, 0, b.length);
            if (l == -1) {
                break;
            }
            baos.write(b, 0, l);
        }
        return baos.toString("UTF-8");
    }

    public static int copy(InputStream is, OutputStream os, int length) {
        byte[] b = new byte[BUFFER_SIZE];
        int bytesToRead = length;
        while (bytesToRead > 0) {
            try {
                int l = is.read(b, 0, Math.min(bytesToRead, b.length));
                if (l < 0) {
                    break;
                }
                os.write(b, 0, l);
                bytesToRead = bytesToRead-l;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return length-bytesToRead;
    }
}

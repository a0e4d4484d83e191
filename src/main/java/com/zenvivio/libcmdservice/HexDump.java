/*
 * Renders a byte array as a tagged, 16-bytes-per-line hex listing for logs, with a header giving
 * the byte count. A null array prints the header with 0 bytes and no lines.
 */
package com.zenvivio.libcmdservice;

import java.util.Locale;

/**
 * Text dump of a buffer, 16 bytes a line: offset, hex bytes, then the printable characters.
 */
public class HexDump {

    public static String dump(String tag, byte[] data) {
        StringBuilder sb = new StringBuilder();
        sb.append(tag).append(" (").append(data == null ? 0 : data.length).append(" bytes)\n");
        if (data == null)
            return sb.toString();
        for (int line = 0; line < data.length; line += 16) {
            sb.append(String.format(Locale.US, "%08x  ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    // Masks the signed byte, so -1 prints as "ff" and not as a negative number.
                    int b = data[i] & 0xff;
                    sb.append(String.format(Locale.US, "%02x ", b));
                    // Only 0x20 to 0x7e print as themselves; every other byte shows as '.'.
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    // Pads a short last line with three spaces per missing byte, so its text
                    // column lines up. A 20-byte buffer gets 12 pads on its second line.
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}

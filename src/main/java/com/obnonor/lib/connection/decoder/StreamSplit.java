package com.obnonor.lib.connection.decoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * StreamSplit reads header blocks and the bytes between boundaries of a multipart stream.
 */
public class StreamSplit {

	private final DataInputStream mDataInputStream;
	private boolean mStreamEnd = false;

	public StreamSplit(DataInputStream dataInputStream) {
		mDataInputStream = dataInputStream;
	}

	public boolean isAtStreamEnd() {
		return mStreamEnd;
	}

	/**
	 * Reads one header block up to a blank line (blank lines before it are skipped).
	 * Keys are lower-case, values trimmed; lines without ':' are ignored.
	 */
	public Map<String, String> readHeaders() throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		do {
			line = readLine();
		} while (line != null && line.length() == 0);
		if (line == null)
			throw new IOException("end of stream");
		while (line != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			line = readLine();
		}
		return headers;
	}

	/**
	 * Returns the bytes before the next delimiter and consumes the delimiter.
	 * A line break right before the delimiter is not part of the result.
	 */
	public byte[] readToBoundary(String delimiter) throws IOException, DecoderException {
		byte[] boundary = delimiter.getBytes("ISO-8859-1");
		int[] fallback = new int[boundary.length + 1];
		fallback[0] = -1;
		for (int i = 1, k = -1; i <= boundary.length; i++) {
			while (k >= 0 && boundary[k] != boundary[i - 1])
				k = fallback[k];
			fallback[i] = ++k;
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < boundary.length) {
			int b = mDataInputStream.read();
			if (b < 0) {
				mStreamEnd = true;
				throw new DecoderException(DecoderException.Type.UNEXPECTED_END_OF_STREAM, StreamSplit.class);
			}
			buffer.write(b);
			while (matched >= 0 && boundary[matched] != (byte) b)
				matched = fallback[matched];
			matched++;
		}
		byte[] data = buffer.toByteArray();
		int end = data.length - boundary.length;
		if (end >= 1 && data[end - 1] == '\n')
			end--;
		if (end >= 1 && data[end - 1] == '\r')
			end--;
		byte[] result = new byte[end];
		System.arraycopy(data, 0, result, 0, end);
		return result;
	}

	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = mDataInputStream.read()) >= 0) {
			if (b == '\n') {
				int len = line.length();
				if (len > 0 && line.charAt(len - 1) == '\r')
					line.setLength(len - 1);
				return line.toString();
			}
			line.append((char) b);
		}
		mStreamEnd = true;
		return line.length() > 0 ? line.toString() : null;
	}
}

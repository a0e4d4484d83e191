/*
 * Splits a Motion JPEG multipart stream into frame bytes. A constructor wraps the input in a
 * buffered DataInputStream, hands it to a StreamSplit and fixes the boundary marker. Each
 * getMJSequence call then skips one part's headers and returns the bytes up to that marker. The
 * marker is a prefix, "--" unless one is passed in, plus the boundary value from a content-type
 * header that is either read from the stream or passed as text.
 */
package com.obnonor.lib.connection.decoder;

import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MJStreamController controllers the MotionJpeg Sequence
 * including Get JPEG, read MJ header
 */
public class MJStreamController {

	private static final String TAG = "MJStreamController";

	private final StreamSplit mStreamSplit;
	private final DataInputStream mDataInputStream;

	/**
	 * Stays "--" when no boundary value is found; content-type
	 * "multipart/x-mixed-replace;boundary=frame" makes it "--frame".
	 */
	private String mBoundary = "--";

	public MJStreamController(InputStream iStream) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(iStream));
		mStreamSplit = new StreamSplit(mDataInputStream);
		// Consumes the first header block; a null result leaves the boundary unchanged.
		Map<String, String> header = readHeader();
		if (header != null) {
			String contentType = header.get("content-type");
			LogUtil.i(TAG, contentType);
			if (contentType != null) {
				if(getBoundaryString(contentType) != null){
					mBoundary += getBoundaryString(contentType);
				}
				LogUtil.i(TAG, mBoundary);
			}
		}
	}

	public MJStreamController(InputStream iStream, String boundary) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(iStream));
		mStreamSplit = new StreamSplit(mDataInputStream);
		Map<String, String> header = readHeader();
		if (header != null) {
			String contentType = header.get("content-type");
			LogUtil.i(TAG, contentType);
			if (contentType != null) {
				// The given prefix replaces "--" only when a content-type was read.
				mBoundary = boundary;
				if(getBoundaryString(contentType) != null){
					mBoundary += getBoundaryString(contentType);
				}
				LogUtil.i(TAG, mBoundary);
			}
		}
	}

	/**
	 * Reads nothing from the stream here, so the first getMJSequence call handles the first part's
	 * headers.
	 */
	public MJStreamController(InputStream iStream, String header,
			String boundary) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(iStream));
		mStreamSplit = new StreamSplit(mDataInputStream);
		mBoundary = boundary;
		if(getBoundaryString(header) != null){
			mBoundary += getBoundaryString(header);
		}
		LogUtil.i(TAG, mBoundary);
	}

	/**
	 * End of stream and read failure both give null, so callers cannot tell them apart.
	 */
	public Map<String, String> readHeader() {
		LogUtil.v(TAG, "Parsing Header");
		if (mStreamSplit == null) {
			return null;
		}
		if (mStreamSplit.isAtStreamEnd()) {
			LogUtil.e(TAG, "Stream End");
			return null;
		}
		try {
			return mStreamSplit.readHeaders();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * End of stream and a header read failure throw DecoderException, while a failed or empty body
	 * read returns null.
	 */
	public byte[] getMJSequence() throws DecoderException {
		byte[] mRecvBuff = null;

		if (mStreamSplit == null) {
			return null;
		}
		if (mStreamSplit.isAtStreamEnd()) {
			LogUtil.e(TAG, "Stream End");
			throw new DecoderException(DecoderException.Type.UNEXPECTED_END_OF_STREAM, MJStreamController.class);
		}

		try {
			mStreamSplit.readHeaders();
		} catch (IOException e) {
			LogUtil.e(TAG, "Read Header Failed");
			throw new DecoderException(DecoderException.Type.READ_HEADER_FAILED, MJStreamController.class);
		}

		try {
			mRecvBuff = mStreamSplit.readToBoundary(mBoundary);
		} catch (IOException e) {
			LogUtil.e(TAG, "readToBoundary Failed");
			e.printStackTrace();
			return null;
		} catch (DecoderException e){
			return null;
		}

		if (mRecvBuff.length == 0) {
			LogUtil.e(TAG, "Empty Image Read");
			return null;
		}
		return mRecvBuff;
	}

	public void closeMJStream() {
		if (mDataInputStream != null) {
			try {
				mDataInputStream.close();
			} catch (IOException e) {
				LogUtil.e(TAG, "Close Input Sequence Failed", e);
			}
		}
	}
	
	public static String getBoundaryString(String input){
		// With (?s) the greedy group takes everything after "boundary=" to the end of the input;
		// when nothing follows, find succeeds with a null group.
		String boundray= null, pattern = "(?s)boundary=(.+)?;?";
		Matcher matcher = Pattern.compile(pattern).matcher(input);
		if (matcher.find())
			boundray = matcher.group(1);
		LogUtil.d(TAG, "MotionJpeg: get boundary = " + boundray + "from " + input);
		return boundray;
	}

}

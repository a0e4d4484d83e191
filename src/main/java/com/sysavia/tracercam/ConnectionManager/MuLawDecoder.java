package com.sysavia.tracercam.ConnectionManager;

/**
 * G.711 mu-law to 16-bit linear PCM.
 */
public class MuLawDecoder {

	private static final short[] TABLE = new short[256];

	static {
		for (int i = 0; i < 256; i++) {
			int u = ~i & 0xFF;
			int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
			TABLE[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
		}
	}

	public static short[] decode(byte[] in, int off, int len) {
		short[] out = new short[len];
		for (int i = 0; i < len; i++)
			out[i] = TABLE[in[off + i] & 0xFF];
		return out;
	}
}

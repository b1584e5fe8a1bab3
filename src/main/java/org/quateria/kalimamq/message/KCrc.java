package org.quateria.kalimamq.message;

import java.nio.ByteBuffer;

/**
 * CRC-64 of the first count byte arrays of a message, as 8 big-endian bytes.
 */
public class KCrc {

	private final long crc;

	public KCrc(byte[][] parts) {
		this(parts, parts.length);
	}

	/**
	 * count must not exceed frames.length; frames after count are left out of the CRC.
	 */
	public KCrc(byte[][] frames, int count) {
		BytesArray bytes = new BytesArray();
		for (int i = 0; i < count; i++) {
			bytes.putBytes(frames[i]);
		}
		crc = bytes.crc64();
	}

	public byte[] get() {
		// ByteBuffer writes big-endian by default.
		return ByteBuffer.allocate(8).putLong(crc).array();
	}
}

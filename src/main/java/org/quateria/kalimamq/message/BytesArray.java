package org.quateria.kalimamq.message;

/**
 * Byte array helpers: concatenation, and the CRC-64 (ECMA-182 polynomial, reflected, as in
 * CRC-64/XZ) of the bytes put in.
 */
public class BytesArray {

	private static final long[] TABLE = new long[256];

	static {
		for (int n = 0; n < 256; n++) {
			long crc = n;
			for (int k = 0; k < 8; k++) {
				// The polynomial is reflected, so bits are taken low first with a right shift.
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
			}
			TABLE[n] = crc;
		}
	}

	/**
	 * Starts with all bits set, and crc64 inverts the result, as in CRC-64/XZ.
	 */
	private long crc = -1L;

	public static byte[] concatByteArrays(byte[] a, byte[] b) {
		// Example: lengths 3 and 2 give 5 bytes, with b starting at index 3.
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public void putBytes(byte[] bytes) {
		for (byte b : bytes) {
			// The mask keeps only the low 8 bits of the sign-extended byte.
			crc = TABLE[(int) ((crc ^ b) & 0xFF)] ^ (crc >>> 8);
		}
	}

	public long crc64() {
		return ~crc;
	}
}

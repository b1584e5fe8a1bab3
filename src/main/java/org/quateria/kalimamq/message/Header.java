package org.quateria.kalimamq.message;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Header of a KMessage: 4-byte big-endian ints, the header size, the number of frames, then
 * one size per frame.
 */
public class Header implements Serializable {

	private static final long serialVersionUID = 1L;

	private int headerSize;
	private int nbFrames;
	private int[] sizes;

	public Header() {
		super();
	}

	/**
	 * Parses the header at the start of data and never reads past it: when data is too short,
	 * the sizes are missing or fewer than nbFrames, which KMessage.build refuses.
	 */
	public Header(byte[] data) {
		if (data == null || data.length < 8) {
			headerSize = -1;
			return;
		}
		// ByteBuffer reads big-endian by default.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		headerSize = buffer.getInt();
		nbFrames = buffer.getInt();
		// Counts only the sizes present. With 20 bytes and nbFrames 5, (20 - 8) / 4 = 3 sizes are
		// read. A negative nbFrames gives none.
		sizes = new int[Math.max(0, Math.min(nbFrames, (data.length - 8) / 4))];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = buffer.getInt();
		}
	}

	public byte[] headerToArray() {
		// 4 bytes each for headerSize, nbFrames and every size: 3 sizes give 20 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(4 * (2 + sizes.length));
		buffer.putInt(headerSize);
		buffer.putInt(nbFrames);
		for (int size : sizes) {
			buffer.putInt(size);
		}
		return buffer.array();
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}

	public int getNbFrames() {
		return nbFrames;
	}

	public void setNbFrames(int nbFrames) {
		this.nbFrames = nbFrames;
	}

	public int[] getSizes() {
		return sizes;
	}

	public void setSizes(int[] sizes) {
		this.sizes = sizes;
	}
}

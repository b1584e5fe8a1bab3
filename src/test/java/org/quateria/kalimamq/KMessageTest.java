/*
 * Checks KMessage's framing. Frames are turned into length-prefixed bytes, plain or AES-encrypted,
 * and rebuilt into the same frames. build refuses payloads that are cut short or whose header
 * claims more than is present.
 */
package org.quateria.kalimamq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.quateria.kalimamq.message.KMessage;

class KMessageTest {

	/**
	 * Device, type byte, address, an empty frame and a body; the empty frame checks that a
	 * zero-length frame survives.
	 */
	private static final byte[][] FRAMES = { "dev".getBytes(), { KMessage.encodeType(KMessage.PUB) }, "/a".getBytes(),
			{}, "body".getBytes() };

	@Test
	void framesGoToBytesAndBackPlainAndEncrypted() {
		KMessage message = new KMessage(FRAMES);
		byte[] wire = message.getBytes();
		// The first four bytes hold the total length, prefix included.
		assertEquals(wire.length, ByteBuffer.wrap(wire).getInt());

		// build takes the payload without the length prefix.
		KMessage plain = KMessage.build(Arrays.copyOfRange(wire, 4, wire.length));
		assertArrayEquals(FRAMES, plain.getFrames());
		assertEquals(KMessage.PUB, plain.getType());

		byte[] key = new byte[32];
		byte[] iv = new byte[16];
		// Sets one byte so this key differs from the key used at 712.
		key[0] = 7;
		byte[] encrypted = message.getEncryptedBytes(key, iv, null);
		assertEquals(encrypted.length, ByteBuffer.wrap(encrypted).getInt());
		// After the prefix, the ciphertext is a whole number of 16-byte AES blocks.
		assertEquals(0, (encrypted.length - 4) % 16);
		assertArrayEquals(FRAMES, KMessage.decrypt(key, iv, encrypted, null).getFrames());
		// Decrypting with a key other than the one used returns null instead of frames.
		assertNull(KMessage.decrypt(new byte[32], iv, encrypted, null));
	}

	@Test
	void truncatedOrForgedHeaderIsRefused() {
		byte[] payload = new KMessage(FRAMES).getByteArray();
		// Cuts at 6 bytes, at 20 bytes and one byte short of the end are all refused.
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(Arrays.copyOf(payload, 6)));
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(Arrays.copyOf(payload, 20)));
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(Arrays.copyOf(payload, payload.length - 1)));

		byte[] forged = payload.clone();
		// The int at offset 4 is set to Integer.MAX_VALUE, a value the payload cannot hold.
		ByteBuffer.wrap(forged).putInt(4, Integer.MAX_VALUE);
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(forged));
	}
}

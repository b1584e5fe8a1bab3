/*
 * Checks KMsg round trips through bytes, dup and QuateriaSerializer, EntryPair equality and
 * hashing, KProps encoding, vote messages, RSA and AES encryption, and the Hash digest. Each test
 * builds its messages from fixed values and compares them field by field or with areAquals after a
 * conversion.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.quateria.kalimamq.crypto.AdvancedEncryptionStandard;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.crypto.rsa.RSAUtil;

class MessagesTest {

	static KMsg message(String key, String body) {
		// A PUB message with sequence 4; the KProps built from "30" comes back as the ttl prop.
		return (KMsg) new KMsg(4).getMessage("dev", KMessage.PUB, "/a", key, body.getBytes(), new KProps("30"));
	}

	@Test
	void kmsgFieldsSurviveBytesDupAndSerialization() throws Exception {
		KMsg msg = message("k", "body");
		// Bytes go through KMessage.build and then KMsg.setMessage to recover the typed fields.
		KMsg back = KMsg.setMessage(KMessage.build(msg.getByteArray()));
		assertEquals("/a", back.getAddress());
		assertEquals("k", back.getKey());
		assertEquals("body", new String(back.getBody()));
		assertEquals(4, back.getSequence());
		assertEquals("30", back.getProp("ttl"));
		assertEquals(KMessage.PUB, back.getType());

		KMsg copy = msg.dup();
		// The header is rebuilt on the copy before it is compared and signed.
		copy.constructHeader();
		assertTrue(copy.areAquals(msg));
		// Equal content gives equal signatures; changing the body changes the signature.
		assertEquals(msg.sign(), copy.sign());
		copy.setBody("other".getBytes());
		assertNotEquals(msg.sign(), copy.sign());
		// the copy holds its own props, and a new key replaces the cached one
		copy.setProp("x", "1");
		// A prop missing from the original reads as an empty string, not null.
		assertEquals("", msg.getProp("x"));
		assertEquals("k", copy.getKey());
		copy.setKey("b");
		assertEquals("b", copy.getKey());
		// the signature frame differs between two messages built from the same values (salt)
		assertFalse(Arrays.equals(msg.getSign(), message("k", "body").getSign()));

		QuateriaSerializer serializer = new QuateriaSerializer();
		assertTrue(serializer.deserialize(serializer.serialize(msg)).areAquals(msg));
		// The serializer keeps list order: index 1 is still back.
		List<KMsg> list = serializer.deserializeArrayList(serializer.serializeArrayList(new ArrayList<>(List.of(msg, back))));
		assertEquals(2, list.size());
		assertTrue(list.get(1).areAquals(back));

		KMsg same = msg.dup();
		same.constructHeader();
		// EntryPairs compare by the key's bytes and the message, and hash the same way, so an
		// equal pair is found in a HashSet.
		assertEquals(new EntryPair("k".getBytes(), msg), new EntryPair("k".getBytes(), same));
		assertTrue(new HashSet<>(List.of(new EntryPair("k".getBytes(), msg))).contains(new EntryPair("k".getBytes(), same)));
		assertNotEquals(new EntryPair("k".getBytes(), msg), new EntryPair("j".getBytes(), msg));
		same.setSequence(5);
		// A different sequence alone makes the pairs unequal.
		assertNotEquals(new EntryPair("k".getBytes(), msg), new EntryPair("k".getBytes(), same));
	}

	@Test
	void propsEncodeAndDecode() {
		KProps props = new KProps();
		props.setProp("date", "%s", "261210");
		props.setProp("n", "%d", 7);
		// Setting n again replaces 7 with 12.
		props.setProp("n", "%d", 12);
		KProps decoded = new KProps();
		decoded.decodeProps(props.encodeProps());
		assertEquals("261210", decoded.getProp("date"));
		assertEquals("12", decoded.getProp("n"));
		// A missing prop decodes as an empty string.
		assertEquals("", decoded.getProp("none"));
		// Only the first '=' splits key from value, so x keeps a=b.
		assertEquals("a=b", new KProps().decodeProps("x=a=b\nnoequal\n".getBytes()).getProperty("x"));

		// removing a key takes away what setProp counted for it; a missing key changes nothing
		KProps two = new KProps();
		two.setProp("a", "1");
		two.setProp("bb", "22");
		two.removeProp("a", "");
		two.removeProp("none", "");
		// Encoding writes one key=value line per prop, each ending in a newline.
		assertEquals("bb=22\n", new String(two.encodeProps()));
	}

	@Test
	void voteMessageCarriesItsVote() {
		// Arguments are the vote type, address, device, current leader, the vote, term 3, and the
		// values 10 and 20; 20 comes back as totalSumSequences.
		KMsg vote = (KMsg) new KMsg(0).voteBuilder(KMessage.VOTEREQ, "/votes", "node-1", "", true, 3, 10, 20);
		KMsg back = KMsg.setMessage(KMessage.build(vote.getByteArray()));
		assertTrue(back.isVoteMessage());
		// The device name comes back as the key, prefixed with '/'.
		assertEquals("/node-1", back.getKey());
		assertEquals(3, back.getTerm());
		// An empty current leader is carried as a single space.
		assertEquals(" ", back.getProp("currentLeader"));
		assertEquals("20", back.getProp("totalSumSequences"));
		// A true vote is carried as a body of one byte, 1.
		assertArrayEquals(new byte[] { 1 }, back.getBody());
	}

	@Test
	void ciphers() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		KMessage msg = new KMessage(new byte[][] { "dev".getBytes(), { KMessage.encodeType(KMessage.ADMIN) }, "x".getBytes() });
		byte[] sealed = msg.getAsymetricEncryptedBytes(keys.getPublic().getEncoded());
		// The first four bytes give the total length, prefix included, as a big-endian int.
		assertEquals(sealed.length, ByteBuffer.wrap(sealed).getInt());
		// Everything after the length prefix is the RSA ciphertext of the plain message bytes.
		byte[] opened = RSAUtil.decrypt(Arrays.copyOfRange(sealed, 4, sealed.length), keys.getPrivate());
		assertArrayEquals(msg.getByteArray(), opened);

		AdvancedEncryptionStandard cipher = new AdvancedEncryptionStandard("secret".getBytes(), null);
		byte[] encrypted = cipher.encrypt("text".getBytes());
		assertFalse(Arrays.equals("text".getBytes(), encrypted));
		// Making a second cipher with another key leaves the first one able to decrypt its own
		// output.
		new AdvancedEncryptionStandard("other".getBytes(), null);
		assertArrayEquals("text".getBytes(), cipher.decrypt(encrypted));

		// The digest covers the frames' bytes in sequence, so frames ab and c hash like one frame
		// abc; it is 32 bytes long.
		byte[] digest = new Hash(new byte[][] { "ab".getBytes(), "c".getBytes() }).getHash();
		assertEquals(32, digest.length);
		assertArrayEquals(digest, new Hash(new byte[][] { "abc".getBytes() }).getHash());
	}
}

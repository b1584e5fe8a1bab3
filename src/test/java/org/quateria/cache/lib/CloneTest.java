package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.quateria.TestSupport;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.stubs.StandInNotary;

/**
 * The clone node's jobs, against the stand-in notary on a loopback port.
 */
class CloneTest {

	@TempDir
	Path dir;

	StandInNotary notary;
	int port;

	/**
	 * Copy-on-write lists and a blocking queue let the test thread read while callbacks add.
	 */
	static class Events implements ClientCallback {
		final List<String> newCaches = new CopyOnWriteArrayList<>();
		final List<String> synced = new CopyOnWriteArrayList<>();
		final BlockingQueue<KMsg> answers = new LinkedBlockingQueue<>();

		/**
		 * Answers to admin requests are queued here; requestsAreAnswered polls them with a
		 * timeout.
		 */
		public void putRequestData(SocketChannel socket, KMessage kMessage) { answers.add(KMsg.setMessage(kMessage)); }
		public void onNewCache(String address) { newCaches.add(address); }
		public void onCacheSynchronized(String address) { synced.add(address); }
		public void onNewVersion(int majorVersion, int minorVersion) { }
	}

	/**
	 * Extra settings come after the defaults. ADDRESSES=/a,/b gives the two caches the tests
	 * expect.
	 */
	void startNotary(String... settings) throws Exception {
		port = TestSupport.freePort();
		List<String> lines = new ArrayList<>(List.of("SERVER_PORT=" + port, "DEVICE_ID=notary", "ADDRESSES=/a,/b"));
		lines.addAll(List.of(settings));
		notary = new StandInNotary(TestSupport.config(dir, "notary", lines.toArray(new String[0])));
		notary.start();
	}

	void seed(String key, String body) {
		// Publishes straight into the notary's /a cache, without going through a clone.
		notary.publish((KMsg) new KMsg(0).getMessage("seed", KMessage.PUB, "/a", key, body.getBytes(), new KProps("-1")));
	}

	Clone clone(String deviceId, Events events, String... settings) throws Exception {
		List<String> lines = new ArrayList<>(List.of("NotariesList=127.0.0.1:" + port, "DEVICE_ID=" + deviceId));
		lines.addAll(List.of(settings));
		Clone clone = new Clone(new ClonePreferences(TestSupport.config(dir, deviceId, lines.toArray(new String[0]))));
		clone.connect(events);
		return clone;
	}

	Clone syncedClone(String deviceId) throws Exception {
		Events events = new Events();
		Clone clone = clone(deviceId, events);
		await(() -> events.synced.contains("/a") && events.synced.contains("/b"));
		return clone;
	}

	/**
	 * Checks before each 100 ms sleep, so a condition that already holds returns at once. After
	 * 150 tries (15 s) the test fails.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			if (condition.getAsBoolean()) return;
			Thread.sleep(100);
		}
		fail("condition not met in 15 s");
	}

	static String body(Clone clone, String address, String key) {
		KMsg msg = clone.get(address, key);
		return msg == null ? null : new String(msg.getBody());
	}

	/**
	 * Runs once with PRODUCTION=true, using RSA key pairs and random session keys, and once with
	 * false, using the fixed development key.
	 */
	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void connectsAndSynchronisesEveryCache(boolean production) throws Exception {
		startNotary("PRODUCTION=" + production);
		seed("k1", "v1");
		seed("k2", "v2");

		Events events = new Events();
		Clone clone = clone("reader", events, "PRODUCTION=" + production);
		await(() -> events.synced.size() == 2);
		// The pause lets any extra callbacks arrive, so the exact-list assertions below can catch
		// duplicates.
		Thread.sleep(300);
		assertEquals(List.of("/a", "/b"), events.newCaches.stream().sorted().toList());
		assertEquals(List.of("/a", "/b"), events.synced.stream().sorted().toList());

		assertEquals("v1", body(clone, "/a", "k1"));
		assertEquals("v2", body(clone, "/a", "k2"));
		assertNull(clone.get("/b", "k1"));
		assertNull(clone.get("/nope", "k1"));
		assertEquals(List.of("/a", "/b"), List.of(clone.getAddresses()).stream().sorted().toList());

		// With a reversed comparator, the key order of /a becomes k2 before k1.
		clone.setCacheComparator(Comparator.reverseOrder(), "/a");
		assertEquals(List.of("k2", "k1"), new ArrayList<>(clone.getMemCache("/a").getKvmap().keySet()));
	}

	@Test
	void putsAndRemovalsComeBackInSequence() throws Exception {
		startNotary();
		Clone clone = syncedClone("writer");
		List<String> seen = new CopyOnWriteArrayList<>();
		assertTrue(clone.addListnerForUpdate(new MemCacheCallback() {
			public void putData(String key, KMessage kMessage) { seen.add("put " + key); }
			public void removeData(String key) { seen.add("remove " + key); }
			public String getAddress() { return "/a"; }
		}));

		long before = clone.getMemCache("/a").getSequence();
		// Both are refused up front: a key with a "!" and an address the clone has no cache for.
		assertFalse(clone.put("/a", "bad!key", "v".getBytes()));
		assertFalse(clone.put("/nope", "k", "v".getBytes()));
		assertTrue(clone.put("/a", "x", "1".getBytes()));
		await(() -> "1".equals(body(clone, "/a", "x")));
		// Each accepted publication raises the cache sequence by one.
		assertEquals(before + 1, clone.get("/a", "x").getSequence());

		// The put with the extra argument 1 makes an entry that appears and then disappears
		// without a remove call; the listener sees it as "remove t".
		assertTrue(clone.put("/a", "t", "short".getBytes(), 1));
		await(() -> "short".equals(body(clone, "/a", "t")));
		await(() -> clone.get("/a", "t") == null);

		assertTrue(clone.put("/a", "y", "2".getBytes()));
		await(() -> "2".equals(body(clone, "/a", "y")));
		long previousOfX = clone.get("/a", "x").getPrevious();
		assertTrue(clone.remove("/a", "x"));
		await(() -> clone.get("/a", "x") == null);
		assertEquals(List.of("put x", "put t", "remove t", "put y", "remove x"), seen);
		// the entry after the removed one takes the removed entry's previous
		assertEquals(previousOfX, clone.get("/a", "y").getPrevious());
		// After these steps, the clone's sequence for /a equals the notary's.
		assertEquals(notary.caches.get("/a").getSequence(), clone.getMemCache("/a").getSequence());
	}

	@Test
	void addCacheKeepsTheQueueOfAnAddressSubscribedTo() throws Exception {
		// Only PRODUCTION=false is set, so no notary is involved.
		Clone clone = new Clone(new ClonePreferences(TestSupport.config(dir, "local", "PRODUCTION=false")));
		ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>(List.of("subscriber"));
		clone.getNode().subscribersMap.put("/a", queue);
		clone.addCache("/a");
		assertSame(queue, clone.getNode().subscribersMap.get("/a"));
		// A non-server MemCache still stores an entry given to storeLocal.
		MemCache cache = new MemCache(false, "/a", Comparator.naturalOrder());
		assertFalse(cache.isServer());
		cache.storeLocal(new KMsg(0).getMessage("dev", KMessage.PUB, "/a", "k", "v".getBytes(), new KProps("-1")), true);
		assertEquals("v", new String(((KMsg) cache.get("k")).getBody()));
	}

	/**
	 * Builds a SNAPSHOTRESP entry of /a whose body is its key, with the given sequence and
	 * previous.
	 */
	static KMsg snapshotFrame(long sequence, long previous, String key) {
		KMsg msg = (KMsg) new KMsg(sequence).getMessage("notary", KMessage.SNAPSHOTRESP, "/a", key, key.getBytes(),
				new KProps("-1"));
		msg.setPrevious(previous);
		return msg;
	}

	@Test
	void publicationsHeldDuringASnapshotAreStoredAfterIt() throws Exception {
		Clone clone = new Clone(new ClonePreferences(TestSupport.config(dir, "local", "PRODUCTION=false")));
		SocketChannel channel = SocketChannel.open();
		// Ties the unconnected channel to the clone as a connected notary client, so set accepts
		// frames from it.
		clone.onConnectedChange(new AtomicBoolean(true), new NioClient(channel, clone.getNode()));
		clone.addCache("/a");

		clone.set(channel, "/a", snapshotFrame(0, 0, "BEGINMEMCACHE"), false);
		clone.set(channel, "/a", snapshotFrame(0, -1, "k0"), false);
		// Publication 1 arrives while the snapshot is open and is held instead of stored.
		clone.set(channel, "/a", new KMsg(1).getMessage("notary", KMessage.PUB, "/a", "k1", "1".getBytes(), new KProps("-1")), false);
		clone.set(channel, "/a", snapshotFrame(1, 0, "k1"), false);
		// Publication 2 is also held; it comes after the snapshot's last sequence.
		clone.set(channel, "/a", new KMsg(2).getMessage("notary", KMessage.PUB, "/a", "k2", "2".getBytes(), new KProps("-1")), false);
		// the snapshot ends at sequence 1: publication 1 is in it already, publication 2 is not
		clone.set(channel, "/a", snapshotFrame(1, 1, "ENDMEMCACHE"), false);

		assertEquals("2", body(clone, "/a", "k2"));
		assertEquals(2, clone.getMemCache("/a").getSequence());
		channel.close();
	}

	@Test
	void requestsAreAnswered() throws Exception {
		startNotary();
		Events events = new Events();
		Clone clone = clone("admin", events);
		await(() -> events.synced.size() == 2);

		// Asking for an existing address is refused; a new one is accepted, and the answer's key
		// is "addTable" with the address as its body.
		assertFalse(clone.addAddressRequest("/a"));
		assertTrue(clone.addAddressRequest("/c"));
		KMsg answer = events.answers.poll(15, TimeUnit.SECONDS);
		assertEquals("addTable", answer.getKey());
		assertEquals("/c", new String(answer.getBody()));
		await(() -> events.synced.contains("/c"));
		assertTrue(events.newCaches.contains("/c"));
		assertTrue(clone.put("/c", "k", "v".getBytes()));
		await(() -> "v".equals(body(clone, "/c", "k")));

		// The answer mirrors the request frames: the action comes back as the key and the node id
		// as the body.
		clone.sendNodeActionRequest("node-1", "reboot");
		answer = events.answers.poll(15, TimeUnit.SECONDS);
		assertEquals("reboot", answer.getKey());
		assertEquals("node-1", new String(answer.getBody()));
	}

	@Test
	void catchesUpAfterADroppedConnectionAndASkippedSequence() throws Exception {
		startNotary();
		Clone reader = syncedClone("reader");
		Clone writer = syncedClone("writer");

		// Closes the notary's server-side channel to the reader, so the reader must reconnect and
		// catch up on the publication it missed.
		notary.node.getNioServer().close(notary.node.getNioServer().socketDevIdMap.get("reader"));
		assertTrue(writer.put("/a", "late", "v".getBytes()));
		await(() -> "v".equals(body(writer, "/a", "late")));
		await(() -> "v".equals(body(reader, "/a", "late")));

		// a publication after a skipped sequence is dropped, then fetched again by a snapshot
		notary.caches.get("/a").incrSequence();
		// The notary's skipped sequence makes this publication reach the reader with a gap.
		assertTrue(writer.put("/a", "after-gap", "w".getBytes()));
		await(() -> "w".equals(body(reader, "/a", "after-gap")));
		assertEquals(notary.caches.get("/a").getSequence(), reader.getMemCache("/a").getSequence());
	}

	@Test
	void notaryModeHandsEntriesToTheListenerInSequence() throws Exception {
		startNotary();
		seed("k1", "v1");
		seed("k2", "v2");
		// VALIDATOR=true runs the clone in notary mode, where entries are handed to the clone
		// listener.
		Clone clone = clone("validator", new Events(), "VALIDATOR=true");
		List<String> set = new CopyOnWriteArrayList<>();
		// as a notary host does, the listener keeps what it is handed
		clone.setCloneListener(msg -> {
			set.add(msg.getKey() + "@" + msg.getSequence());
			((MemCache) clone.getMemCache(msg.getAddress())).storeLocal(msg, true);
		});
		// setSyncing is called only once the listener is in place, and the two seeded entries are
		// expected to reach it.
		clone.setSyncing();
		await(() -> set.size() == 2);
		seed("k3", "v3");
		await(() -> set.size() == 3);
		// The pause catches any extra deliveries before asserting the exact order, sequences 0, 1
		// and 2.
		Thread.sleep(300);
		assertEquals(List.of("k1@0", "k2@1", "k3@2"), set);
	}
}

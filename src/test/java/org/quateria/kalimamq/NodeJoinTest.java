/*
 * Exercises a Node running in server mode on a free local port, against a Clone client and against
 * a raw socket. Each test writes its settings with TestSupport.config into the temporary
 * directory. It starts the server with the Server callback, which feeds the shared queue and
 * latches. It then waits on those with ten-second timeouts. The join tests vary PRODUCTION and the
 * publicKeyExist answer. The last two tests check that a taken port makes connect throw, and that
 * stopping a NodeWorker ends its thread and its consumer threads.
 */
package org.quateria.kalimamq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.quateria.TestSupport;
import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.netlib.NioServer;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.kalimamq.nodelib.NodeWorker;
import org.quateria.kalimamq.nodelib.ServerCallback;

class NodeJoinTest {

	@TempDir
	Path dir;

	/**
	 * Filled by network threads and read by the test thread. JUnit builds a new instance for each
	 * test, so every test starts with empty queues and fresh latches.
	 */
	final BlockingQueue<KMessage> received = new LinkedBlockingQueue<>();
	/**
	 * Both latches count from one, so only the first connect or disconnect is observed.
	 */
	final CountDownLatch connected = new CountDownLatch(1);
	final CountDownLatch disconnected = new CountDownLatch(1);
	final BlockingQueue<String> versions = new LinkedBlockingQueue<>();
	Node server;
	int port;

	/**
	 * The callback the server node reports to. putData queues each message it can read, and
	 * knownKeys is returned by publicKeyExist, so false refuses every join.
	 */
	class Server implements ServerCallback {
		final boolean knownKeys;

		Server(boolean knownKeys) {
			this.knownKeys = knownKeys;
		}

		public KMessage processNextMessage(KMessage kMessage) { return null; }
		public void processSnapshot(SocketChannel socketChannel, KMessage kMessage) { }
		public void processSnapshot(SocketChannel socketChannel, String clientId, String snapShotData, boolean isLastFrame) { }
		public void nodeDisconnected(Node node) { disconnected.countDown(); }
		public void nodeConnected(Node node) { connected.countDown(); }
		public void putData(SocketChannel socketChannel, KMessage kMessage) { received.add(kMessage); }
		public void onVoteDone(boolean isClient) { }
		public boolean publicKeyExist(String nodeDeviceId, String remotePublicKey, String devicePublicKey) { return knownKeys; }
	}

	/**
	 * Sets the port field before start builds the clone, because the clone's notary list is made
	 * from it.
	 */
	void startServer(boolean production, boolean knownKeys) throws Exception {
		port = TestSupport.freePort();
		server = new Node(new LoadConfig(TestSupport.config(dir, "server", "SERVER_PORT=" + port, "DEVICE_ID=notary",
				"PRODUCTION=" + production)));
		server.connect(new Server(knownKeys), null, null);
	}

	/**
	 * onNewVersion turns major 1 and minor 0 into the string "1.0", which the version check polls
	 * for.
	 */
	Clone start(boolean production, boolean knownKeys) throws Exception {
		startServer(production, knownKeys);
		Clone clone = new Clone(new ClonePreferences(TestSupport.config(dir, "client",
				"NotariesList=127.0.0.1:" + port, "DEVICE_ID=client", "PRODUCTION=" + production)));
		clone.connect(new ClientCallback() {
			public void putRequestData(SocketChannel socket, KMessage kMessage) { }
			public void onNewCache(String sCacheName) { }
			public void onCacheSynchronized(String sCacheName) { }
			public void onNewVersion(int majorVersion, int minorVersion) { versions.add(majorVersion + "." + minorVersion); }
		});
		return clone;
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void joinedClientSendsEncryptedMessagesToTheServer(boolean production) throws Exception {
		Clone clone = start(production, true);

		// after the join the clone subscribes: the first message the server can read
		KMessage subscribe = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(subscribe);
		assertEquals(KMessage.SUB, subscribe.getType());
		assertEquals("client", subscribe.getDeviceId());

		clone.sendNodeActionRequest("node-7", "restart");
		KMessage action;
		// Skips any other messages until the NODEACTION arrives, failing if a poll waits more than
		// ten seconds.
		do {
			action = received.poll(10, TimeUnit.SECONDS);
			assertNotNull(action);
		} while (action.getType() != KMessage.NODEACTION);
		assertEquals("restart", new String(action.getFrame(KMessage.NODEACTION_REQUEST)));
		assertEquals("node-7", new String(action.getFrame(KMessage.NODEACTION_FILENAME)));

		// a message of protocol version 1.0 (type byte 0x82) from the server
		NioServer nioServer = server.getNioServer();
		// The frames are the sender id, the type byte and an address. The message is encrypted
		// with the session key and IV the server holds for "client", so the clone can read it and
		// report its version.
		KMessage newer = new KMessage(new byte[][] { "notary".getBytes(), { (byte) (KMessage.encodeType(KMessage.PUB) | 2) },
				"/a".getBytes() });
		nioServer.sendBuffer(nioServer.socketDevIdMap.get("client"), newer.getEncryptedBytes(
				nioServer.socketSessionKeyMap.get("client"), nioServer.socketIVMap.get("client"), null));
		assertEquals("1.0", versions.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void serverAsksAreYouThereAndAnswersIt() throws Exception {
		startServer(false, true);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The first 4 bytes are skipped, and the remaining 13 are built into a KMessage whose
			// first frame starts with the type.
			byte[] heartbeat = new byte[17];
			in.readFully(heartbeat);
			assertEquals(KMessage.AYT, KMessage.build(Arrays.copyOfRange(heartbeat, 4, 17)).getFrame(0)[0]);
			assertTrue(connected.await(10, TimeUnit.SECONDS));

			// Sending the received AYT back must draw an IHY answer. Closing the socket at the end
			// of the try must then fire nodeDisconnected.
			socket.getOutputStream().write(heartbeat);
			in.readFully(heartbeat);
			assertEquals(KMessage.IHY, KMessage.build(Arrays.copyOfRange(heartbeat, 4, 17)).getFrame(0)[0]);
		}
		assertTrue(disconnected.await(10, TimeUnit.SECONDS));
	}

	@Test
	void joinRefusedByPublicKeyExistGetsNoAnswer() throws Exception {
		Clone clone = start(true, false);
		assertTrue(connected.await(10, TimeUnit.SECONDS));
		// A refused join produces no event to wait on, so the test sleeps instead. Afterwards
		// nothing may have reached putData, and every notary connection must be open but lack a
		// session key.
		Thread.sleep(1500);
		assertNull(received.poll());
		for (NioClient client : clone.getNode().getClientsOfNotary().keySet()) {
			assertTrue(client.isConnected());
			assertNull(client.sessionKey);
		}
	}

	@Test
	void aServerOnAPortInUseFailsToConnect() throws Exception {
		// Port 0 lets the OS pick a port, and the open ServerSocket keeps it taken while the node
		// tries to bind it.
		try (ServerSocket taken = new ServerSocket(0)) {
			Node node = new Node(new LoadConfig(TestSupport.config(dir, "server", "SERVER_PORT=" + taken.getLocalPort(),
					"PRODUCTION=false")));
			assertThrows(IOException.class, () -> node.connect(new Server(true), null, null));
		}
	}

	@Test
	void stoppedWorkerAndConsumersEnd() throws Exception {
		Node node = new Node(new LoadConfig(TestSupport.config(dir, "node", "PRODUCTION=false")));
		long consumersBefore = consumerThreads();
		NodeWorker worker = new NodeWorker(node);
		Thread thread = new Thread(worker);
		thread.start();
		// Waits up to 50 × 100 ms = 5 s for the worker to add its two consumer threads to the
		// count taken before it started.
		for (int i = 0; i < 50 && consumerThreads() < consumersBefore + 2; i++) Thread.sleep(100);
		assertEquals(consumersBefore + 2, consumerThreads());
		worker.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());
		for (int i = 0; i < 50 && consumerThreads() > consumersBefore; i++) Thread.sleep(100);
		assertEquals(consumersBefore, consumerThreads());
	}

	/**
	 * Counts live threads that have a NodeWorker$MessageEventConsumer frame anywhere on their
	 * stack, which also counts unrelated threads already present; hence the tests compare against
	 * a baseline.
	 */
	static long consumerThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().endsWith("NodeWorker$MessageEventConsumer"))).count();
	}
}

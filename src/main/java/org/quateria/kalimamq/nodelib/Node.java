/*
 * Joins a node to the network as a client of each notary in its host:port list and, when given a
 * ServerCallback, also runs an NioServer. All incoming bytes go through handleRead to a single
 * NodeWorker. connect must run first: it starts the worker, the server and one NioClient thread
 * per notary, and every send method relies on what it creates. The join exchange sets up a
 * per-peer session key and IV. joinReq sends this node's RSA public key; joinRes answers with a
 * key that the server's maps store by device id, and handleConnectionClose drops that key. Sends
 * to notaries go only through clients that already hold a key.
 */
package org.quateria.kalimamq.nodelib;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.netlib.NioServer;
import org.quateria.util.Logger;
import org.quateria.util.crypto.rsa.RSAUtil;

/**
 * A node of the network: a client of each notary of its list and, with a ServerCallback, a
 * server too. Every message but the heartbeat and the join is AES-encrypted with the session key
 * given at the join.
 */
public class Node {

	// sleep of both heartbeat threads, in ms
	public static final long KEEPALIVE_INTERVAL = 5000L;

	/**
	 * Port for the NioServer that connect starts; it is not used on a node without a
	 * ServerCallback.
	 */
	public int serverPort;
	public String deviceId;
	/**
	 * True selects a fresh RSA key pair and random session keys; false selects the fixed
	 * development AES key and IV from the settings.
	 */
	public boolean productionMode;
	/**
	 * Private half of the pair made in the constructor; it stays null outside production mode.
	 */
	public PrivateKey privateKey;
	public LoadConfig loadConfig;
	// address -> queue; its keys are the addresses this node subscribes to
	public ConcurrentHashMap<String, ConcurrentLinkedQueue<String>> subscribersMap = new ConcurrentHashMap<>();

	/**
	 * nodeName and channel are set only by the constructor for a remote node accepted by the
	 * server.
	 */
	private String nodeName;
	private SocketChannel channel;
	private Logger logger;
	private String serialId;
	/**
	 * Base64 of the X.509 public key, sent at the join and checked by the server callback; it is
	 * replaced only in production mode.
	 */
	private String base64PublicKey = "";
	/**
	 * Entries are host:port strings. connect makes one client per entry, duplicates included.
	 */
	private List<String> notaries = new ArrayList<>();
	/**
	 * Each notary client with the thread running it; every send to the notaries iterates over its
	 * keys.
	 */
	private final ConcurrentHashMap<NioClient, Thread> clientsOfNotary = new ConcurrentHashMap<>();

	private NodeWorker nodeWorker;
	private NioServer nioServer;
	private ServerCallback serverCallback;
	private ClientCallback clientCallback;
	private CloneCallback cloneCallback;

	public Node(LoadConfig loadConfig) {
		this.loadConfig = loadConfig;
		this.logger = loadConfig.getLogger();
		this.serverPort = loadConfig.getServerPort();
		this.deviceId = loadConfig.getDeviceId();
		this.serialId = loadConfig.getSerialId();
		this.productionMode = loadConfig.isProdMode();
		addNotaries(loadConfig.getNotariesList());
		// RSA is an algorithm every Java platform must provide, so the checked exception is
		// rethrown unchecked.
		if (productionMode) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair keyPair = generator.generateKeyPair();
				privateKey = keyPair.getPrivate();
				base64PublicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public Node(LoadConfig loadConfig, String notaryNodeIp, String requestsIP, String requestsPort) {
		this(loadConfig);
		// Discards the notaries read from the settings by the delegated constructor, leaving only
		// the two given here.
		notaries = new ArrayList<>();
		addNotaries(notaryNodeIp);
		addNotaries(requestsIP + ":" + requestsPort);
	}

	/**
	 * The remote node of a channel accepted by the server.
	 */
	public Node(String nodeName, SocketChannel channel, Logger logger) {
		this.nodeName = nodeName;
		this.channel = channel;
		this.logger = logger;
	}

	/**
	 * Splits on commas and trims each entry; blank entries are skipped. For example, " a:1, ,b:2"
	 * adds "a:1" and "b:2".
	 */
	private void addNotaries(String list) {
		if (list == null) return;
		for (String notary : list.split(",")) {
			if (!notary.trim().isEmpty()) notaries.add(notary.trim());
		}
	}

	/**
	 * A remote-node instance has no loadConfig, so it is never a notary node.
	 */
	public boolean isNotaryNode() {
		return loadConfig != null && loadConfig.isValidator();
	}

	public Logger getLogger() {
		return logger;
	}

	public void connect(ClientCallback clientCallback, CloneCallback cloneCallback) throws IOException {
		connect(null, clientCallback, cloneCallback);
	}

	public void connect(ServerCallback serverCallback, ClientCallback clientCallback, CloneCallback cloneCallback)
			throws IOException {
		this.serverCallback = serverCallback;
		this.clientCallback = clientCallback;
		this.cloneCallback = cloneCallback;

		// The worker is created and started before the server and the clients, so bytes they read
		// always find a worker.
		nodeWorker = new NodeWorker(this);
		nodeWorker.setServerCallBack(serverCallback);
		nodeWorker.setClientCallBack(clientCallback);
		nodeWorker.setCloneCallback(cloneCallback);
		new Thread(nodeWorker).start();

		if (serverCallback != null) {
			nioServer = new NioServer(serverPort, this);
			new Thread(nioServer).start();
		}

		// Host and port are split at the last colon, so "::1:9000" gives host "::1" and port 9000.
		// An entry with no colon makes substring throw.
		for (String notary : notaries) {
			int colon = notary.lastIndexOf(':');
			NioClient client = new NioClient(InetAddress.getByName(notary.substring(0, colon)),
					Integer.parseInt(notary.substring(colon + 1)), this);
			Thread thread = new Thread(client);
			clientsOfNotary.put(client, thread);
			thread.start();
		}
	}

	public boolean handleRead(SocketChannel channel, ByteBuffer buffer, int numRead) {
		return handleRead(channel, buffer, numRead, null);
	}

	public boolean handleRead(SocketChannel channel, ByteBuffer buffer, int numRead, NioClient nioClient) {
		// Needs connect to have run; before that, nodeWorker is null.
		return nodeWorker.dataReceived(channel, buffer, numRead, nioClient);
	}

	public void clientConnected(NioClient nioClient) {
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "connected to " + nioClient.getHostAddress() + ":" + nioClient.getPort());
	}

	public void clientDisconnected(NioClient nioClient) {
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "disconnected from " + nioClient.getHostAddress() + ":" + nioClient.getPort());
	}

	/**
	 * Forgets the device id and the session key of a closed server channel.
	 */
	public void handleConnectionClose(SocketChannel channel) {
		// Entries are matched by channel identity. remove(key, channel) deletes only while the key
		// still maps to this channel, and only then are the session key and IV dropped.
		if (nioServer == null) return;
		for (Map.Entry<String, SocketChannel> entry : nioServer.socketDevIdMap.entrySet()) {
			if (entry.getValue() == channel && nioServer.socketDevIdMap.remove(entry.getKey(), channel)) {
				nioServer.socketSessionKeyMap.remove(entry.getKey());
				nioServer.socketIVMap.remove(entry.getKey());
			}
		}
	}

	public NioServer getNioServer() {
		return nioServer;
	}

	/**
	 * The device id joined on a server channel: "" for a channel that has not joined, null on a
	 * node with no server.
	 */
	public String getDeviceId(SocketChannel channel) {
		// A linear scan of socketDevIdMap, comparing channels by identity.
		if (nioServer == null) return null;
		for (Map.Entry<String, SocketChannel> entry : nioServer.socketDevIdMap.entrySet()) {
			if (entry.getValue() == channel) return entry.getKey();
		}
		return "";
	}

	public ConcurrentHashMap<NioClient, Thread> getClientsOfNotary() {
		return clientsOfNotary;
	}

	public ClientCallback getClientCallBack() {
		return clientCallback;
	}

	public CloneCallback getCloneCallback() {
		return cloneCallback;
	}

	public ServerCallback getServerCallBack() {
		return serverCallback;
	}

	/**
	 * Sends, plain, the JOIN request with this node's public key.
	 */
	public void joinReq(NioClient nioClient) {
		// Frames in order: device id, JOIN type, serial id, the JOIN_REQ marker and the public
		// key. The buffer goes out unencrypted, with verifyLength false.
		byte[] publicKey = Base64.getDecoder().decode(base64PublicKey);
		KMessage message = new KMessage(new byte[][] { deviceId.getBytes(), { KMessage.encodeType(KMessage.JOIN) },
				serialId.getBytes(StandardCharsets.UTF_8), { KMessage.JOIN_REQ }, publicKey });
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.DEBUG, "joinReq to " + nioClient.getHostAddress() + ":" + nioClient.getPort());
		nioClient.sendBuffer(message.getBytes(), false);
	}

	/**
	 * Answers a JOIN request with a session key and IV, encrypted with the joining node's public
	 * key in production mode, unless the server callback does not know that key.
	 */
	public void joinRes(SocketChannel channel, String remotePublicKey, String remoteSerialId, String remoteDeviceId)
			throws GeneralSecurityException {
		// On refusal the peer gets no answer, and no key is stored for it.
		if (serverCallback != null && !serverCallback.publicKeyExist(remoteDeviceId, remotePublicKey, base64PublicKey)) {
			logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "joinRes refused deviceId=" + remoteDeviceId);
			return;
		}
		byte[] sessionKey;
		byte[] iv;
		byte[] sentKey;
		byte[] sentIv;
		// 32 random bytes give an AES-256 key and 16 bytes give one AES block of IV. Each is
		// RSA-encrypted on its own, and both fit within the 245-byte PKCS#1 limit of a 2048-bit
		// key.
		if (productionMode) {
			SecureRandom random = new SecureRandom();
			sessionKey = new byte[32];
			iv = new byte[16];
			random.nextBytes(sessionKey);
			random.nextBytes(iv);
			sentKey = RSAUtil.encrypt(sessionKey, remotePublicKey);
			sentIv = RSAUtil.encrypt(iv, remotePublicKey);
		} else {
			sessionKey = sentKey = loadConfig.getAesDevelopementModeKey();
			iv = sentIv = loadConfig.getAesDevelopementModeIV();
		}
		// Stored by device id before the reply is sent, so the key is in place by the time the
		// peer can use it. Needs nioServer, which exists only after connect with a ServerCallback.
		nioServer.socketSessionKeyMap.put(remoteDeviceId, sessionKey);
		nioServer.socketIVMap.put(remoteDeviceId, iv);
		KMessage message = new KMessage(new byte[][] { deviceId.getBytes(), { KMessage.encodeType(KMessage.JOIN) },
				remoteSerialId.getBytes(StandardCharsets.UTF_8), { KMessage.JOIN_RES }, sentKey, sentIv });
		nioServer.sendBuffer(channel, message.getBytes());
	}

	private void send(NioClient client, KMessage message, boolean verifyLength) {
		byte[] sessionKey = client.sessionKey;
		byte[] iv = client.ivBytes;
		// A client that has not yet received its JOIN response has no key; the message is dropped
		// with a warning instead of being sent in clear.
		if (sessionKey == null || iv == null) {
			logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "not joined yet to " + client.getHostAddress() + ":" + client.getPort());
			return;
		}
		client.sendBuffer(message.getEncryptedBytes(sessionKey, iv, logger), verifyLength);
	}

	private void send(SocketChannel channel, KMessage message) {
		for (NioClient client : clientsOfNotary.keySet()) {
			// Finds the notary client that owns this channel; a channel owned by no client sends
			// nothing.
			if (client.getChannel() == channel) send(client, message, true);
		}
	}

	public void sendToNotaryNodes(KMessage msg, boolean verifyLength) {
		for (NioClient client : clientsOfNotary.keySet()) {
			send(client, msg, verifyLength);
		}
	}

	/**
	 * SUB to the notary of the channel, for every address of subscribersMap.
	 */
	public void subscribe(SocketChannel channel) {
		// The third frame lists every subscribed address, joined with commas.
		send(channel, new KMessage(new byte[][] { deviceId.getBytes(), { KMessage.encodeType(KMessage.SUB) },
				String.join(",", subscribersMap.keySet()).getBytes(StandardCharsets.UTF_8) }));
	}

	public void subscribeToNotaryNodes() {
		for (NioClient client : clientsOfNotary.keySet()) {
			subscribe(client.getChannel());
		}
	}

	/**
	 * SNAPSHOTREQ for the "address,sequence," list; bit 0 of frame 3 asks for all caches, bit 1
	 * says the request comes from a notary node.
	 */
	public void getSnapshot(SocketChannel channel, String addressesWithSequences, boolean forAllCaches,
			boolean fromNotaryNode) throws InterruptedException {
		// For example, forAllCaches true and fromNotaryNode false give 1; both true give 3.
		byte flags = (byte) ((forAllCaches ? 1 : 0) | (fromNotaryNode ? 2 : 0));
		send(channel, new KMessage(new byte[][] { deviceId.getBytes(), { KMessage.encodeType(KMessage.SNAPSHOTREQ) },
				addressesWithSequences.getBytes(StandardCharsets.UTF_8), { flags } }));
	}

	public void getSnapshotFromNotaryNodes(String addressesWithSequences, boolean forAllCaches, boolean fromNotaryNode)
			throws InterruptedException {
		for (NioClient client : clientsOfNotary.keySet()) {
			getSnapshot(client.getChannel(), addressesWithSequences, forAllCaches, fromNotaryNode);
		}
	}

	public void sendNodeActionRequest(String nodeId, String action) {
		// Frames after the type: the action first, then the node id.
		sendToNotaryNodes(new KMessage(new byte[][] { deviceId.getBytes(), { KMessage.encodeType(KMessage.NODEACTION) },
				action.getBytes(StandardCharsets.UTF_8), nodeId.getBytes(StandardCharsets.UTF_8) }), true);
	}
}

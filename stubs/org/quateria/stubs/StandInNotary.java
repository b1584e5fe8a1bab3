package org.quateria.stubs;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.quateria.cache.lib.KMsg;
import org.quateria.cache.lib.KProps;
import org.quateria.cache.lib.MemCache;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.kalimamq.nodelib.ServerCallback;
import org.quateria.util.Logger;

/**
 * STAND-IN NOTARY. The notary network is a server this project does not hold; this small program
 * takes its place for the clone node, on this machine. It runs the project's own Node in server
 * mode and keeps each address in the project's MemCache: it subscribes channels, answers snapshot
 * requests, numbers and publishes what clones put (removing a key whose ttl runs out), creates
 * addresses asked for on /Quateria_requests and answers node actions.
 *
 * Settings (a properties file read by LoadConfig): SERVER_PORT, DEVICE_ID, PRODUCTION, FILES_PATH,
 * ADDRESSES (the addresses it starts with, comma-separated) and REFUSED_DEVICES (device ids whose
 * join it refuses).
 */
public class StandInNotary implements ServerCallback {

	public final Node node;
	public final Map<String, MemCache> caches = new ConcurrentHashMap<>();

	private final Logger logger;
	private final List<String> refusedDevices;
	private final Map<String, Set<SocketChannel>> subscribers = new ConcurrentHashMap<>();
	private final Set<SocketChannel> notaryChannels = ConcurrentHashMap.newKeySet();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "stand-in-notary-ttl");
		thread.setDaemon(true);
		return thread;
	});

	public StandInNotary(String settingsFile) {
		LoadConfig config = new LoadConfig(settingsFile);
		node = new Node(config);
		logger = config.getLogger();
		for (String address : config.getProperties().getProperty("ADDRESSES", "").split(",")) {
			if (!address.isBlank()) caches.put(address.trim(), new MemCache(address.trim(), logger));
		}
		refusedDevices = Arrays.asList(config.getProperties().getProperty("REFUSED_DEVICES", "").split(","));
	}

	public void start() throws IOException {
		node.connect(this, null, null);
	}

	public static void main(String[] args) throws IOException {
		StandInNotary notary = new StandInNotary(args.length > 0 ? args[0] : "stubs/notary.properties");
		notary.start();
		System.out.println("stand-in notary " + notary.node.deviceId + " listening on port " + notary.node.serverPort
				+ ", addresses " + notary.caches.keySet());
	}

	@Override
	public synchronized void putData(SocketChannel channel, KMessage kMessage) {
		switch (kMessage.getType()) {
		case KMessage.SUB:
			for (String address : new String(kMessage.getFrame(KMessage.FRAME_ADDRESS)).split(",")) {
				subscribe(channel, address);
			}
			break;
		case KMessage.SNAPSHOTREQ:
			snapshot(channel, KMsg.setMessage(kMessage));
			break;
		case KMessage.PUB:
			publish(KMsg.setMessage(kMessage));
			break;
		case KMessage.ADMIN:
			KMsg request = KMsg.setMessage(kMessage);
			if ("addTable".equals(request.getKey())) addTable(new String(request.getBody()));
			send(channel, answer(request.getAddress(), request.getKey(), request.getBody()));
			break;
		case KMessage.NODEACTION:
			String action = new String(kMessage.getFrame(KMessage.NODEACTION_REQUEST));
			String nodeId = new String(kMessage.getFrame(KMessage.NODEACTION_FILENAME));
			System.out.println("stand-in notary: node action " + action + " for node " + nodeId);
			send(channel, answer("/Quateria_requests", action, nodeId.getBytes()));
			break;
		default:
			logger.log_srvMsg("StandIn", "Notary", Logger.WARNING, "ignored message type " + kMessage.getType());
		}
	}

	/**
	 * Numbers the message as the next of its address, stores it (an empty body removes the key)
	 * and sends it to the subscribers: LEADER_PUB to notary nodes, PUB to the others.
	 */
	public synchronized void publish(KMsg msg) {
		MemCache cache = caches.get(msg.getAddress());
		if (cache == null) {
			logger.log_srvMsg("StandIn", "Notary", Logger.WARNING, "publish to unknown address " + msg.getAddress());
			return;
		}
		msg.setPrevious(cache.getSequence());
		msg.setSequence(cache.getSequence() + 1);
		msg.setType(KMessage.PUB);
		msg.constructHeader();
		cache.storeLocal(msg.dup(), true);
		for (SocketChannel channel : subscribers.getOrDefault(msg.getAddress(), Set.of())) {
			send(channel, notaryChannels.contains(channel) ? retyped(msg, KMessage.LEADER_PUB) : msg);
		}
		long ttl = parseTtl(msg.getProp("ttl"));
		if (ttl > 0 && msg.getBodySize() > 0) {
			KProps props = new KProps();
			props.setProp("ttld", "%d", ttl);
			KMsg removal = (KMsg) new KMsg(0).getMessage(node.deviceId, KMessage.PUB, msg.getAddress(), msg.getKey(),
					new byte[0], props);
			timer.schedule(() -> publish(removal), ttl, TimeUnit.SECONDS);
		}
	}

	private static long parseTtl(String ttl) {
		try {
			return Long.parseLong(ttl.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Per address: BEGINMEMCACHE (previous = lowest sequence held), the messages held, then
	 * ENDMEMCACHE (sequence = the address's sequence, previous = highest sequence held); before
	 * them, for all caches, the cache list.
	 */
	private void snapshot(SocketChannel channel, KMsg request) {
		if (request.isSnapshotFromNotaryNode()) notaryChannels.add(channel);
		List<String> addresses = new ArrayList<>();
		if (request.isSnapshotForAllCaches()) {
			addresses.addAll(caches.keySet());
			send(channel, snapshotMessage("", "QUATERIA_CACHE_LIST", String.join(",", addresses).getBytes(), -1, -1));
		} else {
			String[] list = request.getSnapshotSubPaths().split(",");
			for (int i = 0; i < list.length; i += 2) {
				addresses.add(list[i]);
			}
		}
		for (String address : addresses) {
			MemCache cache = caches.get(address);
			if (cache == null) continue;
			subscribe(channel, address);
			send(channel, snapshotMessage(address, "BEGINMEMCACHE", new byte[0], 0, cache.getLowestRemainingSequence()));
			for (String key : cache.getKvqueue().values()) {
				send(channel, retyped(KMsg.setMessage(cache.get(key)), KMessage.SNAPSHOTRESP));
			}
			send(channel, snapshotMessage(address, "ENDMEMCACHE", new byte[0], cache.getSequence(),
					cache.getHighestRemainingSequence()));
		}
	}

	private void addTable(String address) {
		if (address.isBlank() || caches.containsKey(address)) return;
		caches.put(address, new MemCache(address, logger));
		for (SocketChannel channel : node.getNioServer().socketDevIdMap.values()) {
			subscribe(channel, address);
			send(channel, snapshotMessage("", "QUATERIA_CACHE_LIST", address.getBytes(), -1, -1));
			send(channel, snapshotMessage(address, "BEGINMEMCACHE", new byte[0], 0, -1));
			send(channel, snapshotMessage(address, "ENDMEMCACHE", new byte[0], -1, -1));
		}
	}

	private void subscribe(SocketChannel channel, String address) {
		if (caches.containsKey(address)) subscribers.computeIfAbsent(address, a -> ConcurrentHashMap.newKeySet()).add(channel);
	}

	private KMsg snapshotMessage(String address, String key, byte[] body, long sequence, long previous) {
		KMsg msg = (KMsg) new KMsg(sequence).getMessage(node.deviceId, KMessage.SNAPSHOTRESP, address, key, body,
				new KProps());
		msg.setPrevious(previous);
		msg.constructHeader();
		return msg;
	}

	private KMsg answer(String address, String key, byte[] body) {
		return (KMsg) new KMsg(0).getMessage(node.deviceId, KMessage.REQUEST_PUB, address, key, body, new KProps());
	}

	private static KMsg retyped(KMsg msg, byte type) {
		KMsg copy = msg.dup();
		copy.setType(type);
		copy.constructHeader();
		return copy;
	}

	/**
	 * Sends to a joined channel, encrypted with its session key; a closed channel is unsubscribed.
	 */
	private void send(SocketChannel channel, KMessage msg) {
		if (!channel.isOpen()) {
			subscribers.values().forEach(channels -> channels.remove(channel));
			notaryChannels.remove(channel);
			return;
		}
		String deviceId = node.getDeviceId(channel);
		byte[] key = node.getNioServer().socketSessionKeyMap.get(deviceId);
		byte[] iv = node.getNioServer().socketIVMap.get(deviceId);
		if (key != null && iv != null) node.getNioServer().sendBuffer(channel, msg.getEncryptedBytes(key, iv, logger));
	}

	@Override
	public boolean publicKeyExist(String nodeDeviceId, String remotePublicKey, String devicePublicKey) {
		return !refusedDevices.contains(nodeDeviceId);
	}

	@Override
	public void nodeConnected(Node remote) {
		logger.log_srvMsg("StandIn", "Notary", Logger.INFO, "node connected");
	}

	@Override
	public void nodeDisconnected(Node remote) {
		logger.log_srvMsg("StandIn", "Notary", Logger.INFO, "node disconnected");
	}

	@Override
	public KMessage processNextMessage(KMessage kMessage) {
		return kMessage;
	}

	@Override
	public void processSnapshot(SocketChannel socketChannel, KMessage kMessage) {
	}

	@Override
	public void processSnapshot(SocketChannel socketChannel, String clientId, String snapShotData, boolean isLastFrame) {
	}

	@Override
	public void onVoteDone(boolean isClient) {
	}
}

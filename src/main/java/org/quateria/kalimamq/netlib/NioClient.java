/*
 * Runs one non-blocking TCP connection for a Node on its own selector thread. run() connects,
 * handles connect, read and write events, and after any exception or closed channel disconnects
 * and retries with a doubling delay. Other threads call sendBuffer, which either holds data in
 * pendingBuffers while offline or queues it in pendingWrites with a change request and wakes the
 * selector, so key changes are applied by handleChange on the selecting thread. Received bytes go
 * to Node.handleRead and clear both the held buffers and the heartbeat's awaitingIhy flag. On
 * reconnect, held buffers are decrypted with the old sessionKey and ivBytes, and onJoined later
 * re-encrypts and sends them with the new ones.
 */
package org.quateria.kalimamq.netlib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

public class NioClient implements Runnable {

	/**
	 * Largest size sendBuffer accepts when verifyLength is true; both constructors raise it to 16
	 * KiB for notary nodes.
	 */
	private int maxMessageSize = 8*1024;

	InetAddress host;
	int port;
	private Selector selector;
	private SocketChannel socketChannel;
	Node node;
	/**
	 * Set by the heartbeat thread when it sends an AYT and cleared by read() on any incoming
	 * bytes; if it is still set one keepalive interval later, the heartbeat disconnects.
	 */
	boolean awaitingIhy = false;
	/**
	 * Holds the send time of the last AYT itself, so the next heartbeat pass always finds it
	 * passed; the check really asks whether any data arrived during one sleep.
	 */
	Date ihyDeadline = null;

	/**
	 * Registrations (type 1) and interest additions (type 2) queued by any thread and applied by
	 * handleChange before each select.
	 */
	private final List<ChangeRequest> changeRequests = new LinkedList<>();
	/**
	 * Outgoing buffers in send order; write() removes the head only once it is fully written.
	 */
	private final List<ByteBuffer> pendingWrites = new ArrayList<ByteBuffer>();
	/**
	 * Data sent while offline plus buffers fully written since data was last received;
	 * finishConnect decrypts these on reconnect, and read() drops them once data arrives.
	 */
	private final List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();
	/**
	 * Plaintext recovered in finishConnect, waiting for onJoined to encrypt it with the new
	 * session key.
	 */
	private final List<byte[]> pendingMessages = new ArrayList<>();
	private final AtomicBoolean connected = new AtomicBoolean(false);

	/**
	 * Backoff before reconnecting, doubled after each failed or ended connection and reset to 500
	 * ms on a successful connect or when the network comes back.
	 */
	private long reconnectInterval;
	Logger logger;
	/**
	 * Also the monitor run() waits on while the network is down; setNetworkAvailable notifies it.
	 */
	private AtomicBoolean networkAvailable = new AtomicBoolean(true);
	private Thread heartbeatThread;
	private volatile boolean stopped = false;

	/**
	 * Key and IV must be set before a connection completes so finishConnect can decrypt held
	 * buffers; finishConnect nulls both, so onJoined needs them set again.
	 */
	public byte[] sessionKey;
	public byte[] ivBytes;
	public String destDeviceId;

	/**
	 * Outbound client: nothing connects until run() calls openConnection, which closes and
	 * replaces the selector opened here.
	 */
	public NioClient(final InetAddress host, final int port, final Node node) throws IOException {
		this.host = host;
		this.port = port;
		this.selector = SelectorProvider.provider().openSelector();
		this.node = node;
		this.reconnectInterval = 500L;
		logger = node.getLogger();
		
		if (node.isNotaryNode()) {
			maxMessageSize = 16*1024;
		}
		
		logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.INFO,
				"isNotaryNode " + node.isNotaryNode());
	}

	/**
	 * called when a client connects to the server
	 * @param socketChannel
	 * @param node
	 * @throws IOException
	 */
	public NioClient(final SocketChannel socketChannel, final Node node) throws IOException {
		// host and port stay null and 0 here; the read registration is queued rather than done
		// directly so handleChange applies it on the selecting thread.
		this.selector = SelectorProvider.provider().openSelector();
		this.socketChannel = socketChannel;
		this.node = node;
		configureChannel(socketChannel);
		logger = node.getLogger();
		
		synchronized (changeRequests) {
			changeRequests.add(new ChangeRequest(socketChannel, 1,
					SelectionKey.OP_READ));
		}
		if (node.isNotaryNode()) {
			maxMessageSize = 16*1024;
		}
		logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.INFO,
				"isNotaryNode " + node.isNotaryNode());

	}

	/**
	 * Do the connection to the server
	 * @return
	 */
	private SocketChannel openConnection() {
		// Returns the channel even when connecting failed and it was closed, so run()'s isOpen
		// test ends the inner loop at once; if Selector.open fails, the previous channel is
		// returned.
		try {
			// Create a non-blocking socket channel, on a new selector in place of the last one
			this.selector.close();
			this.selector = Selector.open();
			this.socketChannel = SocketChannel.open();
			configureChannel(socketChannel);

			// Kick off connection establishment
			socketChannel.connect(new InetSocketAddress(host, port));
				
			// A non-blocking connect usually returns before it completes, so OP_CONNECT is
			// registered and finishConnect completes it when the selector reports it.
			synchronized (changeRequests) {
				changeRequests.add(new ChangeRequest(socketChannel , 1,
						SelectionKey.OP_CONNECT));
			}
		} catch (IOException ioException) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
					"initiateConnection IOException");
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
					ioException);
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException e) {
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
							"initiateConnection IOException when socketChannel.close");
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
							e);
				}
			}
		}
		return socketChannel;
	}

	public SocketChannel getChannel() {
		return socketChannel;
	}

	public boolean isConnected() {
		return connected.get();
	}

	/**
	 * Main loop
	 * Handle the interactions with the server
	 */
	public void run() {
		// Each pass is one connection attempt; stopped is read only here, so after stop() the loop
		// ends once the current backoff sleep is over.
		while (!stopped) {
			try {
				try {
					// Wait if we don't have network (EDGE 3G...)
					synchronized (this.networkAvailable) {
						if (!this.networkAvailable.get()) {
							// A single wait rather than a loop: the first wakeup lets the attempt
							// go ahead.
							this.networkAvailable.wait();
						}
					}

					// Create a non-blocking socket channel
					socketChannel = this.openConnection();

					while(socketChannel != null && socketChannel.isOpen()) {

						// Wait for an event one of the registered channels
						this.handleChange();
						// Queued changes are applied before blocking, and sendBuffer's wakeup
						// makes select return so a new OP_WRITE request is applied on the next
						// pass; a zero count just loops.
						if (selector.select() > 0) {
							// Iterate over the set of keys for which events are available
							Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
							while (selectedKeys.hasNext()) {
								SelectionKey key = selectedKeys.next();
								// Removed by hand because the selector never clears its
								// selected-key set itself.
								selectedKeys.remove();

								if (!key.isValid()) {
									continue;
								}

								// Check what event is available and deal with it
								if (key.isConnectable()) {
									finishConnect(key);
								} else if (key.isReadable()) {
									read();
								} else if (key.isWritable()) {
									write(key);
								}
							}
						}
					}
				} catch (Exception e) {
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
							"main loop Exception");
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
							e);
				} finally {
					// Runs after every attempt, including a normal end when the channel closes, so
					// the node and callback hear of each disconnect.
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "Connection closed");
					// gestion de la déconnexion des clients
					this.disconnect();
				}

				try {
					Thread.sleep(this.reconnectInterval);
					// Trace from 500 ms: sleeps of 500, 1000, 2000, 4000, 8000 and 16000 ms, then
					// the interval becomes 32000, fails this test and stays as the cap.
					if (this.reconnectInterval < 30000L) {
						reconnectInterval = reconnectInterval << 1;
					}
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.DEBUG, "reconnecting to "
							+ host + " reconnectInterval=" + reconnectInterval);
				} catch (InterruptedException e) {
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
							"main loop InterruptedException");
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
					// Restores the interrupt flag and leaves the loop, so an interrupt ends the
					// client instead of retrying.
					Thread.currentThread().interrupt();
					break;
				}
			} catch (Exception e) {
				logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e.getMessage());
			}
		}
	}

	/**
	 * Non-blocking mode is required for selector registration; keepalive is off, leaving liveness
	 * to the AYT heartbeat.
	 */
	private static void configureChannel(final SocketChannel socketChannel) throws IOException {
		socketChannel.configureBlocking(false);
		socketChannel.socket().setSendBufferSize(1048576);
		socketChannel.socket().setReceiveBufferSize(1048576);
		socketChannel.socket().setKeepAlive(false);
		socketChannel.socket().setReuseAddress(true);
		socketChannel.socket().setSoLinger(false, 0);
        socketChannel.socket().setSoTimeout(0);
        socketChannel.socket().setTcpNoDelay(true);
	}

	/**
	 * Finish the connection between client and server
	 * @param keySocket
	 */
	private void finishConnect(final SelectionKey keySocket) throws IOException {
		// Finish the connection. If the connection operation failed
		// this will raise an IOException.
		try {
			// Throws if the connection attempt failed; the catch then cancels the key, so
			// connected stays false and no heartbeat starts.
			socketChannel.finishConnect();
			this.reconnectInterval = 500L;

			synchronized (pendingBuffers) {
				for (ByteBuffer bb: pendingBuffers) {
					// Buffers whose backing array is exactly 17 bytes long are skipped and then
					// dropped by the clear below.
					if (bb.array().length == 17) {
						continue;
					}
					// Decrypts the whole backing array with the previous session's key and IV,
					// ignoring position and limit; null results are dropped.
					KMessage message = KMessage.decrypt(sessionKey, ivBytes, bb.array(), logger);
					if (message!=null) {
						synchronized (pendingMessages) {
							pendingMessages.add(message.getByteArray());
						}
					}
				}
				pendingBuffers.clear();
			}
			// free memory
			sessionKey = null;
			ivBytes = null;

		} catch (Exception e) {
			keySocket.cancel();		
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
			return;
		}

		// Register an interest in reading on this channel
		keySocket.interestOps(SelectionKey.OP_READ);
		// Set only after read interest is in place, so from here sendBuffer queues writes instead
		// of holding buffers.
		connected.set(true);
		node.clientConnected(NioClient.this);
		final NioClient client = this;
		if (this.node.getCloneCallback() != null) {
			this.node.getCloneCallback().onConnectionChanged(103, client);
		}
		// One heartbeat thread per successful connect; it ends when disconnect() interrupts it or
		// when isConnected turns false.
		heartbeatThread = new Thread() {
			@Override
			public final void run() {
				final byte[][] ayt = new byte[1][1];
				ayt[0][0] = KMessage.AYT;
				final KMessage message = new KMessage(ayt);
				// This first AYT does not set awaitingIhy, so the earliest disconnect comes one
				// interval after the second AYT.
				client.sendBuffer(message.getBytes(), true);
				try {
					Thread.sleep(Node.KEEPALIVE_INTERVAL);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
							"startHeartBit Exception");
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
				}
				while (client.isConnected()) {
					// Example: AYT sent at time t with deadline t; after sleeping to t plus the
					// interval, if read() has not cleared awaitingIhy, now is after t and the
					// client disconnects. disconnect() interrupts this same thread, so the next
					// sleep throws and the thread returns; the AYT sent in between lands in
					// pendingBuffers as the client is offline.
					if (client.awaitingIhy && client.ihyDeadline != null && new Date().after(client.ihyDeadline)) {
						//Last ihy was never answer, disconnect the socket
						logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "disconnect nio client ["
								+ client.host.toString() + ':' + client.port
								+ " ] because no data received since keep alive interval");
						client.disconnect();
					}
					client.awaitingIhy = true;
					client.ihyDeadline = new Date();
					client.sendBuffer(message.getBytes(), true);
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.VERB, "Sending AYT to "+client.node.serverPort);
					try {
						Thread.sleep(Node.KEEPALIVE_INTERVAL);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					} catch (Exception e) {
						logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
								"startHeartBit Exception2");
						logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
					}

				}
			}
		};
		heartbeatThread.start();
	}


	/**
	 * read incoming data
	 * @throws IOException
	 */
	private void read() throws IOException {
		// we get some data
		ByteBuffer readBuffer = ByteBuffer.allocate(1048576);
		// Stays -1 when the channel is already closed, which takes the close branch below; each
		// call allocates a fresh 1 MiB buffer.
		int numRead = -1;
		if (socketChannel.isOpen()) {
			// Any received bytes count as a heartbeat answer and discard the sent buffers kept for
			// resending.
			if ((numRead = socketChannel.read(readBuffer)) > 0) {
				awaitingIhy=false;
				synchronized (pendingBuffers) {
					pendingBuffers.clear();
				}
			}
			// After the flip the buffer starts at 0 with limit numRead; a zero-byte read still
			// reaches handleRead with numRead 0.
			readBuffer.flip();
		}

        // End of stream (-1), or the node rejecting the data, closes the channel; run() then
        // disconnects once.
        if (numRead == -1 || node != null && !node.handleRead(socketChannel, readBuffer, numRead , this)) {
			socketChannel.close();
		}

	}

	/**
	 * send outgoing data
	 * @param keySocket
	 * @throws IOException
	 */
	private void write(final SelectionKey keySocket) throws IOException {

		synchronized (pendingWrites) {
			// Counts fully written buffers so every 100th one triggers read(), draining incoming
			// data during a long burst.
			int i = 0;
			while (!pendingWrites.isEmpty()) {
				final ByteBuffer msgToSend = pendingWrites.get(0);
				socketChannel.write(msgToSend);
				// A partial write leaves the buffer at the head with its position advanced; the
				// next OP_WRITE event continues from there.
				if (msgToSend.remaining() > 0) {
					break;
				}
				// After a full write position equals limit, so flip rewinds it to cover the same
				// bytes again for a possible resend from pendingBuffers.
				msgToSend.flip();
				synchronized (pendingBuffers) {
					pendingBuffers.add(msgToSend);
				}
				pendingWrites.remove(0);

				if  (++i == 100) {
					read();
					i=0;
				}
			}

			// Dropping OP_WRITE when the queue is empty stops the selector reporting a writable
			// channel on every select; sendBuffer adds it back.
			if (pendingWrites.isEmpty() && keySocket.isValid()) {
				//All data sent. We don't want to write anymore.
				keySocket.interestOps(SelectionKey.OP_READ);
			}
		}
	}

	/**
	 *
	 * @param data
	 */
	public void sendBuffer(final byte[] data, final boolean verifyLength) {
		// Oversized data is dropped with a warning only when verifyLength is true; callers passing
		// false skip the limit.
		if (verifyLength && data.length > maxMessageSize) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING,
					"sendBuffer messages size can't exceed 8Ko data.length=" + data.length);
			return;
		}
		// Held for finishConnect to recover on the next connect.
		if (!connected.get()) {
			synchronized (pendingBuffers) {
				pendingBuffers.add(ByteBuffer.wrap(data));
			}
		} else {
			// The OP_WRITE request and the buffer are added together under the changeRequests
			// lock; the wakeup then makes a blocked select return so handleChange applies it.
			synchronized (changeRequests) {
				changeRequests.add(new ChangeRequest(socketChannel, 2,
						SelectionKey.OP_WRITE));
				synchronized (pendingWrites) {
					pendingWrites.add(ByteBuffer.wrap(data));
				}
			}
			selector.wakeup();
		}
	}

	/**
	 *
	 * @param byteBuf
	 */
	public void sendBuffer(final ByteBuffer byteBuf, final boolean verifyLength) {
		// Rewinds to 0 before measuring, so the buffer is checked and sent up to its limit
		// whatever the caller's position; the same object is queued, so later changes by the
		// caller affect what is sent.
		byteBuf.position(0);
		if (verifyLength && byteBuf.remaining() > maxMessageSize) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING,
					"sendBuffer messages size can't exceed 8Ko data.remaining=" + byteBuf.remaining());
			return;
		}
		if (!connected.get()) {
			synchronized (pendingBuffers) {
				pendingBuffers.add(byteBuf);
			}
		} else {
			synchronized (changeRequests) {
				changeRequests.add(new ChangeRequest(socketChannel, 2,
						SelectionKey.OP_WRITE));
				synchronized(pendingWrites) {
					pendingWrites.add(byteBuf);
				}
			}
			selector.wakeup();
		}
	}

	/**
	 * Process change requests.
	 * @throws ClosedChannelException
	 */
	public void handleChange() throws ClosedChannelException {
		// Applied in insertion order under the lock, then emptied; type 1 registers the channel
		// with this selector, type 2 ORs ops into its existing key.
		synchronized (changeRequests) {
			for (ChangeRequest change : changeRequests) {
				if (!change.socket.isOpen()) {
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING,
							"Client : Connection isn't established");
					continue;
				}
				switch (change.type) {
				case 2:
					// keyFor returns null for a channel never registered with this selector, so a
					// type 2 request relies on an earlier type 1 having been applied.
					SelectionKey key = change.socket.keyFor(selector);
					key.interestOps(key.interestOps() | change.ops);
					break;
				case 1:
					change.socket.register(selector, change.ops);
					break;
				default:
					break;
				}
			}
			changeRequests.clear();
		}
	}

	/**
	 * Disconnect the client
	 */
	public void disconnect() {
		logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.DEBUG, "Channel Closed");
		// Reached from run()'s finally block and from the heartbeat thread; each call notifies the
		// node and callback.
		connected.set(false);
			
		if (heartbeatThread != null) {
			awaitingIhy = false;
			ihyDeadline = null;
			// Clearing the heartbeat state lets the next connection's heartbeat start without a
			// stale deadline.
			heartbeatThread.interrupt();
		}
		//Tell node that we are disconnecting (to be sure other are notified)
		node.clientDisconnected(NioClient.this);
		if (this.node.getCloneCallback() != null) {
			this.node.getCloneCallback().onConnectionChanged(100, this);
		}
		try {
			socketChannel.close();
			selector.close();
		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
					"disconnect Exception");
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
		}
		// Requests queued for the closed channel are discarded so they are not applied to the next
		// selector.
		synchronized (changeRequests) {
			changeRequests.clear();
		}
	}


	/**
	 * Return the IP of the host to which we are connected
	 * @return
	 */
	public InetAddress getHostAddress() {
		return this.host;
	}

	/**
	 * Return the TCP port to which we are connected
	 * @return
	 */
	public int getPort() {
		return this.port;
	}

	@Override
	public int hashCode() {
		// Uses only host and port, matching equals, so clients for the same endpoint share a hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + this.port;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		// Channel and connection state are ignored: clients for the same host and port are equal,
		// and channel-constructed ones, with host null and port 0, equal each other.
		NioClient other = (NioClient) obj;
		if (this.host == null) {
			if (other.host != null) {
				return false;
			}
		} else {
			if (!host.equals(other.host)) {
				return false;
			}
		}
		if (this.port != other.port) {
			return false;
		}
		return true;
	}

	/**
	 * Return the network state of the connection
	 * @return
	 */
	public AtomicBoolean getNetworkAvailable() {
		return networkAvailable;
	}

	/**
	 * Change the network state of the connection
	 * @param available
	 */
	public void setNetworkAvailable(final boolean available) {
		synchronized (this.networkAvailable) {
			// Setting false makes only the next connection attempt wait and leaves a live
			// connection open; setting true resets the backoff and wakes a waiting run().
			this.networkAvailable.set(available);
			if (this.networkAvailable.get()) {
				// réinitialise l'interval de réconnexion
				this.reconnectInterval = 500L;
				this.networkAvailable.notifyAll();
			}
		}
	}

	public void setAwaitingIhy(final boolean awaiting) {
		this.awaitingIhy = awaiting;
	}

	/**
	 * Closes the channel and wakes the selector, so run() disconnects and ends.
	 */
	public void stop() {
		// socketChannel is null before the first attempt; the outbound loop exits only after its
		// backoff sleep.
		this.stopped = true;
		try {
			if (socketChannel != null) socketChannel.close();
		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
		}
		selector.wakeup();
	}

	public void onJoined() {
		synchronized (pendingMessages) {
			// Encrypts each recovered plaintext with the current sessionKey and ivBytes and sends
			// them in recovery order, then empties the list; the current awaitingIhy value is
			// passed as verifyLength.
			for (byte[] msg:pendingMessages) {
				sendBuffer(KMessage.encrypt(sessionKey, msg, ivBytes, logger), awaitingIhy);
			}
			pendingMessages.clear();
		}
	}


}

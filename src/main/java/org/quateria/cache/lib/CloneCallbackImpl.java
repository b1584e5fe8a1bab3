package org.quateria.cache.lib;

import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.CloneCallback;

/**
 * @see CloneCallback
 * @see Clone
 */
public class CloneCallbackImpl implements CloneCallback {
	private Clone clone;

	public CloneCallbackImpl(Clone pClone) {
		clone = pClone;
	}

	/**
	 * @see CloneCallback#putData(SocketChannel, KMessage)
	 * @param socketChannel
	 * @param msg
	 */
	@Override
	public void putData(SocketChannel socketChannel, KMessage msg) {

		// The message is wrapped first so its address can be read. The raw message, not the
		// wrapper, is what gets stored.
		KMsg kMsg = KMsg.setMessage(msg);
		clone.set(socketChannel, kMsg.getAddress(), msg, true);
	}

	/**
	 * @see org.quateria.kalimamq.nodelib.CloneCallback#onConnectionChanged(int,
	 *      NioClient)
	 * @param state
	 * @param client
	 */
	@Override
	public void onConnectionChanged(int state, NioClient client) {
		// state 103 means the client is connected
		clone.onConnectedChange((state == 103) ? new AtomicBoolean(true) : new AtomicBoolean(false), client);
	}

	/**
	 * @see org.quateria.kalimamq.nodelib.CloneCallback#onJoined(java.nio.channels.SocketChannel)
	 * @param socketChannel
	 */
	@Override
	public void onJoined(SocketChannel socketChannel) {

		// Forwards as is, with no state of its own.
		clone.onJoined(socketChannel);
	}
}

package org.quateria.kalimamq.netlib;

import java.nio.channels.SocketChannel;

/**
 * A change of selector registration queued for the selector thread: type 1 registers the
 * channel with ops, type 2 adds ops to its registration.
 */
public class ChangeRequest {

	/**
	 * The fields are public and mutable, and nothing here checks type or ops.
	 */
	public SocketChannel socket;
	public int type;
	public int ops;

	public ChangeRequest(SocketChannel socket, int type, int ops) {
		this.socket = socket;
		this.type = type;
		this.ops = ops;
	}
}

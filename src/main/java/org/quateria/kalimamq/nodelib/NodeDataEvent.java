/*
 * Holds raw bytes with their socket, a read-by-a-server flag and an optional NioClient, all in
 * public fields with no accessors.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.quateria.kalimamq.netlib.NioClient;

public class NodeDataEvent {
	
	public byte[] data;
	public SocketChannel socket;
	public boolean isReadByaServer;
	public NioClient nioClient;
	
	// Constructeur
	public NodeDataEvent(byte[] data, SocketChannel socket, boolean isReadByaServer) {
		this.data = data;
		this.socket = socket;
		this.isReadByaServer = isReadByaServer;
	}
	
	/**
	 * Only this constructor sets nioClient; the three-argument one leaves it null.
	 */
	public NodeDataEvent(byte[] data, SocketChannel socket, boolean isReadByaServer, NioClient nioClient) {
		this.data = data;
		this.socket = socket;
		this.isReadByaServer = isReadByaServer;
		this.nioClient = nioClient;
	}
	

	/**
	 * Prints every byte of data, so large payloads give long strings; nioClient is left out.
	 */
	@Override
	public String toString() {
		return "NodeDataEvent [data=" + Arrays.toString(data) + ", socket="
				+ socket + ", isReadByaServer=" + isReadByaServer + "]";
	}



}

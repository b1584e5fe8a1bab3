/*
 * Bundles a KMessage with its cache id, socket channel and read-by-a-server flag (the same four
 * values DataStore.set takes), plus an optional NioClient, so they travel as one object. Every
 * field but nioClient has a setter.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

public class MessageEvent {
	
	private String cacheId;
	private SocketChannel channel;
	private KMessage kMessage;
	private boolean readByAServer;
	private NioClient nioClient;

	// Constructeur
	public MessageEvent(String cacheId, SocketChannel channel, KMessage kMessage, boolean readByAServer){
		this.cacheId = cacheId;
		this.channel = channel;
		this.kMessage = kMessage;
		this.readByAServer = readByAServer;
	}

	/**
	 * Unlike the four-argument constructor, this one also stores the client connection; built the
	 * other way, getNioClient returns null.
	 */
	public MessageEvent(String cacheId, SocketChannel channel, KMessage kMessage, boolean readByAServer, NioClient nioClient){
		this.cacheId = cacheId;
		this.channel = channel;
		this.kMessage = kMessage;
		this.readByAServer = readByAServer;
		this.nioClient = nioClient;
	}
	
	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	public KMessage getkMessage() {
		return kMessage;
	}

	public void setkMessage(KMessage kMessage) {
		this.kMessage = kMessage;
	}

	public boolean isReadByAServer() {
		return readByAServer;
	}

	public void setReadByAServer(boolean readByAServer) {
		this.readByAServer = readByAServer;
	}
	
	/**
	 * With no setter, the client can only be given through the five-argument constructor.
	 */
	public NioClient getNioClient() {
		return nioClient;
	}
	
}

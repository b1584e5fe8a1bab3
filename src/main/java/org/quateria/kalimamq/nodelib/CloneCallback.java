package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

/**
 * Callback through which the connecting side hands received server data, connection status changes
 * and the joined socket back to its owner.
 */
public interface CloneCallback {
	
	// envoie les données du server vers le client  
	void putData(SocketChannel socket, KMessage kMessage);
	
	// envoie les infos du connection du client
	void onConnectionChanged(int status, NioClient nioClient);
	
	// permet de recuperer le socketchannel du notaire
	void onJoined(SocketChannel socket);

}

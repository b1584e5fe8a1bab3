package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;

/**
 * permet à la couche nioclient d'appeler au travers de l'interface NioServer putData 
 *
 */
public interface ClientCallback {
	
	// envoie les données d'un server en réponse d'une requête d'un client
	void putRequestData(SocketChannel socket, KMessage kMessage);
	
	// envoie au serveur que le cache a été créer dans localDataStore
	void onNewCache(String sCacheName);
	
	// envoie au serveur que le cache a été entierement synchronisé
	void onCacheSynchronized(String sCacheName);

	// signale une nouvelle version
	void onNewVersion(int majorVersion, int minorVersion);
	
}

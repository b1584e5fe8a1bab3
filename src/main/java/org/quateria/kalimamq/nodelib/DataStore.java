package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

/**
 * DataStore interface 
 * 
 */
public interface DataStore {

	// destruction du data store
	public void destroy();
	// fermeture du data store
	public void close();
	
	// liste des adresses de l'ensemble des notaires
	public String[] getAddresses();
	/**
	 * Returns the live map of caches keyed by cache id, not a snapshot, so callers see later
	 * additions.
	 */
	public ConcurrentHashMap<String, KCache> getMemCaches();
	/**
	 * Looks up a single cache by its id in the same map that getMemCaches exposes.
	 */
	public KCache getMemCache(String cacheId);
	
	// ajout d'un nouveau cache dans notre DataStore local
	public void addCache(String cacheId);
	
	// definition du jeu de comparaisons de l'ordre des clefs de la table
	public void setCacheComparator(Comparator<String> localComparator, String cacheId);
		
	// onConnected / onDisconnected
	public void onConnectedChange(AtomicBoolean connected, NioClient nioClient);
	
	// sauvegarde du message dans le datastore
	public void set(SocketChannel socket, String cacheId, KMessage kMessage, boolean readByAServer);
	
	// recupere le resultat du get dans le datastore
	public KMessage get(String cacheId, String messageKey);
	
}

package org.quateria.kalimamq.nodelib;

import org.quateria.kalimamq.message.KMessage;

/**
 * enregistre des données d'une node cloné dans son local datastore
 *
 */
public interface MemCacheCallback {

	// put
	void putData(String remoteAddr, KMessage kMessage);
	
	// suppression d'un element 
	void removeData(String arrivalId);
	
	// recuperer l'adresse du cache
	String getAddress();
	
}

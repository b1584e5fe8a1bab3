/*
 * Single-method interface whose implementations receive one KMsg per call.
 */
package org.quateria.cache.lib;

public interface HistoryCallback {
	void onMessageReaded(KMsg message);
}

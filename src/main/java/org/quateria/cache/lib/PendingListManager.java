package org.quateria.cache.lib;

import java.util.ArrayList;

import org.quateria.kalimamq.message.KMessage;

public class PendingListManager {
	
	/**
	 * Returns the messages now ready to store in sequence order, or null when nothing can be
	 * stored yet.
	 */
	public static ArrayList<KMsg> process(KMsg newBufferedResp, MemCache cache, boolean server) {
		if (server) {
			// LEADER_PUB is passed straight through for storing
			if (newBufferedResp.getType() == KMessage.LEADER_PUB) {
				ArrayList<KMsg> msgs = new ArrayList<KMsg>();
				msgs.add(newBufferedResp);
				return msgs;
			}
			// A server stores a message once a client request with the same signature is waiting;
			// otherwise it waits in leaderPending.
			if (cache.wasClientPending(newBufferedResp)) {
				cache.removeClientPending(newBufferedResp);
				cache.getStorePendingMap().put(newBufferedResp.getSequence(), newBufferedResp);
				if (canDrainStorePending(cache))
					return drainStorePending(cache);
				return null;
			}
			cache.getLeaderPending().add(newBufferedResp);
			return null;
		}
		if (cache.wasLeaderPending(newBufferedResp)) {
			KMsg ackRespMsg = cache.removeLeaderPending(newBufferedResp);
			// The leader's stored copy is kept instead of the incoming message.
			cache.getStorePendingMap().put(ackRespMsg.getSequence(), ackRespMsg);
			if (canDrainStorePending(cache))
				return drainStorePending(cache);
			return null;
		}
		// Not yet seen from the leader, keep it in clientPending
		cache.getClientPending().add(newBufferedResp);
		return null;
	}
	
	// Draining is allowed when nothing is leader pending or the store pending map starts below the first leader pending sequence
	private static boolean canDrainStorePending(MemCache cache) {
		long storeLowestSeq = cache.getLowestSequenceInStorePendingMap();
		if (cache.getLeaderPending().isEmpty())
			return true;
		else if (storeLowestSeq < KMsg.setMessage(cache.getLeaderPending().iterator().next()).getSequence()) {
			return true;
		}
		return false;
	}
	
	// Drain contiguous sequences from the lowest entry of the store pending map into a list
	private static ArrayList<KMsg> drainStorePending(MemCache cache) {
		ArrayList<KMsg> toStoreList = new ArrayList<KMsg>();
		
		boolean continuous = true;
		long previous = -1;
		KMsg current;
	
		// Stops at the first gap; with 3, 4, 6 pending only 3 and 4 are returned and 6 stays for a
		// later call.
		while (continuous && !cache.getStorePendingMap().isEmpty()) {
			current = KMsg.setMessage(cache.getStorePendingMap().firstEntry().getValue());
			if (previous != -1)
				if (current.getSequence() != previous + 1) {
					continuous = false;
					break;
				}

			previous = current.getSequence();
			toStoreList.add(current);
			cache.getStorePendingMap().remove(current.getSequence());
		}
		return toStoreList;
	}
}

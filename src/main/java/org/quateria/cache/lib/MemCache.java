/*
 * An in-memory cache that keeps the latest message per key in kvmap and indexes each stored
 * message by its sequence in kvqueue, so every kvqueue entry names a kvmap key whose message
 * carries that sequence. storeLocal keeps the two maps in step, inserting, replacing or deleting
 * by body size and notifying an optional callback. Three queues hold messages until a counterpart
 * with equal signature bytes arrives. storePendingMap holds matched messages by sequence until
 * PendingListManager drains a contiguous run for storing, and a running counter tracks the last
 * sequence seen.
 */
package org.quateria.cache.lib;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.util.Logger;

public class MemCache implements KCache {
	/**
	 * The first constructor sets both flags from cacheServer, so a server cache starts as primary,
	 * while the second constructor leaves both false.
	 */
	private boolean server = false;
	private boolean primary = false;

	public String address;

	// key is data key, value is the latest message stored for it
	public ConcurrentNavigableMap<String, KMessage> kvmap;
	// key is sequence, body is kvmap key
	public ConcurrentNavigableMap<Long, String> kvqueue;

	/**
	 * Searched linearly by signature, so match and remove cost grows with queue length.
	 */
	private ConcurrentLinkedQueue<KMessage> clientPending;
	private ConcurrentLinkedQueue<KMessage> leaderPending;
	private ConcurrentLinkedQueue<KMessage> snapshotPending;

	/**
	 * Ascending by sequence, so firstKey is the lowest sequence still waiting to be stored.
	 */
	private ConcurrentNavigableMap<Long, KMessage> storePendingMap;

	/**
	 * -1 means nothing stored yet; setSequence refuses anything lower.
	 */
	private long sequence = 0;

	private Logger logger;
	private MemCacheCallback cacheCallback;

	/**
	 * With no base path given, its logger writes to stderr.
	 */
	public MemCache(boolean cacheServer, String address, Comparator<String> comparator) {
		this.logger = new Logger(null);
		this.setServer(cacheServer);
		this.setPrimary(cacheServer);

		this.address = address;
		this.kvmap = new ConcurrentSkipListMap<String, KMessage>(comparator);
		// Ascending sequence order lets firstKey and lastKey give the lowest and highest stored
		// sequences, and lets higherEntry find a removed entry's successor.
		this.kvqueue = new ConcurrentSkipListMap<Long, String>(new SequenceComparator());
		this.storePendingMap = new ConcurrentSkipListMap<Long, KMessage>(new SequenceComparator());

		this.clientPending = new ConcurrentLinkedQueue<KMessage>();
		this.leaderPending = new ConcurrentLinkedQueue<KMessage>();
		this.snapshotPending = new ConcurrentLinkedQueue<KMessage>();

		// Starting at -1 makes checkLeaderPendingSequences expect the first leader pending message
		// to carry sequence 0.
		this.setSequence(-1);
	}

	public MemCache(String address, Logger logger) {
		this.address = address;
		// This constructor always orders keys with CacheComparator instead of a caller-supplied
		// comparator.
		this.kvmap = new ConcurrentSkipListMap<String, KMessage>(new CacheComparator());
		this.kvqueue = new ConcurrentSkipListMap<Long, String>(new SequenceComparator());
		this.storePendingMap = new ConcurrentSkipListMap<Long, KMessage>(new SequenceComparator());

		this.clientPending = new ConcurrentLinkedQueue<KMessage>();
		this.leaderPending = new ConcurrentLinkedQueue<KMessage>();
		this.snapshotPending = new ConcurrentLinkedQueue<KMessage>();

		this.setSequence(-1);

		this.logger = logger;
	}

	@Override
	public boolean wasClientPending(KMessage msg_) {
		KMsg msg = KMsg.setMessage(msg_);
		// A message carrying a ttl property always counts as pending
		String ttl = msg.getProp("ttld");
		if (ttl != null && !"".equals(ttl))
			return true;

		// The raw cast lets a KMessage queue be walked as KMsg; the for-each casts each element,
		// so an element that is not a KMsg throws ClassCastException.
		for (KMsg request : (ConcurrentLinkedQueue<KMsg>) (ConcurrentLinkedQueue) this.clientPending) {
			// Matches by signature content, not identity; Arrays.equals also treats two null
			// signatures as equal.
			if (Arrays.equals(request.getSign(), msg.getSign())) {
				return true;
			}
		}
		return false;
	}

	public boolean wasLeaderPending(KMessage msg_) {
		KMsg msg = KMsg.setMessage(msg_);
		// A message carrying a ttl property always counts as pending
		String ttl = msg.getProp("ttld");
		if (ttl != null && !"".equals(ttl))
			return true;

		for (KMsg ruMsg : (ConcurrentLinkedQueue<KMsg>) (ConcurrentLinkedQueue) this.leaderPending) {
			if (Arrays.equals(ruMsg.getSign(), msg.getSign())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the first match and returns the queued instance, or null when nothing matches.
	 */
	public KMsg removeClientPending(KMessage reqMsg_) {
		KMsg reqMsg = KMsg.setMessage(reqMsg_);

		Iterator<?> iterator = this.clientPending.iterator();
		while (iterator.hasNext()) {
			KMsg reqFromClient = (KMsg)iterator.next();

			if (Arrays.equals(reqFromClient.getSign(), reqMsg.getSign())) {
				iterator.remove();
				return reqFromClient;
			}
		}
		return null;
	}

	public KMsg removeLeaderPending(KMessage ruMsg_) {
		KMsg ruMsg = KMsg.setMessage(ruMsg_);

		Iterator<?> iterator = this.leaderPending.iterator();
		while (iterator.hasNext()) {
			KMsg request = (KMsg)iterator.next();

			if (Arrays.equals(request.getSign(), ruMsg.getSign())) {
				iterator.remove();
				return request;
			}
		}
		return null;
	}

	public KMsg removeSnapshotPending(KMessage ssRespMsg_) {
		KMsg ssRespMsg = KMsg.setMessage(ssRespMsg_);

		Iterator<?> iterator = this.snapshotPending.iterator();
		while (iterator.hasNext()) {
			KMsg ssRespMsgDumbClient = (KMsg)iterator.next();

			if (Arrays.equals(ssRespMsgDumbClient.getSign(), ssRespMsg.getSign())) {
				iterator.remove();
				return ssRespMsgDumbClient;
			}
		}
		return null;
	}

	@Override
	public void destroy() {
		// snapshotPending, storePendingMap and the sequence counter are left as they are.
		this.clientPending.clear();
		this.leaderPending.clear();

		this.kvmap.clear();
		this.kvqueue.clear();
	}

	@Override
	public synchronized void storeLocal(KMessage msg_, boolean addOrRemoveKvMap) {
		KMsg msg = KMsg.setMessage(msg_);
		String key = msg.getKey();

		// These are logged and dropped before the sequence counter is touched.
		if (msg.getType() == KMessage.SNAPSHOTRESP || key == null) {
			logger.log_srvMsg("NodeLib", "MemCache", Logger.WARNING, "StoreLocal msgType = KMessage.SNAPSHOTRESP or key==null");
			return;
		}

		// Set before the body check, so deletes advance the counter too.
		this.setSequence(msg.getSequence());

		// A non-empty body inserts or replaces the key; an empty body deletes it.
		if (msg.getBodySize() > 0) {
			logger.log_srvMsg("NodeLib", "MemCache", Logger.INFO, "StoreLocal add address=" + msg.getAddress() + " key=" + key);

			if (this.kvmap.containsKey(key)) {
				KMsg lastMsg = (KMsg) this.kvmap.get(key);
				long seq = lastMsg.getSequence();

				logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG, "StoreLocal update kvqueue remove address=" + address + " key=" + key + " seq=" + seq);
				// Dropping the old index keeps one kvqueue entry per key: key a stored at 3 then
				// updated at 7 leaves only 7 mapped to a.
				this.kvqueue.remove(seq);
			}

			logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG, "StoreLocal update kvqueue put address" + address + " key=" + key);
			this.kvqueue.put(msg.getSequence(), key);
			this.kvmap.put(key, msg);
			if (this.cacheCallback != null)
				this.cacheCallback.putData(key, msg);

		} else { // remove
			logger.log_srvMsg("NodeLib", "MemCache", Logger.INFO, "StoreLocal remove address= " + address + " key=" + key);
			// Deleting an absent key changes nothing beyond the sequence counter and the log line.
			if (this.kvmap.containsKey(key)) {
				KMsg lastMsg = (KMsg) this.kvmap.get(key);
				long lastMsgSeq = lastMsg.getSequence();
				this.kvqueue.remove(lastMsgSeq);
				this.kvmap.remove(key);
				if (this.cacheCallback != null)
					this.cacheCallback.removeData(key);

				// Give the next entry in sequence order the removed entry's previous
				Map.Entry<Long, String> nextData = this.kvqueue.higherEntry(lastMsgSeq);
				// Example: kvqueue {3:a, 5:b, 8:c}, deleting b at 5 finds 8:c, and c takes b's
				// previous; the message is put back so kvmap holds the updated copy.
				if (nextData != null) {
					KMsg nextMsg = KMsg.setMessage(this.kvmap.get(nextData.getValue()));
					nextMsg.setPrevious(lastMsg.getPrevious());
					logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG, "StoreLocal update kvmap key=" + nextMsg.getKey() + " seq=" + nextMsg.getSequence() + " previous=" + nextMsg.getPrevious());
					this.kvmap.put(nextMsg.getKey(), nextMsg);
				}
			}
		}
	}

	@Override
	public long getSequence() {
		return sequence;
	}

	@Override
	public void setSequence(long seq) {
		// -1 is accepted as a reset value; anything lower is ignored without error.
		if (seq < -1)
			return;
		this.sequence = seq;
	}

	@Override
	public long incrSequence() {
		// Pre-increment: from the initial -1 the first call returns 0.
		this.sequence++;
		return this.sequence;
	}

	@Override
	public long getHighestRemainingSequence() {
		// Returns -1 when empty, the same value that marks an unset sequence.
		if (!this.kvqueue.isEmpty()) {
			return this.kvqueue.lastKey();
		} else {
			return -1;
		}
	}

	@Override
	public long getLowestRemainingSequence() {
		if (!this.kvqueue.isEmpty()) {
			return this.kvqueue.firstKey();
		} else {
			return -1;
		}
	}
	
	/**
	 * Returns -1 when empty, which canDrainStorePending then compares against the head of
	 * leaderPending.
	 */
	public long getLowestSequenceInStorePendingMap() {
		if (!this.storePendingMap.isEmpty()) {
			return this.storePendingMap.firstKey();
		} else {
			return -1;
		}
	}

	@Override
	public String getSequenceKey(long sequence) {// Returns the kvmap key stored under this sequence
		// An empty kvqueue gives "", while a non-empty one lacking this sequence gives null.
		if (this.kvqueue != null && this.kvqueue.size() > 0)
			return this.kvqueue.get(sequence);
		return "";
	}

	// Walks the sequences without validating them; always succeeds
	@Override
	public boolean checkSequences() {
		Iterable<Long> descending = this.kvqueue.descendingKeySet();

		for (Long current : descending) {
			this.kvqueue.lowerKey(current);
		}

		return true;
	}

	@Override
	public boolean isServer() {
		return server;
	}
	@Override
	public void setServer(boolean server) {
		this.server = server;
	}
	@Override
	public boolean isPrimary() {
		return primary;
	}
	@Override
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
	@Override
	public KMessage get(String key) {
		// The null check matters because ConcurrentSkipListMap.get throws NullPointerException on
		// a null key.
		if (key != null) {
			return this.kvmap.get(key);
		}
		return null;
	}
	@Override
	public String getAddress() {
		return address;
	}
	@Override
	public ConcurrentNavigableMap<String, KMessage> getKvmap() {
		return kvmap;
	}
	@Override
	public ConcurrentNavigableMap<Long, String> getKvqueue() {
		return kvqueue;
	}
	@Override
	public ConcurrentLinkedQueue<KMessage> getClientPending() {
		return clientPending;
	}
	@Override
	public ConcurrentLinkedQueue<KMessage> getLeaderPending() {
		return leaderPending;
	}

	public ConcurrentLinkedQueue<KMessage> getSnapshotPending() {
		return snapshotPending;
	}

	/**
	 * kvqueue is not rebuilt, so the new map must already match the sequences indexed there.
	 */
	public void setKvmap(ConcurrentSkipListMap<String, KMessage> kvmap) {
		this.kvmap = kvmap;
	}

	@Override
	public void setCacheCallback(MemCacheCallback cacheCallback) {
		this.cacheCallback = cacheCallback;
	}

	@Override
	public boolean checkLeaderPendingSequences() {
		// True only when leaderPending, in queue order, runs consecutively from sequence + 1: with
		// sequence 4, queued 5, 6, 7 passes and 5, 7 fails; an empty queue passes.
		long cacheSequence = this.sequence;

		Iterator<KMessage> iterator = this.leaderPending.iterator();

		while (iterator.hasNext()) {
			KMsg msg = KMsg.setMessage(iterator.next());
			if (msg.getSequence() != cacheSequence + 1)
				return false;
			else
				cacheSequence = msg.getSequence();
		}
		return true;
	}

	public ConcurrentNavigableMap<Long, KMessage> getStorePendingMap() {
		return storePendingMap;
	}
	
}

/*
 * Holds a message as an array of thirteen byte-array frames and offers typed access to each frame.
 * The constructor stores sequence, previous, term and previous term as 8-byte big-endian longs,
 * plus a random UUID text. The key is mirrored in a cached String. Properties live both as a
 * decoded KProps and as their encoded bytes in FRAME_PROPS. getMessage and voteBuilder set every
 * field first, then compute a salted signature over address, key, body and props, then a check
 * over the frames, and last rebuild the header, so that order must be kept.
 */
package org.quateria.cache.lib;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.Header;
import org.quateria.kalimamq.message.KCrc;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;

/**
 * messagge with properties
 */
public class KMsg extends KMessage implements Serializable {
	private static final long serialVersionUID = -2548700841502639498L;
	public static final int FRAME_KEY = 3;
	public static final int FRAME_UUID = 4;
	public static final int FRAME_TERM = 5;
	public static final int FRAME_PTERM = 6;
	public static final int FRAME_SEQ = 7;
	public static final int FRAME_PREV = 8;
	public static final int FRAME_PROPS = 9;
	public static final int FRAME_BODY = 10;
	public static final int FRAME_SIGN = 11;
	public static final int FRAME_CHECK = 12;
	public static final int KMSG_FRAMES = 13;
	public static final Charset CHARSET = Charset.forName("UTF-8");
	public static final byte[] MESSAGE_SEPARATOR = new byte[0];

	/**
	 * Set by setKey and filled lazily by getKey; writing frames[FRAME_KEY] directly leaves it
	 * stale.
	 */
	private String keyCache;
	/**
	 * Byte length of the encoded properties last stored in FRAME_PROPS.
	 */
	private int propsSize;
	public KProps kProps;

	/**
	 * @param seq - message sequence
	 */
	public KMsg(long seq) {
		// All thirteen slots are allocated, but address, key, body, props, sign, check and device
		// id stay null until set. dup and size() need them filled.
		setFrames(new byte[KMSG_FRAMES][]);
		frames[FRAME_TYPE] = new byte[1];
		propsSize = 0;
		kProps = new KProps();
		setSequence(seq);
		setPrevious(-1);
		setTerm(-1);
		setPrevTerm(-1);
		setUUID();
	}
	/**
	 * (static) transform standard message into KMsg message
	 */
	public static KMsg setMessage(KMessage message) {
		if (message == null) return null;
		// The constructor's frames are discarded at the frames assignment below; keyCache stays
		// null, so getKey reads the adopted key frame.
		KMsg msg = new KMsg(0);
		if (msg.frames.length > 0) {
			Header header = new Header();
			header.setNbFrames(message.frames.length);
			int[] sizes = new int[message.frames.length];
			for (int idx = 0; idx < message.frames.length; idx++) {
				sizes[idx] = message.frames[idx].length;
			}
			header.setSizes(sizes);
			// Four bytes per frame size plus two words, e.g. a 13-frame message gives 4 * (2 + 13)
			// = 60.
			header.setHeaderSize(4 * (2 + header.getNbFrames()));
			msg.setHeader(header);
			msg.frames = message.getFrames();
			msg.setType(message.getType());
			// Properties are decoded only when the source carries a props slot (more than nine
			// frames); otherwise kProps stays empty.
			if (msg.frames.length > FRAME_PROPS) {
				msg.kProps.decodeProps(msg.frames[FRAME_PROPS]);
				msg.propsSize = msg.frames[FRAME_PROPS].length;
			}
		}
		return msg;
	}
	/**
	 * fill this message with the given fields, sign it and build its header
	 * @param deviceID - uuid of publisher
	 * @param type - quateriaTypes
	 * @param address - publisher address
	 * @param key - message key
	 * @param body - message
	 * @param props - key-values assiociated to the message
	 */
	public KMessage getMessage(String deviceID, byte type, String address,
							   String key, byte[] body, KProps props) {

		// Props go first because setProps replaces the kProps instance. setUUID below overwrites
		// any public key stored in the UUID frame.
		setProps(props);
		setAddress(address);
		setKey(key);
		setType(type);
		setUUID();
		setDeviceId(deviceID);

		setBody(body);

		// The signature covers only address, key, body and props, plus ten random salt bytes, so
		// identical content signs differently each time.
		byte[][] parts = new byte[5][];
		parts[0] = frames[FRAME_ADDRESS];
		parts[1] = frames[FRAME_KEY];
		parts[2] = frames[FRAME_BODY];
		parts[3] = frames[FRAME_PROPS];
		parts[4] = new byte[10]; // salt
		Random random = new Random();
		random.nextBytes(parts[4]);
		setSign(new KCrc(parts).get());

		// Runs after setSign so the signature frame is already in place; the count passed is 12,
		// which equals FRAME_CHECK.
		setCheck(new KCrc(frames, KMSG_FRAMES - 1).get());
		setFrames(frames);
		constructHeader();
		return this;
	}
	/**
	 * duplicate a produced message from a consumed message
	 */
	public KMsg dup() {
		KMsg s = new KMsg(0);
		for (int idx = 0; idx < KMSG_FRAMES; idx++) {
			// Deep copy: later changes to either message's frames do not reach the other. Every
			// frame must be non-null here.
			s.frames[idx] = new byte[frames[idx].length];
			System.arraycopy(frames[idx], 0, s.frames[idx], 0, frames[idx].length);
		}
		s.propsSize = propsSize;
		// The copy gets its own KProps decoded from the copied bytes; keyCache is rebuilt on the
		// first getKey.
		s.kProps.decodeProps(s.frames[FRAME_PROPS]);
		return s;
	}
	/**
	 * @return - message signature
	 */
	public long sign() {
		// Concatenates all thirteen frames and returns their CRC-64, unlike the salted value
		// stored in FRAME_SIGN.
		BytesArray a = new BytesArray();
		for (int idx = 0; idx < KMSG_FRAMES; idx++) {
			a.putBytes(frames[idx]);
		}
		return a.crc64();
	}
	/**
	 * @return - key as String
	 */
	public String getKey() {
		if (keyCache == null) {
			int l = frames[FRAME_KEY].length;
			// Only the first 800 bytes are decoded, e.g. a 1000-byte key yields a String from 800
			// bytes; a multibyte character cut there decodes as a replacement character.
			if (l > 800) l = 800;
			byte[] buff = new byte[l];
			System.arraycopy(frames[FRAME_KEY],0, buff, 0, l);
			keyCache = new String(buff,CHARSET);
		}
		return keyCache;
	}
    /**
     * Set Key value
	 * @param key - meessage's key as UTF-8 String
     */
	public void setKey(String key) {
		// A null key throws NullPointerException before the cache is touched.
		frames[FRAME_KEY] = key.getBytes(KMsg.CHARSET);
		keyCache = key;
	}
    /**
     * Set Key value
     */
	public void fmtKey(String format, Object... data) {
        setKey(String.format(format, data));
	}
    /**
     * Get message term
     */
	public long getTerm() {
		// The assert only runs with -ea; a shorter frame makes getLong throw
		// BufferUnderflowException.
		assert (frames[FRAME_TERM].length == 8);
		return ByteBuffer.wrap(frames[FRAME_TERM]).getLong();
	}
    /**
     * Set message term
     */
	public void setTerm(long seq) {
		frames[FRAME_TERM] = ByteBuffer.allocate(8).putLong(seq).array();
	}
    /**
     * Get sender's public key
     */
	@Override
	public String getBase64PublicKey() {
	    // Encodes the UUID frame, which holds the random UUID text unless setPublicKey replaced
	    // it.
	    return Base64.getEncoder().encodeToString(frames[FRAME_UUID]);
	}
    /**
     * Set sender's public key
     */
	public void setPublicKey(String key) {
		frames[FRAME_UUID] = Base64.getDecoder().decode(key);
	}
    /**
     * Set message sender's deviceId
     */
	public void setDeviceId(String deviceId) {
		// Uses the platform default charset, unlike the UTF-8 used for key, address and body.
		frames[FRAME_DEVICE_ID] = deviceId.getBytes();
	}
    /**
     * Get message sequence
     */
	public long getSequence() {
		assert (frames[FRAME_SEQ].length == 8);
		return ByteBuffer.wrap(frames[FRAME_SEQ]).getLong();
	}
    /**
     * Set message sequence
     */
	public void setSequence(long seq) {
		frames[FRAME_SEQ] = ByteBuffer.allocate(8).putLong(seq).array();
	}
    /**
     * @return - message body
     */
	public byte[] getBody() {
		return frames[FRAME_BODY];
	}
    /**
     * Set message body
     */
	public void setBody(byte[] buff) {
		frames[FRAME_BODY] = buff;
	}
    /**
     * Set message body
     */
	public void fmtBody(String format, Object... data) {
		setBody(String.format(format, data).getBytes(KMsg.CHARSET));
	}
    /**
     * Get message size
     */
	public int size() {
		// Throws NullPointerException if no body was set.
		return frames[FRAME_BODY].length;
	}
    /**
     * Get UUID field
     */
	public byte[] getUUID() {
		return frames[FRAME_UUID];
	}
    /**
     * Set UUID field
     */
	public void setUUID() {
        // Random UUID in its 36-character text form, not 16 raw bytes.
        frames[FRAME_UUID] = UUID.randomUUID().toString().getBytes(KMsg.CHARSET);
	}
    /**
     * @return - message address
     */
	public String getAddress() {
		return new String(frames[FRAME_ADDRESS],CHARSET);
	}
	/**
     * Set message address
     */
	public void setAddress(String address) {
		frames[FRAME_ADDRESS] = address.getBytes(CHARSET);
	}
	/**
	 * Set message properties
	 * encode key=value pair into bytes
	 */
	public void setProps(final byte[] kprops) {
		if (kprops != null) {
			// A fresh KProps replaces the old one, so a reference obtained earlier from getProps
			// no longer tracks this message.
			kProps = new KProps();
			kProps.decodeProps(kprops);
			frames[FRAME_PROPS] = kprops;
			propsSize = kprops.length;
		} else {
			// A null argument leaves props, frame and propsSize unchanged.
			System.out.printf("I: KMsg setProps present=false...\n");
		}
	}
	/**
	 * set properties into message
	 */	
	public void setProps(final KProps props) {
		if (props != null) {
			// Encoding and then decoding again means the message keeps its own KProps, not the
			// caller's object.
			setProps(props.encodeProps());
		}
	}
	/**
	 * @return - properties
	 */
	public KProps getProps() {
		return kProps;
	}
	/**
	 * get property form key
	 */
	public String getProp(String key) {
		return kProps.getProp(key);
	}
	/**
	 * set property to key
	 */
	public void setProp(String key, String format, Object... data) {
		// The current instance is mutated, then re-encoded into FRAME_PROPS, which swaps in a
		// freshly decoded KProps.
		kProps.setProp(key, format, data);
		setProps(kProps);
	}
	/**
	 * @return - message CRC
	 */
	public byte[] getCheck() {
		return frames[FRAME_CHECK];
	}
	/**
	 * set message CRC
	 */
	public void setCheck(byte[] check) {
		this.frames[FRAME_CHECK] = check;
	}
	/**
	 * @return - signature of message
	 */
	public byte[] getSign() {
		return frames[FRAME_SIGN];
	}
	/**
	 * set message signature
	 */
	public void setSign(byte[] sign) {
		frames[FRAME_SIGN] = sign;
	}
	/**
	 * @return - message previous 
	 */
	public long getPrevious() {
		assert (frames[FRAME_PREV].length == 8);
		return ByteBuffer.wrap(frames[FRAME_PREV]).getLong();
	}
	/**
	 * set last message 
	 */
	public void setPrevious(long prev) {
		frames[FRAME_PREV] = ByteBuffer.allocate(8).putLong(prev).array();
	}
	/**
	 * @return - previous message term
	 */
	public long getPrevTerm() {
		assert (frames[FRAME_PTERM].length == 8);
		return ByteBuffer.wrap(frames[FRAME_PTERM]).getLong();
	}
	/**
	 * set previous message term
	 */
	public void setPrevTerm(long prev) {
		frames[FRAME_PTERM] = ByteBuffer.allocate(8).putLong(prev).array();
	}
    /**
     * @return - publiclKey
     */
	@Override
	public byte[] getPublicKey() {
		return frames[FRAME_UUID];
	}
    /**
     * @return - message size
     */
	public int getBodySize() {
		// Returns -1 when the frame count is not thirteen, e.g. after setMessage adopted a shorter
		// message.
		return (frames.length == KMSG_FRAMES) ? frames[FRAME_BODY].length : -1;
	}
    /**
     * Store message with key in hashtable
	 * @param map Hashmap object
     */
	public void store(Map<String, KMsg> map) {
		// An empty body acts as a delete marker: the key's entry is removed instead of stored.
		if (size() > 0) {
			map.put(getKey(), this);
		} else {
			map.remove(getKey());
		}
	}
    /**
     * print message for debugging
     */
	public void dump() {
		int size = size();
		byte[] data = getBody();

		// Writes sequence, key, size, every property and the body as hex to standard error on one
		// line.
		System.err.printf("[seq:%d]", getSequence());
		System.err.printf("[getKey:%s]", getKey());
		System.err.printf("[size:%d] ", size);
		System.err.printf("[");
		Properties p = kProps.getProps();

		Set<String> keys = p.stringPropertyNames();
		for (String k : keys) {
			System.err.printf("%s=%s;", k, kProps.getProp(k));
		}
		System.err.printf("]");
		for (int idx = 0; idx < size; idx++) {
			System.err.printf("%02X", data[idx]);
		}
		System.err.printf("\n");
	}

	/**
	 * Builds two messages and checks key and property values; the asserts only run with -ea and
	 * the method returns 0 either way.
	 */
	public int test(Logger onLog, String info, boolean verbose) {
		HashMap<String,KMsg> map = new HashMap<>();
		KMsg s1 = new KMsg(1);
		KMsg s2;
		s1.setKey("key");
		s1.setUUID();
		s1.setBody("body".getBytes(CHARSET));
		if (verbose) {
			s1.dump();
		}
		s1.store(map);
		if (verbose) {
			s1.dump();
		}
		assert (s1.getKey().equals("key"));
		// Storing again under the same key replaces the same map entry.
		s1.store(map);

		s2 = new KMsg(2);

		KProps props = new KProps();
		
		props.setProp("prop1", "value1");
		props.setProp("prop2", "value1");
		// Overwrites prop2, so the asserts below expect "value2".
		props.setProp("prop2", "value2");
		s2.setProps(props);
		
		s2.setKey("key");
		s2.setUUID();
		s2.setBody("body".getBytes(CHARSET));
		assert (props.getProp("prop2").equals("value2"));

		if (verbose) {
			s2.dump();		
		}

		assert (s2.keyCache.equals("key"));
		assert (props.getProp("prop2").equals("value2"));

		return 0;
	}

	public String getSubSubPaths() {
		// This method and the next two all decode the address frame with the platform default
		// charset.
		return new String(getFrame(FRAME_ADDRESS));
	}
	
	public String getPubSubPath() {
		return new String(getFrame(FRAME_ADDRESS));
	}
	
	public String getSnapshotSubPaths() {
		return new String(getFrame(FRAME_ADDRESS));
	}
	
	public boolean isSnapshotForAllCaches(){
		// Bit 0 of the first snapshot-type byte; e.g. a byte of 3 makes both this and
		// isSnapshotFromNotaryNode true.
		int byteSnapshotSpecs = getFrame(FRAME_SNASPHOT_TYPE)[0] & 1;
		if (byteSnapshotSpecs == 1) { // Snapshot for all caches?
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isSnapshotFromNotaryNode(){
		// Bit 1 of the same byte; a value of 2 or 3 sets it.
		int byteSnapshotSpecs = getFrame(FRAME_SNASPHOT_TYPE)[0] & 2;
		if (byteSnapshotSpecs == 2) { // From notary node?
			return true;
		} else {
			return false;
		}
	}
	
	public KMessage voteBuilder(byte type, String address, String uuid, String currentLeader, boolean myVote, long term, long sumSequences, long totalSumSequences) {
		KProps props = new KProps();
		if (currentLeader.contentEquals("")) {
			// An empty leader is sent as a single space; a null currentLeader throws
			// NullPointerException.
			currentLeader =  " "; // avoid an empty leader value
		}
		props.setProp("currentLeader", currentLeader);
		props.setProp("sumSequences", Long.toString(sumSequences));
		props.setProp("totalSumSequences", Long.toString(totalSumSequences));
		setTerm(term);
		setProps(props);
		
		setAddress(address);
		// The key is the voter's uuid with a leading slash, e.g. "abc" gives "/abc".
		setKey("/"+uuid);
		setType(type);
		setUUID();
		setDeviceId(uuid);
		
		byte[] bufferMyVote = new byte[1];
		// The vote is a one-byte body: 1 for yes, 0 for no.
		bufferMyVote[0] = (byte)(myVote ? 1 : 0);
		setBody(bufferMyVote);

		// Same salted signature, check and header steps as getMessage, in the same order.
		byte[][] parts = new byte[5][];
		parts[0] = frames[FRAME_ADDRESS];
		parts[1] = frames[FRAME_KEY];
		parts[2] = frames[FRAME_BODY];
		parts[3] = frames[FRAME_PROPS];
		parts[4] = new byte[10]; // salt
		Random random = new Random();
		random.nextBytes(parts[4]);
		setSign(new KCrc(parts).get());

		setCheck(new KCrc(frames, KMSG_FRAMES - 1).get());
		setFrames(frames);
		constructHeader();
		return this;
	}
}

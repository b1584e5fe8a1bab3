package org.quateria.kalimamq.message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.quateria.kalimamq.crypto.AdvancedEncryptionStandard;
import org.quateria.util.Logger;
import org.quateria.util.crypto.rsa.RSAUtil;

/**
 * KMessage is a binary message exchanged between nodes :
 * VOTEREQ, VOTERESP, VOTEAYT, VOTEIHY, VOTERES, ADMIN, AYT, IHY, PUB, SUB,
 * SNAPSHOTREQ, NODEACTION, REQUEST_PUB, SNAPSHOTRESP, LEADER_PUB, JOIN
 *
 * A message is composed of a Header and Frames.
 */

public class KMessage implements Serializable {

	// Constants definition
	private static final long serialVersionUID = -5390152673378532867L;


	public static final byte VOTEREQ = 0;
	public static final byte VOTERESP = 1;
	public static final byte VOTEAYT = 2;
	public static final byte VOTEIHY = 3;
	public static final byte VOTERES = 4;
	public static final byte ADMIN = 5;
	public static final byte AYT = 6;
	public static final byte IHY = 7;
	public static final byte PUB = 8;
	public static final byte SUB = 9;
	public static final byte SNAPSHOTREQ = 10;
	public static final byte NODEACTION = 11;
	public static final byte REQUEST_PUB = 12;
	public static final byte SNAPSHOTRESP = 13;
	public static final byte LEADER_PUB = 14;
	public static final byte JOIN = 15;

	// Sous-types d'un message JOIN
	public static final byte JOIN_REQ = 0;
	public static final byte JOIN_RES = 1;

	// Définition des champs d'un message (frames)
	public static final int FRAME_DEVICE_ID = 0;
	public static final int FRAME_TYPE = 1;
	public static final int FRAME_ADDRESS = 2;
	/**
	 * Index 2 holds either the address or the serial ID, and index 4 holds either the public key
	 * or the session key. Which one applies depends on the message type.
	 */
	public static final int FRAME_SERIALID = 2;
	public static final int FRAME_PUBLIC_KEY = 4;
	public static final int FRAME_SESSION_KEY = 4;
	/**
	 * Index 3 is read as a sub-type, snapshot type, node-action filename or watchdog depending on
	 * the message type.
	 */
	public static final int FRAME_SUB_TYPE = 3;
	public static final int FRAME_SNASPHOT_TYPE = 3; // snaphot type
	public static final int FRAME_IV = 5;
	/**
	 * NODEACTION messages carry their request in frame 2.
	 */
	public static final int NODEACTION_REQUEST = 2;
	public static final int NODEACTION_FILENAME = 3;
	public static final int FRAME_WATCHDOG = 3;


	// Version of the protocol between controllers
	public static final int majver = 0;
	public static final int minver = 0;

	// KMessage's header
	public Header header;

	// Frames Variables

	public byte[][] frames;



	public KMessage() {
		super();

	}


	public KMessage(byte[][] mframes) {
		super();
		setFrames(mframes);
		constructHeader();
	}

	/**
	 * Rebuilds the header from the current frames, so it must run again after any frame is
	 * replaced. A null frame throws a NullPointerException.
	 */
	public void constructHeader() {
		header = new Header();
		header.setNbFrames(frames.length);
		int[] sizes = new int[frames.length];

		for (int i = 0; i < frames.length; i++) {
			sizes[i] = frames[i].length;
		}

		header.setSizes(sizes);
		// Header length is 4 bytes per frame size plus two 4-byte fields; 3 frames give 4 * (2 +
		// 3) = 20 bytes.
		header.setHeaderSize(4 * (2 + header.getNbFrames()));
	}

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header mHeader) {
		this.header = mHeader;
		frames = new byte[header.getNbFrames()][];
	}

	public byte[][] getFrames() {
		return frames;
	}

	public byte[] getFrame(int index) {
		return frames[index];

	}

	public void setFrame(int index, byte[] value) {
		frames[index] = value;

	}

	public void setFrames(byte[][] mFrames) {
		this.frames = mFrames;
	}

	/**
	 * For messages where frame 4 holds the public key.
	 */
	public byte[] getPublicKey() {
		return frames[KMessage.FRAME_PUBLIC_KEY];
	}

	public String getBase64PublicKey() {
		return Base64.getEncoder().encodeToString(frames[KMessage.FRAME_PUBLIC_KEY]);
	}

	public void setPublicKey(byte[] publicKey) {
		frames[KMessage.FRAME_PUBLIC_KEY] = publicKey;
	}

	public byte[] getKMessageBytes() {
		// retourne un tableau de bytes correspondant au message sans le header
		int msgLenght = 0;

		for (byte[] frame : frames) {
			msgLenght += frame.length;
		}


		byte[] messageArray = new byte[msgLenght];

		int pos = 0;

		for (byte[] frame : frames) {
			System.arraycopy(frame, 0, messageArray, pos, frame.length);
			pos = pos + frame.length;
		}

		return messageArray;

	}

	/**
	 * The length prefix counts itself: its value is 4 + header bytes + frame bytes. The header is
	 * used as stored, so constructHeader must have run after the last frame change.
	 */
	public byte[] getBytes() {
		// Retourne un tableau de bytes représentant cet objet
		byte[] messageArray = getKMessageBytes();

		byte[] headerArray = header.headerToArray();

		// Compute the size
		byte[] size = ByteBuffer.allocate(4).putInt(messageArray.length + headerArray.length + 4).array();

		byte[] sizeMessage = new byte[messageArray.length + headerArray.length + 4];

		System.arraycopy(size, 0, sizeMessage, 0, 4);
		System.arraycopy(headerArray, 0, sizeMessage, 4, headerArray.length);
		System.arraycopy(messageArray, 0, sizeMessage, headerArray.length + 4, messageArray.length);

		return sizeMessage;
	}

	/**
	 * Same layout as getBytes but without the 4-byte length prefix. This is the form that build
	 * parses.
	 */
	public byte[] getByteArray() {

		byte[] messageArray = getKMessageBytes();
		byte[] headerArray = header.headerToArray();
		// concatenate array
		byte[] sizeMessage = new byte[messageArray.length + headerArray.length];

		System.arraycopy(headerArray, 0, sizeMessage, 0, headerArray.length);
		System.arraycopy(messageArray, 0, sizeMessage, headerArray.length, messageArray.length);

		return sizeMessage;
	}

	/**
	 * Chiffre le message (header et frames) avec AES
	 *
	 * @param symetricKey: la clef à utiliser pour chiffrer le paquet
	 * @param iV: le vecteur d'initialisation à utiliser pour AES
	 */
	public byte[] getEncryptedBytes(byte[] symetricKey, byte[] iV, Logger logger) {


		byte[] messageArray = getKMessageBytes();
		byte[] headerArray = header.headerToArray();

		// concatenate array
		byte[] sizeMessage = new byte[messageArray.length + headerArray.length];

		System.arraycopy(headerArray, 0, sizeMessage, 0, headerArray.length);
		System.arraycopy(messageArray, 0, sizeMessage, headerArray.length, messageArray.length);

		return encrypt(symetricKey, sizeMessage, iV, logger);

	}

	/**
	 * Chiffre le message (header et frames) avec une clef publique
	 *
	 * @param publicKey
	 *            : The public key to use for ciphering the message.
	 * @return The packet encrypted with the public key.
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 *
	 */
	public byte[] getAsymetricEncryptedBytes(byte[] publicKey)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {

		byte[] messageArray = getKMessageBytes();
		byte[] headerArray = header.headerToArray();

		// concatenate array
		byte[] sizeMessage = new byte[messageArray.length + headerArray.length];

		System.arraycopy(headerArray, 0, sizeMessage, 0, headerArray.length);
		System.arraycopy(messageArray, 0, sizeMessage, headerArray.length, messageArray.length);

		return asymetricEncrypt(publicKey, sizeMessage);

	}

	/**
	 * Encrypt a message with a symetric algo, it's a sub action of
	 * getEncryptedBytes()
	 *
	 * @param symetricKey: the key to use
	 * @param plainMessage
	 *            : the message to encrypt
	 * @param iv
	 *            : the init vector in order to initialise AES
	 * @return the encrypted message with the size appended at the begining
	 */
	public static byte[] encrypt(byte[] symetricKey, byte[] plainMessage, byte[] iv, Logger logger) {

		byte[] encryptedMessage = AdvancedEncryptionStandard.encrypt(plainMessage, symetricKey, iv, logger);

		byte[] sizedEncryptedMessage = new byte[encryptedMessage.length + 4];

		// Compute the size
		byte[] size = ByteBuffer.allocate(4).putInt(sizedEncryptedMessage.length).array();

		System.arraycopy(size, 0, sizedEncryptedMessage, 0, 4);
		System.arraycopy(encryptedMessage, 0, sizedEncryptedMessage, 4, encryptedMessage.length);

		return sizedEncryptedMessage;
	}

	/**
	 * Encrypt a message with a public key algo as RSA, it's a sub action of
	 * getAsymetricEncryptedBytes()
	 *
	 * @param publicKey: the public key
	 * @param plainMessage: the message to encrypt
	 * @return the message encrypted, the size is append at the begining
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 *
	 */
	public static byte[] asymetricEncrypt(byte[] publicKey, byte[] plainMessage)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {

		byte[] encryptedMessage = RSAUtil.encrypt(plainMessage, Base64.getEncoder().encodeToString(publicKey));

		byte[] sizedEncryptedMessage = new byte[encryptedMessage.length + 4];

		// Compute the size
		byte[] size = ByteBuffer.allocate(4).putInt(sizedEncryptedMessage.length).array();

		System.arraycopy(size, 0, sizedEncryptedMessage, 0, 4);
		System.arraycopy(encryptedMessage, 0, sizedEncryptedMessage, 4, encryptedMessage.length);

		return sizedEncryptedMessage;

	}

	/**
	 * Déchiffre un paquet (sans ses 4 octets de taille) et reconstruit le message
	 *
	 * @param symetricKey: la clef à utiliser pour dé-chiffrer le paquet
	 * @param iV: le vecteur d'initialisation à utiliser pour dé-chiffrer le
	 *            paquet
	 */
	public static KMessage decrypt(byte[] symetricKey, byte[] iV, byte[] encryptedData, Logger logger) {

		byte[] data = AdvancedEncryptionStandard.decrypt(Arrays.copyOfRange(encryptedData, 4, encryptedData.length),
				symetricKey, iV, logger);

		// decryption failed
		if (data == null) {
			return null;
		}

		return KMessage.build(data);

	}

	/**
	 * Parses header-then-frames data without a length prefix. Every size is checked against the
	 * remaining bytes, so a truncated or forged header raises IllegalArgumentException instead of
	 * reading out of bounds. Bytes after the last frame are ignored.
	 */
	public static KMessage build(byte[] messageArray) {

		// Construction du message. Le header est le premier champ
		KMessage message = new KMessage();

		Header header = new Header(messageArray);
		int headerSize = header.getHeaderSize();
		int nbFrames = header.getNbFrames();
		int[] sizes = header.getSizes();

		if (headerSize < 0 || headerSize > messageArray.length || nbFrames < 0 || sizes == null
				|| nbFrames > sizes.length) {
			throw new IllegalArgumentException("Invalid message header");
		}

		// Must come before setFrame, because it allocates the frames array to nbFrames entries.
		message.setHeader(header);

		// Decomposition du array en un ensemble de tableau de bytes
		int pos = headerSize;

		for (int i = 0; i < nbFrames; i++) {
			int frameSize = sizes[i];
			if (frameSize < 0 || frameSize > messageArray.length - pos) {
				throw new IllegalArgumentException("Invalid frame size");
			}
			byte[] frame = Arrays.copyOfRange(messageArray, pos, pos + frameSize);
			message.setFrame(i, frame);
			pos += frameSize;
		}


		return message;
	}


	/**
	 * Calls constructHeader, so printing a message also replaces its header with one rebuilt from
	 * the frames.
	 */
	@Override
	public String toString() {

		constructHeader();

		String str = "Message [header=";

		byte[] header_array = header.headerToArray();

		for (int j = 0; j < header_array.length; j++) {
			str += header_array[j] + ",";
		}

		str += " frames=";

		for (int i = 0; i < frames.length; i++) {
			for (int j = 0; j < frames[i].length; j++) {
				str += frames[i][j] + ",";
			}
			str += "/";
		}

		str += "]";

		return str;
	}

	/**
	 * Shifts the type into the high nibble and leaves the low nibble at 0. Types up to 15 (JOIN)
	 * fit.
	 */
	public static byte encodeType(int type) {
		return (byte) (type << 4);
	}

	/**
	 * The type sits in the high nibble, so the low nibble is discarded here; for example 0x83
	 * decodes to 8 (PUB).
	 */
	public static byte decodeType(byte type) {
		int ntype = type & 0xFF;
		ntype |= 0x0F;
		ntype = ntype >>> 4;
		return (byte) ntype;
	}

	public byte getType() {
		return decodeType(frames[KMessage.FRAME_TYPE][0]);
	}

	/**
	 * Overwrites the whole first byte of the type frame, so version bits in the low nibble are
	 * reset to 0.
	 */
	public void setType(byte t) {
		frames[KMessage.FRAME_TYPE][0] = encodeType(t);
	}

	public static int getMinver(int v) {
		return v & 1;
	}

	public static int getMajver(int v) {
		return v >>> 1;
	}

	/**
	 * Keeps only the low nibble of the type byte; for 0x83 it yields 3, giving majver 1 (3 >>> 1)
	 * and minver 1 (3 & 1).
	 */
	public static int getVer(byte ver) {
		int v = ver & 0xFF;
		v |= 0xF0;
		v = v & 0xF;
		return v;
	}

	/**
	 * With majver and minver both 0, only a low nibble of 0 passes: any odd value fails on minver
	 * and any value of 2 or more fails on majver.
	 */
	public static boolean sameVersion(byte ver) {
		int v = getVer(ver);
		if (getMajver(v) == KMessage.majver && getMinver(v) == KMessage.minver) {
			return true;
		} else {
			return false;
		}
	}

	public int getMinver() {
		return getMinver(getVer(frames[KMessage.FRAME_TYPE][0]));
	}

	public int getMajver() {
		return getMajver(getVer(frames[KMessage.FRAME_TYPE][0]));
	}

	/**
	 * Compares the serialized forms, which include the stored headers. Two messages with equal
	 * frames but stale headers can therefore compare unequal.
	 */
	public boolean areAquals(KMessage msg) {
		return Arrays.equals(this.getBytes(), msg.getBytes());
	}

	public String getSerialID() {
		// Decoded as UTF-8, while getDeviceId uses the platform default charset.
		return new String(frames[KMessage.FRAME_SERIALID], Charset.forName("UTF-8"));
	}

	public boolean isVoteMessage() {
		byte type = getType();
		if (type == KMessage.VOTEREQ || type == KMessage.VOTERESP || type == KMessage.VOTEAYT || type == KMessage.VOTEIHY
				|| type == KMessage.VOTERES) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isRequestMessage() {
		byte type = getType();
		if (type == KMessage.ADMIN || type == KMessage.NODEACTION) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDataMessage() {
		byte type = getType();
		if (type == KMessage.SUB || type == KMessage.PUB || type == KMessage.SNAPSHOTRESP
				|| type == KMessage.SNAPSHOTREQ || type == KMessage.LEADER_PUB) {
			return true;
		} else {
			return false;
		}
	}

	public String getDeviceId() {
		return new String(getFrame(KMessage.FRAME_DEVICE_ID));
	}
}

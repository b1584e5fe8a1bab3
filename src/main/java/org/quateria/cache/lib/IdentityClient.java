package org.quateria.cache.lib;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Classe servant a l'identification d'un client
 */
public class IdentityClient {
	/**
	 * Identity fields are kept as raw strings with no validation.
	 */
	private String cacheList;
	private String macAdress;
	private String channel;
	private String sequenceCacheis;
	private String userId;
	private String etat;

	/**
	 * @return the cacheList
	 */
	public String getCacheList() {
		return cacheList;
	}

	/**
	 * @param cacheList
	 *            the cacheList to set
	 */
	public void setCacheList(String cacheList) {
		this.cacheList = cacheList;
	}

	/**
	 * @return the macAdress
	 */
	public String getMacAdress() {
		return macAdress;
	}

	/**
	 * @param macAdress
	 *            the macAdress to set
	 */
	public void setMacAdress(String macAdress) {
		this.macAdress = macAdress;
	}

	/**
	 * @return the channel
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * @param channel
	 *            the channel to set
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * @return the sequenceCacheis
	 */
	public String getSequenceCacheis() {
		return sequenceCacheis;
	}

	/**
	 * @param sequenceCacheis
	 *            the sequenceCacheis to set
	 */
	public void setLastSequenceList(String sequenceCacheis) {
		this.sequenceCacheis = sequenceCacheis;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the etat
	 */
	public String getEtat() {
		return etat;
	}

	/**
	 * @param etat
	 *            the etat to set
	 */
	public void setEtat(String etat) {
		this.etat = etat;
	}

	/**
	 * Gives uppercase hex pairs joined by dashes, for example {0x0A,0x1B} gives "0A-1B". A null
	 * address gives "UNKNOWN" and an empty array gives "".
	 */
	public String formatMac(byte[] hardwareAddress) {
		if (hardwareAddress == null) {
			return "UNKNOWN";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hardwareAddress.length; i++) {
			sb.append(String.format("%02X%s", hardwareAddress[i], (i < hardwareAddress.length - 1) ? "-" : ""));
		}
		return sb.toString();
	}

	/**
	 * Returns the first interface whose name starts with "lo" or "wlan", in enumeration order, or
	 * null when none match. The result can also be null for interfaces with no hardware address,
	 * which formatMac then shows as "UNKNOWN".
	 */
	public byte[] getMacAdressByte() throws SocketException {
		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
		while (networkInterfaces.hasMoreElements()) {
			NetworkInterface network = networkInterfaces.nextElement();
			if (network.getName().startsWith("lo") || network.getName().startsWith("wlan")) {
				return network.getHardwareAddress();
			}
		}
		return null;
	}
}

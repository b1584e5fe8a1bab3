/*
 * Pairs a byte-array key with a KMsg value. Both equals and hashCode compare the key and the
 * message bytes by content, not by array identity.
 */
package org.quateria.cache.lib;

import java.io.Serializable;
import java.util.Arrays;

public class EntryPair implements Serializable {
	private static final long serialVersionUID = -5710860683310190548L;
	private byte[] key;
	private KMsg value;

	public EntryPair(byte[] pkey, KMsg pvalue) {
		key = pkey;
		value = pvalue;
	}

	public byte[] getKey() {
		return key;
	}

	public KMsg getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode makes two distinct arrays with the same contents hash alike, matching
		// Arrays.equals in equals.
		result = prime * result + Arrays.hashCode(key);
		result = prime * result + ((value == null) ? 0 : Arrays.hashCode(value.getBytes()));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof EntryPair) {
			final EntryPair other = (EntryPair) obj;
			// A null key equals only another null key.
			if (key != null ? !Arrays.equals(key, other.key) : other.key != null) return false;
			// Values are compared with KMsg.areAquals rather than equals; hashCode hashes the same
			// bytes.
			if (value != null ? !value.areAquals(other.value) : other.value != null) return false;
			return true;
		} else {
			return false;
		}
	}

}

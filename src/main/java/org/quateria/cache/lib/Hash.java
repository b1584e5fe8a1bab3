package org.quateria.cache.lib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {
	private byte[] hash;

	/**
	 * The arrays are joined in order before hashing, so {ab,c} and {a,bc} give the same digest.
	 * Any null element throws.
	 */
	public Hash(byte[][] infosConcat) throws NoSuchAlgorithmException {
		this.hash = new byte[32];
		int j = 0;
		for (byte[] b : infosConcat)
			j += b.length;// Calcul de la taille du buffer totale
		byte[] infos = new byte[j]; // Déclaration de notre tableau
		int e = 0;
		for (byte[] b : infosConcat) {
			System.arraycopy(b, 0, infos, e, b.length); // Recopie à la suite dans infos
			e += b.length;
		}
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// SHA-256 always returns 32 bytes, replacing the array set above.
		this.hash = md.digest(infos);
	}

	public byte[] getHash() {
		return hash;
	}

}

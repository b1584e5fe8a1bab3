/*
 * Encrypts with a public key given as Base64 X.509 bytes and decrypts with a private key, both
 * with one fixed RSA transformation.
 */
package org.quateria.util.crypto.rsa;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA (ECB, PKCS#1 padding) with a Base64 X.509 public key or a private key.
 */
public class RSAUtil {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * Decodes the Base64 key into an X.509 spec and builds a PublicKey from it. PKCS#1 padding
	 * limits data to the modulus length minus 11 bytes, which is 245 for a 2048-bit key.
	 */
	public static byte[] encrypt(byte[] data, String base64PublicKey) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		PublicKey publicKey;
		try {
			publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
		} catch (InvalidKeySpecException e) {
			// A malformed key spec is rethrown as InvalidKeyException, so callers see one
			// exception type for a bad key.
			throw new InvalidKeyException(e);
		}
		// A new Cipher is made on each call, so no cipher state is shared between threads.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, PrivateKey privateKey) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal(data);
	}
}

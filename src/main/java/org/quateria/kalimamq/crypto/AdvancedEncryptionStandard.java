/*
 * Encrypts and decrypts byte arrays with AES in two ways. Instances implement QuateriaCrypto: the
 * constructor hashes the given bytes with SHA-256 into a 256-bit key, and encrypt and decrypt use
 * ECB mode with PKCS5 padding. The static methods share cbc, which takes a raw key and IV from the
 * caller and uses CBC mode. Every path logs any failure and returns null, so callers must check
 * for null.
 */
package org.quateria.kalimamq.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.quateria.util.Logger;

public class AdvancedEncryptionStandard implements QuateriaCrypto {

    private SecretKeySpec secretKey;
    private Logger logger;

    public AdvancedEncryptionStandard(byte[] key, Logger logger) {
        this.logger = logger;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            key = sha.digest(key);
            // The SHA-256 output is already 32 bytes, so the copy keeps all of it.
            key = Arrays.copyOf(key, 32); // use only first 256 bit
            secretKey = new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable, secretKey stays null and every later encrypt or decrypt
            // fails in init, logs and returns null.
            logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, e);
        }
    }

    @Override
    public byte[] encrypt(byte[] message) {
        try {
            // A new Cipher is created on each call, so no cipher state carries over between
            // messages. Padding rounds the output up to the next multiple of 16 bytes: 20 bytes
            // become 32, and 16 bytes also become 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(message);
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, e);
        }
        return null;
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        try {
            // Names the same transformation as in encrypt; JCA matches transformation names
            // without regard to case.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // The input must be a multiple of 16 bytes and end with valid padding for this key;
            // otherwise an exception is logged and null is returned.
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, e);
        }
        return null;
    }

    /**
     * AES/CBC/PKCS5Padding with the given key and initialisation vector; null on failure.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, Logger logger) {
        // The key is used as given, without hashing, so it must be 16, 24 or 32 bytes long and the
        // IV must be 16 bytes.
        return cbc(Cipher.ENCRYPT_MODE, data, key, iv, logger);
    }

    /**
     * Reverse of the static encrypt; null on failure (wrong key, IV or padding).
     */
    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, Logger logger) {
        return cbc(Cipher.DECRYPT_MODE, data, key, iv, logger);
    }

    /**
     * Decrypts a whole file as UTF-8 text; null when it does not decrypt.
     */
    public static String decryptFileToString(byte[] key, byte[] iv, File file, Logger logger) throws IOException {
        // The whole file is read into memory. A read error propagates as IOException, while a
        // decryption failure yields null.
        byte[] plain = decrypt(Files.readAllBytes(file.toPath()), key, iv, logger);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] cbc(int mode, byte[] data, byte[] key, byte[] iv, Logger logger) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // The logger may be null for static calls; a failure then shows only as the null
            // return.
            if (logger != null) logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, e);
        }
        return null;
    }

}

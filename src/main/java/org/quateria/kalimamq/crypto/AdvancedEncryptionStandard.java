package org.quateria.kalimamq.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.quateria.util.Logger;

public class AdvancedEncryptionStandard implements QuateriaCrypto {

    private static SecretKeySpec secretKey;
    private Logger logger;

    public AdvancedEncryptionStandard(byte[] key, Logger logger) {
        this.logger = logger;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 32); // use only first 256 bit
            secretKey = new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, e);
        }
    }

    @Override
    public byte[] encrypt(byte[] message) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(message);
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, e);
        }
        return null;
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, e);
        }
        return null;
    }

}

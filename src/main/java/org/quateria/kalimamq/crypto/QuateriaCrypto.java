package org.quateria.kalimamq.crypto;

/**
 * Symmetric message-body cipher. For one instance, decrypt must give back what encrypt received.
 */
public interface QuateriaCrypto {

    /**
     * Encrypt the body of the message
     *
     * @param message - message to be encrypted
     * @return byte array of the encrypted message
     */
    public byte[] encrypt(final byte[] message);

    /**
     * Decrypt the body of the message
     *
     * @param data - message to be decrypted
     * @return byte array of the decrypted message
     */
    public byte[] decrypt(final byte[] data);
}

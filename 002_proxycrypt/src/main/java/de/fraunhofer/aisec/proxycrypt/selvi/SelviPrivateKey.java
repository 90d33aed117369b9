package de.fraunhofer.aisec.proxycrypt.selvi;

import de.fraunhofer.aisec.proxycrypt.common.NativeObjectWrapper;

import javax.crypto.SecretKey;

/**
 * The private key of a participant in a Selvi PRE protocol.
 */
public class SelviPrivateKey extends NativeObjectWrapper {
    /**
     * The parameter set for a Selvi encryption.
     */
    public enum SelviParams {
        /**
         * The curve sets the security level. messageSize is the AES key length in bytes, e.g. 16
         * bytes is 128 bits.
         */
        LEVEL_128("secp256r1", 16), LEVEL_192("secp384r1", 24), LEVEL_256("secp521r1", 32);

        private final String curve;
        private final int messageSize;

        /**
         * Selvi Parameters.
         *
         * @param curve       Name of the curve used to generate the key pair.
         * @param messageSize The size of the message to be encrypted. Use 16 for AES-128, 24 for
         *                    AES-192, or 32 for AES-256.
         */
        SelviParams(String curve, int messageSize) {
            this.curve = curve;
            this.messageSize = messageSize;
        }

        public String getCurve() {
            return curve;
        }

        public int getMessageSize() {
            return messageSize;
        }
    }

    /**
     * Creates a new random private key.
     *
     * @param params The selvi parameters to use.
     */
    public SelviPrivateKey(final SelviParams params) {
        // Only the curve name reaches the native side.
        super(newSelviPrivateKey(params.getCurve()));
    }

    /**
     * Deserializes a Selvi private key object.
     *
     * @param serialized The serialized private key as byte array.
     */
    public SelviPrivateKey(byte[] serialized) {
        super(deserialize(serialized));
    }

    /**
     * Deserializes a Selvi private key object.
     *
     * @param pemKey1 The serialized private key as first string value.
     * @param pemKey2 The serialized private key as second string value.
     */
    public SelviPrivateKey(String pemKey1, String pemKey2) {
        // Both parts are needed, as produced by serialize1Pem and serialize2Pem.
        super(deserializePem(pemKey1, pemKey2));
    }

    /**
     * Deterministic generation of a private Selvi key based a seed value.
     * @param seed  The seed value as byte array.
     * @param label Arbitrary string value.
     * @param params The selvi parameters to use.
     */
    public SelviPrivateKey(final byte[] seed, String label, final SelviParams params) {
        // The same seed, label and curve always give the same key.
        super(deriveKey(seed, label, params.getCurve()));
    }

    /**
     * Generates a public key corresponding to a Selvi private key.
     *
     * @return The public key.
     */
    public SelviPublicKey getPublicKey() {
        // The result is its own wrapper with its own native handle and close method.
        return getPublicKeyHandle();
    }

    /**
     * Decrypts a ciphertext encrypted using {@link SelviPublicKey#encrypt1}.
     *
     * @param encapsulation The encapsulated ciphertext.
     * @return The plaintext.
     */
    public native SecretKey decrypt1(byte[] encapsulation);

    /**
     * Decrypts a ciphertext encrypted using {@link SelviPublicKey#encrypt2}.
     *
     * @param encapsulation The encapsulated ciphertext.
     * @return The plaintext.
     */
    public native SecretKey decrypt2(byte[] encapsulation);

    /**
     * Generates a re-encryption key allowing to re-encrypt a ciphertext encapsulated for this
     * private key for a given public key.
     *
     * @param publicKey2 The public key for which the message will be re-encrypted.
     * @return the re-encryption key.
     */
    public native SelviReEncryptionKey generateReEncryptionKey(SelviPublicKey publicKey2);

    /**
     * Serializes the private key.
     *
     * @return The serialized private key.
     */
    public native byte[] serialize();

    /**
     * Serializes the first part of the private key.
     *
     * @return The serialized part as string.
     */
    public native String serialize1Pem();

    /**
     * Serializes the second part of the private key.
     *
     * @return The serialized part as string.
     */
    public native String serialize2Pem();

    private native SelviPublicKey getPublicKeyHandle();

    @Override
    protected native void closeNative();

    /**
     * Each of these factory methods returns a native handle, which the constructor stores in
     * nativePtr and frees later through the Cleaner.
     */
    private static native long newSelviPrivateKey(String curve);

    private static native long deserialize(byte[] serialized);

    private static native long deserializePem(String pemKey1, String pemKey2);

    /**
     * Only the curve of params is used in the derivation.
     */
    private static native long deriveKey(final byte[] seed, String label, String curve);


}

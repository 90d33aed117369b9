package de.fraunhofer.aisec.proxycrypt.selvi;

import de.fraunhofer.aisec.proxycrypt.common.NativeObjectWrapper;

/**
 * A re-encryption key allowing to re-encrypt a ciphertext for a different key than it was encrypted
 * for.
 */
public class SelviReEncryptionKey extends NativeObjectWrapper {

    /**
     * Deserializes a Selvi re-encryption key.
     *
     * @param serialized The serialized re-encryption key.
     * @param publicKey2 The public key.
     */
    public SelviReEncryptionKey(final byte[] serialized, final SelviPublicKey publicKey2) {
        // The serialized bytes alone are not enough. The public key passed here is needed as well
        // to rebuild the key.
        this(deserialize(serialized, publicKey2));
    }

    /**
     * The object takes ownership of an existing native handle, which is freed through the Cleaner
     * on close or collection.
     */
    protected SelviReEncryptionKey(final long nativePtr) {
        super(nativePtr);
    }

    /**
     * Serializes a re-encryption key.
     *
     * @return The serialized re-encryption key.
     */
    public native byte[] serialize();

    /**
     * Re-encrypts an encapsulation.
     *
     * @param encapsulation The encapsulation to be re-encapsulated.
     * @return The re-encapsulated message.
     */
    public native byte[] reEncrypt(byte[] encapsulation);

    private static native long deserialize(byte[] serialized, SelviPublicKey publicKey2);

    @Override
    protected native void closeNative();
}

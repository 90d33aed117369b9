package de.fraunhofer.aisec.proxycrypt.selvi;

import de.fraunhofer.aisec.proxycrypt.common.EncapsulationResult;
import de.fraunhofer.aisec.proxycrypt.common.NativeObjectWrapper;

/**
 * The public key of a participant in a Selvi PRE protocol.
 */
public class SelviPublicKey extends NativeObjectWrapper {

    /**
     * Deserializes a Selvi public key object.
     *
     * @param serialized The serialized public key as byte array.
     */
    public SelviPublicKey(final byte[] serialized) {
        // The bytes are expected in the form produced by serialize. The native handle is then
        // passed to the protected constructor.
        this(SelviPublicKey.deserialize(serialized));
    }

    /**
     * Deserializes a Selvi public key object.
     *
     * @param pemKey1 The serialized first public key part as string value.
     * @param pemKey2 The serialized second public key part as string value.
     */
    public SelviPublicKey(final String pemKey1, final String pemKey2) {
        // The two strings must be the pair from serialize1Pem and serialize2Pem, in that order.
        this(SelviPublicKey.deserializePem(pemKey1, pemKey2));
    }

    /**
     * The object wraps an existing native handle, takes ownership of it, and frees it through
     * the Cleaner on close or collection.
     */
    protected SelviPublicKey(final long nativePtr) {
        super(nativePtr);
    }

    /**
     * Encapsulates a new secret key for the public key.
     *
     * @return The encapsulation result.
     */
    public native EncapsulationResult encrypt1();

    /**
     * Encapsulates a new secret key for the public key.
     *
     * @return The encapsulation result.
     */
    public native EncapsulationResult encrypt2();

    /**
     * Serializes the public key.
     *
     * @return The serialized public key.
     */
    public native byte[] serialize();

    /**
     * Serializes the first part of the public key.
     *
     * @return The serialized part as string.
     */
    public native String serialize1Pem();

    /**
     * Serializes the second part of the public key.
     *
     * @return The serialized part as string.
     */
    public native String serialize2Pem();

    @Override
    protected native void closeNative();

    private static native long deserialize(byte[] serialized);

    private static native long deserializePem(String pemKey1, String pemKey2);

}

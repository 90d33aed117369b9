/*
 * Wraps a native level-two ciphertext, built the same bytes-or-handle way as the level-one type.
 */
package de.fraunhofer.aisec.proxycrypt.selvi;

public class SelviLevel2Ciphertext extends SelviCiphertext {
    public SelviLevel2Ciphertext(byte[] bytes) {
        // The handle comes from native deserialization of the given bytes.
        this(deserialize(bytes));
    }

    protected SelviLevel2Ciphertext(long handle) {
        super(handle);
    }

    @Override
    public native byte[] serialize();

    private static native long deserialize(byte[] bytes);

    @Override
    protected native void closeNative();
}

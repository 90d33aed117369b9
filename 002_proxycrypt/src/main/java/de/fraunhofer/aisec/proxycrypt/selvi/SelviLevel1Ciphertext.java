/*
 * Wraps a native level-one ciphertext, built either from serialized bytes or from an existing
 * native handle.
 */
package de.fraunhofer.aisec.proxycrypt.selvi;

public class SelviLevel1Ciphertext extends SelviCiphertext {
    public SelviLevel1Ciphertext(byte[] bytes) {
        // Deserializes natively first, then hands the resulting handle to the wrapper.
        this(deserialize(bytes));
    }

    protected SelviLevel1Ciphertext(long handle) {
        super(handle);
    }

    @Override
    public native byte[] serialize();

    private static native long deserialize(byte[] bytes);

    @Override
    protected native void closeNative();
}

/*
 * Base type for ciphertexts held in native memory, which subclasses must turn back into bytes.
 */
package de.fraunhofer.aisec.proxycrypt.selvi;

import de.fraunhofer.aisec.proxycrypt.common.NativeObjectWrapper;

public abstract class SelviCiphertext extends NativeObjectWrapper {
    protected SelviCiphertext(long handle) {
        super(handle);
    }

    public abstract byte[] serialize();
}

package de.fraunhofer.aisec.proxycrypt.common;

import javax.crypto.SecretKey;

/**
 * The result of an encapsulation. Contains the secret key and its encapsulation.
 */
public class EncapsulationResult {

    /**
     * The array is kept and returned as given, not copied, so later changes by either side show
     * through.
     */
    private byte[] encapsulation;
    private SecretKey key;

    public EncapsulationResult(SecretKey key, byte[] encapsulation) {
        this.key = key;
        this.encapsulation = encapsulation;
    }

    /**
     * Gets the encapsulation.
     *
     * @return The encapsulation.
     */
    public byte[] getEncapsulation() {
        return encapsulation;
    }

    /**
     * Gets the secret key.
     *
     * @return The secret key.
     */
    public SecretKey getKey() {
        return key;
    }

}

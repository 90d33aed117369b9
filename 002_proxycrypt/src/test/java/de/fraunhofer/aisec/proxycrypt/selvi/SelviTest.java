/*
 * Tests Selvi keys and ciphertexts. It covers byte and PEM round trips, seeded key derivation,
 * refusal of malformed or mismatched input with IllegalArgumentException, both levels' round trips
 * and re-encryption from Alice to Bob. JUnit makes a new instance per test method, so each test
 * gets fresh 192-level keys.
 */
package de.fraunhofer.aisec.proxycrypt.selvi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.fraunhofer.aisec.proxycrypt.common.EncapsulationResult;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviPrivateKey.SelviParams;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SelviTest {
    private final SelviPrivateKey alice = new SelviPrivateKey(SelviParams.LEVEL_192);
    private final SelviPrivateKey bob = new SelviPrivateKey(SelviParams.LEVEL_192);

    @Test
    void keysRoundTripThroughBytesAndPem() {
        SelviPublicKey pub = alice.getPublicKey();
        byte[] expected = pub.serialize();
        // Comparing the public keys' bytes checks that every private-key form rebuilds the same
        // key pair.
        assertArrayEquals(expected, new SelviPrivateKey(alice.serialize()).getPublicKey().serialize());
        assertArrayEquals(expected,
                new SelviPrivateKey(alice.serialize1Pem(), alice.serialize2Pem()).getPublicKey().serialize());
        assertArrayEquals(expected, new SelviPublicKey(expected).serialize());
        assertArrayEquals(expected, new SelviPublicKey(pub.serialize1Pem(), pub.serialize2Pem()).serialize());
    }

    @Test
    void derivationIsDeterministicAndTheLabelMatters() {
        byte[] seed = {1, 2, 3};
        byte[] key = new SelviPrivateKey(seed, "a", SelviParams.LEVEL_256).serialize();
        assertArrayEquals(key, new SelviPrivateKey(seed, "a", SelviParams.LEVEL_256).serialize());
        // The same seed and level with another label must give another key.
        assertFalse(Arrays.equals(key, new SelviPrivateKey(seed, "b", SelviParams.LEVEL_256).serialize()));
    }

    @Test
    void malformedKeysAreRefused() {
        byte[] pub = alice.getPublicKey().serialize();
        byte[] offCurve = pub.clone();
        // Bytes 2 to 49 of a valid public key are overwritten with 0xff, and the constructor is
        // expected to refuse the result.
        Arrays.fill(offCurve, 2, 50, (byte) 0xff);
        SelviPrivateKey other = new SelviPrivateKey(SelviParams.LEVEL_128);
        // A private key cut to its first 9 bytes and public-key bytes passed as a private key must
        // both be refused.
        assertThrows(IllegalArgumentException.class, () -> new SelviPrivateKey(Arrays.copyOf(alice.serialize(), 9)));
        assertThrows(IllegalArgumentException.class, () -> new SelviPrivateKey(pub));
        assertThrows(IllegalArgumentException.class, () -> new SelviPublicKey(offCurve));
        assertThrows(IllegalArgumentException.class, () -> new SelviPrivateKey("no pem", alice.serialize2Pem()));
        // The two PEM halves come from keys of different levels, 192 and 128, so they must not be
        // combined.
        assertThrows(IllegalArgumentException.class,
                () -> new SelviPrivateKey(alice.serialize1Pem(), other.serialize2Pem()));
    }

    @Test
    void level1RoundTrip() {
        EncapsulationResult sent = bob.getPublicKey().encrypt1();
        assertEquals(sent.getKey(), bob.decrypt1(sent.getEncapsulation()));
    }

    @Test
    void level2IsDecryptedAndReEncryptedThroughASerializedKey() {
        EncapsulationResult sent = alice.getPublicKey().encrypt2();
        assertEquals(sent.getKey(), alice.decrypt2(sent.getEncapsulation()));
        byte[] rk = alice.generateReEncryptionKey(bob.getPublicKey()).serialize();
        byte[] forBob = new SelviReEncryptionKey(rk, bob.getPublicKey()).reEncrypt(sent.getEncapsulation());
        assertEquals(sent.getKey(), bob.decrypt1(forBob));
    }

    @Test
    void wrongKeysAndTamperedEncapsulationsAreRefused() {
        byte[] level2 = alice.getPublicKey().encrypt2().getEncapsulation();
        byte[] level1 = bob.getPublicKey().encrypt1().getEncapsulation();
        // assertThrows runs its lambda at once, so these two calls see the arrays before the bit
        // flips below.
        assertThrows(IllegalArgumentException.class, () -> bob.decrypt2(level2));
        assertThrows(IllegalArgumentException.class, () -> alice.decrypt1(level1));
        // Flipping the lowest bit of the last byte keeps the length, so the refusal cannot rest on
        // a length check alone.
        level2[level2.length - 1] ^= 1;
        level1[level1.length - 1] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> alice.decrypt2(level2));
        assertThrows(IllegalArgumentException.class, () -> bob.decrypt1(level1));
        SelviReEncryptionKey rk = alice.generateReEncryptionKey(bob.getPublicKey());
        // Re-encrypting the tampered level-2 encapsulation must fail as well, rather than yield a
        // ciphertext for Bob.
        assertThrows(IllegalArgumentException.class, () -> rk.reEncrypt(level2));
    }

    @Test
    void ciphertextsRoundTripTheirBytesAndRefuseTheOtherLevel() {
        byte[] level2 = alice.getPublicKey().encrypt2().getEncapsulation();
        byte[] level1 = alice.getPublicKey().encrypt1().getEncapsulation();
        assertArrayEquals(level2, new SelviLevel2Ciphertext(level2).serialize());
        assertArrayEquals(level1, new SelviLevel1Ciphertext(level1).serialize());
        assertThrows(IllegalArgumentException.class, () -> new SelviLevel1Ciphertext(level2));
        assertThrows(IllegalArgumentException.class, () -> new SelviLevel2Ciphertext(level1));
    }

    @Test
    void unclosedWrappersAreCollected() {
        var key = new java.lang.ref.WeakReference<>(alice.getPublicKey());
        // System.gc is only a request, so it is retried up to ten times, stopping as soon as the
        // reference is cleared.
        for (int i = 0; i < 10 && key.get() != null; i++) System.gc();
        // The returned public key is expected to become unreachable, so alice must keep no strong
        // reference to it.
        assertEquals(null, key.get());
    }
}

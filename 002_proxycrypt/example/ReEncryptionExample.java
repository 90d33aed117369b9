/*
 * Runs the proxy re-encryption flow once for every parameter level and prints whether each
 * recovered key equals the one sent. Alice's level-2 encapsulation becomes a level-1 one for Bob
 * through a re-encryption key that is serialized to bytes and rebuilt with Bob's public key, and
 * Bob then decrypts it. A second, direct level-1 encapsulation to Bob checks the plain path.
 */
import de.fraunhofer.aisec.proxycrypt.common.EncapsulationResult;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviPrivateKey;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviPrivateKey.SelviParams;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviPublicKey;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviReEncryptionKey;

/** Re-encrypts an AES key from Alice to Bob, then encapsulates one for Bob alone, at each level. */
public class ReEncryptionExample {
    public static void main(String[] args) {
        for (SelviParams params : SelviParams.values()) {
            SelviPrivateKey alice = new SelviPrivateKey(params);
            SelviPrivateKey bob = new SelviPrivateKey(params);
            SelviPublicKey bobPublic = bob.getPublicKey();

            EncapsulationResult forAlice = alice.getPublicKey().encrypt2();
            byte[] rk = alice.generateReEncryptionKey(bobPublic).serialize();
            byte[] forBob = new SelviReEncryptionKey(rk, bobPublic).reEncrypt(forAlice.getEncapsulation());
            boolean reEncrypted = forAlice.getKey().equals(bob.decrypt1(forBob));

            EncapsulationResult level1 = bobPublic.encrypt1();
            boolean direct = level1.getKey().equals(bob.decrypt1(level1.getEncapsulation()));
            System.out.printf("%s: re-encrypted key matches: %b; level 1 key matches: %b%n",
                    params, reEncrypted, direct);
        }
    }
}

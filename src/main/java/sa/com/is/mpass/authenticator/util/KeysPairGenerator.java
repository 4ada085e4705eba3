/*
 * Creates asymmetric key pairs. One method makes a DSA pair of a caller-chosen size, seeded from a
 * SHA1PRNG instance. The other makes an EC pair on the P-256 curve from the AndroidOpenSSL
 * provider.
 */
package sa.com.is.mpass.authenticator.util;

import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

public class KeysPairGenerator {

    public KeysPairGenerator() {
    }


    public KeyPair generateKeyPairDSA(int keySize) throws GeneralSecurityException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");
        // Uses the name of the first provider that registers SHA1PRNG, so the generator is bound
        // to that provider.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", Security.getProviders("SecureRandom.SHA1PRNG")[0].getName());
        keyGen.initialize(keySize, random);
        return keyGen.generateKeyPair();
    }

    public KeyPair generateKeyPair(int keySize) throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidOpenSSL");
        // The curve name fixes the key at 256 bits.
        keyPairGenerator.initialize(new ECGenParameterSpec("prime256v1"));

        return keyPairGenerator.genKeyPair();

    }


}

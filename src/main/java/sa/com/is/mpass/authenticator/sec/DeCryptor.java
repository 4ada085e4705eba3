/*
 * Decrypts AES/GCM data with the secret key stored under an alias in the Android key store, using
 * the IV returned at encryption. The constructor opens the key store once, and each decryptData
 * call fetches the key by alias.
 */
package sa.com.is.mpass.authenticator.sec;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Decrypts what EnCryptor encrypted, with the key store key of the same alias and its IV. */
public class DeCryptor {

    private final KeyStore keyStore;

    public DeCryptor() throws Exception {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An Android key store must be loaded before use, and it takes no stream.
        keyStore.load(null);
    }

    public String decryptData(final String alias, final byte[] encryptedData, final byte[] encryptionIv)
            throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // If the alias is absent, getKey returns null and init throws.
        cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keyStore.getKey(alias, null),
                new GCMParameterSpec(128, encryptionIv));
        // A wrong IV, key or altered data fails the GCM tag check and throws AEADBadTagException.
        return new String(cipher.doFinal(encryptedData), StandardCharsets.UTF_8);
    }
}

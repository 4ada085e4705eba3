package sa.com.is.mpass.authenticator.sec;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypts text with AES/GCM under a key that the Android key store keeps by alias. The key is
 * made on first use and reused afterwards, so everything encrypted under one alias stays readable.
 */
public class EnCryptor {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * Overwritten by each encryptText call. Read it before the next call, and don't share one
     * instance across threads.
     */
    private byte[] iv;

    public byte[] encryptText(final String alias, final String textToEncrypt) throws Exception {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed because the key store generates a random one; it has to be read right
        // after init.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(alias));
        iv = cipher.getIV();
        return cipher.doFinal(textToEncrypt.getBytes(StandardCharsets.UTF_8));
    }

    /** The IV of the last encryption; DeCryptor needs it with the data. */
    public byte[] getIv() {
        return iv;
    }

    private SecretKey getSecretKey(final String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            return (SecretKey) keyStore.getKey(alias, null);
        }
        // Reached only when the alias is absent. The key is made inside the key store and its
        // bytes never leave it.
        final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }
}

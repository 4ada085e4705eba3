/*
 * Stores strings in a private SharedPreferences file, each value AES/GCM-encrypted under a key
 * that is the SHA-256 of secureKey. put and getString map the entry name through toKey, then
 * encrypt or decrypt the value. Stored text is the Base64 of a random IV followed by the
 * ciphertext with its tag.
 */
package sa.com.is.mpass.authenticator.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A SharedPreferences file whose values are AES/GCM-encrypted with a key derived from secureKey.
 * With encryptKeys the entry names are stored as their HMAC under the same key, so a name is only
 * found again with the same secureKey.
 */
public class SecurePreferences {

    /**
     * A 12-byte IV, the size that GCMParameterSpec is built with in both encrypt and decrypt.
     */
    private static final int IV_LENGTH = 12;

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // SHA-256 always yields 32 bytes, so any secureKey, even an empty one, gives an
            // AES-256 key.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
            this.secretKey = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String key, String value) {
        // commit writes synchronously, so the value is on disk when put returns.
        preferences.edit().putString(toKey(key), encrypt(value)).commit();
    }

    /** The stored value, or null when the entry is absent. */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        // A value written under another secureKey fails the GCM tag check, which surfaces as
        // IllegalStateException here.
        return stored == null ? null : decrypt(stored);
    }

    public void clear() {
        // Removes every entry in the named file, not only those written through this object.
        preferences.edit().clear().commit();
    }

    private String toKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            // HMAC is deterministic, so the same name and key always map to the same entry.
            // NO_WRAP keeps the name free of line breaks.
            return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per value, so writing the same value twice stores different text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is IV then ciphertext plus a 16-byte tag. For example, a 5-byte value
            // stores 12 + 5 + 16 = 33 bytes before Base64.
            byte[] stored = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes, and the remaining bytes go to doFinal as
            // ciphertext and tag.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

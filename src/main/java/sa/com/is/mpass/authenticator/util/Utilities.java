/*
 * Encrypts and decrypts a backup password with AES-256-GCM, using a key kept Base64-encoded in
 * SecurePreferences under "symmKey". Encryption creates that key on first use; decryption only
 * reads it and returns null if it is absent. Decryption therefore yields data only after an
 * earlier encrypt on the same preferences. The ciphertext is a 12-byte random IV followed by the
 * GCM output, and decryptBkPwd splits its input at that same offset.
 */
package sa.com.is.mpass.authenticator.util;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import sa.com.is.mpass.authenticator.activities.SecurePreferences;

public class Utilities {
    /**
     * 12 bytes is the usual GCM nonce size. This one constant sets both the IV length written and
     * the offset read back, so the two methods stay in step.
     */
    private static final int GCM_IV_LENGTH = 12;


    public static byte[] encryptBkPwd(byte[] bkPwdByte, SecurePreferences prefs, String androidUniqueId) throws Exception {
        try {

            String skeyb64 = prefs.getString("symmKey");

            if (skeyb64 == null) {
                // generate an AES key
                KeyGenerator keyGen;

                keyGen = KeyGenerator.getInstance("AES");

                keyGen.init(256);

                SecretKey symmetricKey = keyGen.generateKey();

                skeyb64 = Base64.getEncoder().encodeToString(symmetricKey.getEncoded());

                prefs.put("symmKey", skeyb64);

                // Reads the key back after storing it, so the bytes used here match what
                // decryption will later read.
                skeyb64 = prefs.getString("symmKey");
            }

            byte[] skeyByte = Base64.getDecoder().decode(skeyb64);

            // Wraps the decoded bytes so Cipher treats them as an AES key; their 32-byte length
            // selects AES-256.
            SecretKey symmetricKey = new SecretKey() {
                @Override
                public String getAlgorithm() {
                    return "AES";
                }

                @Override
                public String getFormat() {
                    return null;
                }

                @Override
                public byte[] getEncoded() {
                    return skeyByte;

                }

            };


            // Each call draws a fresh IV, because reusing a nonce under the same GCM key exposes
            // plaintext relationships.
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[GCM_IV_LENGTH];
            random.nextBytes(iv);


            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag makes doFinal append 16 bytes, so the output length is 12 + plaintext
            // length + 16. For example, a 10-byte password gives 38 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, symmetricKey, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(bkPwdByte);

            // output is the IV followed by the ciphertext
            ByteBuffer bb = ByteBuffer.allocate(iv.length + encrypted.length);
            bb.put(iv);
            bb.put(encrypted);

            return bb.array();

        } catch (Exception e) {
            throw e;
        }

    }


    public static byte[] decryptBkPwd(byte[] encryptedBkPwdByte, SecurePreferences prefs, String androidUniqueId) throws Exception {


        // Null input yields null rather than an exception, matching the missing-key case below.
        if (encryptedBkPwdByte == null)
            return null;

        try {

            String skeyb64 = prefs.getString("symmKey");

            if (skeyb64 == null){
                return null;
            }

            byte[] skeyByte = Base64.getDecoder().decode(skeyb64);

            SecretKey symmetricKey = new SecretKey() {
                @Override
                public String getAlgorithm() {
                    return "AES";
                }

                @Override
                public String getFormat() {
                    return null;
                }

                @Override
                public byte[] getEncoded() {
                    return skeyByte;
                }
            };


            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Takes the IV from the first 12 bytes and decrypts the rest, which is the ciphertext
            // plus tag. A wrong key or altered bytes makes doFinal throw AEADBadTagException.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, encryptedBkPwdByte, 0, GCM_IV_LENGTH);

            cipher.init(Cipher.DECRYPT_MODE, symmetricKey, gcmParameterSpec);
            return cipher.doFinal(encryptedBkPwdByte, GCM_IV_LENGTH, encryptedBkPwdByte.length - GCM_IV_LENGTH);

        } catch (Exception e) {
            throw e;
        }
    }


}

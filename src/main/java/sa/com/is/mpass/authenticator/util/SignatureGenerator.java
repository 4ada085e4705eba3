/*
 * Signs text with an EC private key given as PKCS#8 bytes and produces SHA-256 ECDSA signatures.
 * The key is parsed once in the constructor and reused by every signMessage call. A private helper
 * also merges one entry into a properties file on disk.
 */
package sa.com.is.mpass.authenticator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;

public class SignatureGenerator {

    static Properties prop = new Properties();

    private PrivateKey privateKey;

    public SignatureGenerator(byte[] privateKeyBytes) throws GeneralSecurityException {
        initPrivateKey(privateKeyBytes);
    }

    /**
     * Leaves privateKey unset, so signMessage cannot succeed on an instance built this way.
     */
    public SignatureGenerator() throws IOException, GeneralSecurityException {
    }

    private void initPrivateKey(byte[] privateKeyByteArr) throws GeneralSecurityException {
        // The bytes must be a PKCS#8 DER encoding of an EC key; other encodings make
        // generatePrivate throw InvalidKeySpecException.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyByteArr);
        KeyFactory factory = KeyFactory.getInstance("EC", "AndroidOpenSSL");
        this.privateKey = factory.generatePrivate(keySpec);
    }

    public byte[] signMessage(String message) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        Signature dsa = Signature.getInstance("SHA256withECDSA");
        dsa.initSign(privateKey);
        // getBytes uses the platform default charset (UTF-8 on Android), so the verifier must
        // encode the message the same way. sign returns a DER-encoded signature whose length
        // varies by a few bytes.
        dsa.update(message.getBytes());
        return dsa.sign();
    }


    /**
     * Store a given String on a property
     */
    private static void storeRecord(String hashKey, String storeString, String keystoreFile) throws IOException {

        File keystore = new File(keystoreFile);

        Properties props = new Properties();

        // The file must already exist because it is read before it is rewritten. Loading first
        // keeps the existing entries, so only hashKey is added or replaced. Opening the output
        // stream truncates the file, which is why the contents are loaded before that.
        InputStream is = new FileInputStream(keystore);
        props.load(is);

        OutputStream out = new FileOutputStream(keystore);
        props.put(hashKey, storeString);
        is.close();
        props.store(out, "");
        out.close();

    }


}

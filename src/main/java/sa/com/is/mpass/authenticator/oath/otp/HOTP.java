/*
 * Computes one HOTP code from a raw key, a counter, a digit count and a hash name, set through
 * Builder. value runs HMAC over the counter as 8 big-endian bytes and applies dynamic truncation.
 * It reduces the result modulo 10^digits and left-pads it with zeros. TOTP builds one of these per
 * time step.
 */
package sa.com.is.mpass.authenticator.oath.otp;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** An HMAC-based one-time password (RFC 4226) for one key and counter value. */
public final class HOTP {

    private final byte[] key;
    private final int digits;
    private final long movingFactor;
    private final String hashAlgorithm;

    private HOTP(Builder builder) {
        this.key = builder.key;
        this.digits = builder.digits;
        this.movingFactor = builder.movingFactor;
        this.hashAlgorithm = builder.hashAlgorithm;
    }

    public static Builder key(byte[] key) {
        return new Builder(key);
    }

    /** The code as text, zero-padded to the number of digits. */
    public String value() {
        byte[] hash;
        try {
            // The hash name is appended to "Hmac", so "SHA256" becomes HmacSHA256. An unknown name
            // throws IllegalStateException.
            Mac mac = Mac.getInstance("Hmac" + hashAlgorithm);
            mac.init(new SecretKeySpec(key, "RAW"));
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(movingFactor).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // dynamic truncation: four bytes from the offset that the last nibble names
        int offset = hash[hash.length - 1] & 0x0f;
        // The top bit is masked off, so binary is non-negative. The offset is at most 15, so
        // offset + 3 fits even a 20-byte SHA1 hash.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // Computed as a long, so 10 digits (10^10) does not overflow.
        long modulus = 1;
        for (int i = 0; i < digits; i++) {
            modulus *= 10;
        }
        // For example, with 6 digits and binary 1234, 1234 % 1000000 = 1234, which is padded to
        // "001234".
        StringBuilder code = new StringBuilder(Long.toString(binary % modulus));
        while (code.length() < digits) {
            code.insert(0, '0');
        }
        return code.toString();
    }

    public static final class Builder {
        private final byte[] key;
        private int digits = 6;
        private long movingFactor;
        /**
         * The defaults are 6 digits, SHA1 and a counter of 0.
         */
        private String hashAlgorithm = "SHA1";

        private Builder(byte[] key) {
            this.key = key;
        }

        public Builder digits(int digits) {
            this.digits = digits;
            return this;
        }

        public Builder movingFactor(long movingFactor) {
            this.movingFactor = movingFactor;
            return this;
        }

        /** "SHA1", "SHA256" or "SHA512". */
        public Builder hashalgorithm(String hashAlgorithm) {
            this.hashAlgorithm = hashAlgorithm;
            return this;
        }

        public HOTP build() {
            return new HOTP(this);
        }
    }
}

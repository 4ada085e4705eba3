/*
 * Makes the TOTP code for the current moment. value divides the current time in milliseconds by
 * the step length to get a counter. It hands that counter, the key, the digit count and the hash
 * name to HOTP. Builder starts at 30000 ms, 6 digits and HMAC-SHA-1.
 */
package sa.com.is.mpass.authenticator.oath.otp;

/** A time-based one-time password (RFC 6238): the HOTP of the current time step. */
public final class TOTP {

    private final byte[] key;
    private final long timeStep;
    private final int digits;
    private final HmacShaAlgorithm hmacSha;

    private TOTP(Builder builder) {
        this.key = builder.key;
        this.timeStep = builder.timeStep;
        this.digits = builder.digits;
        this.hmacSha = builder.hmacSha;
    }

    public static Builder key(byte[] key) {
        return new Builder(key);
    }

    /** The code of the step that the current time falls in. */
    public String value() {
        // For example, with a 30000 ms step, time 65000 ms gives counter 65000 / 30000 = 2. The
        // code changes at each multiple of 30000 ms.
        return HOTP.key(key)
                .digits(digits)
                .movingFactor(System.currentTimeMillis() / timeStep)
                .hashalgorithm(hmacSha.getHashName())
                .build()
                .value();
    }

    public static final class Builder {
        private final byte[] key;
        /**
         * Milliseconds, not seconds. A step of 0 makes value throw ArithmeticException.
         */
        private long timeStep = 30000L;
        private int digits = 6;
        private HmacShaAlgorithm hmacSha = HmacShaAlgorithm.HMAC_SHA_1;

        private Builder(byte[] key) {
            this.key = key;
        }

        /** The step length in milliseconds. */
        public Builder timeStep(long timeStep) {
            this.timeStep = timeStep;
            return this;
        }

        public Builder digits(int digits) {
            this.digits = digits;
            return this;
        }

        public Builder hmacSha(HmacShaAlgorithm hmacSha) {
            this.hmacSha = hmacSha;
            return this;
        }

        public TOTP build() {
            return new TOTP(this);
        }
    }
}

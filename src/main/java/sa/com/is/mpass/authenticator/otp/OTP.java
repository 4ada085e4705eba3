package sa.com.is.mpass.authenticator.otp;

import java.nio.charset.StandardCharsets;

import sa.com.is.mpass.authenticator.oath.otp.HOTP;

/** Codes of the mPass accounts, whose seed text itself is the HMAC-SHA1 key. */
public final class OTP {

    private OTP() {
    }

    /**
     * The HOTP code of the seed at the decimal counter. For "totp" the caller passes the current
     * time step as the counter, so the code is computed the same way for both types.
     */
    public static String generate(String seed, String counter, int digits, String type) {
        // The key is the seed's UTF-8 bytes, not a decoded base32 value. counter must be decimal,
        // or parseLong throws NumberFormatException.
        return HOTP.key(seed.getBytes(StandardCharsets.UTF_8))
                .digits(digits)
                .movingFactor(Long.parseLong(counter))
                .hashalgorithm("SHA1")
                .build()
                .value();
    }
}

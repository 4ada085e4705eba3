package sa.com.is.mpass.authenticator.oath.otp;

/** The HMAC hashes that TOTP codes may use, each under the hash name that HOTP takes. */
public enum HmacShaAlgorithm {
    /**
     * HOTP puts "Hmac" before this name, giving for example HmacSHA256.
     */
    HMAC_SHA_1("SHA1"),
    HMAC_SHA_256("SHA256"),
    HMAC_SHA_512("SHA512");

    private final String hashName;

    HmacShaAlgorithm(String hashName) {
        this.hashName = hashName;
    }

    public String getHashName() {
        return hashName;
    }
}

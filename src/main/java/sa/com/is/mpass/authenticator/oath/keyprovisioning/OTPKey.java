package sa.com.is.mpass.authenticator.oath.keyprovisioning;

/** A provisioned OTP secret: its base32 text and the kind of codes it makes. */
public class OTPKey {

    /** Stored by ordinal in Account.algorithm, so the order stays. */
    public enum OTPType {
        /**
         * Ordinal 0 is HOTP and 1 is TOTP, as stored in Account.algorithm.
         */
        HOTP,
        TOTP
    }

    /**
     * Base32 text as the URI gave it; it is not decoded here.
     */
    private final String key;
    private final OTPType type;

    public OTPKey(String key, OTPType type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public OTPType getType() {
        return type;
    }
}

/*
 * Parses an otpauth key URI into its label, an OTPKey and a map of query parameters. fromUriString
 * checks the scheme and reads the type up to the first slash. It takes the label up to the
 * question mark and splits the query on "&". The getters turn the map into typed values, with
 * defaults for absent or empty parameters.
 */
package sa.com.is.mpass.authenticator.oath.keyprovisioning;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a key URI of the form otpauth://TYPE/LABEL?secret=BASE32&issuer=..&algorithm=..&digits=..
 * &period=..&counter=.. as authenticator QR codes carry it.
 */
public class OTPAuthURIBuilder {

    private static final String SCHEME = "otpauth://";

    private final String label;
    private final OTPKey key;
    private final Map<String, String> parameters;

    private OTPAuthURIBuilder(String label, OTPKey key, Map<String, String> parameters) {
        this.label = label;
        this.key = key;
        this.parameters = parameters;
    }

    /** Throws IllegalArgumentException for another scheme, an unknown type or a missing secret. */
    public static OTPAuthURIBuilder fromUriString(String uri) throws UnsupportedEncodingException {
        if (!uri.startsWith(SCHEME)) {
            throw new IllegalArgumentException("Not an otpauth URI: " + uri);
        }
        String rest = uri.substring(SCHEME.length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("No label in " + uri);
        }
        // The type is upper-cased before valueOf, so "totp" gives TOTP. An unknown type throws
        // IllegalArgumentException from valueOf.
        OTPKey.OTPType type = OTPKey.OTPType.valueOf(rest.substring(0, slash).toUpperCase(Locale.ROOT));
        int question = rest.indexOf('?', slash);
        // URLDecoder also turns "+" into a space. For example, "totp/My%20Bank?x" gives the label
        // "My Bank".
        String label = URLDecoder.decode(question < 0 ? rest.substring(slash + 1) : rest.substring(slash + 1, question), "UTF-8");
        Map<String, String> parameters = new HashMap<>();
        if (question >= 0) {
            // Parameter names are lower-cased and values are URL-decoded. A repeated name keeps
            // its last value.
            for (String pair : rest.substring(question + 1).split("&")) {
                int equals = pair.indexOf('=');
                // A pair with no "=" or with an empty name is skipped.
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals).toLowerCase(Locale.ROOT),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        String secret = parameters.get("secret");
        // An empty secret is treated as missing.
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("No secret in " + uri);
        }
        return new OTPAuthURIBuilder(label, new OTPKey(secret, type), parameters);
    }

    public String getLabel() {
        return label;
    }

    public OTPKey getKey() {
        return key;
    }

    /** null when the URI names no issuer. */
    public String getIssuer() {
        return parameters.get("issuer");
    }

    public int getDigits() {
        // A non-numeric value throws NumberFormatException. For example, "digits=8" gives 8, and
        // an absent value gives 6.
        return Integer.parseInt(parameter("digits", "6"));
    }

    /** The period in seconds. */
    public long getTimeStep() {
        // The period is in seconds, while the TOTP builder takes milliseconds, so a caller
        // multiplies by 1000.
        return Long.parseLong(parameter("period", "30"));
    }

    public long getCounter() {
        // Only HOTP keys carry a counter; any other URI gets 0.
        return Long.parseLong(parameter("counter", "0"));
    }

    /** "SHA1", "SHA256" or "SHA512". */
    public String getHashAlgorithm() {
        // Upper-cased, so "sha256" matches the names that HOTP accepts.
        return parameter("algorithm", "SHA1").toUpperCase(Locale.ROOT);
    }

    private String parameter(String name, String defaultValue) {
        String value = parameters.get(name);
        // An empty value counts as absent, so "digits=" still gives the default.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}

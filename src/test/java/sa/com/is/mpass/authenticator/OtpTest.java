/*
 * Checks the one-time-password code against fixed test values: HOTP with SHA-1 for counters 0 to
 * 9, and HOTP with SHA-1, SHA-256 and SHA-512 at the RFC 6238 time steps. It also checks TOTP
 * against the HOTP of the current step, the app's OTP.generate, and how otpauth key URIs are read,
 * with their defaults and refusals.
 */
package sa.com.is.mpass.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import sa.com.is.mpass.authenticator.oath.keyprovisioning.OTPAuthURIBuilder;
import sa.com.is.mpass.authenticator.oath.keyprovisioning.OTPKey;
import sa.com.is.mpass.authenticator.oath.otp.HOTP;
import sa.com.is.mpass.authenticator.oath.otp.HmacShaAlgorithm;
import sa.com.is.mpass.authenticator.oath.otp.TOTP;
import sa.com.is.mpass.authenticator.otp.OTP;

public class OtpTest {

    /**
     * ASCII seeds sized to each hash: 20 bytes for SHA-1, 32 for SHA-256, and 20 × 3 + 4 = 64 for
     * SHA-512.
     */
    private static final String SEED20 = "12345678901234567890";
    private static final String SEED32 = "12345678901234567890123456789012";
    private static final String SEED64 = SEED20 + SEED20 + SEED20 + "1234";

    /**
     * HOTP code of the seed's ASCII bytes at the given counter, hash name and digit count.
     */
    private static String hotp(String seed, String hash, int digits, long counter) {
        return HOTP.key(seed.getBytes(StandardCharsets.US_ASCII)).digits(digits).movingFactor(counter)
                .hashalgorithm(hash).build().value();
    }

    @Test
    public void hotpGivesTheRfc4226Codes() {
        // Expected 6-digit codes for counters 0 to 9, where each index equals its counter.
        String[] expected = {"755224", "287082", "359152", "969429", "338314",
            "254676", "287922", "162583", "399871", "520489"};
        for (int counter = 0; counter < expected.length; counter++) {
            assertEquals(expected[counter], hotp(SEED20, "SHA1", 6, counter));
        }
    }

    /** RFC 6238 appendix B: the code of time T is the HOTP of T / 30 s. */
    @Test
    public void timeStepsGiveTheRfc6238CodesForEachHash() {
        // Times are in seconds, and dividing them by the 30 s step gives counters 1, 37037036 and
        // 666666666. Each row holds the 8-digit SHA-1, SHA-256 and SHA-512 codes for one time.
        long[] times = {59L, 1111111109L, 20000000000L};
        String[][] expected = {
            {"94287082", "46119246", "90693936"},
            {"07081804", "68084774", "25091201"},
            {"65353130", "77737706", "47863826"}};
        for (int i = 0; i < times.length; i++) {
            assertEquals(expected[i][0], hotp(SEED20, "SHA1", 8, times[i] / 30));
            assertEquals(expected[i][1], hotp(SEED32, "SHA256", 8, times[i] / 30));
            assertEquals(expected[i][2], hotp(SEED64, "SHA512", 8, times[i] / 30));
        }
    }

    @Test
    public void totpIsTheHotpOfTheCurrentStep() {
        // The expected step below is currentTimeMillis() / 45000, so the test takes timeStep in
        // milliseconds: a 45 s step, here with 7 digits and HMAC-SHA-256.
        TOTP totp = TOTP.key(SEED32.getBytes(StandardCharsets.US_ASCII)).timeStep(45000L).digits(7)
                .hmacSha(HmacShaAlgorithm.HMAC_SHA_256).build();
        // Reads the step before and after taking the code and retries when a step boundary falls
        // between them, so the code is compared with the HOTP of the step it was made in.
        while (true) {
            long step = System.currentTimeMillis() / 45000L;
            String value = totp.value();
            if (step == System.currentTimeMillis() / 45000L) {
                assertEquals(hotp(SEED32, "SHA256", 7, step), value);
                return;
            }
        }
    }

    @Test
    public void mpassCodesAreTheSha1HotpOfTheSeedText() {
        // The counter text is used as the moving factor with SHA-1 even though the type is totp.
        // Counter 1 gives the counter-1 code above, and 37037036, the step of time 1111111109,
        // gives that time's 8-digit SHA-1 code.
        assertEquals("287082", OTP.generate(SEED20, "1", 6, "totp"));
        assertEquals("07081804", OTP.generate(SEED20, "37037036", 8, "totp"));
    }

    @Test
    public void keyUrisGiveTheirValuesOrTheDefaults() throws Exception {
        // With only a secret given, the rest fall back to 6 digits, a 30 s step, SHA1, counter 0
        // and no issuer.
        OTPAuthURIBuilder plain = OTPAuthURIBuilder.fromUriString("otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV");
        assertEquals("alice", plain.getLabel());
        assertEquals("JBFHX9CSUMMI2IFV", plain.getKey().getKey());
        assertEquals(OTPKey.OTPType.TOTP, plain.getKey().getType());
        assertEquals(6, plain.getDigits());
        assertEquals(30L, plain.getTimeStep());
        assertEquals("SHA1", plain.getHashAlgorithm());
        assertEquals(0L, plain.getCounter());
        assertNull(plain.getIssuer());

        // Percent escapes in the label and issuer are decoded, and the algorithm name is
        // upper-cased, so sha256 becomes SHA256.
        OTPAuthURIBuilder full = OTPAuthURIBuilder.fromUriString(
                "otpauth://hotp/ACME%20Co:bob@example.com?secret=JBSWY3DP&issuer=ACME%20Co&algorithm=sha256&digits=8&counter=12");
        assertEquals("ACME Co:bob@example.com", full.getLabel());
        assertEquals(OTPKey.OTPType.HOTP, full.getKey().getType());
        assertEquals("ACME Co", full.getIssuer());
        assertEquals("SHA256", full.getHashAlgorithm());
        assertEquals(8, full.getDigits());
        assertEquals(12L, full.getCounter());

        // A URI without a secret, or with the type motp, is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> OTPAuthURIBuilder.fromUriString("otpauth://totp/alice?issuer=x"));
        assertThrows(IllegalArgumentException.class, () -> OTPAuthURIBuilder.fromUriString("otpauth://motp/alice?secret=AB"));
    }
}

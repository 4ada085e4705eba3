/*
 * Checks that seeds encrypted by EnCryptor decrypt with DeCryptor only under their own key-store
 * alias. It also checks that SecurePreferences keeps names and values out of the
 * shared-preferences file and away from a reader using a different key.
 */
package sa.com.is.mpass.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import sa.com.is.mpass.authenticator.activities.SecurePreferences;
import sa.com.is.mpass.authenticator.sec.DeCryptor;
import sa.com.is.mpass.authenticator.sec.EnCryptor;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void seedsStayReadableUnderTheirAliasAsMoreAreEncrypted() throws Exception {
        EnCryptor first = new EnCryptor();
        // Each iv is read from the EnCryptor that did the encryption, and each ciphertext is
        // decrypted with its own iv.
        byte[] firstSeed = first.encryptText("seeds", "first seed");
        byte[] firstIv = first.getIv();
        EnCryptor second = new EnCryptor();
        byte[] secondSeed = second.encryptText("seeds", "second seed");
        EnCryptor other = new EnCryptor();
        byte[] otherSeed = other.encryptText("other", "other seed");

        DeCryptor deCryptor = new DeCryptor();
        // The first seed still decrypts after a second encryption under the same alias, so
        // encrypting again must leave earlier ciphertexts readable.
        assertEquals("first seed", deCryptor.decryptData("seeds", firstSeed, firstIv));
        assertEquals("second seed", deCryptor.decryptData("seeds", secondSeed, second.getIv()));
        assertEquals("other seed", deCryptor.decryptData("other", otherSeed, other.getIv()));
        // A ciphertext made under seeds fails under the other alias.
        assertThrows(Exception.class, () -> deCryptor.decryptData("other", firstSeed, firstIv));
    }

    @Test
    public void securePreferencesHideNamesAndValuesFromOtherKeys() {
        // With true, names are hidden too: the file holds neither the key pin nor the value 1234,
        // and a reader with another key gets null.
        SecurePreferences preferences = new SecurePreferences(app, "test-preferences", "first key", true);
        preferences.put("pin", "1234");
        assertEquals("1234", preferences.getString("pin"));
        assertNull(new SecurePreferences(app, "test-preferences", "second key", true).getString("pin"));

        Map<String, ?> stored = app.getSharedPreferences("test-preferences", Context.MODE_PRIVATE).getAll();
        assertFalse(stored.containsKey("pin"));
        assertFalse(stored.containsValue("1234"));

        // With false, reading with the wrong key throws IllegalStateException instead of returning
        // null.
        SecurePreferences plainNames = new SecurePreferences(app, "named-preferences", "first key", false);
        plainNames.put("pin", "1234");
        assertThrows(IllegalStateException.class,
                () -> new SecurePreferences(app, "named-preferences", "second key", false).getString("pin"));
        // clear removes what was stored, so pin then reads as null.
        plainNames.clear();
        assertNull(plainNames.getString("pin"));
    }
}

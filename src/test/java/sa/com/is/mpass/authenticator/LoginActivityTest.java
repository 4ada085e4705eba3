/*
 * Drives LoginActivity under Robolectric through PIN and biometric login, then checks the next
 * activity it starts, its latest toast, the biometric button's visibility and the stored settings.
 * Every test starts from the settings put by setPin. Each one builds a fresh activity with
 * login(), which runs it through create, start, postCreate, resume and visible. Where a test sets
 * the shadowed BiometricManager's answer, it does so before building the activity. The last test
 * shows that a rebuilt activity follows a changed answer.
 */
package sa.com.is.mpass.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;

import sa.caltatix.al.oula.auth.R;
import sa.com.is.mpass.authenticator.activities.ListActivity;
import sa.com.is.mpass.authenticator.activities.LoginActivity;
import sa.com.is.mpass.authenticator.activities.PINActivity;
import sa.com.is.mpass.authenticator.activities.SecurePreferences;
import sa.com.is.mpass.authenticator.model.Account;
import sa.com.is.mpass.authenticator.sec.EnCryptor;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Key-store alias that the wrong-PIN test encrypts a seed under, so it can check afterwards
     * that the wipe removed that key.
     */
    private static final String SEED_ALIAS = "asnsk289374jadmfjui93kd80933k";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setPin() {
        // A stored PIN of 1234 with activation on and invalidPIN at 0, so the wrong-PIN loop can
        // expect the counter to read 1 through 7.
        Host.settings().put("pin", "1234");
        Host.settings().put("activation", "1");
        Host.settings().put("invalidPIN", "0");
    }

    /**
     * Sets what the shadowed BiometricManager answers to canAuthenticate for the whole
     * application.
     */
    private void deviceCanAuthenticate(boolean can) {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(can);
    }

    /**
     * Types the PIN into the pin field and clicks the login button, then returns the same activity
     * so calls can chain.
     */
    private static LoginActivity enter(LoginActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.pin)).setText(pin);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void theRightPinOpensTheList() {
        deviceCanAuthenticate(false);
        LoginActivity activity = login();
        // With the device unable to authenticate, the biometric button stays invisible and only
        // the PIN path is left.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bioLoginButton).getVisibility());
        enter(activity, "1234");
        assertEquals(ListActivity.class.getName(), Host.nextStarted(activity));
    }

    @Test
    public void wrongPinsAreCountedAndTheEighthWipesEverything() throws Exception {
        deviceCanAuthenticate(false);
        Account account = new Account();
        account.setAccountName("alice");
        Host.accounts().insert(account);
        // An iv stored here under alice_iv must be unreadable after the wipe.
        SecurePreferences ivPreferences = new SecurePreferences(app, "iv-preferences", "SECURE_PREFS_SECRET_PLACEHOLDER", true);
        ivPreferences.put("alice_iv", "iv");
        // Creates a key under SEED_ALIAS in the AndroidKeyStore provider, and the test checks at
        // the end that it is gone.
        new EnCryptor().encryptText(SEED_ALIAS, "seed");
        LoginActivity activity = login();

        // Seven wrong PINs each show the incorrectPIN toast and store the attempt count as text, 1
        // after the first and 7 after the seventh, while the account is still kept.
        for (int i = 1; i < 8; i++) {
            enter(activity, "0000");
            assertEquals(app.getString(R.string.incorrectPIN), ShadowToast.getTextOfLatestToast());
            assertEquals(String.valueOf(i), Host.settings().getString("invalidPIN"));
        }
        assertEquals(1, Host.accounts().findByAccountName("alice").size());
        // The eighth wrong PIN wipes: the attempts-exceeded toast shows, PINActivity starts, and
        // the account, the stored PIN, the iv and the seed key are all gone.
        enter(activity, "0000");

        assertEquals(app.getString(R.string.pinAttempstsExceed), ShadowToast.getTextOfLatestToast());
        assertEquals(PINActivity.class.getName(), Host.nextStarted(activity));
        assertTrue(Host.accounts().findByAccountName("alice").isEmpty());
        assertNull(Host.settings().getString("pin"));
        assertNull(ivPreferences.getString("alice_iv"));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use, and null loads the provider's store without
        // reading any file.
        keyStore.load(null);
        assertFalse(keyStore.containsAlias(SEED_ALIAS));
    }

    @Test
    public void enabledBiometricsPromptAndSuccessOpensTheList() {
        Host.settings().put("enablebio", "true");
        LoginActivity activity = login();
        // Runs the tasks posted to the main looper during setup, so the button state and the
        // biometric prompt are in place before they are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bioLoginButton).getVisibility());

        // Ends the shown biometric prompt with success, and the idle after it delivers the
        // callback that opens the list.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals(ListActivity.class.getName(), Host.nextStarted(activity));
    }

    @Test
    public void theFirstLoginOffersBiometricsAndTheDeviceDecidesTheButton() {
        // With no enablebio setting, the screen offers biometrics in a dialog while the button
        // stays hidden.
        LoginActivity activity = login();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bioLoginButton).getVisibility());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Accepting the offer stores enablebio and notifiedBioForUser as the text true.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("true", Host.settings().getString("enablebio"));
        assertEquals("true", Host.settings().getString("notifiedBioForUser"));

        // Even with enablebio now true, a device that cannot authenticate gets a hidden button on
        // the next login.
        deviceCanAuthenticate(false);
        assertEquals(View.INVISIBLE, login().findViewById(R.id.bioLoginButton).getVisibility());
    }
}

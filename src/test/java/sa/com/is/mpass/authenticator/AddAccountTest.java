/*
 * Drives the three ways of adding an account under Robolectric: typing a name and key on the
 * manual screen, handing scanned text to the scanner screen through Host.scan, and fetching tokens
 * from the TokenServer stub. Each path is checked by reading the stored Account back through
 * Host.accounts and decrypting its seed. Outcomes are read from the latest toast. Because saving
 * runs on worker threads that post back to the main looper, helpers note the toast count before
 * acting and then wait in Host.await until a newer toast appears. The tests also check that
 * duplicates, malformed data and refused sources add nothing.
 */
package sa.com.is.mpass.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import sa.caltatix.al.oula.auth.R;
import sa.com.is.mpass.authenticator.activities.ListActivity;
import sa.com.is.mpass.authenticator.activities.ManualActivationActivity;
import sa.com.is.mpass.authenticator.activities.QrCodeScannerActivity;
import sa.com.is.mpass.authenticator.activities.SecurePreferences;
import sa.com.is.mpass.authenticator.model.Account;
import sa.com.is.mpass.authenticator.oath.keyprovisioning.OTPKey;
import sa.com.is.mpass.authenticator.sec.DeCryptor;
import sa.com.is.mpass.authenticator.util.Constants;
import sa.com.is.mpass.authenticator.util.Utilities;
import stubs.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    private static final String KEY = "JBFHX9CSUMMI2IFVJBSWY3DP";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The IVs are kept in this preferences file, one per account under its serial number plus
     * "_iv", which seedOf reads.
     */
    private final SecurePreferences ivPreferences =
            new SecurePreferences(app, "iv-preferences", "SECURE_PREFS_SECRET_PLACEHOLDER", true);

    private Account stored(String name) {
        return Host.accounts().findByAccountName(name).get(0);
    }

    /** The seed as the list decrypts it. */
    private String seedOf(Account account) throws Exception {
        // Both the stored seed and its IV are Base64 text, so they are decoded before DeCryptor
        // gets them.
        return new DeCryptor().decryptData("asnsk289374jadmfjui93kd80933k", Base64.decode(account.getSeed(), Base64.DEFAULT),
                Base64.decode(ivPreferences.getString(account.getSerialNumber() + "_iv"), Base64.DEFAULT));
    }

    private static String save(ManualActivationActivity screen, String name, String key) throws InterruptedException {
        // The count is taken first so the wait below ends on a new toast; two saves in a row can
        // show the same text, so the text alone could not tell them apart.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) screen.findViewById(R.id.userNameManualAct)).setText(name);
        ((EditText) screen.findViewById(R.id.keyValueManual)).setText(key);
        screen.findViewById(R.id.saveButtonManual).performClick();
        // Host.await idles the main looper up to 1000 times with 10 ms sleeps, which gives the
        // worker about ten seconds before the test fails.
        Host.await(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aManualEntryIsCheckedStoredEncryptedAndNotAddedTwice() throws Exception {
        ManualActivationActivity screen = Robolectric.buildActivity(ManualActivationActivity.class).setup().get();
        // A name of a single space is rejected as missing, not as containing a symbol.
        assertEquals(app.getString(R.string.validationUser), save(screen, " ", KEY));
        assertEquals(app.getString(R.string.validationUserSpecialSymbols), save(screen, "alice smith", KEY));
        assertEquals(app.getString(R.string.validationKey), save(screen, "alice", ""));
        assertEquals(app.getString(R.string.validationKeySpecialSymbols), save(screen, "alice", "JBSW-Y3DP"));
        // A 15-character key fails the key check, while the 24-character KEY passes it.
        assertEquals(app.getString(R.string.validationKey), save(screen, "alice", "JBSWY3DPEHPK3PX"));

        assertEquals("User defined successfully", save(screen, "alice", KEY));
        Account alice = stored("alice");
        // The stored seed must differ from the typed key; only decryption gives the key back.
        assertNotEquals(KEY, alice.getSeed());
        assertEquals(KEY, seedOf(alice));
        // With both spinners left at their defaults, the account becomes MPASS with TOTP.
        assertEquals(Constants.USER_ACCOUNT_TYPE.MPASS.ordinal(), alice.getAccountType());
        assertEquals(OTPKey.OTPType.TOTP.ordinal(), alice.getAlgorithm());
        // After a successful save the screen starts ListActivity. The test waits for this because
        // the start is posted from the worker.
        Host.await(() -> ListActivity.class.getName().equals(Host.nextStarted(screen)));

        assertEquals("User Already defined", save(screen, "alice", KEY));
        // The refused second save must not leave a second row for the same name.
        assertEquals(1, Host.accounts().findByAccountName("alice").size());

        ((Spinner) screen.findViewById(R.id.otpAlgorithm)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.accountType)).setSelection(1);
        // Idling lets the spinners' selection callbacks run before the save reads the choices.
        ShadowLooper.idleMainLooper();
        assertEquals("User defined successfully", save(screen, "bob", KEY));
        // Index 1 of the algorithm spinner maps to HOTP, and index 1 of the type spinner maps to
        // OTHERS.
        assertEquals(OTPKey.OTPType.HOTP.ordinal(), stored("bob").getAlgorithm());
        assertEquals(Constants.USER_ACCOUNT_TYPE.OTHERS.ordinal(), stored("bob").getAccountType());
    }

    @Test
    public void theScannerHoldsTheCameraOnlyWhileShown() throws Exception {
        // Granting the permission and registering camera 0 lets the scanner open a shadow camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<QrCodeScannerActivity> controller = Robolectric.buildActivity(QrCodeScannerActivity.class).setup();
        // The scanner view is taken as the first child of the content frame.
        BarcodeScannerView scanner = (BarcodeScannerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The camera sits in a private field of the library's view, so reflection is the only way
        // to reach it.
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        // The camera is opened asynchronously, so the test waits until the wrapper appears.
        Host.await(() -> readField(wrapper, scanner) != null);
        Camera camera = ((CameraWrapper) readField(wrapper, scanner)).mCamera;

        controller.pause();
        // Pausing the screen must release the camera it held.
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        // After resuming, the test waits for a wrapper to be present again.
        Host.await(() -> readField(wrapper, scanner) != null);
    }

    /**
     * The checked IllegalAccessException is rethrown as AssertionError so this can be called
     * inside the BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    private static Object readField(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void offlineAndOtpauthCodesAddATokenOnce() throws Exception {
        // An offline code is comma-separated: digits, seconds, Base64 seed, name, serial. Here
        // that means 8 digits and 60 seconds.
        String offline = "8,60," + Base64.encodeToString("offline seed".getBytes(), Base64.NO_WRAP) + ",carol,SN-100";
        assertEquals("QR Code Sucessfully Scanned", Host.scan(offline));
        Account carol = stored("carol");
        assertEquals("offline seed", seedOf(carol));
        assertEquals(8, carol.getNumDigits());
        assertEquals(60, carol.getSeconds());
        assertEquals(Constants.USER_ACCOUNT_TYPE.MPASS.ordinal(), carol.getAccountType());
        // Scanning the same code again is refused, and the message names the token rather than the
        // user.
        assertEquals("Token Already defined", Host.scan(offline));
        // A code with only three fields is rejected as invalid.
        assertEquals("Invalid Data", Host.scan("8,60,c2VlZA=="));

        Host.scan("otpauth://totp/Example:dan?secret=JBFHX9CSUMMI2IFV&issuer=Example&algorithm=SHA512&period=45");
        // The whole label, issuer prefix included, becomes the account name.
        Account dan = stored("Example:dan");
        assertEquals("JBFHX9CSUMMI2IFV", seedOf(dan));
        assertEquals("SHA512", dan.getHashAlgorithm());
        assertEquals(45, dan.getSeconds());
        assertEquals("Example", dan.getTokenIssuer());
        assertEquals(OTPKey.OTPType.TOTP.ordinal(), dan.getAlgorithm());
        assertEquals(Constants.USER_ACCOUNT_TYPE.OTHERS.ordinal(), dan.getAccountType());

        // The counter parameter seeds the HOTP counter, and a missing issuer is stored as an empty
        // string.
        Host.scan("otpauth://hotp/erin?secret=JBFHX9CSUMMI2IFV&counter=3");
        assertEquals(OTPKey.OTPType.HOTP.ordinal(), stored("erin").getAlgorithm());
        assertEquals(3, stored("erin").getCounter());
        assertEquals("", stored("erin").getTokenIssuer());
    }

    @Test
    public void aTokenUrlAddsTheServedTokenOverHttpsOnly() throws Exception {
        TokenServer.start();
        // The stub serves a token for this HTTPS URL, and the seed it yields is 40 lowercase hex
        // characters.
        assertEquals("QR Code Sucessfully Scanned", Host.scan("https://push.authenticator.example/api/v1/tokens/frank"));
        Account frank = stored("frank");
        assertTrue(seedOf(frank).matches("[0-9a-f]{40}"));
        assertEquals(Constants.USER_ACCOUNT_TYPE.MPASS.ordinal(), frank.getAccountType());

        // The same path over plain HTTP is refused before any request, while an unknown host fails
        // with a generic error.
        assertEquals("Invalid Data", Host.scan("http://push.authenticator.example/api/v1/tokens/gina"));
        assertEquals("Error occurred", Host.scan("https://unknown.example/api/v1/tokens/gina"));
        assertTrue(Host.accounts().findByAccountName("gina").isEmpty());
    }

    /**
     * Builds a registration QR payload as JSON. The seed is always "push seed" and the time step
     * is always 30; the other fields come from the arguments.
     */
    static String registration(String serial, String userName, int digits, String activationCode) {
        return "{\"serialNumber\":\"" + serial + "\",\"version\":\"2\",\"userName\":\"" + userName
                + "\",\"seed\":\"" + Base64.encodeToString("push seed".getBytes(), Base64.NO_WRAP)
                + "\",\"otpDigits\":" + digits + ",\"timeStep\":30,\"activationCode\":\"" + activationCode + "\"}";
    }

    @Test
    public void aRegistrationCodeRegistersTheDeviceAndKeepsItsKeyEncrypted() throws Exception {
        TokenServer.start();
        assertEquals(app.getString(R.string.qrScannedSuccess), Host.scan(registration("SN-200", "henry", 6, "ACT-200")));
        Account henry = stored("henry");
        assertEquals("push seed", seedOf(henry));
        // The private key is stored as Base64 of an encrypted blob. It is decrypted with the same
        // IV preferences and serial, and must parse as a PKCS#8 EC key.
        byte[] privateKey = Utilities.decryptBkPwd(java.util.Base64.getDecoder().decode(henry.getPrivateKey()),
                ivPreferences, henry.getSerialNumber());
        assertTrue(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKey)) instanceof ECPrivateKey);

        // Reusing activation code ACT-200 with a new serial is refused as already used.
        assertEquals(app.getString(R.string.qrCodeAlreadyUsed), Host.scan(registration("SN-201", "ivan", 6, "ACT-200")));
        // Zero OTP digits makes the payload invalid, so ivan is never stored by either attempt.
        assertEquals(app.getString(R.string.invalidData), Host.scan(registration("SN-202", "ivan", 0, "ACT-202")));
        assertTrue(Host.accounts().findByAccountName("ivan").isEmpty());
    }
}

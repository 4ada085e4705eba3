package sa.com.is.mpass.authenticator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import sa.com.is.mpass.authenticator.activities.QrCodeScannerActivity;
import sa.com.is.mpass.authenticator.activities.SecurePreferences;
import sa.com.is.mpass.authenticator.dao.AccountsRepository;

/** What the tests share: the app's settings file, its accounts, and waiting for its workers. */
final class Host {

    private Host() {
    }

    static SecurePreferences settings() {
        return new SecurePreferences(RuntimeEnvironment.getApplication(), "my-preferences",
                "YOUR_PREFERENCES_SECRET_KEY", true);
    }

    static AccountsRepository accounts() {
        return new AccountsRepository(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep, about 10 s before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Idles before each check, so work already posted by the workers is applied first.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The class name of the next activity that the given one started, or null. */
    static String nextStarted(Activity activity) {
        // Each call takes the next recorded start off the queue, so a second call returns the
        // start after it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Hands the text to the scanner screen as the scanner library does; returns the toast it ends with. */
    static String scan(String contents) throws InterruptedException {
        // Only a toast shown after this count ends the wait.
        int toasts = ShadowToast.shownToastCount();
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class).setup().get();
        // Passes a result built the way the scanner library delivers one, with no raw bytes or
        // points.
        scanner.handleResult(new Result(contents, null, null, BarcodeFormat.QR_CODE));
        await(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }
}

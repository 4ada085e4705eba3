/*
 * Exercises the account list screen under Robolectric. Accounts are added first through Host.scan.
 * Then open builds ListActivity and waits until the RecyclerView holds the expected number of row
 * views. Rows are found by their shown user name, and their codes are compared with codes computed
 * here by the app's OTP, TOTP and HOTP classes, so timed checks first wait to stay inside one time
 * step. The other tests cover the lock after ten minutes away, edit-mode reordering and deletion,
 * the details screen, and each toolbar menu item.
 */
package sa.com.is.mpass.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.BaseEncoding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import sa.caltatix.al.oula.auth.R;
import sa.com.is.mpass.authenticator.activities.AboutActivity;
import sa.com.is.mpass.authenticator.activities.ChangePINActivity;
import sa.com.is.mpass.authenticator.activities.LanguageActivity;
import sa.com.is.mpass.authenticator.activities.ListActivity;
import sa.com.is.mpass.authenticator.activities.MainActivity;
import sa.com.is.mpass.authenticator.activities.PrivacyPolicy;
import sa.com.is.mpass.authenticator.activities.SwipeAndDragHelper;
import sa.com.is.mpass.authenticator.activities.UserDetailsActivity;
import sa.com.is.mpass.authenticator.model.Account;
import sa.com.is.mpass.authenticator.oath.otp.HOTP;
import sa.com.is.mpass.authenticator.oath.otp.HmacShaAlgorithm;
import sa.com.is.mpass.authenticator.oath.otp.TOTP;
import sa.com.is.mpass.authenticator.otp.OTP;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    private static final String SECRET = "JBFHX9CSUMMI2IFV";
    /**
     * Kept in fields because open sets them and the helpers and tests use them afterwards.
     */
    private ActivityController<ListActivity> controller;
    private ListActivity list;
    private RecyclerView rows;

    private static String offline(String name, String serial, String seed) {
        // Builds an offline QR code with 6 digits and a 30 s step; the seed text is
        // Base64-encoded.
        return "6,30," + Base64.encodeToString(seed.getBytes(), Base64.NO_WRAP) + "," + name + "," + serial;
    }

    private void open(int accounts) throws InterruptedException {
        controller = Robolectric.buildActivity(ListActivity.class).setup();
        list = controller.get();
        rows = list.findViewById(R.id.recyclerViewID);
        // Rows arrive after the accounts load off the main thread, so the count is awaited rather
        // than read once.
        Host.await(() -> rows.getChildCount() == accounts);
    }

    private View row(String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row is matched by the text of its user name view.
            if (name.equals(((TextView) row.findViewById(R.id.userName)).getText().toString())) {
                return row;
            }
        }
        // A missing row fails the test here instead of returning null.
        throw new AssertionError("no row " + name);
    }

    private static String code(View row) {
        return ((TextView) row.findViewById(R.id.otp)).getText().toString();
    }

    private void select(int itemId) {
        // Idling before and after lets the menu be in place and the item's posted work finish
        // before the test checks the result.
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        list.onOptionsItemSelected(menu.findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rowsShowTheCodeOfTheirTypeAndHotpAdvances() throws Exception {
        Host.scan(offline("mpassUser", "SN-1", "mpass seed text"));
        Host.scan("otpauth://totp/totpUser?secret=" + SECRET + "&algorithm=SHA256&period=60&digits=8&issuer=Example");
        Host.scan("otpauth://hotp/hotpUser?secret=" + SECRET + "&counter=5");
        // At 28,500 ms into a 30 s step, for example, the loop sleeps until the next step starts,
        // so the rows and the values below come from the same step.
        while (System.currentTimeMillis() % 30000L > 28000L) {
            Thread.sleep(100); // the codes shown and the ones computed below fall in one time step
        }
        open(3);
        byte[] key = BaseEncoding.base32().decode(SECRET);

        // The MPASS code is computed from the plain seed text, with the step number (milliseconds
        // divided by 30000) passed as a decimal string.
        assertEquals(OTP.generate("mpass seed text", String.valueOf(System.currentTimeMillis() / 30000L), 6, "totp"),
                code(row("mpassUser")));
        // The builder settings mirror the URI: 60000 ms for period=60, 8 digits and HMAC-SHA-256.
        String totp = TOTP.key(key).timeStep(60000L).digits(8).hmacSha(HmacShaAlgorithm.HMAC_SHA_256).build().value();
        assertEquals(totp, code(row("totpUser")));
        row("totpUser").findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts exactly the shown code on the clipboard.
        assertEquals(totp, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View hotp = row("hotpUser");
        assertEquals(HOTP.key(key).movingFactor(5).build().value(), code(hotp));
        assertEquals(View.VISIBLE, hotp.findViewById(R.id.refreshHOTPButton).getVisibility());
        // An HOTP row shows a refresh button in place of the timer.
        assertEquals(View.INVISIBLE, hotp.findViewById(R.id.progressBar).getVisibility());
        hotp.findViewById(R.id.refreshHOTPButton).performClick();
        assertEquals(HOTP.key(key).movingFactor(6).build().value(), code(hotp));
        // One refresh advances the counter from 5 to 6, both on screen and in storage.
        assertEquals(6, Host.accounts().findByAccountName("hotpUser").get(0).getCounter());
    }

    @Test
    public void timedCodesFollowTheWallClockStepInAnyLocale() throws Exception {
        String secret = "jbnka4lcygzl6ogf";
        Host.scan("otpauth://totp/shortStep?secret=" + secret + "&period=2");
        // The expected code comes from upper-casing the secret with Locale.ROOT, so the row
        // matches only if the app's decoding does not depend on the default locale.
        TOTP totp = TOTP.key(BaseEncoding.base32().decode(secret.toUpperCase(Locale.ROOT))).timeStep(2000L).build();
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // upper-cases i to a dotted capital I
        try {
            open(1);
            // Waits for the next 2 s step to begin.
            long step = System.currentTimeMillis() / 2000L;
            while (System.currentTimeMillis() / 2000L == step) {
                Thread.sleep(10); // the step ends long before the row's 2 s countdown does
            }
            // One second of main-looper time lets the row refresh, and the compared code is for
            // the step now running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(totp.value(), code(row("shortStep")));
        } finally {
            // The default locale is restored even on failure, so later tests are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void returningAfterTenMinutesAwayLocksAgain() throws Exception {
        open(0);
        // A short pause and resume does not lock the screen.
        controller.pause().resume();
        assertNull(Host.nextStarted(list));

        controller.pause();
        Field lastLocked = ListActivity.class.getDeclaredField("lastLocked");
        lastLocked.setAccessible(true);
        // Moves the private lastLocked field 11 minutes back, which is 660,000 ms, beyond the ten
        // minutes in the test name.
        lastLocked.set(list, new Timestamp(System.currentTimeMillis() - 11 * 60 * 1000L));
        controller.resume();
        // Resuming now starts MainActivity, which asks for the PIN again.
        assertEquals(MainActivity.class.getName(), Host.nextStarted(list));
    }

    @Test
    public void editModeReordersAndDeletesRows() throws Exception {
        Host.scan(offline("first", "SN-1", "seed one"));
        Host.scan(offline("second", "SN-2", "seed two"));
        open(2);
        select(R.id.edit);
        View first = row("first");
        assertEquals(View.VISIBLE, first.findViewById(R.id.burgerImg).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.deleteButton).getVisibility());
        // Edit mode shows the drag handle and the delete button, and hides the code.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.otp).getVisibility());

        // The list adapter is driven as the drag helper's contract, and moving the first row onto
        // the second is passed to it.
        new SwipeAndDragHelper((SwipeAndDragHelper.ActionCompletionContract) rows.getAdapter())
                .onMove(rows, rows.getChildViewHolder(first), rows.getChildViewHolder(row("second")));
        assertEquals(1, Host.accounts().findByAccountName("first").get(0).getOrder());
        // The move is saved as swapped order values: 1 for first and 0 for second.
        assertEquals(0, Host.accounts().findByAccountName("second").get(0).getOrder());

        int[] countWhenRemoved = {-1}; // a removal is announced once the adapter has dropped the row
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Reads the item count at the moment the removal is announced.
                countWhenRemoved[0] = rows.getAdapter().getItemCount();
            }
        });
        row("second").findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> rows.getChildCount() == 1);
        // 1 means the adapter had already dropped the row when it announced the removal.
        assertEquals(1, countWhenRemoved[0]);
        assertTrue(Host.accounts().findByAccountName("second").isEmpty());
        assertEquals(1, Host.accounts().findByAccountName("first").size());
    }

    @Test
    public void tappingARowShowsItsDetails() throws Exception {
        Host.scan(offline("alice", "SN-7", "seed"));
        open(1);
        row("alice").performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), details.getComponent().getClassName());
        Account account = Host.accounts().findByAccountName("alice").get(0);
        UserDetailsActivity shown = Robolectric.buildActivity(UserDetailsActivity.class, details).setup().get();
        assertEquals("alice", ((TextView) shown.findViewById(R.id.detailUserName)).getText().toString());
        assertEquals("SN-7", ((TextView) shown.findViewById(R.id.detailSerialNum)).getText().toString());
        // The details screen shows the created date exactly as stored.
        assertEquals(account.getCreatedDate(), ((TextView) shown.findViewById(R.id.detailCreatedDate)).getText().toString());
    }

    @Test
    public void theMenuSwitchesLanguage() throws Exception {
        // The language is fixed first because the menu switches it.
        Host.settings().put("userLang", "en");
        open(0);
        select(R.id.chgLang);
        Intent language = shadowOf(list).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), language.getComponent().getClassName());

        LanguageActivity switched = Robolectric.buildActivity(LanguageActivity.class, language).setup().get();
        // Only building LanguageActivity flips the stored language from en to ar and applies the
        // new locale.
        assertEquals("ar", Host.settings().getString("userLang"));
        assertEquals("ar", switched.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // After switching, it returns to the list.
        assertEquals(ListActivity.class.getName(), Host.nextStarted(switched));
        Robolectric.buildActivity(LanguageActivity.class).setup();
        // Building it once more flips the language back to en.
        assertEquals("en", Host.settings().getString("userLang"));
    }

    @Test
    public void theMenuOpensAboutPrivacyAndChangePinAndTogglesBiometrics() throws Exception {
        open(0);
        select(R.id.about);
        Intent about = shadowOf(list).getNextStartedActivity();
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("3", ((TextView) aboutScreen.findViewById(R.id.versionCode)).getText().toString());
        assertEquals("1.0", ((TextView) aboutScreen.findViewById(R.id.versionName)).getText().toString());
        select(R.id.privPolicy);
        Intent policy = shadowOf(list).getNextStartedActivity();
        assertEquals(PrivacyPolicy.class.getName(), policy.getComponent().getClassName());
        // The privacy screen stays open after setup.
        assertFalse(Robolectric.buildActivity(PrivacyPolicy.class, policy).setup().get().isFinishing());
        select(R.id.action_settings);
        // The settings item opens PIN change.
        assertEquals(ChangePINActivity.class.getName(), Host.nextStarted(list));

        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        // The biometrics item is the fourth item in the menu, at index 3.
        assertEquals(R.id.bioAuth, menu.getItem(3).getItemId());
        assertFalse(menu.getItem(3).isChecked());
        select(R.id.bioAuth);
        assertTrue(menu.getItem(3).isChecked());
        // Each selection flips the check mark and stores the new state as "true" or "false".
        assertEquals("true", Host.settings().getString("enablebio"));
        select(R.id.bioAuth);
        assertEquals("false", Host.settings().getString("enablebio"));
    }
}

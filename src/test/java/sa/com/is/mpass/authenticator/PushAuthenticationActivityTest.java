/*
 * Opens PushAuthenticationActivity from a notification intent and checks how it answers. A
 * notification whose expiry has passed goes straight to LoginActivity flagged expired. A current
 * one shows the user and app names, and pressing accept or reject starts LoginActivity with the
 * answer in PushNotf and sends that answer to the TokenServer, whose reply shows as a toast. The
 * server keeps an answer only after verifying its signature with the key of a user registered on
 * it.
 */
package sa.com.is.mpass.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sa.caltatix.al.oula.auth.R;
import sa.com.is.mpass.authenticator.activities.LoginActivity;
import sa.com.is.mpass.authenticator.activities.PushAuthenticationActivity;
import stubs.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class PushAuthenticationActivityTest {

    /**
     * Builds the screen from an intent that carries the expiry, user name, app name and
     * notification id extras.
     */
    private static PushAuthenticationActivity notification(String expiry, String userName, String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushAuthenticationActivity.class)
                .putExtra("expiry", expiry).putExtra("userName", userName)
                .putExtra("appName", "Online banking").putExtra("notificationId", id);
        return Robolectric.buildActivity(PushAuthenticationActivity.class, intent).setup().get();
    }

    /** Answers with the given button; returns the toast that reports the server's reply. */
    private static String answer(PushAuthenticationActivity screen, int button, String answer) throws InterruptedException {
        // Counts the toasts before the click, so the wait below ends on a toast shown after it
        // rather than on an earlier one.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(button).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(answer, login.getStringExtra("PushNotf"));
        Host.await(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anExpiredNotificationGoesToLoginFlaggedExpired() {
        // An expiry in 2000 is in the past, so the screen sends the user to login at once and
        // finishes.
        PushAuthenticationActivity screen = notification("2000-01-01T00:00:00", "kate", "7");
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("expired", login.getStringExtra("expiry"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void approvalAndRejectionAreSignedAndVerifiedByTheServer() throws Exception {
        TokenServer server = TokenServer.start();
        // Registers liam on the server first, so the server holds liam's public key and can verify
        // his signed answers.
        Host.scan(AddAccountTest.registration("SN-300", "liam", 6, "ACT-300"));

        PushAuthenticationActivity screen = notification("2999-01-01T00:00:00", "liam", "42");
        assertEquals("liam", ((TextView) screen.findViewById(R.id.userName)).getText().toString());
        assertEquals("Online banking", ((TextView) screen.findViewById(R.id.appName)).getText().toString());
        assertEquals("Response updated successfully", answer(screen, R.id.acceptButton, "approve"));
        // The server lists an answer as userName:notificationId:answer only after verifying its
        // signature.
        assertTrue(server.answers().contains("liam:42:approve"));

        screen = notification("2999-01-01T00:00:00", "liam", "43");
        assertEquals("Response updated successfully", answer(screen, R.id.rejectButton, "reject"));
        assertTrue(server.answers().contains("liam:43:reject"));
    }

    @Test
    public void anAnswerForAnAccountNotOnThisDeviceIsRefused() throws Exception {
        TokenServer server = TokenServer.start();
        // mona was never registered, so the server has no key for her and refuses the answer.
        PushAuthenticationActivity screen = notification("2999-01-01T00:00:00", "mona", "44");
        assertEquals("Error Updating Responses", answer(screen, R.id.acceptButton, "approve"));
        // Nothing for notification 44 was kept.
        assertTrue(server.answers().stream().noneMatch(answer -> answer.contains(":44:")));
    }
}

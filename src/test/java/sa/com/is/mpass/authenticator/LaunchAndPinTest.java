/*
 * Checks where launching the app leads and how the PIN screens behave. On a fresh install,
 * MainActivity opens onboarding; after a PIN is saved, it opens login instead. PINActivity needs
 * two equal entries, onboarding has five pages and working links, and ChangePINActivity accepts
 * only the current PIN. State passes between steps only through Host.settings, the same
 * preferences file the app writes, so saved values are read back from there.
 */
package sa.com.is.mpass.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sa.caltatix.al.oula.auth.R;
import sa.com.is.mpass.authenticator.activities.ChangePINActivity;
import sa.com.is.mpass.authenticator.activities.ListActivity;
import sa.com.is.mpass.authenticator.activities.LoginActivity;
import sa.com.is.mpass.authenticator.activities.MainActivity;
import sa.com.is.mpass.authenticator.activities.OnBoardingActivity;
import sa.com.is.mpass.authenticator.activities.PINActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndPinTest {

    private static String launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing()); // back from the opened screen leaves the app
        // Returns the class name of the screen MainActivity chose to open.
        return Host.nextStarted(main);
    }

    private static PINActivity enterPins(String first, String second) {
        // Each call builds a new PINActivity, so earlier entries never carry over.
        PINActivity activity = Robolectric.buildActivity(PINActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.pin1)).setText(first);
        ((EditText) activity.findViewById(R.id.pin2)).setText(second);
        activity.findViewById(R.id.saveButton).performClick();
        return activity;
    }

    @Test
    public void freshInstallOnboardsAndASetPinLeadsToLogin() {
        assertEquals(OnBoardingActivity.class.getName(), launch());

        PINActivity activity = enterPins("1234", "1234");

        // Two equal PINs lead straight to the list.
        assertEquals(ListActivity.class.getName(), Host.nextStarted(activity));
        // The PIN is stored as typed, and the failed-attempt count starts at "0".
        assertEquals("1234", Host.settings().getString("pin"));
        assertEquals("0", Host.settings().getString("invalidPIN"));
        // Once a PIN exists, the same launch routes to login instead of onboarding.
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void missingOrDifferentPinsAreRefusedAndNothingSaved() {
        // An empty first entry is reported first, whatever the second holds.
        enterPins("", "1234");
        assertEquals(text(R.string.plsEnterFirstPIN), ShadowToast.getTextOfLatestToast());
        enterPins("1234", "");
        assertEquals(text(R.string.plsEnterFirstSecondPIN), ShadowToast.getTextOfLatestToast());
        PINActivity activity = enterPins("1234", "4321");
        assertEquals(text(R.string.pinsNotSame), ShadowToast.getTextOfLatestToast());
        // A mismatch starts no screen and leaves the activation setting unset.
        assertNull(Host.nextStarted(activity));
        assertNull(Host.settings().getString("activation"));
    }

    @Test
    public void onboardingShowsFivePagesAndItsLinksWork() {
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.pager_introduction)).getAdapter().getCount());
        // One indicator dot is added per page, so both counts are 5.
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.viewPagerCountDots)).getChildCount());

        TextView langLink = activity.findViewById(R.id.chgLangLink);
        // Before any click the stored language is "en".
        assertEquals("en", Host.settings().getString("userLang"));
        langLink.performClick();
        assertEquals("ar", Host.settings().getString("userLang"));
        // The link then offers the other language, and the screen restarts itself.
        assertEquals("English", langLink.getText().toString());
        assertEquals(OnBoardingActivity.class.getName(), Host.nextStarted(activity));
        langLink.performClick();
        assertEquals("en", Host.settings().getString("userLang"));
        // This call consumes the restart intent from the second click, so the next check sees the
        // intent from the skip button.
        Host.nextStarted(activity);

        activity.findViewById(R.id.btn_skip_start).performClick();
        // Both the skip button and the get-started button lead to PIN setup.
        assertEquals(PINActivity.class.getName(), Host.nextStarted(activity));
        activity.findViewById(R.id.btn_get_started).performClick();
        assertEquals(PINActivity.class.getName(), Host.nextStarted(activity));
    }

    @Test
    public void changingThePinNeedsTheCurrentOne() {
        // Sets the PIN to 1234 and discards the resulting ListActivity intent.
        Host.nextStarted(enterPins("1234", "1234"));
        Activity activity = Robolectric.buildActivity(ChangePINActivity.class).setup().get();
        EditText pin = activity.findViewById(R.id.pin);

        pin.setText("9999");
        activity.findViewById(R.id.continueButton).performClick();
        assertEquals(text(R.string.incorrectPIN), ShadowToast.getTextOfLatestToast());
        // A wrong PIN starts no screen.
        assertNull(Host.nextStarted(activity));

        pin.setText("1234");
        activity.findViewById(R.id.continueButton).performClick();
        // The correct PIN opens PINActivity so a new PIN can be chosen.
        assertEquals(PINActivity.class.getName(), Host.nextStarted(activity));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

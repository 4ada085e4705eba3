/*
 * Starts the app in its host, Robolectric, with the token/push server stand-in beside it: launches
 * MainActivity as the launcher does, opens the screen it routes to and prints that screen's texts.
 * Run by the README's start command (mvn -q test -Dtest=AppStart); the test run leaves it out.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sa.com.is.mpass.authenticator.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TokenServer.start();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        System.out.println("MainActivity opened " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

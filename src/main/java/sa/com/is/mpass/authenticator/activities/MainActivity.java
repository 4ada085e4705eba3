package sa.com.is.mpass.authenticator.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry point with no layout of its own. It routes to LoginActivity when activated, otherwise to
 * OnBoardingActivity.
 */
public class MainActivity extends AppCompatActivity {

    private AccountsViewModel accountsViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // based on activation status
        if (checkActivation(MainActivity.this)) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
        } else {
            startActivity(new Intent(MainActivity.this, OnBoardingActivity.class));
        }
        // Nothing is left to show here, so back from the opened screen leaves the app.
        finish();
    }

    @Override
    public void onBackPressed() {
        // block the back button with the overriding method
    }

    private boolean checkActivation(Context context) {
        SecurePreferences sharedPreferences = new SecurePreferences(context, "my-preferences", "YOUR_PREFERENCES_SECRET_KEY", true);
        String activation = sharedPreferences.getString("activation");
        // Only the exact string "1" counts as activated. Null or any other value starts
        // onboarding.
        return (activation != null) && (activation.equals("1"));

    }
}

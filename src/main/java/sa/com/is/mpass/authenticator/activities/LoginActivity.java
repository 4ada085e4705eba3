/*
 * Unlocks the app with either the stored PIN or a system biometric prompt and, on success, opens
 * ListActivity. onCreate first warns when the launching intent carries an "expiry" extra, then
 * builds the PIN form. Depending on device support and the stored "enablebio" flag, it then shows
 * a biometric button, may start the prompt at once, or asks once whether to turn biometrics on.
 * checkPIN compares the entry with the "pin" preference and keeps a count of failed attempts in
 * "invalidPIN". Once that count reaches Constants.MAX_INVALID_PINS, the login click handler
 * deletes the accounts, clears both preference stores and removes a keystore entry, then opens
 * PINActivity.
 */
package sa.com.is.mpass.authenticator.activities;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import java.security.KeyStore;
import java.util.concurrent.Executor;

import sa.com.is.mpass.authenticator.util.Constants;
import sa.caltatix.al.oula.auth.R;

public class LoginActivity extends AppCompatActivity {

    private Button loginButton;
    private Button bioLoginButton;
    private EditText pin;
    private AccountsViewModel accountsViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The "expiry" and "PushNotf" extras are read here and later decide whether the biometric
        // prompt may start by itself.
        String expiry = intent.getStringExtra("expiry");
        Log.i("LoginActivity", "LoginActivity expiry:" + expiry);

        String pushNotf = intent.getStringExtra("PushNotf");
        Log.i("LoginActivity", "LoginActivity pushNotf:" + pushNotf);


        // A non-null "expiry" extra of any value brings up the timeout dialog; its OK button only
        // dismisses it, and the login screen stays.
        if (expiry != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    LoginActivity.this).create();

            // Setting Dialog Title
            alertDialog.setTitle("Authentication Timeout");

            // Setting Dialog Message
            alertDialog.setMessage("The notification has expired");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        }

        // The main thread executor makes the biometric callbacks run on the UI thread, so they can
        // show toasts and start activities directly.
        Executor executor = ContextCompat.getMainExecutor(LoginActivity.this);
        setContentView(R.layout.activity_login);
        loginButton = findViewById(R.id.loginButton);
        bioLoginButton = findViewById(R.id.bioLoginButton);
        pin = findViewById(R.id.pin);
        pin.setTranslationZ(30);
        ConstraintLayout loginLayout = findViewById(R.id.loginlayout);
        // A tap on the background hides the soft keyboard.
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        accountsViewModel = ViewModelProviders.of(this).get(AccountsViewModel.class);

        SecurePreferences sharedPreferences = new SecurePreferences(this, "my-preferences", "YOUR_PREFERENCES_SECRET_KEY", true);
        String bPref = sharedPreferences.getString("enablebio");

        // Biometric login is offered only when the device supports it and "enablebio" is exactly
        // "true"; a missing value counts as off.
        if (Constants.canThisDeviceAuthenticateviaBiometrics(this) && bPref != null && bPref.equals("true")) {

            bioLoginButton.setVisibility(View.VISIBLE);
            // Display Biometric Prompt for Login
            final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometric_title))
                    .setSubtitle(getString(R.string.biometric_subtitle))
                    .setDescription(getString(R.string.biometric_description))
                    .setConfirmationRequired(false)
                    .setAllowedAuthenticators(BIOMETRIC_STRONG|DEVICE_CREDENTIAL)
                    .build();

            // Allowing DEVICE_CREDENTIAL lets the prompt fall back to the screen lock, which is
            // why no negative button text is set. onAuthenticationFailed covers an unrecognised
            // biometric while the prompt stays open, and onAuthenticationError covers cancelling
            // and other ends of the prompt.
            final BiometricPrompt biometricPrompt = new BiometricPrompt(LoginActivity.this,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Toast.makeText(getApplicationContext(),
                            R.string.errorBiometric, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    Intent intent = new Intent(LoginActivity.this, ListActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(),
                            R.string.biometricAuthFailed, Toast.LENGTH_SHORT)
                            .show();
                }
            });

            // The button opens the prompt on every press, for example again after the user
            // cancelled it.
            bioLoginButton.setOnClickListener(view -> biometricPrompt.authenticate(promptInfo));
        } else {
            bioLoginButton.setVisibility(View.INVISIBLE);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // PIN validation
                String mPIN = pin.getText().toString();

                // An empty entry is refused before checkPIN, so it neither counts as a failed
                // attempt nor resets the count.
                if (mPIN == null || mPIN.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.enterPIN, Toast.LENGTH_LONG).show();
                } else {

                    // checkPIN returns the 1000 sentinel on a match and otherwise the new failure
                    // count. Example: with a count of 2 and a wrong PIN the result is 3. Below
                    // Constants.MAX_INVALID_PINS only a toast appears; at or above it the wipe
                    // runs.
                    final int result = checkPIN(mPIN);
                    if (result == 1000) {
                        Intent intent = new Intent(LoginActivity.this, ListActivity.class);
                        startActivity(intent);
                    } else if (result < Constants.MAX_INVALID_PINS) {
                        Toast.makeText(getApplicationContext(),
                                R.string.incorrectPIN, Toast.LENGTH_SHORT)
                                .show();
                    } else {

                        // The wipe asks the view model to delete all accounts, empties the
                        // "my-preferences" and "iv-preferences" stores and deletes the keystore
                        // entry, so the user starts again on PINActivity. The toast and navigation
                        // sit inside the try, so they run only when the keystore steps complete
                        // without throwing.
                        accountsViewModel.deleteALL();
                        SecurePreferences myPreferences = new SecurePreferences(
                                getApplicationContext(), "my-preferences", "YOUR_PREFERENCES_SECRET_KEY", true);
                        myPreferences.clear();
                        SecurePreferences ivPreferences = new SecurePreferences(
                                getApplicationContext(),
                                "iv-preferences", "YOUR_PREFERENCES_SECRET_KEY", true);
                        ivPreferences.clear();

                        // Delete the key from keystore
                        KeyStore keyStore;
                        try {
                            // load(null) must be called before the Android keystore can be read or
                            // changed.
                            keyStore = KeyStore.getInstance("AndroidKeyStore");
                            keyStore.load(null);
                            keyStore.deleteEntry("asnsk289374jadmfjui93kd80933k");

                            Toast.makeText(getApplicationContext(), R.string.pinAttempstsExceed, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(LoginActivity.this, PINActivity.class);
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        // This second prompt has the same settings and callbacks as the button's prompt but can
        // start on its own.
        if (Constants.canThisDeviceAuthenticateviaBiometrics(this) && bPref != null && bPref.equals("true")) {
            // Display Biometric Prompt for Login
            final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometric_title))
                    .setSubtitle(getString(R.string.biometric_subtitle))
                    .setDescription(getString(R.string.biometric_description))
                    .setConfirmationRequired(false)
                    .setAllowedAuthenticators(BIOMETRIC_STRONG | DEVICE_CREDENTIAL)
                    .build();

            final BiometricPrompt biometricPrompt = new BiometricPrompt(LoginActivity.this,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Toast.makeText(getApplicationContext(),
                            R.string.errorBiometric, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    Intent intent = new Intent(LoginActivity.this, ListActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(),
                            R.string.biometricAuthFailed, Toast.LENGTH_SHORT)
                            .show();
                }
            });

            // The prompt opens by itself only on an ordinary launch; with an "expiry" or
            // "PushNotf" extra, the user starts it from the button instead.
            if (expiry == null && pushNotf == null) {
                biometricPrompt.authenticate(promptInfo);
            }
        }
        else if (Constants.canThisDeviceAuthenticateviaBiometrics(this))
        {
            // The device supports biometrics but they are off, so the user is asked once.
            // "notifiedBioForUser" stays null until the user answers, and either answer stores a
            // value, so the dialog is not shown again.
            String userNotify = sharedPreferences.getString("notifiedBioForUser");
            if (userNotify == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                builder.setTitle(getString(R.string.enable_biometric_auth_dialog_title));
                builder.setMessage(getString(R.string.enable_biometric_auth_dialog_msg));

                // Create the prompt info for the builder
                final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.biometric_title))
                        .setSubtitle(getString(R.string.biometric_subtitle))
                        .setDescription(getString(R.string.biometric_description))
                        .setConfirmationRequired(false)
                        .setAllowedAuthenticators(BIOMETRIC_STRONG | DEVICE_CREDENTIAL)
                        .build();

                final BiometricPrompt biometricPrompt = new BiometricPrompt(LoginActivity.this,
                        executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        Toast.makeText(getApplicationContext(),
                                R.string.errorBiometric, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        Intent intent = new Intent(LoginActivity.this, ListActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Toast.makeText(getApplicationContext(),
                                R.string.biometricAuthFailed, Toast.LENGTH_SHORT)
                                .show();
                    }
                });

                // Agreeing saves both flags as "true" and opens the prompt at once; its success
                // leads to ListActivity.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SecurePreferences secure = new SecurePreferences(LoginActivity.this, "my-preferences", "YOUR_PREFERENCES_SECRET_KEY", true);
                        secure.put("notifiedBioForUser", "true");
                        secure.put("enablebio", "true");

                        biometricPrompt.authenticate(promptInfo);
                    }
                })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Declining stores "false", so later launches skip both the prompt
                                // and this question; the switch in ListActivity's menu can still
                                // turn it on.
                                SecurePreferences secure = new SecurePreferences(LoginActivity.this, "my-preferences", "YOUR_PREFERENCES_SECRET_KEY", true);
                                secure.put("notifiedBioForUser", "false");
                                secure.put("enablebio", "false");
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // block the back button with the overriding method
    }

    /**
     * Returns 1000 when the attempt equals the stored "pin" and resets "invalidPIN" to "0".
     * Otherwise it reads "invalidPIN" as a decimal number, adds one, stores the result back as a
     * string and returns it. A null stored PIN never matches, so every attempt then counts as a
     * failure.
     */
    private int checkPIN(String pinAttempt) {
        SecurePreferences sharedPreferences = new SecurePreferences(this, "my-preferences", "YOUR_PREFERENCES_SECRET_KEY", true);
        String pin = sharedPreferences.getString("pin");

        if(pin != null && pin.equals(pinAttempt)) {
            sharedPreferences.put("invalidPIN", "0");
            return 1000;
        } else {
            String numberOfAttempts = sharedPreferences.getString("invalidPIN");
            Log.d("LA", "" + numberOfAttempts);
            // Example: a stored "4" becomes 5, which is saved as "5" and returned.
            int currentAttempt = Integer.parseInt(numberOfAttempts) + 1;
            sharedPreferences.put("invalidPIN", "" + currentAttempt);
            return currentAttempt;
        }

    }
}

/*
 * Asks the user to type a PIN twice. When the two entries match, it stores the PIN and activation
 * flags in secure preferences and opens the list screen; when they differ, it clears both fields.
 * Tapping the background layout hides the soft keyboard.
 */
package sa.com.is.mpass.authenticator.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import sa.caltatix.al.oula.auth.R;

public class PINActivity extends AppCompatActivity {

    private EditText pin1;
    private EditText pin2;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        pin1 = findViewById(R.id.pin1);
        // Raises both PIN fields above neighbouring views so they draw with elevation.
        pin1.setTranslationZ(30);
        pin2 = findViewById(R.id.pin2);
        pin2.setTranslationZ(30);
        ConstraintLayout layout = findViewById(R.id.setPINLayout);
        // A tap on the layout outside the fields hides the keyboard for the window of the tapped
        // view.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm =
                        (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pinOne = pin1.getText().toString();
                String pinTwo = pin2.getText().toString();
                // Checks run in order: first field empty, then second field empty, then equality.
                // No length or character rule is applied here.
                if (pinOne == null || pinOne.isEmpty()) { /*first PIN not entered*/
                    Toast.makeText(getApplicationContext(),
                            R.string.plsEnterFirstPIN,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (pinTwo == null || pinTwo.isEmpty()) { /*entered PIN first time but did not enter second PIN again*/
                    Toast.makeText(getApplicationContext(),
                            R.string.plsEnterFirstSecondPIN,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A match saves before navigating, and this screen is not finished.
                if (pinOne != null && pinTwo != null && pinOne.equals(pinTwo)) {
                    savePIN(pinOne);
                    Intent listIntent = new Intent(PINActivity.this, ListActivity.class);
                    startActivity(listIntent);
                }
                else {
                    // Both fields are cleared on a mismatch, so the user must type the PIN twice
                    // again.
                    pin1.setText("");
                    pin2.setText("");
                    Toast.makeText(getApplicationContext(),
                            R.string.pinsNotSame,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Writes three entries to the "my-preferences" store, which OnBoardingActivity also uses for
     * "userLang": the PIN as typed, "activation" set to "1" and "invalidPIN" set to "0".
     */
    private void savePIN(String pin) {
        SecurePreferences appSettings =
                new SecurePreferences(PINActivity.this, "my-preferences",
                "YOUR_PREFERENCES_SECRET_KEY", true);
        appSettings.put("pin", pin);
        appSettings.put("activation", "1");
        appSettings.put("invalidPIN", "0");
    }

}

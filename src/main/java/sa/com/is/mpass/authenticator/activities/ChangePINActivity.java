/*
 * Asks for the current PIN before the user may change it. The continue button compares the entered
 * text with the pin value read from SecurePreferences, and opens PINActivity only on a match.
 * Empty input and mismatches each show a toast instead. Tapping the layout background hides the
 * soft keyboard. The preference store is opened with the same name and key that LanguageActivity
 * uses.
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

public class ChangePINActivity extends AppCompatActivity {

    private EditText pin;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        continueButton = findViewById(R.id.continueButton);

        pin = findViewById(R.id.pin);
        // Raises the PIN field's elevation so it draws above sibling views.
        pin.setTranslationZ(30);


        ConstraintLayout changePINLayout = findViewById(R.id.changePINLayout);
        changePINLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the tapped view's window token to dismiss the keyboard for this activity's
                // window.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String pinStr = pin.getText().toString();

                // A blank field shows the longer plsEnterPIN toast and never reaches the store
                // lookup.
                if(pinStr != null && !pinStr.isEmpty()){
                    int result = checkPIN(pinStr);
                    // 1000 is checkPIN's success code, and any other value, including 0, is
                    // treated as a wrong PIN.
                    if(result == 1000){
                        startActivity(new Intent(ChangePINActivity.this,PINActivity.class));
                    }else{
                        Toast.makeText(getApplicationContext(),R.string.incorrectPIN,Toast.LENGTH_SHORT).show();
                    }

                }else{
                    Toast.makeText(getApplicationContext(),R.string.plsEnterPIN,Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Returns 1000 when the entered PIN matches the stored one, 0 otherwise.
    private int checkPIN(String pin) {
        // Stays 0 unless the comparison below succeeds.
        int result = 0;

        String prefsName = "my-preferences";
        String prefsKey = "YOUR_PREFERENCES_SECRET_KEY";
        SecurePreferences preferences = new SecurePreferences(this, prefsName, prefsKey, true);
        String storedPIN = preferences.getString("pin");
        // A missing stored PIN comes back as null and counts as a mismatch, so no entry is
        // accepted until a PIN has been saved.
        if((storedPIN != null) && (storedPIN.equals(pin))){
            result = 1000;
        }


        return result;
    }

}

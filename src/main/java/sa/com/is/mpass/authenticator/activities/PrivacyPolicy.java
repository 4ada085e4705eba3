/*
 * Shows the privacy policy screen: it sets its layout and installs the layout's toolbar as the
 * action bar.
 */
package sa.com.is.mpass.authenticator.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import sa.caltatix.al.oula.auth.R;

/** The privacy policy text; its layout holds it. */
public class PrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installed as the support action bar so that the screen's title and menu go to this
        // toolbar.
        setSupportActionBar(toolbar);
    }
}

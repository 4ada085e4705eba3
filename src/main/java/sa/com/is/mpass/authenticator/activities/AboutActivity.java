/*
 * Shows the about screen with the toolbar set as the action bar and clickable links in the company
 * name. It also shows the app's version code and version name, read from PackageManager for its
 * own package.
 */
package sa.com.is.mpass.authenticator.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import sa.caltatix.al.oula.auth.R;

public class AboutActivity extends AppCompatActivity {

    private TextView versionCode;

    private TextView versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        versionCode = findViewById(R.id.versionCode);
        versionName = findViewById(R.id.versionName);

        // Links in the company name text are clickable.
        TextView companyName = findViewById(R.id.companyName);
        companyName.setMovementMethod(LinkMovementMethod.getInstance());

        PackageInfo pinfo = null;
        try {
            // Flag 0 asks only for basic package info, which already includes both version fields.
            pinfo = getApplication().getPackageManager().getPackageInfo(getPackageName(), 0);
            // Concatenating with an empty string turns the int into text. Passing the int directly
            // would call setText(int), which treats the number as a resource id.
            versionCode.setText(pinfo.versionCode + "");
            versionName.setText(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the app's own package cannot be found, both fields show Error instead of staying
            // blank.
            this.versionCode.setText("Error");
            this.versionName.setText("Error");

        }
    }
}

/*
 * Shows one account's details from the extras of the starting intent: user name, creation date,
 * serial number and account type. The type arrives as a USER_ACCOUNT_TYPE ordinal and is shown by
 * that constant's name.
 */
package sa.com.is.mpass.authenticator.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import sa.com.is.mpass.authenticator.util.Constants;
import sa.caltatix.al.oula.auth.R;

/** Shows the account that the list hands over in its extras. */
public class UserDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing string extra leaves its TextView empty, because getStringExtra returns null.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.detailUserName)).setText(intent.getStringExtra("userName"));
        ((TextView) findViewById(R.id.detailCreatedDate)).setText(intent.getStringExtra("createdDate"));
        ((TextView) findViewById(R.id.detailSerialNum)).setText(intent.getStringExtra("serialNum"));
        // When the extra is absent, the ordinal of MPASS is used. An ordinal outside values()
        // throws ArrayIndexOutOfBoundsException on the next line.
        int accountType = intent.getIntExtra("accountType", Constants.USER_ACCOUNT_TYPE.MPASS.ordinal());
        ((TextView) findViewById(R.id.detailAccountType)).setText(
                Constants.USER_ACCOUNT_TYPE.values()[accountType].getName());
    }
}

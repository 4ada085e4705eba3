/*
 * Collects an account name and a secret key from two text fields, plus an OTP mode and an account
 * type from two spinners, and saves them as a new Account. The spinner listeners keep
 * selectedOTPAlgo and selectedActType in step with the spinners, and the save handler reads both
 * fields when it is clicked. The save handler validates input on the UI thread. A worker thread
 * then rejects duplicate names, encrypts the key, stores the encryption IV in a separate
 * preferences store and inserts the account through the view model. Results return to the main
 * thread as Message codes that a Handler turns into toasts, and the worker opens the list screen
 * after a success or a caught failure.
 */
package sa.com.is.mpass.authenticator.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sa.com.is.mpass.authenticator.model.Account;
import sa.com.is.mpass.authenticator.oath.keyprovisioning.OTPKey;
import sa.com.is.mpass.authenticator.sec.EnCryptor;
import sa.com.is.mpass.authenticator.util.Constants;
import sa.caltatix.al.oula.auth.R;

public class ManualActivationActivity extends AppCompatActivity {

    /**
     * Labels shown in the two spinners. Positions 0 and 1 line up with the switch cases in the
     * listeners and with the literals compared in process, so reordering or renaming an entry
     * needs matching changes in those places.
     */
    private static final String[] otpAlgorithms = { "Time-Based", "Counter-Based" };
    private static final String[] accountTypes = { "Mpass", "Others" };
    private EditText userName;
    private EditText keyValue;
    private AccountsViewModel accountsViewModel;
    private Spinner otpAlgorithm;
    /**
     * Label of the chosen OTP mode, read by the save handler and passed to process by value.
     */
    private String selectedOTPAlgo;
    private Spinner accountType;
    private String selectedActType;
    private Button cancelButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults equal index 0 of each label array, the item a spinner shows first, so a save
        // made before any selection callback still has a value.
        selectedOTPAlgo = "Time-Based";
        selectedActType = "Mpass";
        setContentView(R.layout.manualactivation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        cancelButton = findViewById(R.id.cancelButtonManual);
        saveButton = findViewById(R.id.saveButtonManual);
        userName = findViewById(R.id.userNameManualAct);
        keyValue = findViewById(R.id.keyValueManual);
        otpAlgorithm = findViewById(R.id.otpAlgorithm);
        ArrayAdapter<String> otpAlgadapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, otpAlgorithms);
        otpAlgadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        otpAlgorithm.setAdapter(otpAlgadapter);
        otpAlgorithm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner position to its label; an unexpected position leaves the
                // previous choice unchanged.
                switch (position) {
                    case 0:
                        selectedOTPAlgo = "Time-Based";
                        break;
                    case 1:
                        selectedOTPAlgo = "Counter-Based";
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        accountType = findViewById(R.id.accountType);
        ArrayAdapter<String> acctTypeadapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, accountTypes);
        acctTypeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountType.setAdapter(acctTypeadapter);
        accountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        selectedActType = "Mpass";
                        break;
                    case 1:
                        selectedActType = "Others";
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The view model is scoped to this activity and is used from the Submitter worker thread
        // for both the name lookup and the insert.
        accountsViewModel = ViewModelProviders.of(ManualActivationActivity.this)
                .get(AccountsViewModel.class);

        // Cancel starts the list screen as a new activity and does not finish this one.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent listIntent = new Intent(ManualActivationActivity.this, ListActivity.class);
                startActivity(listIntent);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed before any check, so surrounding spaces neither fail the
                // patterns nor get stored.
                String accountName = userName.getText().toString();
                String key = keyValue.getText().toString();
                accountName = accountName.trim();
                key = key.trim();
                // An empty name shows a toast, moves focus to the name field and asks for the soft
                // keyboard.
                if (accountName == null || accountName.isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            R.string.validationUser,
                            Toast.LENGTH_SHORT).show();
                    userName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(userName, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                // The star would also accept an empty string, but empty names were already
                // rejected above, so in effect one or more letters, digits, dots, underscores or
                // hyphens are required; for example "john.doe_1" passes and "john doe" fails on
                // the space.
                String patternStr = "^[a-zA-Z0-9\\.\\_\\-]*$";
                Pattern pattern = Pattern.compile(patternStr);
                Matcher matcher = pattern.matcher(accountName);
                if (!matcher.matches()) {/*user name pattern not matching*/
                    Toast.makeText(getApplicationContext(),
                            R.string.validationUserSpecialSymbols,
                            Toast.LENGTH_SHORT).show();
                    userName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(userName, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                // An empty key only shows a toast and does not move focus.
                if (key == null || key.isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            R.string.validationKey,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The key may contain only ASCII letters and digits; for example "ABCD-1234" fails
                // on the hyphen.
                patternStr = "^[a-zA-Z0-9]+$";
                Pattern keyPattern = Pattern.compile(patternStr);
                Matcher keyMatcher = keyPattern.matcher(key);
                if (!keyMatcher.matches()) {/*key pattern not matching*/
                    Toast.makeText(getApplicationContext(),
                            R.string.validationKeySpecialSymbols,
                            Toast.LENGTH_SHORT).show();
                    keyValue.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(keyValue, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                // Keys shorter than 16 characters reuse the empty-key message: a 15-character key
                // is rejected and a 16-character key is accepted.
                if (key != null && key.length() < 16) {
                    Toast.makeText(getApplicationContext(),
                            R.string.validationKey,
                            Toast.LENGTH_SHORT).show();
                    keyValue.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(keyValue, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                // process only builds the handler and starts the worker, and failures inside the
                // worker are caught there, so this catch sees only errors raised before the thread
                // starts.
                try {
                    process(accountName, key, selectedActType, selectedOTPAlgo);
                }catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Error occurred",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The parameters are captured by the local Submitter class, so the worker uses the values from
     * the moment of the click even if the spinners change later.
     */
    private void process(String usrName, String key,
                         final String selectedActType,
                         final String selectedOTPAlgo) throws Exception {
        // The handler is bound to the main looper, so toasts for worker results run on the UI
        // thread. Codes: 0 means success, 1 means the name already exists, 2 means invalid data,
        // and 100 means an exception occurred.
        final Handler mHandler  = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.what == 1) {
                    Toast.makeText(getApplicationContext(), "User Already defined", Toast.LENGTH_LONG).show();
                    return;
                }
                if (inputMessage.what == 2) {
                    Toast.makeText(getApplicationContext(), "Invalid Data", Toast.LENGTH_LONG).show();
                    return;
                }
                if (inputMessage.what == 0) {
                    Toast.makeText(getApplicationContext(), "User defined successfully", Toast.LENGTH_LONG).show();
                    return;
                }
                if (inputMessage.what == 100) {
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        };
        // The worker receives its handler through the constructor and reads accountsViewModel and
        // the captured arguments from the enclosing scope.
        class Submitter implements Runnable {

            private Handler mHandler;

            Submitter(Handler inputHandler) {
                mHandler = inputHandler;
            }

            public void run() {
                try {
                    // If any account already has this name, the worker sends code 1 and returns,
                    // so nothing is inserted and the list screen is not opened.
                    List<Account> accountList =
                            accountsViewModel.findByAccountName(usrName);
                    if (accountList != null && accountList.size() > 0) {
                        Message completeMessage =
                                new Message();
                        completeMessage.what = 1;
                        mHandler.sendMessage(completeMessage);
                        return;
                    }
                    // The "HH" pattern gives the 24-hour clock, so 13:05 and 01:05 stay apart.
                    SimpleDateFormat dateFormat =
                            new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    // Creation timestamp as day-month-year followed by 24-hour time, taken when
                    // the worker runs.
                    String currentDate = dateFormat.format(new java.util.Date());

                    Account account = new Account();
                    // Digit count and refresh period come from Constants, the HOTP counter starts
                    // at 0, and the serial number is set to the account name.
                    account.setNumDigits(Constants.MANUAL_ACTIVATION_DEFAULT_OTP_DIGITS);
                    account.setSeconds(Constants.MANUAL_ACTIVATION_DEFAULT_OTP_REFRESH);
                    account.setAccountName(usrName);
                    account.setSerialNumber(usrName);
                    account.setCreatedDate(currentDate);
                    account.setCounter(0);
                    // The algorithm is stored as an OTPType ordinal, so reordering that enum
                    // changes what stored values mean; any label other than "Time-Based" yields
                    // HOTP.
                    if (selectedOTPAlgo.equals("Time-Based"))
                        account.setAlgorithm(OTPKey.OTPType.TOTP.ordinal());
                    else
                        account.setAlgorithm(OTPKey.OTPType.HOTP.ordinal());
                    // getIv is read from this same encryptor after encryptText, so the IV saved
                    // below is the one produced for this ciphertext.
                    EnCryptor encryptor = new EnCryptor();
                    String pwdReference = "asnsk289374jadmfjui93kd80933k";
                    byte[] encryptedKey = encryptor.encryptText(
                            pwdReference, key);

                    SecurePreferences ivPreferences =
                            new SecurePreferences(ManualActivationActivity.this,
                                    "iv-preferences",
                                    "SECURE_PREFS_SECRET_PLACEHOLDER",
                                    true);

                    // The IV is kept under the account name plus "_iv". The duplicate check above
                    // keeps one account's IV entry from overwriting another's.
                    ivPreferences.put(usrName + "_iv",
                            Base64.encodeToString(encryptor.getIv(), Base64.DEFAULT));

                    // The seed field holds the Base64 of the ciphertext, not the raw key, so any
                    // reader must decrypt it with the IV stored above.
                    account.setSeed(Base64.encodeToString(encryptedKey, Base64.DEFAULT));
                    // The first account-type label gets a fixed issuer string and its type
                    // ordinal; every other label gets an empty issuer and the OTHERS ordinal.
                    if (selectedActType.equals("Mpass")) {
                        account.setTokenIssuer("mPass");
                        account.setAccountType(Constants.USER_ACCOUNT_TYPE.MPASS.ordinal());
                    }
                    else {
                        account.setTokenIssuer("");
                        account.setAccountType(Constants.USER_ACCOUNT_TYPE.OTHERS.ordinal());
                    }
                    // Manual entries always get order 1 and the SHA1 hash algorithm.
                    account.setOrder(1);
                    account.setHashAlgorithm("SHA1");
                    accountsViewModel.insert(account);

                    Message completeMessage =
                            new Message();
                    completeMessage.what = 0;
                    mHandler.sendMessage(completeMessage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Message completeMessage =
                            new Message();
                    completeMessage.what = 100;
                    mHandler.sendMessage(completeMessage);
                } /* end try */
                // This is reached after a success or a caught exception, not after the
                // duplicate-name return, and it is called from the worker thread.
                Intent listIntent = new Intent(ManualActivationActivity.this, ListActivity.class);
                startActivity(listIntent);

            }
        }
        // Each save that passes validation starts its own thread.
        new Thread(new Submitter(mHandler)).start();
    }
}

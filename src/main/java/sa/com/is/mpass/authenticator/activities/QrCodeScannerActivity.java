/*
 * Scans a QR code with the camera and turns its text into a stored one-time-password account. The
 * scanner view is created in onCreate, started in onResume once the camera permission is held, and
 * stopped in onPause and onDestroy. Each decoded result arrives in handleResult, which picks one
 * of four parsers by the text's prefix and then opens the account list. Each parser does its
 * parsing, network and storage work on a new background thread and reports an integer status code
 * to a main-looper Handler that shows a toast. All four parsers check for an existing serial
 * first, encrypt the seed with the same passphrase, save the IV under the serial in secure
 * preferences, and insert through the shared accounts view model.
 */
package sa.com.is.mpass.authenticator.activities;

import static android.Manifest.permission.CAMERA;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.Result;
import com.pushwoosh.Pushwoosh;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import sa.com.is.mpass.authenticator.data.EnvelopedData;
import sa.com.is.mpass.authenticator.data.GeneralPushServiceResponse;
import sa.com.is.mpass.authenticator.data.MobileDeviceRegistrationRequest;
import sa.com.is.mpass.authenticator.model.Account;
import sa.com.is.mpass.authenticator.oath.keyprovisioning.OTPAuthURIBuilder;
import sa.com.is.mpass.authenticator.oath.keyprovisioning.OTPKey;
import sa.com.is.mpass.authenticator.sec.EnCryptor;
import sa.com.is.mpass.authenticator.util.Constants;
import sa.com.is.mpass.authenticator.util.KeysPairGenerator;
import sa.com.is.mpass.authenticator.util.Utilities;
import sa.caltatix.al.oula.auth.R;

/**
 * Acts as the result handler for its own scanner view, so decoded text comes back to handleResult
 * on this activity.
 */
public class QrCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    private static final int REQUEST_CAMERA = 1;
    /**
     * Scanner view used as the whole content view. onPause and onDestroy call stopCamera on it
     * without a null check, so it has to be set in onCreate.
     */
    private ZXingScannerView mScannerView;
    /**
     * Every parser thread uses this view model directly, both for the duplicate-serial lookup and
     * for the final insert.
     */
    private AccountsViewModel accountsViewModel;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Obtained before any scan can arrive, because the parser threads depend on it.
        accountsViewModel = ViewModelProviders.of(this).get(AccountsViewModel.class);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        // Runtime permission requests exist only from API 23, so on older devices nothing is
        // requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                requestPermission();
            }
        }
    }

    /**
     * True only when the camera permission is already granted; the application context is enough
     * for this check.
     */
    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    //Requesting permission
    private void requestPermission() {
        // The user's answer arrives later in onRequestPermissionsResult with REQUEST_CAMERA as its
        // request code.
        ActivityCompat.requestPermissions(this, new String[]{CAMERA}, REQUEST_CAMERA);
    }

    //check the permission result , if the permission was denied , explain and ask again.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty results array means the request was interrupted, and in that case
                // nothing is shown.
                if (grantResults.length > 0) {
                    // Only the first entry is read, because just the camera permission is
                    // requested.
                    boolean cameraAccepted = grantResults[0]
                            == PackageManager.PERMISSION_GRANTED;
                    if (!cameraAccepted) {
                        Toast.makeText(getApplicationContext(), "Permission Denied, Please grant access to camera", Toast.LENGTH_LONG).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The explaining dialog appears only when the system says a rationale
                            // should be shown; after a permanent denial only the toast remains.
                            if (shouldShowRequestPermissionRationale(CAMERA)) {
                                showMessageOKCancel("You need to allow access to both the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    // Asks again with the same request code, so the new
                                                    // answer comes back into this same method.
                                                    requestPermissions(new String[]{CAMERA},
                                                            REQUEST_CAMERA);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows a two-button dialog. OK runs the given listener, and Cancel has no listener, so it
     * only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(QrCodeScannerActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The camera is started on every resume while the permission is held, including the
            // first resume after onCreate. Without the permission, the request is made again on
            // each resume.
            if (checkPermission()) {
                // Rebuilds the view if it is missing, so that startCamera has a view to run in.
                if (mScannerView == null) {
                    mScannerView = new ZXingScannerView(this);
                    setContentView(mScannerView);
                }
                // The result handler is attached before startCamera, so every decoded frame is
                // delivered to handleResult.
                mScannerView.setResultHandler(this);
                mScannerView.startCamera();
            } else {
                requestPermission();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released while the screen is hidden; onResume starts it again.
        mScannerView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScannerView.stopCamera();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void handleResult(Result rawResult) {
        // Decoded text of the barcode; its first characters decide which parser runs below.
        String contents = rawResult.getText();
        // Pick the provisioning format from the scanned text, then go back to the token list

        try {
            if (contents.startsWith("http") || contents.startsWith("https")) {
                processContents(contents, QrCodeScannerActivity.this);
            } else if (contents.startsWith("{")) {
                processV2FormatQRCode(contents);
            } else if (contents.startsWith("otpauth:")) {
                processOathContents(contents);
            } else {
                processOfflineContents(contents);
            }
        } catch (Exception e) {
            // Each parser returns as soon as its thread starts, so failures inside the thread are
            // reported by toast and not caught here.
            e.printStackTrace();
        }

        // The list opens right away, while the parser thread may still be working. The outcome is
        // shown later by the toast.
        startActivity(new Intent(this, ListActivity.class));
    }

    /**
     * Fetches provisioning data from an https URL in the QR code and stores it as an mPass TOTP
     * account. The main-looper handler turns status codes into toasts: 0 success, 1 serial already
     * stored, 2 non-https URL, 100 any exception. The worker receives the handler through init
     * because an anonymous class cannot declare a constructor.
     */
    @SuppressLint("HandlerLeak")
    private void processContents(final String url, final Context context) throws Exception {
        Handler handler = new Handler(Looper.getMainLooper()) {
            /*
             * handleMessage() defines the operations to perform when
             * the Handler receives a new Message to process.
             */
            @Override
            public void handleMessage(Message inputMessage) {

                // Codes are compared one by one, and a code not listed here shows nothing.
                if (inputMessage.what == 1) {
                    Toast.makeText(getApplicationContext(), "Token Already defined", Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 2) {
                    Toast.makeText(getApplicationContext(), "Invalid Data", Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 0) {
                    Toast.makeText(getApplicationContext(), "QR Code Sucessfully Scanned", Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 100) {
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_LONG).show();
                }
            }
        };
        // Simple anonymous Runnable object
        new Thread(new Runnable() {
            // Written by init before Thread.start, and start makes this write visible to run on
            // the new thread.
            private Handler mHandler;
            // Stores the handler and returns this same Runnable, so the call can be chained into
            // the Thread constructor.
            private Runnable init(Handler handler) {
                this.mHandler = handler;
                return this;
            }
            @SuppressLint("SimpleDateFormat")
            @Override
            public void run() {
                // Do stuff which takes time
                try {

                    // A malformed URL throws here and is reported as code 100.
                    URL qrCodeIssuesUrl = new URL(url);
                    if (!"https".equalsIgnoreCase(qrCodeIssuesUrl.getProtocol())) {
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                        return;
                    }
                    // This is a blocking network call, so it runs on the worker thread; Android
                    // does not allow network access on the main thread. When the fetch fails,
                    // openConnection returns null, getSerialNo then throws, and the catch reports
                    // code 100.
                    EnvelopedData envData = openConnection(qrCodeIssuesUrl);
                    // Duplicate check: any stored account with this serial stops the scan with
                    // code 1 before anything is written.
                    List<Account> accounts = accountsViewModel.findBySerialId(envData.getSerialNo());
                    if (accounts != null && accounts.size() > 0) {
                        Message message = new Message();
                        message.what = 1;
                        mHandler.sendMessage(message);
                        return;
                    }
                    // "HH" is the 24-hour clock, e.g. "03-07-2024 14:05:09".
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date();
                    String dateStr = formatter.format(date);
                    Account account = new Account();
                    // Digit count and period are taken directly from the server reply.
                    account.setNumDigits(envData.getNumDigits());
                    account.setSeconds(envData.getSeconds());
                    // The secure preference file "iv-preferences" is opened with the same
                    // arguments by all four parsers, and it holds one IV entry per serial.
                    SecurePreferences sPrefs = new SecurePreferences(context, "iv-preferences", "SECURE_PREFS_SECRET_PLACEHOLDER", true);
                    EnCryptor encryptor = new EnCryptor();
                    // The seed arrives Base64 encoded. It is decoded to bytes, turned into a
                    // String with the platform charset, and then encrypted with the same
                    // passphrase the other parsers use.
                    byte[] encrypted = encryptor.encryptText("asnsk289374jadmfjui93kd80933k", new String(Base64.decode(envData.getActualSeed(), Base64.DEFAULT)));
                    // The IV is read from the encryptor after encryption and saved as Base64 under
                    // the serial followed by "_iv", for example "S1_iv" for serial "S1". The
                    // stored ciphertext is meaningless without it.
                    sPrefs.put(envData.getSerialNo() + "_iv", Base64.encodeToString(encryptor.getIv(), Base64.DEFAULT));
                    // Only the Base64 ciphertext goes into the account, never the plain seed.
                    account.setSeed(Base64.encodeToString(encrypted, Base64.DEFAULT));
                    // Account type and algorithm are stored as enum ordinals, so reordering those
                    // enums would change the meaning of rows already saved.
                    account.setAccountType(Constants.USER_ACCOUNT_TYPE.MPASS.ordinal());
                    account.setCounter(0);
                    account.setAccountName(envData.getAccountName());
                    account.setTokenIssuer("mPass");
                    account.setSerialNumber(envData.getSerialNo());
                    account.setCreatedDate(dateStr);
                    account.setAlgorithm(OTPKey.OTPType.TOTP.ordinal());
                    account.setOrder(1);
                    // The insert comes after the IV is saved, so an account written here has its
                    // IV entry in place.
                    accountsViewModel.insert(account);
                    Message message = new Message();
                    message.what = 0;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    // Any failure in fetching, parsing, encryption or storage ends here as code
                    // 100.
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 100;
                    mHandler.sendMessage(message);
                }
            }

            // Sends a GET request and parses the whole body as JSON into EnvelopedData. For a
            // non-200 status the error stream is read instead, so an error body is parsed in the
            // same way. Any exception, including a missing error stream, is printed, and the
            // method returns null.
            private EnvelopedData openConnection(URL url) {
                EnvelopedData response = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    int status = con.getResponseCode();
                    InputStream in;
                    if (status == HttpURLConnection.HTTP_OK) {
                        in = con.getInputStream();
                    } else {
                        in = con.getErrorStream();
                    }
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in));
                    String inputLine;
                    StringBuffer content = new StringBuffer();
                    // Lines are joined without separators. This keeps JSON intact, because line
                    // breaks in JSON are only whitespace between tokens.
                    while ((inputLine = reader.readLine()) != null) {
                        content.append(inputLine);
                    }
                    String contentString = content.toString();
                    Gson gson = new GsonBuilder().create();
                    // An empty body makes Gson return null, and that null is passed on to the
                    // caller.
                    response = gson.fromJson(contentString, EnvelopedData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }
        }.init(handler)).start();
    }

    /**
     * Creates an mPass TOTP account from comma-separated QR text, reading the fields by position
     * and making no network call. Status codes go to the same kind of toast handler: 0 success, 1
     * serial already stored, 2 fewer than five fields, 100 any exception.
     */
    @SuppressLint("HandlerLeak")
    private void processOfflineContents(final String contents) throws Exception {
        Handler handler = new Handler(Looper.getMainLooper()) {
            /*
             * handleMessage() defines the operations to perform when
             * the Handler receives a new Message to process.
             */
            @Override
            public void handleMessage(Message inputMessage) {

                if (inputMessage.what == 1) {
                    Toast.makeText(getApplicationContext(), "Token Already defined", Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 2) {
                    Toast.makeText(getApplicationContext(), "Invalid Data", Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 0) {
                    Toast.makeText(getApplicationContext(), "QR Code Sucessfully Scanned", Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 100) {
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_LONG).show();
                }
            }
        };
        // Simple anonymous Runnable object
        new Thread(new Runnable() {
            private Handler mHandler;
            private Runnable init(Handler handler) {
                this.mHandler = handler;
                return this;
            }
            @SuppressLint("SimpleDateFormat")
            @Override
            public void run() {
                // Do stuff which takes time
                try {
                    // The creation time is taken once, at the start of the work, and formatted as
                    // day-month-year with 24-hour time.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date();
                    String dateStr = formatter.format(date);

                    // digits,seconds,seed,accountName,serialNumber
                    String[] contentArr = contents.split(",");
                    // split never returns null, so only the field count decides here.
                    // "6,30,SEED,user,S1" gives five fields and passes, while "6,30,SEED" gives
                    // code 2. Trailing empty fields are dropped, so "6,30,SEED,user," also yields
                    // only four fields. Fields after the fifth are ignored.
                    if (contentArr == null || contentArr.length < 5) {
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                        return;
                    }

                    //check for for existing serial
                    List<Account> accounts = accountsViewModel.findBySerialId(contentArr[4]);
                    // The fifth field is the serial and serves as the duplicate key.
                    if (accounts != null && accounts.size() > 0) {
                        Message message = new Message();
                        message.what = 1;
                        mHandler.sendMessage(message);
                        return;
                    }
                    Account account = new Account();
                    // A non-numeric digits or seconds field throws NumberFormatException and ends
                    // as code 100 before anything is stored.
                    account.setNumDigits(Integer.parseInt(contentArr[0]));
                    account.setSeconds(Integer.parseInt(contentArr[1]));
                    // Uses the application context rather than a passed-in context, but opens the
                    // same preference file as the URL path.
                    SecurePreferences sPrefs = new SecurePreferences(getApplicationContext(), "iv-preferences", "SECURE_PREFS_SECRET_PLACEHOLDER", true);
                    EnCryptor encryptor = new EnCryptor();
                    // The third field must be Base64. Invalid input makes android.util.Base64
                    // throw IllegalArgumentException, which is reported as code 100.
                    byte[] encrypted = encryptor.encryptText("asnsk289374jadmfjui93kd80933k", new String(Base64.decode(contentArr[2], Base64.DEFAULT)));
                    // The IV key is built from the fifth field, matching the serial stored in the
                    // account.
                    sPrefs.put(contentArr[4] + "_iv", Base64.encodeToString(encryptor.getIv(), Base64.DEFAULT));
                    account.setSeed(Base64.encodeToString(encrypted, Base64.DEFAULT));
                    account.setAccountType(Constants.USER_ACCOUNT_TYPE.MPASS.ordinal());
                    account.setCounter(0);
                    account.setAccountName(contentArr[3]);
                    account.setSerialNumber(contentArr[4]);
                    account.setTokenIssuer("mPass");
                    account.setCreatedDate(dateStr);
                    account.setAlgorithm(OTPKey.OTPType.TOTP.ordinal());
                    account.setOrder(1);
                    accountsViewModel.insert(account);
                    Message message = new Message();
                    message.what = 0;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 100;
                    mHandler.sendMessage(message);
                }
            }
        }.init(handler)).start();
    }

    /**
     * Handles a JSON QR payload. It checks the fields, registers the device with the push service
     * over https, and only on HTTP 200 stores an mPass TOTP account together with the encrypted
     * device private key. Toast codes: 0 success, 1 serial already stored, 2 zero or empty field,
     * 101 and 102 for known 400 replies, 103 and 104 for known 401 replies, 300 unknown host, 100
     * anything else. These messages come from string resources, unlike those of the other parsers.
     */
    @SuppressLint("HandlerLeak")
    private void processV2FormatQRCode(final String contents) throws Exception {
        Log.d("QRCodeScannerACtivity", "processV2FormatQRCode called....");
        Handler handler = new Handler(Looper.getMainLooper()) {
            /*
             * handleMessage() defines the operations to perform when
             * the Handler receives a new Message to process.
             */
            @Override
            public void handleMessage(Message inputMessage) {

                if (inputMessage.what == 1) {
                    Toast.makeText(getApplicationContext(), R.string.tokenAlreadyDefined, Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 2) {
                    Toast.makeText(getApplicationContext(), R.string.invalidData, Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 0) {
                    Toast.makeText(getApplicationContext(), R.string.qrScannedSuccess, Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 100) {
                    Toast.makeText(getApplicationContext(), R.string.errorOccurred, Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 101) {
                    Toast.makeText(getApplicationContext(), R.string.qrCodeExpired, Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 102) {
                    Toast.makeText(getApplicationContext(), R.string.qrCodeAlreadyUsed, Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 103) {
                    Toast.makeText(getApplicationContext(), R.string.qrCodeInvalid, Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 104) {
                    Toast.makeText(getApplicationContext(), R.string.invalidSig, Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 300) {
                    Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_LONG).show();
                }
            }

        };
        // Simple anonymous Runnable object
        new Thread(new Runnable() {
            private Handler mHandler;
            private Runnable init(Handler handler) {
                this.mHandler = handler;
                return this;
            }

            @SuppressLint("SimpleDateFormat")
            @Override
            public void run() {

                // Do stuff which takes time
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date();
                    String dateStr = formatter.format(date);

                    // Malformed JSON throws JSONException, which is reported as code 100.
                    JSONObject qrContentJson = new JSONObject(contents);
                    // getString and getInt throw when a key is absent, so a missing field ends as
                    // code 100 rather than 2.
                    String serialNumber = qrContentJson.getString("serialNumber");
                    String version = qrContentJson.getString("version");
                    String userName = qrContentJson.getString("userName");
                    String seed = qrContentJson.getString("seed");
                    int otpDigits = qrContentJson.getInt("otpDigits");
                    int timeStep = qrContentJson.getInt("timeStep");
                    String activationCode = qrContentJson.getString("activationCode");

                    // A zero otpDigits or timeStep is rejected here with code 2. For example,
                    // "timeStep":0 stops the scan before any network call.
                    if ((serialNumber == null || version == null || userName == null ||
                            seed == null || otpDigits == 0 || timeStep == 0 ||
                            activationCode == null)) {
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                        return;
                    }
                    // Empty strings are rejected as well. For example, "seed":"" gives code 2.
                    if ((serialNumber.isEmpty() || version.isEmpty() || userName.isEmpty() ||
                            seed.isEmpty() ||
                            activationCode.isEmpty())) {
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                        return;
                    }
                    //check for for existing serial
                    List<Account> accounts = accountsViewModel.findBySerialId(serialNumber);
                    // The duplicate check runs before registration, so a serial that is already
                    // stored never reaches the server.
                    if (accounts != null && accounts.size() > 0) {
                        Message message = new Message();
                        message.what = 1;
                        mHandler.sendMessage(message);
                        return;
                    }
                    KeysPairGenerator keysPairGenerator = new KeysPairGenerator();
                    // A fresh P-256 device key pair is made for each scan; the size is ignored. Only
                    // the Base64 public key is sent. The private key is kept only when registration
                    // succeeds.
                    KeyPair deviceKeyPair = keysPairGenerator.generateKeyPair(1024);

                    byte[] bytePriv = deviceKeyPair.getPrivate().getEncoded();
                    // java.util.Base64 produces one unbroken line for the request. The
                    // android.util.Base64 DEFAULT flag used for seeds and IVs inserts line breaks
                    // instead.
                    String encodedPublicKey = java.util.Base64.getEncoder().encodeToString(deviceKeyPair.getPublic().getEncoded());

                    // The request carries the user name, the activation code, the public key and
                    // the push identifiers. The device type is always the string "2".
                    MobileDeviceRegistrationRequest mobileDeviceRegistrationRequest = new MobileDeviceRegistrationRequest();
                    mobileDeviceRegistrationRequest.setUserName(userName);
                    mobileDeviceRegistrationRequest.setDeviceType("2");
                    // The hardware id and push token are read from the push SDK at scan time, on
                    // this worker thread.
                    mobileDeviceRegistrationRequest.setDeviceHwId(Pushwoosh.getInstance().getHwid());
                    mobileDeviceRegistrationRequest.setDeviceToken(Pushwoosh.getInstance().getPushToken());
                    mobileDeviceRegistrationRequest.setActivationCode(activationCode);
                    mobileDeviceRegistrationRequest.setPublicKey(encodedPublicKey);

                    Gson gson = new GsonBuilder().create();
                    // The registration endpoint is https. If its host cannot be resolved,
                    // UnknownHostException is thrown and reported as code 300.
                    HttpURLConnection con = (HttpURLConnection) new URL("https://push.authenticator.example/api/v1/devices/register").openConnection();
                    con.setRequestMethod("POST");   //REQUEST METHOD
                    con.setRequestProperty("Content-Type", "application/json; utf-8");
                    con.setRequestProperty("Accept", "application/json");
                    // setDoOutput must be set before getOutputStream so that the POST body can be
                    // written.
                    con.setDoOutput(true);
                    //prepare the request body
                    String json = gson.toJson(mobileDeviceRegistrationRequest);
                    //convert said request body to bytes
                    OutputStream os = con.getOutputStream();
                    // The body is encoded as UTF-8 to match the charset in the Content-Type
                    // header.
                    byte[] input = json.getBytes("utf-8");
                    os.write(input, 0, input.length);
                    // getResponseCode completes the request and blocks until the status line
                    // arrives.
                    int httpResult = con.getResponseCode(); //get the response from HTTP request stored to HTTP response
                    InputStream in;
                    // Non-200 replies are read from the error stream, so their JSON body can still
                    // supply a respCode for the branches below.
                    if (httpResult == HttpURLConnection.HTTP_OK) {
                       in = con.getInputStream();
                    } else {
                        in = con.getErrorStream();
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader(in)); //Create new BufferedReader
                    String inputLine;
                    StringBuffer content = new StringBuffer();
                    while ((inputLine = br.readLine()) != null) {
                        content.append(inputLine);
                    }
                    String contentString = content.toString();
                    // The reply is parsed before the status is checked. If the body is empty,
                    // registrationResponse is null and the getRespCode calls below throw, which
                    // gives code 100.
                    GeneralPushServiceResponse registrationResponse = new GsonBuilder().create().fromJson(contentString, GeneralPushServiceResponse.class);
                    // The token is created only when the server accepts the registration. A 400 or
                    // 401 reply with any other respCode is reported as an error.
                    if (httpResult == HttpURLConnection.HTTP_OK) {
                        //Create a new token with the given seed.
                        Account account = new Account();
                        // The account is built from the JSON values already checked above, so
                        // digits and step are never zero here.
                        account.setNumDigits(otpDigits);
                        account.setSeconds(timeStep);
                        SecurePreferences sPrefs = new SecurePreferences(getApplicationContext(), "iv-preferences", "SECURE_PREFS_SECRET_PLACEHOLDER", true);
                        EnCryptor encryptor = new EnCryptor();
                        // The seed is Base64 decoded and encrypted in the same way as in the other
                        // mPass parsers. Its IV is stored under the serial before the private key
                        // is encrypted.
                        byte[] encrypted = encryptor.encryptText("asnsk289374jadmfjui93kd80933k", new String(Base64.decode(seed, Base64.DEFAULT)));
                        sPrefs.put(serialNumber + "_iv", Base64.encodeToString(encryptor.getIv(), Base64.DEFAULT));

                        // Besides the account, the serial is recorded in the default shared
                        // preferences under serial plus "_MV", for example "S1_MV" holding "S1".
                        // commit writes synchronously, which this worker thread can afford.
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        edit.putString(serialNumber + "_MV", serialNumber);
                        edit.commit();

                        account.setSeed(Base64.encodeToString(encrypted, Base64.DEFAULT));
                        account.setAccountName(userName);
                        account.setCounter(0);
                        account.setSerialNumber(serialNumber);
                        account.setCreatedDate(dateStr);
                        account.setAlgorithm(OTPKey.OTPType.TOTP.ordinal());
                        account.setTokenIssuer("mPass");
                        account.setOrder(1);
                        account.setAccountType(Constants.USER_ACCOUNT_TYPE.MPASS.ordinal());
                        //encrypt and set the private key to the table
                        byte[] encryptedKey = Utilities.encryptBkPwd(bytePriv, sPrefs, serialNumber);
                        account.setPrivateKey(java.util.Base64.getEncoder().encodeToString(encryptedKey));
                        // The account is inserted only after every step above has succeeded; an
                        // exception earlier skips the insert and reports code 100.
                        accountsViewModel.insert(account);
                        Message message = new Message();
                        message.what = 0;
                        mHandler.sendMessage(message);
                    } else if (httpResult == HttpURLConnection.HTTP_BAD_REQUEST) {
                        // For a 400 reply, two respCode values from the registration status enum
                        // map to codes 101 and 102, shown as expired and already used; any other
                        // respCode gives 100.
                        if (registrationResponse.getRespCode() == Constants.DEVICE_REGISTRATION_RESP_STATUS._4001.getCode()) {
                            Message message = new Message();
                            message.what = 101;
                            mHandler.sendMessage(message);
                        } else if (registrationResponse.getRespCode() == Constants.DEVICE_REGISTRATION_RESP_STATUS._4002.getCode()) {
                            Message message = new Message();
                            message.what = 102;
                            mHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = 100;
                            mHandler.sendMessage(message);
                        }
                    } else if (httpResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // For a 401 reply, two respCode values map to codes 103 and 104, shown as
                        // invalid code and invalid signature; any other respCode gives 100.
                        if (registrationResponse.getRespCode() == Constants.DEVICE_REGISTRATION_RESP_STATUS._4011.getCode()) {
                            Message message = new Message();
                            message.what = 103;
                            mHandler.sendMessage(message);
                        } else if (registrationResponse.getRespCode() == Constants.DEVICE_REGISTRATION_RESP_STATUS._4012.getCode()) {
                            Message message = new Message();
                            message.what = 104;
                            mHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = 100;
                            mHandler.sendMessage(message);
                        }
                    } else {
                        // Any other status is logged with the user name and the status code, then
                        // reported as 100.
                        Log.e("QRCodeScannerActivity", "Unable to Register Push for User................"+ userName +", HTTP status:" + httpResult);
                        Message message = new Message();
                        message.what = 100;
                        mHandler.sendMessage(message);
                    }
                } catch (UnknownHostException e) {
                    // This catch must come before the general one, because UnknownHostException is
                    // a subclass of Exception. It gives the separate no-internet code 300.
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 300;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    // Any other failure, such as bad JSON, an I/O error or a null reply body, ends
                    // as code 100.
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 100;
                    mHandler.sendMessage(message);
                }
            }
        }.init(handler)).start();
    }

    /**
     * Stores an account parsed from an otpauth URI without any network call. The URI label serves
     * as the duplicate key, the account name and the serial. OTP type, hash algorithm, issuer and
     * counter come from the URI, and the account is marked with the OTHERS type. Toast codes are
     * 0, 1 and 100 as in the other parsers; this thread never sends code 2.
     */
    @SuppressLint("HandlerLeak")
    private void processOathContents(final String contents) throws Exception {
        Handler handler = new Handler(Looper.getMainLooper()) {
            /*
             * handleMessage() defines the operations to perform when
             * the Handler receives a new Message to process.
             */
            @Override
            public void handleMessage(Message inputMessage) {

                if (inputMessage.what == 1) {
                    Toast.makeText(getApplicationContext(), "Token Already defined", Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 2) {
                    Toast.makeText(getApplicationContext(), "Invalid Data", Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 0) {
                    Toast.makeText(getApplicationContext(), "QR Code Sucessfully Scanned", Toast.LENGTH_LONG).show();
                } else if (inputMessage.what == 100) {
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_LONG).show();
                }
            }
        };
        // Simple anonymous Runnable object
        new Thread(new Runnable() {
            private Handler mHandler;
            private Runnable init(Handler handler) {
                this.mHandler = handler;
                return this;
            }
            @SuppressLint("SimpleDateFormat")
            @Override
            public void run() {
                // Do stuff which takes time
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date();
                    String dateStr = formatter.format(date);
                    // A URI the builder cannot parse throws here, and the scan ends as code 100.
                    OTPAuthURIBuilder otpAuthURIBuilder = OTPAuthURIBuilder.fromUriString(contents);
                    // Two URIs with the same label count as duplicates even when their issuers
                    // differ, because the label is the only lookup key.
                    List<Account> accounts = accountsViewModel.findBySerialId(otpAuthURIBuilder.getLabel());
                    if (accounts != null && accounts.size() > 0) {
                        Message message = new Message();
                        message.what = 1;
                        mHandler.sendMessage(message);
                        return;
                    }
                    Account account = new Account();
                    account.setNumDigits(otpAuthURIBuilder.getDigits());
                    // The time step is converted through its text form, so it has to print as a
                    // plain integer such as "30". Anything else throws NumberFormatException and
                    // gives code 100.
                    account.setSeconds(Integer.parseInt(otpAuthURIBuilder.getTimeStep() + ""));
                    SecurePreferences sPrefs = new SecurePreferences(getApplicationContext(), "iv-preferences", "SECURE_PREFS_SECRET_PLACEHOLDER", true);
                    EnCryptor encryptor = new EnCryptor();
                    // Unlike the mPass paths, the key text from the URI is encrypted as given,
                    // without Base64 decoding.
                    byte[] encrypted = encryptor.encryptText("asnsk289374jadmfjui93kd80933k", otpAuthURIBuilder.getKey().getKey());
                    // The IV is saved under the label followed by "_iv", because the label is also
                    // the serial here.
                    sPrefs.put(otpAuthURIBuilder.getLabel() + "_iv", Base64.encodeToString(encryptor.getIv(), Base64.DEFAULT));
                    account.setSeed(Base64.encodeToString(encrypted, Base64.DEFAULT));
                    account.setAccountName(otpAuthURIBuilder.getLabel());
                    account.setSerialNumber(otpAuthURIBuilder.getLabel());
                    account.setHashAlgorithm(otpAuthURIBuilder.getHashAlgorithm());
                    // A URI without an issuer is stored with an empty issuer string.
                    account.setTokenIssuer(otpAuthURIBuilder.getIssuer() != null ? otpAuthURIBuilder.getIssuer() : "");
                    account.setCreatedDate(dateStr);
                    // The counter goes through the same text-to-int conversion as the time step,
                    // with the same failure mode.
                    account.setCounter(Integer.parseInt(otpAuthURIBuilder.getCounter() + ""));
                    account.setAccountType(Constants.USER_ACCOUNT_TYPE.OTHERS.ordinal());
                    // The key's own OTP type ordinal is stored here, instead of the fixed TOTP
                    // value used by the mPass paths.
                    account.setAlgorithm(otpAuthURIBuilder.getKey().getType().ordinal());
                    account.setOrder(1);
                    accountsViewModel.insert(account);
                    Message message = new Message();
                    message.what = 0;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 100;
                    mHandler.sendMessage(message);
                }

            }
        }.init(handler)).start();
    }
}

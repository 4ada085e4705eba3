/*
 * Shows an incoming push login request and sends the user's approve or reject decision back to the
 * push service. onCreate compares the intent's "expiry" extra with the current UTC time. If the
 * request has expired, it goes to LoginActivity flagged "expired"; otherwise it shows the app
 * name, user name and time, plus two buttons. Each button calls processContents, which starts a
 * worker thread. The worker looks up the account, signs "notificationId:nonce:userName" with the
 * account's decrypted private key, POSTs the decision as JSON and reports a status code to a
 * main-looper Handler that shows a toast. The buttons clear notifications and open LoginActivity
 * right after starting the thread, without waiting for the server.
 */
package sa.com.is.mpass.authenticator.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pushwoosh.Pushwoosh;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import sa.com.is.mpass.authenticator.data.PushNotificationResponseRequest;
import sa.com.is.mpass.authenticator.model.Account;
import sa.com.is.mpass.authenticator.sec.DeCryptor;
import sa.com.is.mpass.authenticator.util.SignatureGenerator;
import sa.com.is.mpass.authenticator.util.Utilities;
import sa.caltatix.al.oula.auth.R;

public class PushAuthenticationActivity extends AppCompatActivity {

    private TextView appName;
    private TextView userName;
    private TextView loginDateTime;
    private Button acceptButton;
    private Button rejectButton;
    /**
     * Must hold a decimal number, because it is converted with new Long both when the button
     * listeners are built and again in postResponse.
     */
    private String notificationId;
    private AccountsViewModel accountsViewModel;

    /**
     * Values written into the response's userResponse field: 1 for approve, 2 for reject.
     */
    private int ACCEPT = 1;
    private int REJECT = 2;

    /**
     * Endpoint that postResponse POSTs the signed decision to.
     */
    public static final String SEND_NOTIFICATION_RESPONSE_URL = "https://push.service.example/api/v1/notifications/response";
    public static final String PUSH_NOTIFICATION_DEVICE_REG_URL = "https://push.service.example/api/v1/devices/register";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        //check for expiry date and validate
        String expirySTR = intent.getStringExtra("expiry");
        // The pattern has no zone or fraction. DateFormat.parse(String) stops once the pattern is
        // matched, so a trailing fraction or "Z" suffix is ignored rather than rejected.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date passedDate = null;
        try {
            passedDate = simpleDateFormat.parse(expirySTR);
            Log.i("PushAuthenticationAct", "expiry date: "+simpleDateFormat.format(new Date()));
            // Formatting the current time and parsing it back drops the milliseconds, so both
            // sides are compared at whole-second precision. An expiry equal to the current second
            // counts as still valid, because before() is strict.
            Date currentTime = simpleDateFormat.parse(simpleDateFormat.format(new Date()));

            //if current time > expiry date go to login page flagged as expired
            if(passedDate.before(currentTime)){
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app has posted, not only the one that
                // opened this screen.
                notificationManager.cancelAll();
                final Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.putExtra("expiry", "expired");
                startActivity(i);
                finish();
            }else { //show authentication page
                Log.i("PushAuthenticationAct", "expiry date still valid:");
                setContentView(R.layout.push_authentication);
                appName = findViewById(R.id.appName);
                userName = findViewById(R.id.userName);
                loginDateTime = findViewById(R.id.loginDateTime);
                acceptButton = findViewById(R.id.acceptButton);
                rejectButton = findViewById(R.id.rejectButton);
                accountsViewModel  =
                        ViewModelProviders.of(this).get(AccountsViewModel.class);
                String userNameFromNotification = intent.getStringExtra("userName");
                userName.setText(userNameFromNotification);
                appName.setText(intent.getStringExtra("appName"));
                // Uses the device's default time zone and shows when this screen opened, not a
                // time carried by the notification.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                loginDateTime.setText(formatter.format(new Date()));
                notificationId = intent.getStringExtra("notificationId");
                // Built once per screen. postResponse reads only its user name and builds a fresh
                // object with a new nonce at submission time.
                final PushNotificationResponseRequest request = new PushNotificationResponseRequest();
                request.setNotificationId(new Long(notificationId));
                request.setUserName(userNameFromNotification);
                request.setDeviceHwId(Pushwoosh.getInstance().getHwid());
                request.setDeviceToken(Pushwoosh.getInstance().getPushToken());
                request.setNonce(Calendar.getInstance().getTimeInMillis()+"");
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // Returns as soon as the worker thread starts. The navigation below
                            // therefore runs before the server replies, and the outcome appears
                            // later only as a toast.
                            processContents("approve", request);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                            final Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("PushNotf", "approve");
                            startActivity(i);
                            finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            processContents("reject", request);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                            final Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("PushNotf", "reject");
                            startActivity(i);
                            finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (ParseException e) {
            // A malformed expiry can't be checked, so the request is not shown: go to login.
            e.printStackTrace();
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
        }



    }


    /**
     * result is "approve" or "reject"; any value other than "reject" is sent as ACCEPT. Exceptions
     * from the network work never reach the caller, because they are turned into message codes on
     * the worker thread.
     */
    private void processContents(final String result, final PushNotificationResponseRequest request) throws Exception {
        // Bound to the main looper, so the toasts run on the UI thread even though messages are
        // sent from the worker. It uses the application context, so a toast still appears after
        // this activity has finished. Codes other than 0, 1, 2 and 100 show nothing.
        Handler myHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Toast.makeText(PushAuthenticationActivity.this.getApplicationContext(), "Error Updating Responses",
                            Toast.LENGTH_LONG).show();
                } else if (msg.what == 1) {
                    Toast.makeText(PushAuthenticationActivity.this.getApplicationContext(), "Response updated successfully",
                            Toast.LENGTH_LONG).show();
                } else if (msg.what == 2) {
                    Toast.makeText(PushAuthenticationActivity.this.getApplicationContext(), "Notification Expired",
                            Toast.LENGTH_LONG).show();
                } else if (msg.what == 100) {
                    Toast.makeText(PushAuthenticationActivity.this.getApplicationContext(), "Unknown Error occurred",
                            Toast.LENGTH_LONG).show();
                }
            }

        };

        // Performs the blocking HTTP call off the main thread, because Android rejects network
        // access on the UI thread.
        class Submitter implements Runnable {
            private Handler mHandler;

            /**
             * Returns 1 for HTTP 200, 2 for HTTP 400 (shown as "Notification Expired"), and 0 for
             * any other status or any exception.
             */
            private int postResponse(String result, final PushNotificationResponseRequest request){
                try {
                    // When several accounts share the name, only the first match is used to sign.
                    List<Account> accountsList = accountsViewModel.findByAccountName(request.getUserName());
                    PushNotificationResponseRequest response = new PushNotificationResponseRequest();
                    if(accountsList!=null && accountsList.size()>0) {
                        Account account = accountsList.get(0);


                        //sign notification id:nonce:username

                        response.setNotificationId(new Long(notificationId));
                        response.setUserName(account.getAccountName());
                        response.setDeviceHwId(Pushwoosh.getInstance().getHwid());
                        response.setDeviceToken(Pushwoosh.getInstance().getPushToken());

                        //set nonce
                        response.setNonce(Calendar.getInstance().getTimeInMillis()+"");

                        try {

                            new DeCryptor();
                            SecurePreferences ivPreferences = new SecurePreferences(PushAuthenticationActivity.this.getApplicationContext(), "iv-preferences", "SECURE_PREFS_SECRET_PLACEHOLDER", true);
                            ivPreferences.getString(account.getSerialNumber()+"_iv");

                            // The stored private key is Base64 text. After decoding, it is
                            // decrypted with material from the "iv-preferences" store, keyed by
                            // the account's serial number.
                            byte[] privateKey = Utilities.decryptBkPwd(Base64.getDecoder().decode(account.getPrivateKey()), ivPreferences, account.getSerialNumber());

                            SignatureGenerator signatureGenerator = new SignatureGenerator(privateKey);
                            // Signs the three fields joined by colons. For example, id 42, nonce
                            // "1000" and user "user1" give "42:1000:user1", so the server must
                            // rebuild the same string to verify it.
                            byte[] signature = signatureGenerator.signMessage(response.getNotificationId()+":"+response.getNonce()+":"+response.getUserName());
                            response.setSignature(Base64.getEncoder().encodeToString(signature));

                        }catch (Exception ex){
                            ex.printStackTrace();
                            // If decryption or signing fails, nothing is posted and the user sees
                            // the error toast.
                            return 0;
                        }

                    }


                    //make web call
                    Gson gson = new GsonBuilder().create();
                    URL url = new URL(SEND_NOTIFICATION_RESPONSE_URL);
                    Log.i("PushAuthActivity", "Response URL"+ SEND_NOTIFICATION_RESPONSE_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; utf-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);


                    // Defaults to approve; only the exact string "reject" switches it.
                    response.setUserResponse(ACCEPT);

                    if(result.equals("reject")) {
                        response.setUserResponse(REJECT);
                    }



                    String deviceStr = gson.toJson(response);
                    OutputStream os = conn.getOutputStream();
                    byte[] input = deviceStr.getBytes("utf-8");
                    os.write(input, 0, input.length);


                    // getResponseCode completes the request and blocks until the server's status
                    // line arrives.
                    int responseCode = conn.getResponseCode();
                    Log.i("PushAuthActivity", "Push Auth HTTP Response "+responseCode);

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return 1;
                    } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        return 2;
                    } else {
                        return 0;
                    }


                } catch (Exception e) {
                    e.printStackTrace();

                }
                // Reached only when an exception was caught above, so every failure maps to the
                // error toast.
                return 0;
            }

            Submitter(Handler h) {
                this.mHandler = h;
            }

            public void run() {
                try {

                    int responseCode = postResponse(result, request);

                    // A new Message starts with what = 0, and postResponse returns only 0, 1 or 2,
                    // so one of the checks below always applies.
                    Message msg = new Message();

                    if (responseCode == 1) {
                        msg.what = 1;
                    }

                    if (responseCode == 2) {
                        msg.what = 2;
                    }

                    if (responseCode == 0) {
                        msg.what = 0;
                    }

                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 100;
                    mHandler.sendMessage(msg);
                }
            }
        }

        // Each call starts its own thread. Both buttons finish the activity right after calling
        // this, so normally only one decision is sent per screen.
        new Thread(new Submitter(myHandler)).start();
    }
}

package sa.com.is.mpass.authenticator.ui;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.io.BaseEncoding;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import sa.com.is.mpass.authenticator.model.Account;
import sa.com.is.mpass.authenticator.oath.keyprovisioning.OTPKey;
import sa.com.is.mpass.authenticator.oath.otp.HmacShaAlgorithm;
import sa.com.is.mpass.authenticator.oath.otp.TOTP;
import sa.com.is.mpass.authenticator.otp.OTP;
import sa.com.is.mpass.authenticator.util.Constants;

/**
 * Countdown for one row's OTP display. Its ticks show the code of the current wall-clock step; when
 * it finishes it restarts itself, so it keeps cycling until cancel() is called by the adapter.
 */
class MpassTimer extends CountDownTimer {
    private TextView otp;
    private ProgressBar progressBar;
    private View v;
    private int numDigits;
    private String  decryptedString;
    private Account account;
    /** The step length (the countdown's length) and the wall-clock step whose code is shown. */
    private long stepMillis;
    private long shownStep = -1;
    MpassTimer(long millisInFuture, long countDownInterval,  ProgressBar progressBar, View v, String decryptedString, Account account,TextView otp) {
        super(millisInFuture, countDownInterval);
        this.otp = otp;
        this.progressBar = progressBar;
        this.v = v;
        this.numDigits = account.getNumDigits();
        this.decryptedString= decryptedString;
        this.v.setBackgroundColor(Color.TRANSPARENT);
        this.account = account;
        this.stepMillis = millisInFuture;
    }

    @Override
    public void onTick(long millisUntilFinished) {

        // The code belongs to the wall-clock step, which need not end with this countdown: a tick
        // that finds a later step shows that step's code.
        if (System.currentTimeMillis() / stepMillis != shownStep) {
            showCode();
        }
        // Only TOTP rows update the bar each tick. The bar's max is the step length in seconds, so
        // progress counts down whole seconds.
        if(account .getAlgorithm() == OTPKey.OTPType.TOTP.ordinal()) {
            // Remaining seconds of the wall-clock step shown on the progress bar
            int progress = (int) ((stepMillis - System.currentTimeMillis() % stepMillis) / 1000);

            progressBar.setProgress(progress);
            progressBar.invalidate();
            progressBar.requestLayout();
        }
    }

    @Override
    public void onFinish() {
        // The restarted countdown ticks at once, and that tick shows a new step's code.
        this.start();
    }

    private void showCode() {
        shownStep = System.currentTimeMillis() / stepMillis;
        // MPASS accounts use a fixed 30 second step, matching the 30000 ms countdown the adapter
        // creates for them.
        if(account.getAccountType() ==   Constants.USER_ACCOUNT_TYPE.MPASS.ordinal()) {
            progressBar.setMax(30);
            progressBar.setProgress(30);

            // This is a step counter, not milliseconds: the epoch millis divided by 30000 gives
            // the 30 s window index. For example, 90000 ms becomes 3.
            long stepCounter = System.currentTimeMillis() / 30000L;
            this.otp.setText(OTP.generate( this.decryptedString, String.valueOf(stepCounter), this.numDigits , "totp"));
        } else {
            if(account.getAlgorithm() ==   OTPKey.OTPType.TOTP.ordinal()) {
                HmacShaAlgorithm hmacShaAlgorithm = HmacShaAlgorithm.HMAC_SHA_1;

                // Any hash name other than "SHA256" or "SHA512" falls back to HMAC-SHA1. A null
                // name throws here.
                if (account.getHashAlgorithm().equals("SHA256")) {
                    hmacShaAlgorithm = HmacShaAlgorithm.HMAC_SHA_256;
                } else if (account.getHashAlgorithm().equals("SHA512")) {
                    hmacShaAlgorithm = HmacShaAlgorithm.HMAC_SHA_512;
                }

                // The seed is a base32 string. It is upper-cased before decoding.
                TOTP totp = TOTP.key(BaseEncoding.base32().decode(decryptedString.toUpperCase(Locale.ROOT)))
                        .timeStep(TimeUnit.SECONDS.toMillis(account.getSeconds()))
                         .digits(account.getNumDigits())
                         .hmacSha(hmacShaAlgorithm)
                         .build();
                 otp.setText(totp.value());
                 progressBar.setMax(account.getSeconds());
                 progressBar.setProgress(account.getSeconds());

            }
        }
    }
}

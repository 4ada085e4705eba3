/*
 * Holds app-wide constants for PIN limits, OTP defaults, account kinds and algorithm labels. It
 * also has a biometric capability check and two enums: one maps account types to display strings,
 * the other maps device-registration response codes to descriptions. None of these pieces keeps
 * state between calls.
 */
package sa.com.is.mpass.authenticator.util;

import android.content.Context;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import sa.caltatix.al.oula.auth.R;

public class Constants {

    public static final String TAALAM = "YOUR_TAALAM_SECRET";
    public static final String ADDA_PERU = "YOUR_ADDA_PERU_SECRET";

    public static final int MAX_INVALID_PINS = 8;
    public static final int MANUAL_ACTIVATION_DEFAULT_OTP_DIGITS = 6;
    public static final int MANUAL_ACTIVATION_DEFAULT_OTP_REFRESH = 30;
    public static final String DEFAULT_TOKEN_ISSUER = "mPass";
    public static final String DEFAULT_TOKEN_ISSUER_DISPLAY = "Example Finance";

    public static final String MPASS_ACT = "Mpass";
    public static final String OTHER_ACT = "Others";

    public static final String TOTP_ALGO = "Time-Based";
    public static final String HOTP_ALGO = "Counter-Based";

    /**
     * Asks BiometricManager whether strong biometrics or the device credential can be used, and
     * returns true only on BIOMETRIC_SUCCESS. If the hardware is missing or unavailable, it also
     * shows a long toast through the given context. Any other status, such as no enrolled
     * biometrics, returns false with no message.
     */
    public static boolean canThisDeviceAuthenticateviaBiometrics(Context context){
        BiometricManager biometricManager = BiometricManager.from(context);
        // The two authenticator flags are ORed, so either a strong biometric or the device PIN,
        // pattern or password counts as success.
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Toast.makeText(context, R.string.biometric_error_hardware_not_supported, Toast.LENGTH_LONG).show();
                return false;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Toast.makeText(context, R.string.biometric_error_hardware_not_supported, Toast.LENGTH_LONG).show();
                return false;
        }
        return false;
    }


    /**
     * Each constant carries a display string that both getName and toString return, so string
     * concatenation yields "mPass" or "Others" rather than the constant name.
     */
    public enum USER_ACCOUNT_TYPE {
        MPASS("mPass"),
        OTHERS("Others");

        private final String name;

        USER_ACCOUNT_TYPE(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }


    /**
     * Pairs numeric registration results with text: 2000s report success, 4000s parameter,
     * activation-code or authorization errors, and 5000s server errors. Nothing here looks up a
     * constant by code, so a caller has to scan values() and compare getCode.
     */
    public enum DEVICE_REGISTRATION_RESP_STATUS {

        _2000(2000, "Device Registered successfully"),
        _2010(2010, "Device Registered successfully, others unregistered"),
        _4000(4000, "Missing or Incorrect parameters"),
        _4001(4001, "Activation code expired"),
        _4002(4002, "Activation code already used"),
        _4010(4010, "Not Authorized"),
        _4011(4011, "Invalid Activation Code"),
        _4012(4012, "Invalid signature"),
        _5000(5000, "Unknown Internal Server Error"),
        _5010(5010, "Known Internal Server Error");


        /**
         * The constructor stores an int widened to long. Because enum constants are single shared
         * instances, the setters below change the value for every user of that constant.
         */
        long code;
        String description;

        DEVICE_REGISTRATION_RESP_STATUS(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public long getCode() {
            return code;
        }

        public void setCode(long code) {
            this.code = code;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }


}

/*
 * Carries one device registration: user name, device type, hardware id, push token, activation
 * code and the device's public key. It has setters only, so it is filled field by field and then
 * sent as a whole.
 */
package sa.com.is.mpass.authenticator.data;

/** Registers this device and its public key for a user's push logins. */
public class MobileDeviceRegistrationRequest {

    private String userName;
    private String deviceType;
    private String deviceHwId;
    private String deviceToken;
    private String activationCode;
    /**
     * Stored as text; the caller chooses its encoding.
     */
    private String publicKey;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceHwId(String deviceHwId) {
        this.deviceHwId = deviceHwId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}

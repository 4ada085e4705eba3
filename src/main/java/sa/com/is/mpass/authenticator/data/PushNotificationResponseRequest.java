/*
 * Carries the user's answer to one push login: notification id, user, device identity, the nonce,
 * a signature and the response code. The caller sets the fields and reads back the id, user name
 * and nonce.
 */
package sa.com.is.mpass.authenticator.data;

/** The user's signed answer to a push login: userResponse 1 approves, 2 rejects. */
public class PushNotificationResponseRequest {

    /**
     * A boxed Long, so it stays null until set.
     */
    private Long notificationId;
    private String userName;
    private String deviceHwId;
    private String deviceToken;
    private String nonce;
    private String signature;
    /**
     * An unset value stays 0, which is neither approve (1) nor reject (2).
     */
    private int userResponse;

    public Long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDeviceHwId(String deviceHwId) {
        this.deviceHwId = deviceHwId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setUserResponse(int userResponse) {
        this.userResponse = userResponse;
    }
}

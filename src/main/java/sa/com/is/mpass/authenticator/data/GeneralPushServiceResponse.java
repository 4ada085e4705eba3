package sa.com.is.mpass.authenticator.data;

/** The push service's answer; respCode is one of Constants.DEVICE_REGISTRATION_RESP_STATUS. */
public class GeneralPushServiceResponse {

    /**
     * Stays 0 if the response carries no respCode.
     */
    private long respCode;

    public long getRespCode() {
        return respCode;
    }
}

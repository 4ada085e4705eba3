package sa.com.is.mpass.authenticator.data;

/** Token data served at a QR code's https URL: the seed comes Base64-encoded. */
public class EnvelopedData {

    /**
     * The class has no setters or filling constructor, so only reflection-based deserialization
     * sets these fields.
     */
    private String serialNo;
    private int numDigits;
    private int seconds;
    private String actualSeed;
    private String accountName;

    public String getSerialNo() {
        return serialNo;
    }

    public int getNumDigits() {
        return numDigits;
    }

    public int getSeconds() {
        return seconds;
    }

    public String getActualSeed() {
        return actualSeed;
    }

    public String getAccountName() {
        return accountName;
    }
}

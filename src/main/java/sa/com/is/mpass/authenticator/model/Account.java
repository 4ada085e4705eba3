/*
 * The Room entity for one OTP account. Room builds it with the no-argument constructor and fills
 * it through the setters. The copy constructor duplicates every field so a screen can change a
 * copy without touching the original. toString logs everything except the two secret fields.
 */
package sa.com.is.mpass.authenticator.model;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One stored OTP account. The seed and the private key are kept encrypted; algorithm and
 * accountType hold the ordinals of OTPKey.OTPType and Constants.USER_ACCOUNT_TYPE.
 */
@Entity(tableName = "accounts")
public class Account {

    /**
     * With autoGenerate, an id of 0 on insert makes Room assign the next key. Update and delete
     * later find the row by this id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String accountName;
    private String serialNumber;
    /**
     * Held in its encrypted form.
     */
    private String seed;
    private int numDigits;
    private int seconds;
    /**
     * The HOTP moving factor, used for accounts of type HOTP.
     */
    private int counter;
    /**
     * Stores the ordinal of OTPKey.OTPType, so HOTP is 0 and TOTP is 1.
     */
    private int algorithm;
    private int accountType;
    private String tokenIssuer;
    private String createdDate;
    /**
     * The list's sort key. The DAO sorts by it with a quoted column name, because order is an SQL
     * keyword, and breaks ties by id.
     */
    private int order;
    /**
     * A name such as "SHA1", "SHA256" or "SHA512", in the form that OTPAuthURIBuilder returns.
     */
    private String hashAlgorithm;
    private String privateKey;

    public Account() {
    }

    /**
     * Room must ignore this constructor so that it does not choose between two constructors.
     */
    @Ignore
    public Account(Account other) {
        this.id = other.id;
        this.accountName = other.accountName;
        this.serialNumber = other.serialNumber;
        this.seed = other.seed;
        this.numDigits = other.numDigits;
        this.seconds = other.seconds;
        this.counter = other.counter;
        this.algorithm = other.algorithm;
        this.accountType = other.accountType;
        this.tokenIssuer = other.tokenIssuer;
        this.createdDate = other.createdDate;
        this.order = other.order;
        this.hashAlgorithm = other.hashAlgorithm;
        this.privateKey = other.privateKey;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getAccountName() { return accountName; }

    public void setAccountName(String accountName) { this.accountName = accountName; }

    public String getSerialNumber() { return serialNumber; }

    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

    public String getSeed() { return seed; }

    public void setSeed(String seed) { this.seed = seed; }

    public int getNumDigits() { return numDigits; }

    public void setNumDigits(int numDigits) { this.numDigits = numDigits; }

    public int getSeconds() { return seconds; }

    public void setSeconds(int seconds) { this.seconds = seconds; }

    public int getCounter() { return counter; }

    public void setCounter(int counter) { this.counter = counter; }

    public int getAlgorithm() { return algorithm; }

    public void setAlgorithm(int algorithm) { this.algorithm = algorithm; }

    public int getAccountType() { return accountType; }

    public void setAccountType(int accountType) { this.accountType = accountType; }

    public String getTokenIssuer() { return tokenIssuer; }

    public void setTokenIssuer(String tokenIssuer) { this.tokenIssuer = tokenIssuer; }

    public String getCreatedDate() { return createdDate; }

    public void setCreatedDate(String createdDate) { this.createdDate = createdDate; }

    public int getOrder() { return order; }

    public void setOrder(int order) { this.order = order; }

    public String getHashAlgorithm() { return hashAlgorithm; }

    public void setHashAlgorithm(String hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }

    public String getPrivateKey() { return privateKey; }

    public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }

    /** Logged by the list; leaves the seed and the private key out. */
    @Override
    public String toString() {
        // seed and privateKey are left out on purpose so that logging an account does not write
        // its secrets.
        return "Account{id=" + id + ", accountName=" + accountName + ", serialNumber=" + serialNumber
                + ", numDigits=" + numDigits + ", seconds=" + seconds + ", counter=" + counter
                + ", algorithm=" + algorithm + ", accountType=" + accountType + ", tokenIssuer="
                + tokenIssuer + ", createdDate=" + createdDate + ", order=" + order
                + ", hashAlgorithm=" + hashAlgorithm + "}";
    }
}

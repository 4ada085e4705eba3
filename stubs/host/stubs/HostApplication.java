/*
 * The Robolectric host's application (robolectric.properties names it), standing in for the
 * device around the app: it installs the device's crypto providers that the host lacks, the
 * "AndroidKeyStore" stand-in and Conscrypt as "AndroidOpenSSL" (which Conscrypt is on a device),
 * and, like a fresh install, starts every test with an empty key store.
 */
package stubs;

import android.app.Application;

import java.security.Security;

import org.conscrypt.OpenSSLProvider;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (Security.getProvider("AndroidOpenSSL") == null) {
            Security.addProvider(new OpenSSLProvider("AndroidOpenSSL"));
        }
        AndroidKeyStoreProvider.KEYS.clear();
    }
}

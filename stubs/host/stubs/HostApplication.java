/*
 * The Robolectric host's application (robolectric.properties names it), standing in for the
 * device around the app: it installs the device's crypto providers that the host lacks, the
 * "AndroidKeyStore" stand-in and Conscrypt as "AndroidOpenSSL" (which Conscrypt is on a device),
 * and, like a fresh install in a new process, starts every test with an empty key store and
 * without the previous test's application in the lifecycle library's static view model factory.
 */
package stubs;

import android.app.Application;

import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;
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
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

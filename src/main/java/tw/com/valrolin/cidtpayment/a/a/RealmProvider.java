/*
 * Opens the app's encrypted Realm database through a lazily created shared provider. Each getRealm
 * call builds a configuration with a fixed file name, schema version 1 and a 64-byte key derived
 * from a passphrase, and returns a Realm instance that the caller must close.
 */
package tw.com.valrolin.cidtpayment.a.a;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.nio.ByteBuffer;

public class RealmProvider {
    static RealmConfiguration realmConfig = null;
    private static RealmProvider instance;
    public final Context context;
    private int schemaVersion = 1;
    private String realmFileName = "_realm_pay.realm";

    public RealmProvider(Context context) {
        this.context = context;
    }

    public static RealmProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (RealmProvider.class) {
                // Only the first caller's context is kept; contexts passed on later calls are
                // ignored.
                if (instance == null) {
                    instance = new RealmProvider(context);
                }
            }
        }
        return instance;
    }

    // Derives the 64-byte encryption key from a hash of the passphrase
    private static byte[] buildKey(String passphrase) {
        long hash = 1125899906842597L;
        for (int i = 0, len = passphrase.length(); i < (len); i++) {
            // Polynomial string hash; the long wraps on overflow, so long passphrases still give a
            // defined value.
            hash = 31 * hash + passphrase.charAt(i);
        }

        // The hash fills the first 8 bytes; the other 56 stay zero, giving the 64-byte length
        // Realm requires.
        return ByteBuffer.allocate(64).putLong(hash).array();
    }

    public Realm getRealm() {
        byte[] key = buildKey("YOUR_REALM_PASSPHRASE");
        return Realm.getInstance(new RealmConfiguration.Builder().name(this.realmFileName).schemaVersion(schemaVersion).encryptionKey(key).build());
    }
}

package tw.com.valrolin.ttch.ssl;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import tw.com.valrolin.ttch.R;

/**
 * Makes SSL contexts that trust only the server certificate the app ships as R.raw.patient_server.
 */
public class CertificateSslContextFactory {

    /**
     * The url is not used: every server is checked against the same shipped certificate. Returns
     * null when the certificate cannot be read or the context cannot be made.
     */
    public SSLContext createSslContext(Context context, String url) {
        // try-with-resources closes the raw stream on success and on failure.
        try (InputStream in = context.getResources().openRawResource(R.raw.patient_server)) {
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) makes an empty key store. setCertificateEntry throws
            // KeyStoreException on one that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("patient_server", certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers see only this key store, so system CAs are not used.
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate; a null SecureRandom takes the default.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure ends here, so callers must handle a null context.
            return null;
        }
    }
}

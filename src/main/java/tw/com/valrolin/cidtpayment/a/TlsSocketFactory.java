package tw.com.valrolin.cidtpayment.a;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Replaces the sockets of the Apache SSLSocketFactory with ones from its own TLS SSLContext. The
 * truststore passed to super therefore does not decide trust for these sockets.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {

        // Required by the superclass constructor. The context below does not use this truststore.
        super(truststore);
        // Default trust managers validate the server's certificate chain
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected socket, connected later by the HTTP client.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, for example one opened through a proxy,
        // and checks the certificate against the host as the base class does.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

}

/*
 * Decorator over another SSLSocketFactory. Cipher-suite queries go straight to the delegate. Each
 * of the five createSocket overloads lets the delegate build the socket, then passes it through
 * enableTls12 before returning it. A socket that is not an SSLSocket comes back untouched.
 */
package tw.com.valrolin.ttch.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory so that every socket it makes has TLS 1.2 enabled besides the
 * protocols that are already on.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * The LinkedHashSet keeps the socket's current protocol order and appends TLSv1.2 only if it
     * is missing. For example, enabled {TLSv1, TLSv1.1} becomes {TLSv1, TLSv1.1, TLSv1.2}. A
     * socket that already has TLSv1.2 gets the same list back, because the set drops the
     * duplicate. setEnabledProtocols throws IllegalArgumentException if the socket does not
     * support TLSv1.2.
     */
    private static Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            Set<String> protocols = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            protocols.add("TLSv1.2");
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}

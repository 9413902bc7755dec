/*
 * Builds an SSL socket factory from a TLS context whose only trust manager accepts any certificate
 * chain, then passes every SSLSocketFactory call on to it unchanged. JNDI reaches it through the
 * static getDefault, which builds a new context on each call.
 */
package nxd.dao;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL sockets for ldaps:// (LdapAgent names this class as JNDI's java.naming.ldap.factory.socket,
 * and JNDI calls getDefault()). Directory servers commonly have self-signed certificates, so any
 * certificate chain is accepted; the JDK still checks that the certificate names the host
 * connected to, which is why LdapHost connects to ssl_certificate_cn when it is set.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * Set once in the constructor; every cipher-suite and socket method below hands off to it.
     */
    private final SSLSocketFactory factory;

    public MySSLSocketFactory() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the JDK use its default source.
            ctx.init(null, new TrustManager[] { new AnyCertificate() }, null);
            factory = ctx.getSocketFactory();
        } catch (Exception e) {
            // Wraps the checked exceptions from getInstance and init, so getDefault fails with
            // this unchecked exception instead of returning a half-built factory.
            throw new IllegalStateException("Couldn't set up SSL: " + e, e);
        }
    }

    public static SocketFactory getDefault() {
        return new MySSLSocketFactory();
    }

    /**
     * A check passes by returning without an exception, so these empty bodies accept every chain
     * and auth type.
     */
    private static class AnyCertificate implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array tells the peer that no issuers are named as accepted.
            return new X509Certificate[0];
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * Returns an unconnected socket, which the caller connects later.
     */
    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}

/*
 * Reports the JVM's TLS support as two comma-joined strings: the protocols supported by a socket
 * from a default-initialized TLS context, and the cipher suites of the default SSL context. Each
 * method returns an empty string if any step throws, and printTlsInfo prints both.
 */
package nxd.diag;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import dbutil.lib.StringUtils;

public class TlsInfo
{
  public static String tlsProtocols()
  {
    try
    {
      SSLContext sslcontext = SSLContext.getInstance("TLS");

      // With null arguments, init uses the default key managers, trust managers and random source.
      sslcontext.init(null, null, null);

      SSLSocketFactory factory = sslcontext.getSocketFactory();
      SSLSocket socket = (SSLSocket)factory.createSocket();
      String[] protocols = socket.getSupportedProtocols();
      socket.close();
      return StringUtils.join(protocols, ",");
    }
    catch(Exception ignore) {}
    return "";
  }


  public static String tlsCipherSuites()
  {
    try
    {
      SSLContext tlsContext = SSLContext.getInstance("TLS");
      tlsContext.init(null, null, null);

      SSLContext sslContext = SSLContext.getDefault();
      SSLSocketFactory factory = sslContext.getSocketFactory();
      String[] cs = factory.getSupportedCipherSuites();
      return StringUtils.join(cs, ",");
    }
    catch(Exception ignore) {}
    return "";
  }


  public static void main(String[] args) { printTlsInfo(args); }

  public static void printTlsInfo(String[] args)
  {
    System.out.println(tlsProtocols());
    System.out.println(tlsCipherSuites());
  }
}

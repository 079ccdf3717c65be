/*
 * Opens client sockets, using TLS for every host except the listed loopback names unless the
 * caller decides otherwise. Connecting is limited to 7 seconds and reads then time out after 15
 * seconds. For TLS, the server certificate is checked against the host name and only TLS 1.3 or
 * 1.2 is offered before an explicit handshake. On any failure the socket is closed before the
 * error propagates.
 */
package com.zendanix.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public final class Connections {
  public static final String PUBLIC_CODE = "Tumbriki-public-alpha";
  private Connections() {}

  private static Socket sslSocket() throws IOException {
    try { return SSLContext.getDefault().getSocketFactory().createSocket(); }
    catch (NoSuchAlgorithmException error) { throw new IOException("TLS unavailable", error); }
  }

  public static boolean local(String host) {
    return host != null && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("::1") || host.equals("[::1]"));
  }


  public static Socket open(String host, int port) throws IOException {
    return open(host, port, !local(host));
  }

  public static Socket open(String host, int port, boolean tls) throws IOException {
    // A bad host or port fails as an IOException before any socket exists, so callers handle it
    // like a connection error.
    if (host == null || host.isBlank() || port < 1 || port > 65535) throw new IOException("Direccion o puerto no valido");
    Socket socket = tls ? sslSocket() : new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), 7000);
      socket.setTcpNoDelay(true);
      socket.setSoTimeout(15000);
      if (socket instanceof SSLSocket secure) {
        SSLParameters parameters = secure.getSSLParameters();
        // The "HTTPS" algorithm makes the handshake verify the certificate against the host name
        // given to connect.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        parameters.setProtocols(new String[] { "TLSv1.3", "TLSv1.2" });
        secure.setSSLParameters(parameters);
        // Starting the handshake here surfaces certificate and hostname errors now instead of on
        // the first read.
        secure.startHandshake();
      }
      return socket;
    } catch (IOException | RuntimeException error) {
      try { socket.close(); } catch (IOException ignored) {}
      throw error;
    }
  }
}

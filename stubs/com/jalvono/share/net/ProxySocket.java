// Stand-in for the maker's utility library com.jalvono.share (not available): ProxySocket.
package com.jalvono.share.net;

import java.io.IOException;
import java.net.Socket;

/**
 * A client socket, connected when constructed; a SOCKS proxy set in the system properties
 * (socksProxyHost) is used by the JDK itself.
 */
public class ProxySocket extends Socket {

  public ProxySocket( String host, int port ) throws IOException {
    super( host, port );
  }

} // ProxySocket

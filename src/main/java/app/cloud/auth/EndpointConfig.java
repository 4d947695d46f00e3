/*
 * Holds a connection target as public final fields; the two-argument constructor takes the host
 * and the TLS flag and fills the proxy fields with the direct-connection values.
 */
package app.cloud.auth;

/**
 * Where a client connects: the host (with ":port" when not the default one), whether over TLS,
 * and the proxy; an empty proxy host and port -1 mean a direct connection.
 */
public final class EndpointConfig {
   public final String host;
   public final boolean secure;
   public final String proxyHost;
   public final int port;
   public final String proxyUser;

   public EndpointConfig(String host, boolean secure) {
      this.host = host;
      this.secure = secure;
      this.proxyHost = "";
      this.port = -1;
      this.proxyUser = "";
   }
}

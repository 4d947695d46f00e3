/*
 * Holds a mutable path and host for a server, both starting as empty strings rather than null.
 */
package app.cloud.auth;

public class ServerConfig {
   private String path = "";
   private String host = "";

   public String getPath() {
      return this.path;
   }

   public String getHost() {
      return this.host;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setHost(String host) {
      this.host = host;
   }
}

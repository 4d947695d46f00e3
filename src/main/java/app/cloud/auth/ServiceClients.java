/*
 * Builds a primary and a secondary ApiRequest client from two endpoint configurations and hands
 * them out through getters.
 */
package app.cloud.auth;

import http.ApiRequest;

public final class ServiceClients {
   private ApiRequest primary;
   private ApiRequest secondary;

   // Both clients share the proxy settings of the primary endpoint
   public ServiceClients(EndpointConfig primaryConfig, EndpointConfig secondaryConfig) {
      // A null config gives an empty host. A null primaryConfig also gives both clients an empty
      // proxy host and user, port -1 and secure false, even when secondaryConfig is present.
      String primaryHost;
      if(primaryConfig == null) {
         primaryHost = "";
      } else {
         primaryHost = primaryConfig.host;
      }

      String secondaryHost;
      if(secondaryConfig == null) {
         secondaryHost = "";
      } else {
         secondaryHost = secondaryConfig.host;
      }

      String proxyHost;
      if(primaryConfig == null) {
         proxyHost = "";
      } else {
         proxyHost = primaryConfig.proxyHost;
      }

      int port;
      if(primaryConfig == null) {
         port = -1;
      } else {
         port = primaryConfig.port;
      }

      boolean secure;
      if(primaryConfig == null) {
         secure = false;
      } else {
         secure = primaryConfig.secure;
      }

      String proxyUser;
      if(primaryConfig == null) {
         proxyUser = "";
      } else {
         proxyUser = primaryConfig.proxyUser;
      }

      // The two clients differ only in host; every other argument is identical.
      ApiRequest primaryClient = new ApiRequest(primaryHost, secure, proxyHost, port, proxyUser, "", "", "", 30000);
      ApiRequest secondaryClient = new ApiRequest(secondaryHost, secure, proxyHost, port, proxyUser, "", "", "", 30000);
      this.primary = primaryClient;
      this.secondary = secondaryClient;
   }

   public ApiRequest getPrimary() {
      return this.primary;
   }

   public ApiRequest getSecondary() {
      return this.secondary;
   }
}

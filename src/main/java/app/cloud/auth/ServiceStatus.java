/*
 * Wraps an integer result code, where only 0 counts as success and any other value is failure.
 */
package app.cloud.auth;

public final class ServiceStatus {
   public final int code;

   public ServiceStatus(int code) {
      this.code = code;
   }

   public boolean isSuccess() {
      boolean success = true;
      if(this.code != 0) {
         success = false;
      }

      return success;
   }
}

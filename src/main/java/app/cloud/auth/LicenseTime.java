/*
 * Keeps a token with its user and validity window, and answers whether a given epoch second falls
 * inside that window.
 */
package app.cloud.auth;

/**
 * A token from the token service: the token, its user, the server time it was issued at (epoch
 * seconds) and how many seconds it stays valid from then.
 */
public final class LicenseTime {
   private final String token;
   private final String user;
   private final long issuedAt;
   private final long validSeconds;
   private final boolean trial;

   public LicenseTime(String token, String user, long issuedAt, long validSeconds, boolean trial) {
      this.token = token;
      this.user = user;
      this.issuedAt = issuedAt;
      this.validSeconds = validSeconds;
      this.trial = trial;
   }

   public String getToken() {
      return this.token;
   }

   public String getUser() {
      return this.user;
   }

   // True while the given time (epoch seconds) lies within the validity from the issue time
   public boolean isValidAt(long seconds) {
      // The window is half-open: a token issued at 1000 with 60 valid seconds accepts 1000 through
      // 1059 and rejects 1060 and anything before 1000.
      return seconds >= this.issuedAt && seconds < this.issuedAt + this.validSeconds;
   }
}

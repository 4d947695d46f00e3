/*
 * Describes one lock found on a node: its file name, its time in milliseconds and its owner token,
 * or a bare "lockfile" with no time.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

class LockInfo {
  final String lockName;
  private final long timestamp;
  final String token;

  LockInfo(String str, long j, String str2) {
    this.lockName = str;
    this.timestamp = j;
    this.token = str2;
  }

  LockInfo(String str) {
    this.lockName = "lockfile";
    this.timestamp = -1;
    this.token = str;
  }

  // A lock stays valid for 30 minutes.
  boolean isFresh(long j) {
    // Example: timestamp 1000000 and now 2800000 differ by exactly 1800000, so the lock is still
    // fresh; at 2800001 it is stale.
    return j - this.timestamp <= 1800000L;
  }

  boolean isNamedLock() {
    if (this.lockName == null) {
      throw new IllegalStateException("has no lockFileName!!");
    }
    // Only the bare "lockfile" name counts as unnamed; every parsed name starts with "lockfile-"
    // and so counts as named.
    return !this.lockName.equals("lockfile");
  }

  boolean matchesToken(String str) {
    return str.equals(this.token);
  }
}

/*
 * Builds and reads lock file names of the form lockfile-<8 base-32 characters>-<32 hex
 * characters>. buildLockFileName and formatTimestamp produce the name when a lock is taken;
 * findLockFile scans a node's file list and turns the first lock entry into a LockInfo, or null
 * when there is none or it cannot be parsed.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.text.TextUtils;
import com.taltero.mobile.core.common.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class LockFiles {
  /**
   * The text is read in base 32 and multiplied by 1000, so "00000010" gives 32 and then 32000; -1
   * marks text that cannot be parsed.
   */
  private static long parseHexTimestamp(String str) {
    long j = -1;
    try {
      j = Long.parseLong(str, 32) * 1000;
    } catch (NumberFormatException e) {
      Logger.logWarn(e.getMessage());
    }
    return j;
  }

  // Cuts the value to at most 10 digits and writes it in base 32, zero-padded to 8 characters.
  static String formatTimestamp(long j) {
    // Example: 1024 has 4 digits, so nothing is cut; in base 32 it is "100", which is padded to
    // "00000100".
    int length = String.valueOf(j).length();
    StringBuilder sb = new StringBuilder();
    while (length > 10) {
      j /= 10;
      length--;
    }
    String l = Long.toString(j, 32);
    if (l.length() >= 8) {
      return l;
    }
    for (int i = 0; i < 8 - l.length(); i++) {
      sb.append("0");
    }
    return sb.toString() + l;
  }

  static String buildLockFileName(long j, String str) {
    return "lockfile-" + formatTimestamp(j) + "-" + str;
  }

  private static LockInfo parseLockFile(String str) {
    Matcher matcher = Pattern
        .compile("lockfile-([0-9a-v]{8})-([0-9a-f]{32})").matcher(str);
    // group(0) is the whole matched name and becomes lockName, group(1) is the base-32 time and
    // group(2) the 32-character token.
    if (!matcher.find() || matcher.groupCount() != 2) {
      return null;
    }

    String group = matcher.group(0);
    String group2 = matcher.group(1);
    if (TextUtils.isEmpty(group2)) {
      return null;
    }

    long parseHexTimestamp = parseHexTimestamp(group2);
    if (parseHexTimestamp != -1) {
      return new LockInfo(group, parseHexTimestamp, matcher.group(2));
    }
    return null;
  }

  static LockInfo findLockFile(String[] files) {
    int length = files.length;
    // Only the first entry that mentions a lock is used; if it is a malformed "/lockfile-" entry
    // the result is null even when a later entry would parse.
    for (int i = 0; i < length; i++) {
      String str = files[i];
      if (str.contains("/lockfile\"/>")) {
        // A bare "lockfile" entry gets this terminal's id as its token and timestamp -1, which
        // isNamedLock reports as not named.
        return new LockInfo(SyncPrefs.getOrCreateTermId());
      }
      if (str.contains("/lockfile-")) {
        return parseLockFile(str);
      }
    }

    return null;
  }
}

/*
 * Builds and parses sync object names made of four dash-separated base-32 fields: a formatted
 * timestamp, a payload, and two more fields, the last always 38 zeros. nameForFile derives the
 * payload from a file's size and digest. nameWithEmptyHash takes a ready payload and zeros the
 * third field. extractPayload and isValidName check names against namePattern.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import license.FileDigest;

abstract class SyncNames {
    // <8-char prefix>-<38-char payload>-<38-char field>-<38-char field>, all in base-32 digits
    private static final Pattern namePattern = Pattern.compile("^([0-9a-v]{8})-([0-9a-v]{38})-([0-9a-v]{38})-([0-9a-v]{38})$");

    /**
     * Returns an empty string when no digest can be computed; for example a 1000-byte file gives
     * size "v8" (31 × 32 + 8), padded to "0000v8".
     */
    static String nameForFile(long timestamp, File file, String suffix) {
        // Payload: file size (6 base-32 digits) followed by its digest (32 base-32 digits)
        String size = Long.toString(file.length(), 32);
        while (size.length() < 6) {
            size = "0" + size;
        }

        String digest = FileDigest.hashFileToHex(file.getAbsolutePath());
        if (TextUtils.isEmpty(digest)) {
            return "";
        }
        // The hex digest is parsed as a non-negative integer and rewritten in base 32, then
        // left-padded to 32 digits.
        String hash = new BigInteger(digest, 16).toString(32);
        while (hash.length() < 32) {
            hash = "0" + hash;
        }

        return buildName(timestamp, size + hash, suffix);
    }

    static String nameWithEmptyHash(long timestamp, String payload) {
        String suffix = "";
        for (int i = 0; i < 38; i++) {
            suffix += "0";
        }
        return buildName(timestamp, payload, suffix);
    }

    /**
     * The result matches namePattern only if formatTimestamp yields 8 base-32 digits and both
     * parts are 38 digits long.
     */
    private static String buildName(long timestamp, String part1, String part2) {
        String name = LockFiles.formatTimestamp(timestamp) + "-" + part1 + "-" + part2 + "-";
        for (int i = 0; i < 38; i++) {
            name += "0";
        }
        return name;
    }

    static String extractPayload(String name) {
        Matcher m = namePattern.matcher(name);
        // The ^ and $ anchors make find require the whole name to match; the payload is group 2,
        // and an empty string is returned when there is no match.
        return m.find() ? m.group(2) : "";
    }

    static boolean isValidName(String name) {
        return !TextUtils.isEmpty(name) && namePattern.matcher(name).find();
    }
}

/*
 * Gathers stateless helpers shared by the licence and account code: reading the server address
 * from a system property, classifying and translating account-server statuses, querying the
 * network and reading the start-complete string. parseStartComplete underlies the yearly-licence
 * helpers, which all give null, false or empty text when it finds no chain for the serial.
 */
package com.taltero.mobile.core.lma;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for the licence and account server calls: the server's address (the system property
 * "lma.server", e.g. "http://127.0.0.1:8080"; unset, no call is made), result codes and the
 * start-complete value.
 *
 * The start-complete value lists each serial's contract chain as "serial:start:end" items, comma
 * separated, with start and end in epoch seconds.
 */
public abstract class LicenseUtils {

    public static final String SERVER_PROPERTY = "lma.server";

    /**
     * The licence server's base URL, or null when none is set.
     */
    public static String getServerUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        // An empty property counts as unset, the same as a missing one.
        return (url == null || url.length() == 0) ? null : url;
    }

    public static boolean isSecureServer() {
        String url = getServerUrl();
        // The prefix test is case-sensitive, so an upper-case scheme is not treated as secure.
        return url != null && url.startsWith("https:");
    }

    /**
     * An account-server status (the HTTP status, 0 when no reply came) is a success when it is 2xx.
     */
    public static boolean isSuccess(Integer code) {
        // Null is never a success; 0 (no reply) and 301 fail, 200 and 299 pass.
        return code != null && code / 100 == 2;
    }

    /**
     * Turns a failed account-server status into the licence status code that getErrorMessage knows.
     */
    public static long toErrorCode(int code) {
        // 401 and 403 share one code; any other status, including 0 and 5xx, falls to the default.
        switch (code) {
            case 400:
                return 2147766557L;
            case 401:
            case 403:
                return 2147766558L;
            case 404:
                return 2147766559L;
            default:
                return 2147766273L;
        }
    }

    /**
     * The type of the active network (ConnectivityManager.TYPE_*), or -1 without one.
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network == null ? -1 : network.getType();
    }

    /**
     * Apps can no longer read the access point name, so none is sent.
     */
    public static String getApn() {
        return "";
    }

    public static String makeLicenseId(String product, String retryText) {
        // Plain concatenation, so a null part becomes "null": product "P" and retry "3" give
        // "P-3".
        return product + "-" + retryText;
    }

    public static String makeYearlyLicenseId(String serial, String startComplete) {
        String[] chain = parseStartComplete(serial, startComplete);
        // Uses the chain's start: serial "S1" with "S1:100:200" gives "S1-100"; no chain gives
        // null.
        return chain == null ? null : serial + "-" + chain[0];
    }

    /**
     * The serial's chain as {start, end} in epoch seconds, or null when startComplete has none.
     */
    public static String[] parseStartComplete(String serial, String startComplete) {
        if (serial == null || startComplete == null) {
            return null;
        }
        // Serial "B" in "A:1:2, B:3:4" finds " B:3:4", trims it and returns {"3", "4"}; the first
        // valid match wins, and items of the wrong shape or with non-digit times are skipped.
        for (String item : startComplete.split(",")) {
            String[] parts = item.trim().split(":");
            if (parts.length == 3 && parts[0].equals(serial)
                    && parts[1].matches("\\d+") && parts[2].matches("\\d+")) {
                return new String[] {parts[1], parts[2]};
            }
        }
        return null;
    }

    /**
     * Whether time (epoch milliseconds) lies within the serial's chain.
     */
    public static boolean isYearlyLicenseValid(String serial, String startComplete, long time) {
        String[] chain = parseStartComplete(serial, startComplete);
        if (chain == null) {
            return false;
        }
        // Milliseconds are cut to whole seconds and both ends are inclusive: with chain {100,
        // 200}, time 200999 gives 200 and passes, while 201000 gives 201 and fails.
        long seconds = time / 1000L;
        return Long.parseLong(chain[0]) <= seconds && seconds <= Long.parseLong(chain[1]);
    }

    /**
     * "start ～ end", each cut to its date.
     */
    public static String formatDateRange(String start, String end) {
        return dateOf(start) + " ～ " + dateOf(end);
    }

    /**
     * A serial's contract period, from its start-complete value.
     */
    public static String formatSerial(AccountApi.SerialList.SerialItem item) {
        String[] chain = parseStartComplete(item.getSerial(), item.getStartComplete());
        if (chain == null) {
            return "";
        }
        // Formats in the default time zone, with the seconds turned into milliseconds for Date.
        SimpleDateFormat format = new SimpleDateFormat(DateUtil.DATE_FORMAT, Locale.JAPAN);
        return format.format(new Date(Long.parseLong(chain[0]) * 1000L)) + " ～ "
                + format.format(new Date(Long.parseLong(chain[1]) * 1000L));
    }

    private static String dateOf(String text) {
        if (text == null) {
            return "";
        }
        // Keeps the first ten characters, the "yyyy-MM-dd" part of a "yyyy-MM-dd HH:mm:ss" value;
        // shorter text is kept whole.
        return text.length() > 10 ? text.substring(0, 10) : text;
    }
}

/*
 * Sends form-encoded POST requests to the licence server and parses the first part of the reply as
 * a License. getApiUrl builds an endpoint from the configured server. requestLicense encodes the
 * parameters, sends them, parses the reply and stores a status code in a static field.
 * getLastStatusCode returns that field, so it must be read after the request it describes and
 * before another one starts.
 */
package app.license;

import com.taltero.mobile.core.lma.License;
import com.taltero.mobile.core.lma.LicenseUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import http.ApiRequest;
import http.Request;
import net.ServerResponse;

/**
 * The licence server's calls: a form POST whose reply is a licence document (License), accepted
 * or refused as its status says.
 */
public abstract class LmaHttpClient {
    private static final String[] API_PATHS = {"get_license", "activate", "test_activate"};

    /**
     * Set by every requestLicense call: the licence's own status code, or a fixed code for no
     * server or no reply, or another for a reply that gives no licence.
     */
    private static long lastStatusCode;

    /**
     * The URL of API 0 (the current licence), 1 (registration) or 2 (trial / test activation), or
     * null when no licence server is set.
     */
    public static String getApiUrl(int api) {
        String server = LicenseUtils.getServerUrl();
        // api must be 0, 1 or 2, and any other index throws ArrayIndexOutOfBoundsException. For
        // api 1 the result is the server URL followed by /lma/activate.
        return server == null ? null : server + "/lma/" + API_PATHS[api];
    }

    /**
     * The licence the server answered, or null when no server is set or no reply came (a network
     * error) or the reply is no licence document; getLastStatusCode then tells which.
     */
    public static License requestLicense(String url, HashMap<String, String> params) {
        if (url == null) {
            lastStatusCode = 2147766273L;
            return null;
        }
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // A null value is sent as an empty one, and keys are appended unencoded. A value
                // of "a b" goes out as a+b, and the pairs follow the HashMap's iteration order.
                String value = param.getValue() == null ? "" : param.getValue();
                form.append(param.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        ApiRequest client = new ApiRequest(LicenseUtils.isSecureServer(), true, -1, -1,
                LicenseUtils.getApn(), "", "", "", 30000);
        ServerResponse result = client.send(new Request(Request.POST, url, new ArrayList(),
                form.toString(), 0, new ArrayList(), "application/x-www-form-urlencoded"), 1);
        Request reply = (Request) result.value;
        if (reply == null) {
            lastStatusCode = 2147766273L;
            return null;
        }
        String[] parts = reply.parts();
        License license = null;
        // An empty reply, or one that parses to null, leaves license null and records the
        // no-licence code.
        if (parts.length > 0) {
            try {
                license = License.parse(new ByteArrayInputStream(parts[0].getBytes("UTF-8")), true);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        lastStatusCode = license == null ? 2147766275L : license.getStatusCode();
        return license;
    }

    public static long getLastStatusCode() {
        return lastStatusCode;
    }
}

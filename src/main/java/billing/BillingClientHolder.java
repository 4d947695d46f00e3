/*
 * Wraps the licence server's purchase calls behind one shared instance. request posts the product
 * and the token to an endpoint and returns the parsed License, and statusOf turns that answer into
 * a status code, giving NO_ANSWER for null.
 */
package billing;

import com.taltero.mobile.core.lma.License;
import com.taltero.mobile.core.lma.LicenseUtils;

import java.util.HashMap;

import app.license.LmaHttpClient;

/**
 * The app's one client of the licence server's purchase calls: a purchase token is sent with the
 * product and the server answers a licence document, accepted or refused.
 */
public final class BillingClientHolder {
    /** The licence status code of a call that got no answer. */
    static final long NO_ANSWER = 2147766273L;

    private static final BillingClientHolder INSTANCE = new BillingClientHolder();

    private BillingClientHolder() {
    }

    public static BillingClientHolder getInstance() {
        return INSTANCE;
    }

    /**
     * The server's answer to api ("purchase_token" or "purchase_license"), or null when no licence
     * server is set or no answer came.
     */
    License request(String api, String productId, String purchaseToken) {
        String server = LicenseUtils.getServerUrl();
        // Without this check, concatenating a null server would build a URL that starts with the
        // text "null". The caller gets null instead, and statusOf reports it as NO_ANSWER.
        if (server == null) {
            return null;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("product", productId);
        params.put("token", purchaseToken);
        return LmaHttpClient.requestLicense(server + "/lma/" + api, params);
    }

    /**
     * 0 when the answer accepted the token, else the licence status code that tells why not.
     */
    static long statusOf(License answer) {
        // A returned License keeps its own status code, so a refusal is told apart from no answer
        // at all.
        return answer == null ? NO_ANSWER : answer.getStatusCode();
    }
}

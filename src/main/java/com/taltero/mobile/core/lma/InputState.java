/*
 * Sends account-server calls through one ApiRequest and turns each reply into a status and an
 * optional parsed body. Every public method names an endpoint, packs its arguments as name/value
 * pairs and picks a parser; call builds and sends the request and parses the body only on success,
 * while formOf encodes the pairs. When no server address is set, no request is built at all.
 */
package com.taltero.mobile.core.lma;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import http.ApiRequest;
import http.Request;
import net.ServerResponse;

/**
 * The account server's calls. Each is a form POST to LicenseUtils.getServerUrl() + "/account/..."
 * and answers ServerResponse(Integer status, body): the HTTP status (0 when no reply came or no
 * server is set) and, on a 2xx reply, the parsed JSON body (else null).
 */
public class InputState {
    /**
     * The sender every call goes through.
     */
    private final ApiRequest request;

    public InputState(ApiRequest request) {
        this.request = request;
    }

    /**
     * The page to reset a forgotten password: body UrlResult.
     */
    public ServerResponse fetchStartComplete() {
        return call("start_complete", new String[0], URL_RESULT_PARSER);
    }

    /**
     * A serial's contract state: body Response.
     */
    public ServerResponse checkSerialStatus(String serial, String queryKey) {
        return call("serial_status", new String[] {"serial", serial, "querykey", queryKey},
                RESPONSE_PARSER);
    }

    public ServerResponse activate(String serial, String queryKey) {
        return call("activate", new String[] {"serial", serial, "querykey", queryKey},
                RESPONSE_PARSER);
    }

    /**
     * Signs in with an account (or a serial and its key): body SerialList.
     */
    public ServerResponse check(String user, String password) {
        return call("auth_user", new String[] {"user", user, "password", password},
                SERIAL_LIST_PARSER);
    }

    /**
     * No parser, so even a successful reply carries a null body and only the status counts.
     */
    public ServerResponse updateLicense(String queryKey) {
        return call("update_license", new String[] {"querykey", queryKey}, null);
    }

    public ServerResponse notifyStart(String queryKey) {
        return call("notify_start", new String[] {"querykey", queryKey}, null);
    }

    /**
     * Turns a 2xx reply's text into its body object; a JSONException from it turns the whole
     * result into status 0.
     */
    private interface Parser {
        Object parse(String json) throws JSONException;
    }

    private static final Parser URL_RESULT_PARSER = new Parser() {
        public Object parse(String json) throws JSONException {
            return AccountApi.UrlResult.parse(json);
        }
    };

    private static final Parser SERIAL_LIST_PARSER = new Parser() {
        public Object parse(String json) throws JSONException {
            return AccountApi.SerialList.parse(json);
        }
    };

    private static final Parser RESPONSE_PARSER = new Parser() {
        public Object parse(String json) throws JSONException {
            return new Response(new JSONObject(json));
        }
    };

    private ServerResponse call(String name, String[] params, Parser parser) {
        String server = LicenseUtils.getServerUrl();
        if (server == null) {
            return new ServerResponse(Integer.valueOf(0), null);
        }
        // Built with the encoded form as its body and the form content type.
        Request sent = new Request(Request.POST, server + "/account/" + name, new ArrayList(),
                formOf(params), 0, new ArrayList(), "application/x-www-form-urlencoded");
        ServerResponse result = request.send(sent, 1);
        // The reply comes back in the response's value; null means nothing arrived and gives
        // status 0.
        Request reply = (Request) result.value;
        if (reply == null) {
            return new ServerResponse(Integer.valueOf(0), null);
        }
        int status = reply.statusCode();
        Object body = null;
        // Bodies are parsed only for 2xx statuses that have a parser; other statuses come back
        // with a null body.
        if (status / 100 == 2 && parser != null) {
            try {
                String[] parts = reply.parts();
                // A reply with no parts is parsed as "{}": SerialList then gives an empty list,
                // while UrlResult throws and the call reports status 0.
                body = parser.parse(parts.length == 0 ? "{}" : parts[0]);
            } catch (JSONException e) {
                // A bad body discards the real status, so a 200 with broken JSON reads the same as
                // no reply.
                return new ServerResponse(Integer.valueOf(0), null);
            }
        }
        return new ServerResponse(Integer.valueOf(status), body);
    }

    static String formOf(String[] params) {
        StringBuilder form = new StringBuilder();
        try {
            // Reads params as name/value pairs; a trailing name without a value is dropped.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Names go out as they are and values are URL-encoded, with null sent as empty:
                // {"serial", "A B", "querykey", null} gives "serial=A+B&querykey=".
                form.append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /**
     * A serial's state: {"product":..,"shortName":..,"startComplete":..,"serverTime":"<µs>",
     * "contract":{"title":..}} (contract only when an extension is offered).
     */
    public static class Response {
        /**
         * Values are read from the kept JSON on each call, not copied out when parsed.
         */
        private final JSONObject json;

        Response(JSONObject json) {
            this.json = json;
        }

        public String getProduct() {
            // Missing fields give null, except serverTime, which gives "0".
            return json.optString("product", null);
        }

        public String getShortName() {
            return json.optString("shortName", null);
        }

        public String getStartComplete() {
            return json.optString("startComplete", null);
        }

        public String getServerTime() {
            return json.optString("serverTime", "0");
        }

        public Contract getContract() {
            JSONObject contract = json.optJSONObject("contract");
            // An absent contract gives null; a contract without a title gets an empty title.
            return contract == null ? null : new Contract(contract.optString("title"));
        }

        public static class Contract {
            private final String title;

            Contract(String title) {
                this.title = title;
            }

            public String getTitle() {
                return title;
            }
        }
    }
}

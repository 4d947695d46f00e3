/*
 * Carries a received reply's header list, body text and status, all fixed at construction.
 */
package http;

import java.util.ArrayList;

/**
 * A reply as the callers read it: header lines, the whole body and the HTTP status.
 */
public class Response {
    private final ArrayList headers;
    private final String body;
    private final int statusCode;

    /**
     * An empty reply: no headers, an empty body and status 0.
     */
    public Response() {
        this(new ArrayList(), "", 0);
    }

    /**
     * Keeps the list it is given, not a copy.
     */
    public Response(ArrayList headers, String body, int statusCode) {
        this.headers = headers;
        this.body = body;
        this.statusCode = statusCode;
    }

    public ArrayList headers() {
        return headers;
    }

    public String body() {
        return body;
    }

    public int statusCode() {
        return statusCode;
    }
}

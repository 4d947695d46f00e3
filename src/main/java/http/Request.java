/*
 * Holds one HTTP exchange as fields that the constructor fills once and the accessors read back.
 * The method is one of the GET and POST constants.
 */
package http;

import java.util.ArrayList;

/**
 * One HTTP message: what is sent (method, path, header lines "Name: value", body) and, for a reply,
 * its status code and the parts of its body.
 */
public class Request {
    public static final int GET = 1;
    public static final int POST = 2;

    private final int method;
    private final String path;
    private final ArrayList headers;
    private final String body;
    private final int statusCode;
    private final ArrayList parts;
    private final String contentType;

    /**
     * Stores the given lists by reference without copying them, so later changes by the caller
     * show through headers() and parts().
     */
    public Request(int method, String path, ArrayList headers, String body, int statusCode,
            ArrayList parts, String contentType) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
        this.statusCode = statusCode;
        this.parts = parts;
        this.contentType = contentType;
    }

    public int method() {
        return method;
    }

    public String path() {
        return path;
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

    /**
     * Builds a new String array on each call. An element that is not a String makes toArray throw
     * ArrayStoreException.
     */
    public String[] parts() {
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    public String contentType() {
        return contentType;
    }
}

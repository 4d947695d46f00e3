/*
 * A send opens one HttpURLConnection and sets its timeouts and redirects. It copies the request's
 * Name: value header lines, adds Basic credentials when needed and writes any POST body. It then
 * reads the status, headers and body into a new Request that echoes the method and path. The reply
 * body is read whole as one UTF-8 string, from the error stream when the status is 400 or more.
 * Each exception type maps to a transport code, and the connection is always disconnected
 * afterwards.
 */
package http;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import net.ServerResponse;

/**
 * The HTTP client the server calls go through. A request's path is either an absolute URL or a path
 * on this client's host. send answers ServerResponse(transport code, reply): 1 when a reply came
 * (whatever its HTTP status), otherwise the transport failure (2 I/O, 5 no connection, 6 timeout,
 * 7 SSL) and no reply.
 */
public class ApiRequest {
    public static final int TRANSPORT_OK = 1;
    public static final int TRANSPORT_IO = 2;
    public static final int TRANSPORT_NO_CONNECTION = 5;
    public static final int TRANSPORT_TIMEOUT = 6;
    public static final int TRANSPORT_SSL = 7;

    private final String host;
    private final boolean secure;
    private final int port;
    private final int timeout;
    private String user;
    private String password;
    private boolean allowRedirect = true;

    /**
     * The proxy user becomes the initial Basic user; the timeout, in milliseconds, serves both
     * connecting and reading.
     */
    public ApiRequest(String host, boolean secure, String proxyHost, int port, String proxyUser,
            String evOpTag, String afTag, String afAdTag, int timeout) {
        this.host = host;
        this.secure = secure;
        this.port = port;
        this.user = proxyUser;
        this.timeout = timeout;
    }

    /**
     * A client with no host of its own: its requests carry absolute URLs.
     */
    public ApiRequest(boolean secure, boolean keepAlive, int connectionType, int networkId,
            String apn, String evOpTag, String afTag, String afAdTag, int timeout) {
        // The port of -1 keeps any built URL free of a port part.
        this(null, secure, null, -1, null, evOpTag, afTag, afAdTag, timeout);
    }

    /**
     * A password set here turns on Basic auth for every later send that has no Authorization
     * header of its own.
     */
    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setAllowRedirect(boolean allowRedirect) {
        this.allowRedirect = allowRedirect;
    }

    String urlOf(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return (secure ? "https://" : "http://") + host + (port > 0 ? ":" + port : "") + path;
    }

    public ServerResponse send(Request request, int mode) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlOf(request.path())).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setInstanceFollowRedirects(allowRedirect);
            boolean hasAuth = false;
            // Each header line splits at its first colon and both halves are trimmed; lines with
            // no colon, or with one at the very start, are dropped.
            for (Object line : request.headers()) {
                String header = (String) line;
                int colon = header.indexOf(':');
                if (colon > 0) {
                    String name = header.substring(0, colon).trim();
                    // Notes a caller-supplied Authorization header, so the Basic header below is
                    // not added over it.
                    hasAuth |= name.equalsIgnoreCase("Authorization");
                    connection.addRequestProperty(name, header.substring(colon + 1).trim());
                }
            }
            if (!hasAuth && password != null) {
                // The user and password are joined with a colon, taken as UTF-8 bytes and
                // Base64-encoded without line breaks.
                String pair = user + ":" + password;
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            // Only POST sends a body; any other method keeps HttpURLConnection's default GET.
            if (request.method() == Request.POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (request.contentType() != null && request.contentType().length() > 0) {
                    connection.setRequestProperty("Content-Type", request.contentType());
                }
                OutputStream out = connection.getOutputStream();
                // A null body is sent as zero bytes, so the POST still carries an empty entity.
                out.write(request.body() == null ? new byte[0] : request.body().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and waits for the status; any HTTP status, 500
            // included, still gives transport code 1.
            int status = connection.getResponseCode();
            ArrayList headers = new ArrayList();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The null key holds the status line and is left out.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        headers.add(field.getKey() + ": " + value);
                    }
                }
            }
            // The error stream may be null, in which case parts stays empty and the reply has no
            // body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ArrayList parts = new ArrayList();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads to the end of the stream in 4 KB chunks.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                parts.add(bytes.toString("UTF-8"));
            }
            // The reply keeps the request's method and path and adds the header lines, the status,
            // the body as its single part and the content type.
            Request reply = new Request(request.method(), request.path(), headers, null, status,
                    parts, connection.getContentType());
            return new ServerResponse(Integer.valueOf(TRANSPORT_OK), reply);
        } catch (UnknownHostException | ConnectException e) {
            return new ServerResponse(Integer.valueOf(TRANSPORT_NO_CONNECTION), null);
        } catch (SocketTimeoutException e) {
            return new ServerResponse(Integer.valueOf(TRANSPORT_TIMEOUT), null);
        } catch (SSLException e) {
            return new ServerResponse(Integer.valueOf(TRANSPORT_SSL), null);
        } catch (IOException e) {
            return new ServerResponse(Integer.valueOf(TRANSPORT_IO), null);
        } finally {
            if (connection != null) {
                // The disconnect runs on every path, success or failure.
                connection.disconnect();
            }
        }
    }
}

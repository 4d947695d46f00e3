/*
 * Every operation goes through call(), which sends one HTTP request with the session in an
 * X-Session header. It maps both the HTTP status and transport failures onto the status table.
 * signIn or open sets the session. setMode picks which node set most operations address, and each
 * node travels in the query as set/name. Results are either a bare status or a ServerResponse with
 * the status as code and the parsed body as value.
 */
package license;

import common.ApiRequest;
import net.ServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

/**
 * A session with the sync node store over HTTP. Every call answers a server status: 1 is OK, the
 * others are the codes of the sync error table (2 network, 3 SSL, 4 auth, 6 server, 7 client,
 * 8 timeout, 9 storage full, 11 bad argument, 16 locking, 18 node not found).
 */
public class SyncConnection {
    private static final String DEFAULT_SET = "tango";
    private static final String MOBILE_SET = "mobile";

    private final String baseUrl;
    private final File workDir;
    /**
     * Empty until signIn or open sets it. call() always sends it, so earlier requests carry an
     * empty X-Session header.
     */
    private String session = "";
    /**
     * Only the value 4 changes anything, and only as read by defaultSet().
     */
    private int mode;
    private int versionMajor;
    private int versionMinor;

    public SyncConnection(String baseUrl, File workDir) {
        this.baseUrl = baseUrl;
        this.workDir = workDir;
    }

    /** Signs in with the account; on success the session is kept and returned by getSession(). */
    public int signIn(String user, String password) {
        // User and password are URL-encoded into the query, and no request body is sent.
        Reply reply = call("POST", "/session?user=" + enc(user) + "&password=" + enc(password), null);
        if (reply.status == 1) {
            // The reply body, decoded as UTF-8 and trimmed, becomes the session. On any other
            // status the earlier session stays.
            this.session = new String(reply.body, java.nio.charset.StandardCharsets.UTF_8).trim();
        }
        return reply.status;
    }

    /** Opens the connection with a session given earlier and reads the server's data version. */
    public int open(String session) {
        // The session is set before the request, so it stays in place even when open fails.
        this.session = session;
        Reply reply = call("GET", "/version", null);
        if (reply.status == 1) {
            // The version text is split at dots: "3.2" gives major 3 and minor 2, and "3" gives
            // minor 0.
            String[] parts = new String(reply.body).trim().split("\\.");
            try {
                this.versionMajor = Integer.parseInt(parts[0]);
                this.versionMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            } catch (NumberFormatException e) {
                // A part that is not a number answers 21 instead of the reply status. If only the
                // minor part fails, the major value has already been updated.
                return 21;
            }
        }
        return reply.status;
    }

    public String getSession() {
        return session;
    }

    /** 4 works on the mobile node set, any other mode on the main ("tango") set. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    private String defaultSet() {
        return mode == 4 ? MOBILE_SET : DEFAULT_SET;
    }

    public ServerResponse getServerTime() {
        Reply reply = call("GET", "/time", null);
        if (reply.status != 1) {
            return new ServerResponse(reply.status, null);
        }
        try {
            // The body must be a decimal number and comes back as a Long. Any other text is
            // reported as a server error (6).
            return new ServerResponse(1, Long.valueOf(new String(reply.body).trim()));
        } catch (NumberFormatException e) {
            return new ServerResponse(6, null);
        }
    }

    /** The names of the nodes in a set (the connection's own set when it is null). */
    public ServerResponse listNodes(boolean withFiles, String set) {
        Reply reply = call("GET", "/list?set=" + enc(set == null ? defaultSet() : set), null);
        if (reply.status != 1) {
            return new ServerResponse(reply.status, null);
        }
        // The value is an ArrayList of the non-blank lines, while listFiles returns a String
        // array, so callers must cast each one differently.
        return new ServerResponse(1, new ArrayList<String>(Arrays.asList(lines(reply.body))));
    }

    /** The listing lines of a node's files, its lock file among them. */
    public ServerResponse listFiles(String node) {
        Reply reply = call("GET", "/files?node=" + enc(defaultSet() + "/" + node), null);
        if (reply.status != 1) {
            return new ServerResponse(reply.status, null);
        }
        return new ServerResponse(1, lines(reply.body));
    }

    public int upload(String name, File file) {
        byte[] data;
        try {
            // The whole file is read into memory and sent as the PUT body. A read failure answers
            // 7 without contacting the server.
            data = readFile(file);
        } catch (IOException e) {
            return 7;
        }
        return call("PUT", "/node?node=" + enc(defaultSet() + "/" + name), data).status;
    }

    /** Copies a node of this connection's set into the mobile set under a new name. */
    public int copyNode(String from, String to) {
        // The source is in the current set, but the target is always in the mobile set, whatever
        // the mode.
        return call("POST", "/copy?from=" + enc(defaultSet() + "/" + from) + "&to=" + enc(MOBILE_SET + "/" + to), null).status;
    }

    /** Drops the data of a node; its name stays listed. */
    public int clearNode(String set, String name) {
        // Unlike the node operations above, clear and delete name their set explicitly instead of
        // taking it from the mode.
        return call("POST", "/clear?node=" + enc(set + "/" + name), null).status;
    }

    public int deleteNode(String set, String name) {
        return call("DELETE", "/node?node=" + enc(set + "/" + name), null).status;
    }

    /**
     * Renames the node's lock file from lock to newLock: from the free "lockfile" when fresh,
     * else taking over another terminal's stale lock.
     */
    public int lockNode(String node, String lock, String newLock, boolean fresh) {
        // fresh is sent as the text true or false.
        return call("POST", "/lock?node=" + enc(defaultSet() + "/" + node) + "&lock=" + enc(lock)
                + "&new=" + enc(newLock) + "&fresh=" + fresh, null).status;
    }

    public int unlockNode(String node, String lock) {
        return call("POST", "/unlock?node=" + enc(defaultSet() + "/" + node) + "&lock=" + enc(lock), null).status;
    }

    public ApiRequest openRequest() {
        // The first argument tells whether a session is held. The temp path is made unique within
        // workDir by the nanosecond clock.
        return new ApiRequest(session.length() > 0,
                new File(workDir, "syncnode" + System.nanoTime() + ".tmp").getAbsolutePath());
    }

    /**
     * Downloads the node named by the task into the task's file. A node kept compressed (text
     * header, then gzip data) is kept as it is at the request's path for the hash check (mode 2)
     * and written expanded to the task's file.
     */
    public int checkStatus(AbstractProgress task) {
        ApiRequest request = task.handle;
        Reply reply = call("GET", "/node?node=" + enc(defaultSet() + "/" + ((LicenseStatus) task).getLicenseCode()), null);
        if (reply.status != 1) {
            return reply.status;
        }
        byte[] body = reply.body;
        // The body is already fully in memory, so progress is reported once, as complete.
        request.setProgress(body.length, body.length);
        try {
            int start = headerEnd(body);
            // A body counts as compressed only if a blank line ends a text header and the next two
            // bytes are the gzip magic 1f 8b. Any other body, including one with no blank line
            // (start -1), is written as received.
            if (start > 0 && body.length > start + 1 && (body[start] & 0xff) == 0x1f && (body[start + 1] & 0xff) == 0x8b) {
                // The raw bytes, header and gzip data together, go to the request's path before
                // expansion.
                writeFile(new File(request.getPath()), body, 0, body.length);
                request.setMode(ApiRequest.MODE_COMPRESSED);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // The expanded file keeps the text header in front of the gunzipped data.
                text.write(body, 0, start);
                copy(new GZIPInputStream(new java.io.ByteArrayInputStream(body, start, body.length - start)), text);
                writeFile(new File(task.getName()), text.toByteArray(), 0, text.size());
            } else {
                writeFile(new File(task.getName()), body, 0, body.length);
            }
        } catch (IOException e) {
            // Any write or decompression failure answers 10.
            return 10;
        }
        return 1;
    }

    /** The offset just past the first blank line ("\r\n\r\n"), or -1. */
    private static int headerEnd(byte[] data) {
        // For the bytes A, CR, LF, CR, LF, B the match is found at index 1, and 5 is returned, the
        // index of B.
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                return i + 4;
            }
        }
        return -1;
    }

    /**
     * The mapped status and the body bytes; the body is empty whenever the status is not 1.
     */
    private static final class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private Reply call(String method, String path, byte[] data) {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Connecting may take up to 15 seconds, and each read up to 30, before a
            // SocketTimeoutException.
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            http.setRequestMethod(method);
            http.setUseCaches(false);
            http.setRequestProperty("X-Session", session);
            if (data != null) {
                http.setDoOutput(true);
                http.setFixedLengthStreamingMode(data.length);
                OutputStream out = http.getOutputStream();
                out.write(data);
                out.close();
            }
            int httpCode = http.getResponseCode();
            int status = statusOf(httpCode);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is read only on success. For any other code it stays empty, and the
            // server's error body is not read.
            if (status == 1) {
                copy(http.getInputStream(), body);
            }
            return new Reply(status, body.toByteArray());
        } catch (SocketTimeoutException e) {
            return new Reply(8, new byte[0]);
        } catch (SSLException e) {
            return new Reply(3, new byte[0]);
        } catch (IOException e) {
            return new Reply(2, new byte[0]);
        } finally {
            // Disconnecting on every path releases the connection even when the request fails.
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private static int statusOf(int httpCode) {
        switch (httpCode) {
            case 200:
                return 1;
            case 400:
                return 11;
            case 401:
                return 4;
            case 404:
                return 18;
            case 409:
                return 16;
            case 507:
                return 9;
            default:
                // Unlisted codes from 500 upward become server error (6), and the rest client
                // error (7). For example, 503 gives 6 and 403 gives 7.
                return httpCode >= 500 ? 6 : 7;
        }
    }

    private static String[] lines(byte[] body) {
        String text = new String(body, java.nio.charset.StandardCharsets.UTF_8);
        List<String> result = new ArrayList<String>();
        // Lines are split on LF and trimmed, so CRLF endings and blank lines vanish: a, CR, LF,
        // CR, LF, b gives the two lines a and b.
        for (String line : text.split("\n")) {
            if (line.trim().length() > 0) {
                result.add(line.trim());
            }
        }
        return result.toArray(new String[0]);
    }

    private static String enc(String value) {
        try {
            // Encodes a space as + and a slash as %2F, so a set/name pair travels as a single
            // parameter value.
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        // Reads to the end of the stream, then closes the input; the output is left open.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
    }

    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(new FileInputStream(file), out);
        return out.toByteArray();
    }

    private static void writeFile(File file, byte[] data, int off, int len) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data, off, len);
        } finally {
            out.close();
        }
    }
}

package com.taltero.mobile.core.lma;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the licence and account server (the real one can't be had): a small HTTP server on
 * loopback that refuses every call. The licence calls (/lma/...) answer 403 with a licence document
 * whose status carries the refusal code (2147766529 "bad licence" for the current licence,
 * 2147766536 "bad serial" for registration and test activation); the account calls (/account/...)
 * answer 401 (sign-in) or 403. The app reaches it through the "lma.server" system property
 * (LicenseUtils), which start() sets to this server's address.
 */
public class RefusingLicenseServer {
    private final HttpServer server;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public RefusingLicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::refuse);
    }

    /**
     * Starts a server and points the app at it.
     */
    public static RefusingLicenseServer start() throws IOException {
        RefusingLicenseServer licenseServer = new RefusingLicenseServer();
        licenseServer.server.start();
        System.setProperty(LicenseUtils.SERVER_PROPERTY, licenseServer.url());
        return licenseServer;
    }

    public void stop() {
        System.clearProperty(LicenseUtils.SERVER_PROPERTY);
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The paths called so far, in order.
     */
    public List<String> calls() {
        return new ArrayList<String>(calls);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        calls.add(path);
        InputStream in = exchange.getRequestBody();
        while (in.read() >= 0) {
            // the form is read and dropped: every call is refused
        }
        int status;
        String body;
        if (path.startsWith("/lma/")) {
            long refusal = path.equals("/lma/get_license") ? 2147766529L : 2147766536L;
            status = 403;
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><license state=\"0\">"
                    + "<statusInfo code=\"403\" failure=\"" + refusal + "\" error=\"0\"/>"
                    + "<info status=\"停止\"/></license>";
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        } else {
            status = path.equals("/account/auth_user") ? 401 : 403;
            body = "{}";
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

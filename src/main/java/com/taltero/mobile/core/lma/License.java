/*
 * Holds one licence as plain objects and moves it between XML and memory: parse builds it with a
 * pull parser, write serializes the same fields back, and the lookups find an entry by serial and
 * read its values. Attributes missing on read get fallbacks, -1 for states and 0 for codes, and
 * null attributes are left out on write, so a document read and written again keeps its values.
 * Lookups for a serial with no entry return -1, 0 or null rather than throwing.
 */
package com.taltero.mobile.core.lma;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A licence as the licence server sends it and as passport.lic / status.lic keep it: an XML
 * document
 * <pre>
 * &lt;license state="1" label=".."&gt;
 *   &lt;statusInfo code="200" failure="0" error="1"/&gt;
 *   &lt;info licenseId=".." protect=".." status="有効"&gt;
 *     &lt;entry serial=".." productName=".." product=".." state="有効" stateCode="1" retry=".."
 *         error="1" start=".." end=".."/&gt;
 *   &lt;/info&gt;
 *   &lt;term endDate="yyyy-MM-dd HH:mm:ss"/&gt;
 * &lt;/license&gt;
 * </pre>
 * statusInfo.code is the server's HTTP-style status ("200"); on a refusal, failure is the licence
 * status code that tells why. error is the overall result (1 = accepted), and each entry has its
 * own. States: 1 valid, 0 invalid, 2 expired, 4 billing warning.
 */
public class License {

    /**
     * Defaults stand when the statusInfo element is absent: code "0" is not 2xx, so getStatusCode
     * returns failure, which is 0.
     */
    public static class StatusInfo {
        public String code = "0";
        long failure;
        long error;
    }

    public static class Info {
        public String licenseId = "";
        public String protect = "";
        public String status = "";
        /**
         * Filled in document order, and write emits them in the same order.
         */
        final List<Entry> entries = new ArrayList<Entry>();

        public static class Entry {
            public String serial;
            public String productName;
            public String state;
            String product;
            /**
             * -1 until read, and stays -1 when the attribute is missing or not a number.
             */
            long stateCode = -1;
            String retry;
            long error;
            String start;
            String end;
        }
    }

    public static class Term {
        public String endDate;
    }

    public static class Detail {
        public static class SerialEntry {
            public final String start;
            public final String end;

            SerialEntry(String start, String end) {
                this.start = start;
                this.end = end;
            }
        }
    }

    public StatusInfo statusInfo = new StatusInfo();
    public Info info = new Info();
    public Term term;
    /**
     * -1 until a license element is read.
     */
    private long state = -1;
    private String label;

    /**
     * Reads one licence document; null when it isn't one. plainXml tells a plain file from one read
     * through the decrypting stream: both hold the same document.
     */
    public static License parse(InputStream in, boolean plainXml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            License license = null;
            // Only start tags matter; text, end tags and elements with unknown names are passed
            // over.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                // A second license element starts a fresh License, dropping everything the first
                // one gathered.
                if ("license".equals(tag)) {
                    license = new License();
                    license.state = toLong(parser.getAttributeValue(null, "state"), -1);
                    license.label = parser.getAttributeValue(null, "label");
                } else if (license == null) {
                    // The document must open with license: any other element first makes the whole
                    // read give null.
                    return null;
                } else if ("statusInfo".equals(tag)) {
                    license.statusInfo.code = attr(parser, "code", "0");
                    license.statusInfo.failure = toLong(parser.getAttributeValue(null, "failure"), 0);
                    license.statusInfo.error = toLong(parser.getAttributeValue(null, "error"), 0);
                } else if ("info".equals(tag)) {
                    license.info.licenseId = attr(parser, "licenseId", "");
                    license.info.protect = attr(parser, "protect", "");
                    license.info.status = attr(parser, "status", "");
                } else if ("entry".equals(tag)) {
                    // Entries are taken wherever they appear after license, whether or not they
                    // sit inside info.
                    Info.Entry entry = new Info.Entry();
                    entry.serial = parser.getAttributeValue(null, "serial");
                    entry.productName = parser.getAttributeValue(null, "productName");
                    entry.product = parser.getAttributeValue(null, "product");
                    entry.state = parser.getAttributeValue(null, "state");
                    entry.stateCode = toLong(parser.getAttributeValue(null, "stateCode"), -1);
                    entry.retry = parser.getAttributeValue(null, "retry");
                    entry.error = toLong(parser.getAttributeValue(null, "error"), 0);
                    entry.start = parser.getAttributeValue(null, "start");
                    entry.end = parser.getAttributeValue(null, "end");
                    license.info.entries.add(entry);
                } else if ("term".equals(tag)) {
                    // term stays null unless the element is present, which write relies on to
                    // leave it out.
                    license.term = new Term();
                    license.term.endDate = parser.getAttributeValue(null, "endDate");
                }
            }
            // Also null when the document holds no element at all.
            return license;
        } catch (Exception e) {
            // Malformed XML or a failing stream ends in null rather than an exception.
            return null;
        }
    }

    /**
     * The stream is flushed but left open; the caller owns and closes it.
     */
    public void write(OutputStream out) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.startTag(null, "license");
        put(xml, "state", String.valueOf(state));
        put(xml, "label", label);
        xml.startTag(null, "statusInfo");
        put(xml, "code", statusInfo.code);
        put(xml, "failure", String.valueOf(statusInfo.failure));
        put(xml, "error", String.valueOf(statusInfo.error));
        xml.endTag(null, "statusInfo");
        // info is always written, with empty strings when it was never read.
        xml.startTag(null, "info");
        put(xml, "licenseId", info.licenseId);
        put(xml, "protect", info.protect);
        put(xml, "status", info.status);
        for (Info.Entry entry : info.entries) {
            xml.startTag(null, "entry");
            put(xml, "serial", entry.serial);
            put(xml, "productName", entry.productName);
            put(xml, "product", entry.product);
            put(xml, "state", entry.state);
            put(xml, "stateCode", String.valueOf(entry.stateCode));
            put(xml, "retry", entry.retry);
            put(xml, "error", String.valueOf(entry.error));
            put(xml, "start", entry.start);
            put(xml, "end", entry.end);
            xml.endTag(null, "entry");
        }
        xml.endTag(null, "info");
        if (term != null) {
            xml.startTag(null, "term");
            put(xml, "endDate", term.endDate);
            xml.endTag(null, "term");
        }
        xml.endTag(null, "license");
        xml.endDocument();
        xml.flush();
    }

    public long getState() {
        return state;
    }

    /**
     * The state of the entry for serial, or -1 when the licence has none.
     */
    public long getEntryState(String serial) {
        // Also -1 when the entry exists but its stateCode was missing or not a number.
        Info.Entry entry = findEntry(serial);
        return entry == null ? -1 : entry.stateCode;
    }

    public Info.Entry findEntry(String serial) {
        for (Info.Entry entry : info.entries) {
            if (entry.serial != null && entry.serial.equals(serial)) {
                return entry;
            }
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    public int getResponseCode() {
        // Throws NumberFormatException when code is not a number, since parse keeps the attribute
        // text as it is.
        return Integer.parseInt(statusInfo.code);
    }

    /**
     * 0 for an accepted response, else the refusal's licence status code.
     */
    public long getStatusCode() {
        // Code "200" gives 0 whatever failure holds; code "403" with failure 7 gives 7.
        return getResponseCode() / 100 == 2 ? 0 : statusInfo.failure;
    }

    public long getFailureCode() {
        return statusInfo.failure;
    }

    public long getErrorCode() {
        return statusInfo.error;
    }

    public long getSerialError(String serial) {
        Info.Entry entry = findEntry(serial);
        // 0 when the serial has no entry.
        return entry == null ? 0 : entry.error;
    }

    public String getRetryCountText(String serial) {
        Info.Entry entry = findEntry(serial);
        return entry == null ? null : entry.retry;
    }

    public String getProduct(String serial) {
        Info.Entry entry = findEntry(serial);
        return entry == null ? null : entry.product;
    }

    public Detail.SerialEntry getSerialEntry(String serial) {
        Info.Entry entry = findEntry(serial);
        // Builds a new SerialEntry on each call from the entry's start and end text, either of
        // which may be null.
        return entry == null ? null : new Detail.SerialEntry(entry.start, entry.end);
    }

    private static String attr(XmlPullParser parser, String name, String fallback) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? fallback : value;
    }

    private static long toLong(String value, long fallback) {
        try {
            // Falls back on null or non-numeric text: "abc" and " 1" with a leading space both
            // give the fallback.
            return value == null ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void put(XmlSerializer xml, String name, String value) throws IOException {
        // Skipping null keeps write from emitting attributes that parse never saw.
        if (value != null) {
            xml.attribute(null, name, value);
        }
    }
}

/*
 * Computes a SHA-1 digest of a file's bytes and renders it as lowercase hex. Every failure path
 * yields an empty string instead of an exception, so callers compare against hex text without
 * handling errors.
 */
package license;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Return digest values of files.
 * SHA-1 only.
 */
public abstract class FileDigest {
    /**
     * Get digest of contents in file at given path.
     * Return a fixed-length 40-digit hex string or empty string if error occurred.
     */
    public static String hashFileToHex(String path) {
        String hexString = "";
        if (path.length() == 0) return hexString;

        byte[] raw = digestFile(path);
        hexString = toHex(raw);

        return hexString;
    }

    private static byte[] digestFile(String path) {
        if (path.length() == 0) return null;

        byte raw[] = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            // Reads in 256-byte chunks until read returns -1, feeding only the bytes actually read
            // so a short final chunk adds no extra bytes.
            FileInputStream fis = new FileInputStream(path);
            byte buf[] = new byte[256];
            while (true) {
                int len = fis.read(buf);
                if (len < 0) break;
                md.update(buf, 0, len);
            }
            fis.close();
            raw = md.digest();
        } catch (NoSuchAlgorithmException nsae) {
            // ignore
        } catch (IOException ioe) {
            // ignore
        }
        return raw;
    }

    private static String toHex(byte[] raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte single : raw) {
            // Bytes are signed, so e.g. -1 becomes 255 and prints as "ff"; %02x keeps every byte
            // at two digits, giving 40 characters for a 20-byte digest.
            int value = single;
            if (value < 0) value += 256;
            sb.append(String.format("%02x", value));
        }
        return sb.toString();
    }
}

/*
 * Holds a file path and a license code, and derives from the code an expected file size and SHA-1
 * hash to compare against a file on disk. The code is four dash-separated groups of base-32 digits
 * (0-9, a-v). The first 38-digit group carries six size digits followed by 32 hash digits.
 */
package license;

import java.io.File;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represent license info of a file consisting of a file path and its license code.
 */
public class LicenseInfo {
    protected final String filePath;
    protected final String licenseCode;
    protected final int versionMajor;
    protected final int versionMinor;

    public LicenseInfo(String path, String code, int major, int minor) {
        filePath = path;
        licenseCode = code;
        versionMajor = major;
        versionMinor = minor;
    }

    /** Return true if given code matches with some rules. */
    public static boolean isValidCode(String code) {
        // Anchored pattern: exactly 8 digits, then three groups of 38 digits, each preceded by a
        // single dash.
        Pattern pattern = Pattern.compile(
                "^([0-9a-v]{8})-([0-9a-v]{38})-([0-9a-v]{38})-([0-9a-v]{38})$");
        return pattern.matcher(code).matches();
    }

    /** Return empty license code. */
    public static String emptyCode() {
        // Sentinel of 38 zeros, the length of one code group, which getHashSegment returns when
        // the code doesn't match the format.
        return "00000000000000000000000000000000000000";
    }

    /** Return true if this obj matches with its own file */
    public boolean verifyFileHash(String path) {
        String hash = FileDigest.hashFileToHex(path);
        return hash.equals(expectedHash());
    }

    /** Return true if this obj has valid license code. */
    public boolean hasValidCode() {
        return isValidCode(licenseCode);
    }

    /** Return expected hash from the given license code. */
    public String expectedHash() {
        String hash = getHashSegment();
        if (hash.equals(emptyCode())) {
            return "";
        }
        // the 32 base-32 digits after the size segment hold the hash
        String hashDigits = hash.substring(6, 38);
        String hex;
        try {
            // 32 base-32 digits hold 160 bits, exactly the 40 hex digits of a SHA-1 digest, but
            // toString drops leading zeros.
            hex = new BigInteger(hashDigits, 32).toString(16);
        } catch (NumberFormatException nfe) {
            return "";
        }
        int length = hex.length();
        if (length == 40) {
            return hex;
        }
        if (length > 40) {
            return "";
        }
        // Left-pads to 40 digits so the result compares with the fixed-length output of
        // FileDigest, e.g. 37 hex digits gain three leading zeros.
        StringBuilder padding = new StringBuilder();
        int missing = 40 - length;
        for (int i = 0; i < missing; i++) {
            padding.append("0");
        }
        return padding.toString() + hex;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getHashSegment() {
        String hash = emptyCode();
        Pattern codePattern = Pattern.compile(
                "^([0-9a-v]{8})-([0-9a-v]{38})-([0-9a-v]{38})-([0-9a-v]{38})$");
        Matcher matcher = codePattern.matcher(licenseCode);
        if (matcher.matches()) {
            hash = matcher.group(2);
        }
        return hash;
    }

    public String getLicenseCode() {
        return licenseCode;
    }

    public long getSizeSegment() {
        long size = -1;

        String hashSegment = getHashSegment();
        if (!hashSegment.equals(emptyCode())) {
            // Six base-32 digits give sizes up to 32^6 - 1; e.g. "00000a" parses to 10. The method
            // returns -1 when there is no usable segment.
            String sizeSegment = hashSegment.substring(0, 6);
            try {
                size = Long.parseLong(sizeSegment, 32);
            } catch (NumberFormatException nfe) {
                size = 0;
            }
        }
        return size;
    }

    /** Return true if filePath exists */
    public boolean fileExists() {
        return new File(filePath).exists();
    }

    /**
     * Return true if the size of file in filePath is same with expected size
     */
    public boolean matchesFileSize(String path) {
        // File.length gives 0 for a missing file, so a missing file matches only a size segment of
        // zero.
        long fileSize = (new File(path)).length();
        return (fileSize >= 0 && fileSize == getSizeSegment());
    }
}

/*
 * Strips the hyphens from the text of a freshly made UUID, leaving the hex digits as the
 * terminal's lock id.
 */
package license;

import com.taltero.mobile.core.common.UuidGenerator;

/**
 * Makes the id this terminal puts into its node locks: 32 lowercase hex digits.
 */
public abstract class TermIdGenerator {
    public static String generate() {
        return UuidGenerator.newAtidUuid(16).toString().replace("-", "");
    }
}

/*
 * Static helpers that size an int-keyed map's arrays in powers of two and find keys by binary
 * search over only the filled prefix, so spare capacity past size is never read.
 */
package util;

/**
 * Array helpers for IntObjectMap: shared empty arrays, capacity growth and a binary search over
 * the used part of a sorted key array.
 */
final class ArrayUtils {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayUtils() {
    }

    /**
     * The smallest power of two, at least 8, that holds need entries, so arrays grow by doubling.
     */
    static int idealIntArraySize(int need) {
        // Example: need 20 goes 8, 16, 32 and returns 32; a need of 8 or less returns 8.
        int size = 8;
        while (size < need) {
            size <<= 1;
        }
        return size;
    }

    /**
     * Searches the first size entries; when the value is absent, returns the bitwise complement of
     * the index where it would be inserted.
     */
    static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift halves the sum correctly even when lo + hi overflows int.
            final int mid = (lo + hi) >>> 1;
            final int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // Example: searching 5 in {1, 4, 9} moves lo to 2 and hi to 1, so the result is ~2 = -3;
        // callers get the insert slot back with ~result.
        return ~lo;
    }
}

/*
 * Pairs a key string with a date string; subclasses read the date field directly, and only the key
 * has a getter.
 */
package common;

/**
 * A key string and the date it goes with.
 */
public class BaseKey {
    private final String key;
    protected final String date;

    public BaseKey(String key, String date) {
        this.key = key;
        this.date = date;
    }

    public String getKey() {
        return key;
    }
}

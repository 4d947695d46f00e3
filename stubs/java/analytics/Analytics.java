package analytics;

/**
 * Stand-in for the analytics service, an outside service: it records and sends nothing. Only the
 * members called so far.
 */
public class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void sendEvent(String eventType, String screenName, String value) {
    }

    public void logEvent(String eventType, String value, Object detail) {
    }

    public static final class EventType {
        public static final String ERROR_THEME_EDITOR = "ERROR_THEME_EDITOR";
        public static final String ERROR_NANTOKA_TRIGGER = "ERROR_NANTOKA_TRIGGER";
    }
}

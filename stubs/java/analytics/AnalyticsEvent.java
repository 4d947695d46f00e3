/*
 * The constructor only stores the type and accepts any string, null included.
 */
package analytics;

/**
 * Stand-in for an event of the analytics service, an outside service: it holds its type and is
 * recorded and sent nowhere.
 */
public class AnalyticsEvent {
    private final String type;

    public AnalyticsEvent(String type) {
        this.type = type;
    }
}

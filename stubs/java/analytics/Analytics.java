package analytics;

import android.content.Context;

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

    public void logEvent(AnalyticsEvent event) {
    }

    public void logError(String eventType, String message, Object detail) {
    }

    public void log(AnalyticsEvent event) {
    }

    public void log(AnalyticsEvent event, Context context) {
    }

    public void putParam(AnalyticsEvent event, String name, String value) {
    }

    public void send(AnalyticsEvent event) {
    }

    public static final class EventType {
        public static final String ERROR_THEME_EDITOR = "ERROR_THEME_EDITOR";
        public static final String ERROR_NANTOKA_TRIGGER = "ERROR_NANTOKA_TRIGGER";
        public static final String SHOW_ONLINE_MANUAL = "SHOW_ONLINE_MANUAL";
        public static final String CHANGE_SETTING_INPUT_TYPE = "CHANGE_SETTING_INPUT_TYPE";
        public static final String VIEW_SCREEN_USER_DIC_UTILITY = "VIEW_SCREEN_USER_DIC_UTILITY";
        public static final String OPEN_PRO_STORE_PAGE = "OPEN_PRO_STORE_PAGE";
        public static final String OPEN_NOTICE_TRIAL_GUIDE = "OPEN_NOTICE_TRIAL_GUIDE";
        public static final String WELCOME_SCREEN_OPENED = "WELCOME_SCREEN_OPENED";
        public static final String ERROR_CHECK_LICENSE = "ERROR_CHECK_LICENSE";
        public static final String ERROR_CHECK_LICENSE_AUTO = "ERROR_CHECK_LICENSE_AUTO";
        public static final String ENABLED_CLOUD_SERVICE = "ENABLED_CLOUD_SERVICE";
    }
}

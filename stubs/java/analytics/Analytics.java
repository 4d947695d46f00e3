/*
 * Every method here has an empty body, and getInstance always returns the same static instance.
 * Serial and Route only keep the string they are made from, and each EventType constant is its own
 * name as text.
 */
package analytics;

import android.content.Context;

import com.taltero.mobile.core.lma.LicenseManager;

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

    public void send(AnalyticsEvent event, Context context) {
    }

    public void sendEvent(String eventType, String screenName, String value, String screenFrom) {
    }

    public void sendEvent(AnalyticsEvent event) {
    }

    public void sendError(String eventType, String message, Object code) {
    }

    public void sendScreenView(String screenName) {
    }

    public void sendNoticeMessage(String message, LicenseManager licenseManager) {
    }

    public void sendRelated(AnalyticsEvent event, Serial current, Serial related, Route route) {
    }

    public void sendLicense(AnalyticsEvent event, Serial serial, Context context, Route route, long endDate) {
    }

    public void addParam(AnalyticsEvent event, String name, String value) {
    }

    public void commit(AnalyticsEvent event) {
    }

    public void logSipAdjusterEnabled(String screenFrom) {
    }

    public void enableTracking(Context context) {
    }

    public void disableTracking(Context context) {
    }

    /**
     * A serial number as an event parameter.
     */
    public static final class Serial {
        private final String serial;

        private Serial(String serial) {
            this.serial = serial;
        }

        public static Serial of(String serial) {
            return new Serial(serial);
        }
    }

    /**
     * The screen an event was reached from, as an event parameter.
     */
    public static final class Route {
        private final String route;

        private Route(String route) {
            this.route = route;
        }

        public static Route of(String route) {
            return new Route(route);
        }
    }

    public static final class EventType {
        public static final String ANALYTICS_SETTING_CLOSE = "ANALYTICS_SETTING_CLOSE";
        public static final String ANALYTICS_SETTING_OPEN = "ANALYTICS_SETTING_OPEN";
        public static final String CHANGE_KBD_HEIGHT_LAND = "CHANGE_KBD_HEIGHT_LAND";
        public static final String CHANGE_KBD_HEIGHT_PORT = "CHANGE_KBD_HEIGHT_PORT";
        public static final String CHANGE_KBD_POSITION_LAND = "CHANGE_KBD_POSITION_LAND";
        public static final String CHANGE_KBD_POSITION_PORT = "CHANGE_KBD_POSITION_PORT";
        public static final String CHANGE_KBD_WIDTH_LAND = "CHANGE_KBD_WIDTH_LAND";
        public static final String CHANGE_KBD_WIDTH_PORT = "CHANGE_KBD_WIDTH_PORT";
        public static final String CHANGE_SETTING_INPUT_THEME = "CHANGE_SETTING_INPUT_THEME";
        public static final String CHANGE_SETTING_INPUT_TYPE = "CHANGE_SETTING_INPUT_TYPE";
        public static final String ENABLED_CLOUD_SERVICE = "ENABLED_CLOUD_SERVICE";
        public static final String ERROR_ACTIVATE_LICENSE = "ERROR_ACTIVATE_LICENSE";
        public static final String ERROR_CHECK_LICENSE = "ERROR_CHECK_LICENSE";
        public static final String ERROR_CHECK_LICENSE_AUTO = "ERROR_CHECK_LICENSE_AUTO";
        public static final String ERROR_FIXED_FORM_IMPORT_EXPORT = "ERROR_FIXED_FORM_IMPORT_EXPORT";
        public static final String ERROR_FIXED_FORM_REGISTER = "ERROR_FIXED_FORM_REGISTER";
        public static final String ERROR_FORGET_PASSWORD_LINK = "ERROR_FORGET_PASSWORD_LINK";
        public static final String ERROR_MANAGE_GOOGLE_PLAY = "ERROR_MANAGE_GOOGLE_PLAY";
        public static final String ERROR_MYCOLLE_IMPORT_EXPORT = "ERROR_MYCOLLE_IMPORT_EXPORT";
        public static final String ERROR_MYCOLLE_REGISTER = "ERROR_MYCOLLE_REGISTER";
        public static final String ERROR_NANTOKA_TRIGGER = "ERROR_NANTOKA_TRIGGER";
        public static final String ERROR_REGISTER_MYCOLLE_EMOJI = "ERROR_REGISTER_MYCOLLE_EMOJI";
        public static final String ERROR_SETTINGS_IMPORT_EXPORT = "ERROR_SETTINGS_IMPORT_EXPORT";
        public static final String ERROR_SYNC_AUTO = "ERROR_SYNC_AUTO";
        public static final String ERROR_THEME_EDITOR = "ERROR_THEME_EDITOR";
        public static final String ERROR_USE_WEBDRT = "ERROR_USE_WEBDRT";
        public static final String OPEN_NOTICE_TRIAL_GUIDE = "OPEN_NOTICE_TRIAL_GUIDE";
        public static final String OPEN_PRO_STORE_PAGE = "OPEN_PRO_STORE_PAGE";
        public static final String RE_ENABLE_CONTRACT = "RE_ENABLE_CONTRACT";
        public static final String SHOW_BASIC_PLAN_END_ON_SIP = "SHOW_BASIC_PLAN_END_ON_SIP";
        public static final String SHOW_ONLINE_MANUAL = "SHOW_ONLINE_MANUAL";
        public static final String TUTORIAL_CONFIRM_CONTRACT = "TUTORIAL_CONFIRM_CONTRACT";
        public static final String TUTORIAL_INPUT_SERIAL = "TUTORIAL_INPUT_SERIAL";
        public static final String TUTORIAL_LOGIN_CONTRACTED = "TUTORIAL_LOGIN_CONTRACTED";
        public static final String TUTORIAL_LOGIN_SELECT_SERIAL = "TUTORIAL_LOGIN_SELECT_SERIAL";
        public static final String TUTORIAL_PASSPORT_ACTIVATED_LOGIN = "TUTORIAL_PASSPORT_ACTIVATED_LOGIN";
        public static final String TUTORIAL_PASSPORT_ACTIVATED_SERIAL = "TUTORIAL_PASSPORT_ACTIVATED_SERIAL";
        public static final String TUTORIAL_SHOW_EULA_ON_INPUT_SERIAL = "TUTORIAL_SHOW_EULA_ON_INPUT_SERIAL";
        public static final String TUTORIAL_SHOW_EULA_ON_LOGIN_CONTRACTED = "TUTORIAL_SHOW_EULA_ON_LOGIN_CONTRACTED";
        public static final String USE_CLOUD_SERVICE = "USE_CLOUD_SERVICE";
        public static final String USE_INPUT_FUNCTION = "USE_INPUT_FUNCTION";
        public static final String USE_WEBDRT_DIC = "USE_WEBDRT_DIC";
        public static final String VIEW_SCREEN_USER_DIC_UTILITY = "VIEW_SCREEN_USER_DIC_UTILITY";
        public static final String WELCOME_SCREEN_OPENED = "WELCOME_SCREEN_OPENED";
    }
}

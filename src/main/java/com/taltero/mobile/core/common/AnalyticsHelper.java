/*
 * Static helpers that turn settings changes, error reports, screen views and feature use into
 * analytics calls on the shared Analytics instance. Most methods build an AnalyticsEvent with a
 * fixed event type, attach string params through putParam, and then call send. The error loggers
 * instead call sendError with a fixed type, the caller's message and null. The class keeps no
 * state of its own, and each call fetches Analytics.getInstance() again.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.Intent;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.TrackerFactory;

public abstract class AnalyticsHelper extends CommonBase {
    /**
     * Always returns true, so any caller that checks it goes on to use these helpers.
     */
    public static boolean isAvailable() {
        return true;
    }

    /** データトラッカクラスを取得 */
    public static KeyboardCallback getEventTracker(Context context) {
        // The tracker is built by TrackerFactory from the given context and handed back as a
        // KeyboardCallback.
        return TrackerFactory.create(context);
    }

    /**　入力スタイル変更を送信 */
    public static void setInputStyle(String inputStyle) {
        Analytics analytics = Analytics.getInstance();
        AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.CHANGE_SETTING_INPUT_TYPE);
        // Here screen_from is fixed to "control_panel", while changeInputTheme reads it from the
        // launching intent.
        analytics.putParam(event, "screen_from", "control_panel");
        analytics.putParam(event, "select_input_style", inputStyle);
        analytics.send(event);
    }

    /** キーボード高さ変更を送信 */
    public static void changeKeyboardHeight(boolean isPortrait) {
        Analytics  analytics = Analytics.getInstance();

        // isPortrait picks the event type, with true giving the _PORT type and false the _LAND
        // type. No params are added, so the event type is all that identifies the change.
        AnalyticsEvent event = isPortrait ? new AnalyticsEvent(Analytics.EventType.CHANGE_KBD_HEIGHT_PORT)
                : new AnalyticsEvent(Analytics.EventType.CHANGE_KBD_HEIGHT_LAND);

        analytics.send(event);
    }

    /**　キーボード位置変更を送信 */
    public static void changeKeyboardPosition(boolean isPortrait) {
        Analytics  analytics = Analytics.getInstance();

        // Same portrait/landscape choice as changeKeyboardHeight, using the position event types.
        AnalyticsEvent event = isPortrait ? new AnalyticsEvent(Analytics.EventType.CHANGE_KBD_POSITION_PORT)
                : new AnalyticsEvent(Analytics.EventType.CHANGE_KBD_POSITION_LAND);

        analytics.send(event);
    }

    /**　キーボード幅変更を送信 */
    public static void changeKeyboardWidth(boolean isPortrait) {
        Analytics  analytics = Analytics.getInstance();

        // Same portrait/landscape choice, using the width event types.
        AnalyticsEvent event = isPortrait ? new AnalyticsEvent(Analytics.EventType.CHANGE_KBD_WIDTH_PORT)
                : new AnalyticsEvent(Analytics.EventType.CHANGE_KBD_WIDTH_LAND);

        analytics.send(event);
    }

    /**　テーマ変更を送信 */
    public static void changeInputTheme(Intent intent, String selectedThemeName) {
        Analytics analytics = Analytics.getInstance();
        // The intent must not be null, or this call throws a NullPointerException. A missing
        // screen_from extra gives null and falls back to "control_panel", so the param sent below
        // is never null.
        String from = intent.getStringExtra("screen_from");

        if (from == null) {
            from = "control_panel";
        }

        AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.CHANGE_SETTING_INPUT_THEME);
        analytics.putParam(event, "select_theme_name", selectedThemeName);
        analytics.putParam(event, "screen_from", from);
        analytics.send(event);
    }

    /**
     * 定型文エクスポート／インポート失敗を送信
     */
    public static void logFixedFormImportExportError(String errorMessage) {
        // Each error logger passes its own fixed error type and the caller's message unchanged,
        // with null as the third argument.
        Analytics.getInstance().sendError(Analytics.EventType.ERROR_FIXED_FORM_IMPORT_EXPORT, errorMessage, null);
    }

    /**
     * 定型文登録時の失敗を送信
     */
    public static void logFixedFormRegisterError(String errorMessage) {
        Analytics.getInstance().sendError(Analytics.EventType.ERROR_FIXED_FORM_REGISTER, errorMessage, null);
    }

    /**
     * マイコレエクスポート／インポート失敗を送信
     */
    public static void logMycolleImportExportError(String errorMessage) {
        Analytics.getInstance().sendError(Analytics.EventType.ERROR_MYCOLLE_IMPORT_EXPORT, errorMessage, null);
    }

    /**
     * マイコレ登録時の失敗を送信
     */
    public static void logMycolleRegisterError(String errorMessage) {
        Analytics.getInstance().sendError(Analytics.EventType.ERROR_MYCOLLE_REGISTER, errorMessage, null);
    }

    /**
     * マイコレ絵文字登録の失敗を送信
     */
    public static void logMycolleEmojiRegisterError(String errorMessage) {
        Analytics.getInstance().sendError(Analytics.EventType.ERROR_REGISTER_MYCOLLE_EMOJI, errorMessage, null);
    }

    /**
     * 設定エクスポートインポート時のエラーを送信
     */
    public static void logSettingsImportExportError(String errorMessage) {
        Analytics.getInstance().sendError(Analytics.EventType.ERROR_SETTINGS_IMPORT_EXPORT, errorMessage, null);
    }

    /**
     * 自動同期時のエラーを送信
     */
    public static void logAutoSyncError(String errorMessage) {
        Analytics.getInstance().sendError(Analytics.EventType.ERROR_SYNC_AUTO, errorMessage, null);
    }

    /**
     * イベントのログ送信
     */
    public static void logEvent(String eventType, String screenName, String value) {
        // All three strings are forwarded unchanged, with no fallback when one is null.
        Analytics.getInstance().sendEvent(eventType, screenName, value);
    }

    /**
     * スクリーンビュー送信
     */
    public static void sendAtokMenuScreen() {
        // Sends a screen view under a fixed screen name, with no parameters.
        Analytics.getInstance().sendScreenView("atok_menu");
    }

    /**
     * きのこ機能の使用を記録
     */
    public static void logMushroomUse() {
        Analytics analytics = Analytics.getInstance();
        // Uses the general USE_INPUT_FUNCTION type, and this feature is told apart only by the
        // function_name param.
        AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.USE_INPUT_FUNCTION);
        analytics.putParam(event, "function_name", "mushroom");
        analytics.send(event);
    }
}

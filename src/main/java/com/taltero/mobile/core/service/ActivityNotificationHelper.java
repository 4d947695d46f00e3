/*
 * Cancels a status-bar notification once the activity it pointed to is shown, and wraps an Intent
 * launch that may have nothing to start. cancelNotificationIfShown compares the activity's class
 * name with the class name stored under the last-notified key in the eternal preference file. On
 * API 29 or newer, a match cancels notification id 14. ActivityLauncher holds a context and intent
 * pair, and EMPTY or any null part turns launch into a no-op.
 */
package com.taltero.mobile.core.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.taltero.mobile.core.common.CompatUtils;
import com.justsystems.atokmobile.pv.service.R;

/**
 * 通知タップ、アクティビティ起動時の処理
 */
public abstract class ActivityNotificationHelper {

    /**
     * 引数で指定されたアクティビティでの処理が必要な通知
     * をキャンセル(非表示)します
     *
     * @param activity 処理を行う対象アクティビティ
     */
    public static void cancelNotificationIfShown(Activity activity) {
        // Below API 29 nothing is cancelled, even if a matching class name is stored.
        if (!CompatUtils.isApi29OrNewer()) {
            return;
        }
        String str = getEternalPrefs(activity).getString(
                lastNotifiedActivityKey(activity),
                null
        );
        // A missing preference yields null, and equals(null) is false, so nothing is cancelled
        // when no activity was recorded.
        if (activity.getClass().getName().equals(str)) {
            NotificationManager statusBarManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            statusBarManager.cancel(14);
        }
    }

    /**
     * ActivityをIntent経由で起動するためのヘルパークラス
     */
    public static class ActivityLauncher {
        /**
         * Shared launcher with no context or intent: launch does nothing and
         * getRequiredActivityReason returns 0.
         */
        public static final ActivityLauncher EMPTY = new ActivityLauncher(null, null);

        private final Context context;
        private final Intent intent;

        /**
         * コンストラクタ
         *
         * @param context アクティビティの起動に使うコンテキスト
         * @param intent Activity起動用のIntent
         */
        public ActivityLauncher(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * Activityを起動します。
         */
        protected void launch() {
            if (context == null || intent == null) {
                return;
            }
            context.startActivity(intent);
        }

        /**
         * Returns true for any non-null launcher, EMPTY included, even when launch starts nothing;
         * only a null launcher gives false.
         */
        public static boolean launchIfPresent(ActivityLauncher launcher) {
            if (launcher == null) {
                return false;
            }
            launcher.launch();
            return true;
        }

        /**
         * Intentに含まれる「extra_reason_required_activity」の値を返します。
         *
         * @return 必要な処理の判節用の値
         */
        public int getRequiredActivityReason() {
            if (intent == null) {
                return 0;
            }
            // Returns 0 when the intent is null or lacks the extra, so a missing reason cannot be
            // told apart from an explicit 0.
            return intent.hasExtra("extra_reason_required_activity") ?
                    intent.getIntExtra("extra_reason_required_activity", 0)
                    : 0;
        }

    }

    private static SharedPreferences getEternalPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
    }

    private static String lastNotifiedActivityKey(Context context) {
        return context.getString(R.string.pref_last_notified_need_action_activity);
    }

}

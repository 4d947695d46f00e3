/*
 * Holds the notification group and channel definitions as tables of resource IDs, for code that
 * registers them with the system. Each channel row names its group by the same string resource
 * used as a group ID in groupTable, and every group ID that the channel rows use appears there.
 * Both getters return the arrays themselves, not copies, so a change made through one caller is
 * seen by all.
 */
package com.taltero.mobile.core.common;

import android.app.NotificationManager;

import com.justsystems.atokmobile.pv.service.R;

/**
 * 通知チャネル設定
 */
public abstract class NotifyChannelConfig {

    /**
     * Each row is {group ID string resource, group name string resource}, and there are three
     * groups.
     */
    private static final int[][] groupTable = new int[][]{
            {R.string.notify_group_id_important,  R.string.notify_group_name_important},
            {R.string.notify_group_id_notice,     R.string.notify_group_name_notice},
            {R.string.notify_group_id_error,      R.string.notify_group_name_error},
    };

    /**
     * 通知チャネル定義
     */
    // groupId, channelId, channelName, importance
    private final static int[][] channelTable = new int[][]{
            {R.string.notify_group_id_important,  R.string.notify_channel_id_app_warning,          R.string.notify_channel_name_app_warning,    NotificationManager.IMPORTANCE_DEFAULT},                   // アプリ警告
            {R.string.notify_group_id_notice,     R.string.notify_channel_id_app_releasenote,      R.string.notify_channel_name_app_releasenote, NotificationManager.IMPORTANCE_LOW},  // リリースノート
            {R.string.notify_group_id_notice,     R.string.notify_channel_id_keyword_update,       R.string.notify_channel_name_keyword_update,  NotificationManager.IMPORTANCE_LOW},  // 各種キーワードの更新
            {R.string.notify_group_id_notice,     R.string.notify_channel_id_new_contents,         R.string.notify_channel_name_new_contents,    NotificationManager.IMPORTANCE_LOW},  // 新しいコンテンツのお知らせ
            {R.string.notify_group_id_notice,     R.string.notify_channel_id_new_service_info,     R.string.notify_channel_name_new_service_info, NotificationManager.IMPORTANCE_LOW}, // 新しいサービスのお知らせ
            {R.string.notify_group_id_error,      R.string.notify_channel_id_sync_err,             R.string.notify_channel_name_sync_err,  NotificationManager.IMPORTANCE_DEFAULT},         // 同期エラー
            {R.string.notify_group_id_error,      R.string.notify_channel_id_feed_err,             R.string.notify_channel_name_feed_err,  NotificationManager.IMPORTANCE_DEFAULT},         // フィードエラー
            {R.string.notify_group_id_error,      R.string.notify_channel_id_webdrt_err,           R.string.notify_channel_name_webdrt_err,  NotificationManager.IMPORTANCE_DEFAULT},         // webdrtエラー
            {R.string.notify_group_id_error,      R.string.notify_channel_id_clouddic_err,         R.string.notify_channel_name_clouddic_err,  NotificationManager.IMPORTANCE_DEFAULT},         // clouddicエラー
            {R.string.notify_group_id_important,  R.string.notify_channel_id_need_action,          R.string.notify_channel_name_need_action,  NotificationManager.IMPORTANCE_HIGH},    // ユーザーの対処が必要なもの
            {R.string.notify_group_id_notice,     R.string.notify_channel_id_trial_induction,      R.string.notify_channel_name_trial_induction, NotificationManager.IMPORTANCE_DEFAULT},  // 体験版誘導
            {R.string.notify_group_id_important,  R.string.notify_channel_id_not_related_purchase, R.string.notify_channel_name_not_related_purchase,    NotificationManager.IMPORTANCE_DEFAULT},                   // 購入と無関係の通知
    };

    /**
     * channelTable getter
     * @return channelTable
     */
    public static int[][] getChannelTable(){
        // Rows hold {group ID resource, channel ID resource, channel name resource, importance},
        // mixing string resource IDs with NotificationManager importance constants in one int
        // array, so readers must index by column position: column 3 is the importance, which
        // ranges from LOW to HIGH.
        return channelTable;
    }

    /**
     * groupTable getter
     * @return groupTable
     */
    public static int[][] getGroupTable(){
        // Returns the three-row group table, whose group ID resources are the values found in
        // column 0 of the channel table.
        return groupTable;
    }

}

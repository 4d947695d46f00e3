/*
 * Builds and posts the app's status-bar notifications and registers their Android notification
 * channels and groups. Each public show method either builds a PendingIntent from its arguments or
 * takes one, passes everything to buildNotification, and may wrap the builder in a big-text style
 * or add two action buttons before handing the result to postNotification. The integer
 * notification type is the shared key: it selects the channel ID through channelIds and is also
 * used as the notification ID when posting. When CompatUtils.isPredictionEnabled() holds,
 * createNotificationChannels must have registered the channels before isChannelEnabled reads them.
 */
package com.taltero.mobile.core.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.taltero.mobile.core.startpage.StartPageActivity;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationHelper {

    /** 通知種別をインデックスとした通知チャンネルIDの文字列リソース */
    private static final int[] channelIds = new int[]{
            R.string.notify_channel_id_app_warning,
            R.string.notify_channel_id_sync_err,
            R.string.notify_channel_id_new_contents,
            R.string.notify_channel_id_keyword_update,
            R.string.notify_channel_id_feed_err,
            R.string.notify_channel_id_new_contents,
            R.string.notify_channel_id_webdrt_err,
            R.string.notify_channel_id_webdrt_err,
            R.string.notify_channel_id_new_service_info,
            R.string.notify_channel_id_clouddic_err,
            R.string.notify_channel_id_app_releasenote,
            R.string.notify_channel_id_app_warning,
            R.string.notify_channel_id_app_warning,
            R.string.notify_channel_id_app_warning,
            R.string.notify_channel_id_need_action,
            R.string.notify_channel_id_trial_induction,
            R.string.notify_channel_id_not_related_purchase,
    };

    /**
     * Maps a notification type to its channel-ID string resource; type must be 0 to 16, the
     * indexes of channelIds, or an ArrayIndexOutOfBoundsException is thrown. Several types share a
     * channel: types 0, 11, 12 and 13 all map to the app-warning channel, 2 and 5 to new-contents,
     * and 6 and 7 to the same error channel.
     */
    public static int getChannelId(int type) {
        return channelIds[type];
    }

    /**
     * 通知機能が有効かどうか（通知チャンネル区分）
     * @param context
     * @param channelId 通知チャンネルID(R.string.notify_channel_*)
     * @return boolean
     */
    public static boolean isChannelEnabled(Context context, int channelId){
        // In this branch the per-channel setting is checked as well as the app-wide switch; the
        // channel must already be registered by createNotificationChannels, because its importance
        // is read from the returned channel directly.
        if(CompatUtils.isPredictionEnabled()) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            String strChannelId = context.getString(channelId);

            /** 通知自体の有効・無効 */
            boolean isEnabled = notificationManager.areNotificationsEnabled();

            /** 重要度 */
            int importance =notificationManager.getNotificationChannel(strChannelId).getImportance();

            // A channel the user has turned off reports IMPORTANCE_NONE, so the result is false if
            // either the whole app or just this channel is blocked.
            return (isEnabled && importance != NotificationManager.IMPORTANCE_NONE);
        }else{
            // Without the channel branch only the app-wide notification switch is checked, and
            // channelId is not used.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }

    }


    /**
     * 通知ビルダーを生成する。
     *
     * @param type the notification type. to convert to message.
     * @param title
     * @param message
     * @param summary
     * @param contentIntent
     * @param isHigh
     */
    static private NotificationCompat.Builder buildNotification(int type, Context cxt,
                   String title, String message, String summary, PendingIntent contentIntent,
                    boolean isHigh) {


        // The channel is chosen by type alone, so type must be a valid channelIds index (0 to 16).
        int strId = getChannelId(type);
        // Arguments are placed differently from their names: message becomes the content title,
        // summary the content text, and title is used only as the ticker below. The notification
        // cancels itself when tapped and is stamped with the current time; contentIntent may be
        // null, as the guide notifications pass.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(cxt, cxt.getResources().getString(strId))
                        .setSmallIcon(R.drawable.icon_atok_status)
                        .setAutoCancel(true)
                        .setContentTitle(message)
                        .setContentText(summary)
                        .setContentIntent(contentIntent)
                        .setWhen(System.currentTimeMillis());



        // The large icon bitmap is decoded from resources on every call, and only where
        // CompatUtils.isLargeIconSupported() allows it.
        if (CompatUtils.isLargeIconSupported()) {
            // アイコン画像を設定
            builder.setLargeIcon(BitmapFactory.decodeResource(cxt.getResources(), R.drawable.icon_atok));
        }

        // A null title leaves the ticker unset; showNotification always passes null here.
        if (title != null) {
            builder.setTicker(title);
        }

        // Without isHigh the builder keeps its default priority; on Android versions with
        // notification channels, the channel importance set in createNotificationChannels governs
        // instead of this priority.
        if(isHigh){
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        return builder;
    }

    /**
     * Posts only while AppBridge.isEnabled(context) returns true; otherwise the notification is
     * dropped without any error.
     */
    private static void postNotification(Context context,
                                         int notificationType,
                                         Notification notification) {
        if (AppBridge.isEnabled(context)) {
            // The notification type doubles as the notification ID, so posting the same type again
            // replaces its earlier notification, while types that share a channel (for example 2
            // and 5) still appear as separate notifications.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Show the notification
            nm.notify(notificationType, notification);
        }
    }

    /**
     * Show notification.
     *
     *
     * @param type
     * @param title
     * @param message
     * @param cxt
     * @param activityIntent
     */
    static public void showNotification(int type, String title, String message,
                                        Context cxt, Intent activityIntent) {
        // Arguments shift by one position: title is passed as showIntentNotification's message
        // (the content title) and message as its summary (the content text), while the ticker
        // title is null. For example, showNotification(1, "A", "B", ...) shows A as the title and
        // B as the text on the channel for type 1.
        showIntentNotification(type, null, title, message, cxt, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE, false);
    }

    static public void showActivityNotification(int type, String title, String message,
                                                Context cxt, Class activityClass) {
        // This is an explicit intent for the given activity class; NEW_TASK lets the activity
        // start in its own task, and CLEAR_TOP finishes any activities above an existing instance
        // of it.
        Intent intent = new Intent(cxt, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showNotification(type, title, message, cxt, intent );
    }

    static public void showIntentNotification(int type,
                                              String title,
                                              String message,
                                              String summary,
                                              Context cxt,
                                              Intent activityIntent,
                                              int pendingIntentFlag,
                                              boolean isHigh) {
        // Request code 0 is shared by every PendingIntent in this class. With FLAG_CANCEL_CURRENT,
        // an intent that matches an earlier one (same action, data and component, ignoring extras)
        // cancels the earlier PendingIntent, so only the newest notification for that target keeps
        // a live tap action.
        PendingIntent pendingIntent = PendingIntent.getActivity(cxt, 0, activityIntent, pendingIntentFlag);
        Notification notification
                = buildNotification(type, cxt, title, message, summary, pendingIntent, isHigh)
                .build();
        postNotification(cxt, type, notification);
    }

    /**
     * 「大きなテキストスタイル」の通知を表示する
     * @param type
     * @param title タイトル
     * @param message メッセージ
     * @param cxt
     */
    static public void showBigTextNotification(int type,
                                               String title,
                                               String message,
                                               String summary,
                                               Context cxt,
                                               PendingIntent intent,
                                               boolean isHigh) {

        // The caller owns the PendingIntent here, so its flags and request code are whatever the
        // caller chose.
        NotificationCompat.Builder builder
                = buildNotification(type, cxt, title, message, summary, intent, isHigh);
        NotificationCompat.BigTextStyle bst =
                new NotificationCompat.BigTextStyle(builder);

        // summary appears both as the collapsed content text and, through bigText, as the full
        // multi-line text when the notification is expanded; message remains the title.
        bst.bigText(summary);

        // Style.build() builds the notification from the builder the style was attached to, so the
        // expanded text is included in the posted notification.
        postNotification(cxt, type, bst.build());
    }

    static public void showBigTextIntentNotification(int type,
                                                     String title,
                                                     String message,
                                                     String summary,
                                                     Context cxt,
                                                     Intent activityIntent,
                                                     int pendingIntentFlag,
                                                     boolean isHigh) {
        // Works like showBigTextNotification, except that the PendingIntent is created here from
        // activityIntent with the caller's flags and request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(cxt, 0, activityIntent, pendingIntentFlag);
        NotificationCompat.Builder builder
                = buildNotification(type, cxt, title, message, summary, pendingIntent, isHigh);

        NotificationCompat.BigTextStyle bst =
                new NotificationCompat.BigTextStyle(builder);

        bst.bigText(summary);

        postNotification(cxt, type, bst.build());
    }

    /**
     * 有効化ガイドとキーボード切り替えのアクション付き通知を表示する
     * @param type
     * @param title
     * @param message
     * @param summary
     * @param cxt
     * @param isHigh
     */
    static public void showEnableGuideNotification(int type,
                                          String title, String message, String summary,
                                          Context cxt, boolean isHigh) {
        Intent intent = StartPageActivity.newIntent(cxt, type);
        // The extra is added before getActivity because the PendingIntent captures the intent as
        // it is at that moment.
        intent.putExtra("route", "notification");
        PendingIntent contentIntent
                = PendingIntent.getActivity(cxt, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // contentIntent is null here, so tapping the body opens nothing; the start-page and
        // keyboard-picker intents are attached only as action buttons.
        NotificationCompat.Builder notificationBuilder = buildNotification(type, cxt, title, message, summary, null, isHigh);


        notificationBuilder.addAction(
                R.drawable.icon_atok_status, cxt.getString(R.string.transit_to_enable_guide), contentIntent
        );
        // Both actions use request code 0 with FLAG_CANCEL_CURRENT, following the same convention
        // as showIntentNotification.
        PendingIntent pickerIntent
                = PendingIntent.getActivity(cxt, 0, ShowImePickerActivity.createIntent(cxt, type), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(R.drawable.icon_atok_status, cxt.getString(R.string.change_to_other_keyboards), pickerIntent);
        postNotification(cxt, type, notificationBuilder.build() );
    }

    /**
     * システム設定促進通知
     * @param type
     * @param title タイトル
     * @param message メッセージ
     * @param cxt
     */
    static public void showGuideNotification(int type,
                                             String title,
                                             String message,
                                             String summary,
                                             Context cxt,
                                             Intent intent,
                                             boolean isHigh) {

        // putExtra modifies the caller's Intent object itself, so the caller sees the added route
        // extra afterwards.
        intent.putExtra("route", "notification");
        PendingIntent contentIntent
                = PendingIntent.getActivity(cxt, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // This differs from showEnableGuideNotification only in taking the enable-guide intent
        // from the caller; the body again has no content intent.
        NotificationCompat.Builder notificationBuilder =  buildNotification(type, cxt, title, message, summary, null, isHigh);

        notificationBuilder.addAction(R.drawable.icon_atok_status, cxt.getString(R.string.transit_to_enable_guide), contentIntent);
        PendingIntent pickerIntent
                = PendingIntent.getActivity(cxt, 0, ShowImePickerActivity.createIntent(cxt, type), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(R.drawable.icon_atok_status, cxt.getString(R.string.change_to_other_keyboards), pickerIntent);

        postNotification(cxt, type, notificationBuilder.build() );
    }


    /**
     * 通知チャンネルの生成・登録
     * ATOK通知のすべてのグループ・チャンネルの生成・登録
     * @param context
     */
    public static void createNotificationChannels(Context context) {

        // Channels are created only when CompatUtils.isPredictionEnabled() holds, the same test
        // isChannelEnabled uses to decide whether to read channel settings.
        if(!CompatUtils.isPredictionEnabled()){
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, and in that case nothing is registered.
        if(notificationManager == null) {
            return;
        }

        Resources resource = context.getResources();

        /** 通知チャンネル グループ生成 */
        List<NotificationChannelGroup> groupChannels = new ArrayList<>();
        // Each group row holds two string resource IDs: the string from column 0 is passed as the
        // NotificationChannelGroup ID and the one from column 1 as its visible name, whatever the
        // local variable names say.
        int[][] notificationChannelGroups = NotifyChannelConfig.getGroupTable();
        for(int i = 0; i < notificationChannelGroups.length; i++) {
            String groupName = resource.getString(notificationChannelGroups[i][0]);
            String groupId = resource.getString(notificationChannelGroups[i][1]);

            groupChannels.add(new NotificationChannelGroup(groupName, groupId));
        }
        //通知チャンネルグループを登録
        notificationManager.createNotificationChannelGroups(groupChannels);


        /** 通知チャンネル 生成 */
        List<NotificationChannel> channelList = new ArrayList<>();
        // Groups are registered before any channel because each channel refers to a group by ID.
        // Each channel row holds a group-ID string resource (matching a group row's column 0), a
        // channel-ID string resource, a name string resource, and a raw importance constant that
        // is not a resource.
        int[][] notificationChannles = NotifyChannelConfig.getChannelTable();
        for (int i = 0; i < notificationChannles.length; i++) {
            String group = resource.getString(notificationChannles[i][0]);
            String channelId = resource.getString(notificationChannles[i][1]);
            String channelName = resource.getString(notificationChannles[i][2]);
            int importance = notificationChannles[i][3];

            // Registering an existing channel ID again keeps the importance and other settings the
            // user has changed, so this method can be called repeatedly.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            //グループを登録
            channel.setGroup(group);
            //ロック画面での表示設定
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            //バイブレーション
            channel.enableVibration(true);
            channelList.add(channel);
        }
        //通知チャンネルを登録
        notificationManager.createNotificationChannels(channelList);
    }
}

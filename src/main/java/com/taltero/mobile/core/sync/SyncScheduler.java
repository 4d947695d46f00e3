/*
 * Arranges periodic sync runs through one of two backends, chosen on every call by
 * CompatUtils.isAutoCorrectEnabled(). When it is true, a JobScheduler job with id 0 is used; when
 * false, a one-shot RTC_WAKEUP alarm broadcasts to AtokSyncInvokeReceiver. Both backends are
 * cancelled through cancelSync, and the alarm path calls it before setting each new alarm.
 * Interval checks compare the current wall-clock time with sync timestamps kept in SyncPrefs.
 * resetSync and onInputViewSync combine cancelling with preference changes.
 */
package com.taltero.mobile.core.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.EngineSession;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;

import syncstate.SyncJobState;

/**
 * Schedules sync runs via JobScheduler or AlarmManager.
 */
public abstract class SyncScheduler {

    /**
     * Request code 0 and an intent for the same component produce a matching PendingIntent on
     * every call. That match lets cancelSync find and cancel the alarm set by scheduleAlarm.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), AtokSyncInvokeReceiver.class);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static JobScheduler getJobScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Looks only for job id 0, the id scheduleNextSync uses.
     */
    private static boolean hasPendingJob(JobScheduler scheduler) {
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored interval is in seconds and is scaled to milliseconds. true measures from
     * getLastSyncDate and false from getLastSyncCompleteDate. For example, an interval of 3600
     * gives 3,600,000 ms, so a timestamp 4,000,000 ms in the past counts as elapsed.
     */
    static boolean isIntervalElapsed(boolean forceIntervalSinceSuccess) {
        long syncIntervalMs = SyncPrefs.getSyncInterval() * 1000;
        long lastSyncDate = forceIntervalSinceSuccess ? SyncPrefs.getLastSyncDate() : SyncPrefs.getLastSyncCompleteDate();
        return System.currentTimeMillis() - lastSyncDate >= syncIntervalMs;
    }

    /**
     * Cancels first so only the new alarm remains. The delay is added to the current wall-clock
     * time.
     */
    private static void scheduleAlarm(Context context, long delayMs) {
        cancelSync(context);
        PendingIntent alarmIntent = createAlarmIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, alarmIntent);
    }

    /**
     * Re-arms the alarm 1,800,000 ms (30 minutes) ahead. It does nothing when the JobScheduler
     * backend is in use.
     */
    static void scheduleFallbackAlarm(Context context) {
        if (CompatUtils.isAutoCorrectEnabled()) {
            return;
        }
        scheduleAlarm(context, 1800000L);
    }

    public static void scheduleNextSync(Context context) {
        if (CompatUtils.isAutoCorrectEnabled()) {
            JobScheduler scheduler = getJobScheduler(context);
            // An already pending job 0 is kept as it is, so its period is not restarted.
            if (hasPendingJob(scheduler)) {
                return;
            }
            // Job 0 runs every 10,800,000 ms (3 hours) on any network and is persisted across
            // reboots. Failures are retried with a linear backoff starting at 30 minutes.
            scheduler.schedule(new JobInfo.Builder(0, AtokSyncInvokeJobService.getComponent(context))
                    .setBackoffCriteria(1800000L, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setPeriodic(10800000L)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        } else {
            long lastSyncCompleteDate = SyncPrefs.getLastSyncCompleteDate();
            // The next alarm is 3 hours away if the last completed sync was within the past 3
            // hours, otherwise 30 minutes away. For example, a sync completed 1 hour ago gives an
            // alarm 3 hours from now, and one completed 5 hours ago gives 30 minutes from now.
            scheduleAlarm(context, lastSyncCompleteDate + 10800000L >= System.currentTimeMillis() ? 10800000L : 1800000L);
        }
    }

    static void cancelSync(Context context) {
        if (CompatUtils.isAutoCorrectEnabled()) {
            JobScheduler jobScheduler = getJobScheduler(context);
            for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                if (jobInfo.getId() == 0) {
                    jobScheduler.cancel(0);
                }
            }
        } else {
            // Rebuilds the matching PendingIntent, removes the alarm, then cancels the
            // PendingIntent itself.
            PendingIntent pendingIntent = createAlarmIntent(context);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Cancels any scheduled run before clearing the sync settings. The word count is reset to 0
     * only when learnWord on the current engine session returns true.
     */
    static void resetSync(Context context, boolean resetLearnedWords) {
        cancelSync(context);
        SyncPrefs.clearSyncSettings();
        if (resetLearnedWords) {
            EngineSession currentSession = AtokEngine.getEngineSession(context);
            currentSession.isEmpty();
            if (currentSession.learnWord(currentSession.getName())) {
                SyncPrefs.setWordCount(0);
            }
        }
    }

    public static void onInputViewSync(Context context) {
        boolean syncOnInputView = CompatUtils.isSecondaryEnabled();
        // Applies when input-view sync is on, the job state is SYNC_ON_INPUT_VIEW and the interval
        // has elapsed since getLastSyncDate. The state is then switched and the pending job or
        // alarm cancelled, so scheduleNextSync below schedules a fresh one instead of keeping the
        // old job.
        if (syncOnInputView && SyncPrefs.getJobState() == SyncJobState.SYNC_ON_INPUT_VIEW && isIntervalElapsed(true)) {
            SyncPrefs.setJobState(SyncJobState.USE_INTERVAL_SINCE_LAST_SUCCESS);
            cancelSync(context);
        }
        scheduleNextSync(context);
    }
}

/*
 * Public entry points for ATOK sync. syncNode hands two strings to NodeSyncer.sync, while runSync
 * and runSyncAdvancedPlus first connect through NodeSyncer and only on success run
 * DictionaryDownloadTask or AdvancedPlusSyncTask on that connection. All three turn an exception
 * before any result or a null result into failure(4). The two run methods also log the first
 * message's details on error and replace a result that matches (1, 4) with code 14, calling
 * SyncPrefs.clearSyncSettings.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.common.Logger;

public abstract class SyncRunner {
  public static SyncError syncNode(String str, String str2) {
    SyncError syncError = null;
    try {
      NodeSyncer nodeSyncer = new NodeSyncer();
      syncError = nodeSyncer.sync(str, str2);
      // A failing result is not returned here but after the catch, so the same return also serves
      // results that came back without an exception.
      if (syncError.isSuccess()) {
        return syncError;
      }
    } catch (Exception e) {
      Logger.logErrorWithCause("ATOK Sync", "Unknown error", e);
    }
    if (syncError == null) {
      return SyncError.failure(4);
    }
    return syncError;
  }

  public static SyncError runSync() {
    SyncError syncError = null;
    try {
      NodeSyncer instance = new NodeSyncer();
      syncError = instance.connect();
      if (syncError.isSuccess()) {
        syncError =
            new DictionaryDownloadTask(instance.getConnection()).run();
      }
      // Only the first message's details are logged, and only when the result is an error with
      // non-empty details.
      if (!syncError.isEmpty()) {
        SyncError.MessageData data = syncError.getMessageData(0);
        if (syncError.isError() && data.details.length() > 0) {
          Logger.logVerbose("ATOK Sync", "executeSync()\n" + data.details);
        }
      }
    } catch (Exception e) {
      Logger.logErrorWithCause(SyncRunner.class.getSimpleName(), "Unknown error", e);
      // If connect succeeded and the task then threw, syncError still holds the connect success,
      // so failure(4) is returned instead of a false success; an error result is kept as it is.
      if (syncError != null && syncError.isSuccess()) {
        return SyncError.failure(4);
      }
    }
    if (syncError == null) {
      return SyncError.failure(4);
    }
    // Code 14 maps to the session-token-invalid message in the SyncErrors table.
    if (syncError.matches(1, 4)) {
      Logger.logVerbose("ATOK Sync", "Error code was replaced ERR_AUTH as ERR_SESSION_TOKEN_INVALID.");
      syncError = SyncError.of(14);
      SyncPrefs.clearSyncSettings();
    }
    return syncError;
  }

  /**
   * Same flow as runSync, with AdvancedPlusSyncTask as the task and its own log label.
   */
  public static SyncError runSyncAdvancedPlus() {
    SyncError syncError = null;
    try {
      NodeSyncer instance = new NodeSyncer();
      syncError = instance.connect();
      if (syncError.isSuccess()) {
        syncError =
            new AdvancedPlusSyncTask(instance.getConnection()).run();
      }
      if (!syncError.isEmpty()) {
        SyncError.MessageData data = syncError.getMessageData(0);
        if (syncError.isError() && data.details.length() > 0) {
          Logger.logVerbose("ATOK Sync", "executeSyncAdvancedPlus()\n" + data.details);
        }
      }
    } catch (Exception e) {
      Logger.logErrorWithCause(SyncRunner.class.getSimpleName(), "Unknown error", e);
      if (syncError != null && syncError.isSuccess()) {
        return SyncError.failure(4);
      }
    }
    if (syncError == null) {
      return SyncError.failure(4);
    }
    if (syncError.matches(1, 4)) {
      Logger.logVerbose("ATOK Sync", "Error code was replaced ERR_AUTH as ERR_SESSION_TOKEN_INVALID.");
      syncError = SyncError.of(14);
      SyncPrefs.clearSyncSettings();
    }
    return syncError;
  }
}

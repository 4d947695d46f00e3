/*
 * Takes the lock on the node named in the shared holder. It lists the node's files and finds the
 * lock entry: a bare "lockfile" is replaced by a named lock at once, while a named lock held by
 * this terminal or still fresh for another one ends with 16 (the locking message). A lock of
 * another terminal is taken over only when UnlockNodeStep set canTakeOver and the held node is
 * still the newest one.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.text.TextUtils;

import com.taltero.mobile.core.common.Logger;
import license.SyncConnection;
import net.ServerResponse;
import syncctx.SyncContext;

class LockNodeStep implements SyncSequence.SyncCommand {
  private SyncConnection client;
  private SyncSequence.StringValue holder;
  private SyncSequence.StatusInfo lockState;

  LockNodeStep(SyncConnection syncConnection, SyncSequence.StringValue stringValue,
      SyncSequence.StatusInfo statusInfo) {
    this.client = syncConnection;
    this.holder = stringValue;
    this.lockState = statusInfo;
  }

  /**
   * The new lock name uses the server time in seconds, trimmed to 10 digits and written in base 32
   * by LockFiles, plus the token of the lock that was found; the flag is true for a bare lock and
   * false for a takeover.
   */
  private SyncError acquireLock(String str, LockInfo lockInfo, boolean z) {
    ServerResponse serverTimeResp = this.client.getServerTime();
    if (((Integer) serverTimeResp.code).intValue() != 1) {
      return SyncError.of(((Integer) serverTimeResp.code).intValue());
    }

    // A status of 1 with no time returns that status unchanged, so this path reports success
    // without calling lockNode.
    if (serverTimeResp.value == null) {
      return SyncError.of(((Integer) serverTimeResp.code).intValue());
    }

    String buildLockFileName = LockFiles.buildLockFileName((Long) serverTimeResp.value, lockInfo.token);
    int result = this.client.lockNode(str, lockInfo.lockName, buildLockFileName, z);

    return SyncError.of(result);
  }

  @Override
  public SyncError execute(SyncContext context) {
    Logger.logInfo("commnad", getClass().getSimpleName());

    // The holder was filled by the fetch-head step earlier in the plan.
    String str = (String) this.holder.value;

    ServerResponse nodeFileList = this.client.listFiles(str);
    if (((Integer) nodeFileList.code).intValue() != 1) {
      return SyncError.of(((Integer) nodeFileList.code).intValue());
    }

    if (nodeFileList.value == null) {
      return SyncError.of(((Integer) nodeFileList.code).intValue());
    }

    // No lock entry at all is treated as a locking error, not as a free node.
    LockInfo findLockFile = LockFiles.findLockFile((String[]) nodeFileList.value);
    if (findLockFile == null) {
      return SyncError.of(16);
    }

    if (!findLockFile.isNamedLock()) {
      return acquireLock(str, findLockFile, true);
    }

    // Finding this terminal's own named lock here returns 16 instead of reusing it.
    if (findLockFile.matchesToken(SyncPrefs.getOrCreateTermId())) {
      return SyncError.of(16);
    }

    // Another terminal's lock may only be taken over when it was found to be stale.
    if (!this.lockState.canTakeOver) {
      return SyncError.of(16);
    }

    // The newest node is read again so that a takeover fails with 16 if another terminal has
    // uploaded a newer node since the name was fetched.
    SyncResult maxNode = SyncErrors.getMaxNode(this.client);
    if (maxNode.error.isError()) {
      return maxNode.error;
    }

    String str2 = (String) maxNode.value;
    if (TextUtils.isEmpty(str2)) {
      return SyncError.of(16);
    }

    if (!str2.equals(str)) {
      return SyncError.of(16);
    }

    return acquireLock(str, findLockFile, false);
  }

  @Override
  public String getName() {
    return "lockNode node";
  }
}

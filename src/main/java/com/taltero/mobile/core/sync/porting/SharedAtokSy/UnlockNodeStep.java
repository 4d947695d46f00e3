/*
 * Checks the lock on the held node before locking and decides how LockNodeStep may proceed. No
 * lock entry gives 16, a bare "lockfile" gives 1, and this terminal's own named lock is removed
 * with unlockNode. Another terminal's lock gives 16 while fresh; once stale the step sets
 * canTakeOver and lockFileName in the shared StatusInfo and returns 1.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import license.SyncConnection;
import net.ServerResponse;
import syncctx.SyncContext;

class UnlockNodeStep implements SyncSequence.SyncCommand {
  private SyncConnection client;
  private SyncSequence.StringValue holder;
  private SyncSequence.StatusInfo lockState;

  UnlockNodeStep(SyncConnection syncConnection, SyncSequence.StringValue stringValue,
      SyncSequence.StatusInfo statusInfo) {
    this.client = syncConnection;
    this.holder = stringValue;
    this.lockState = statusInfo;
  }

  @Override
  public SyncError execute(SyncContext context) {
    String str = (String) this.holder.value;
    ServerResponse nodeFileList = this.client.listFiles(str);
    if (((Integer) nodeFileList.code).intValue() != 1) {
      return SyncError.of(((Integer) nodeFileList.code).intValue());
    }

    if (nodeFileList.value == null) {
      return SyncError.of(((Integer) nodeFileList.code).intValue());
    }

    LockInfo findLockFile = LockFiles.findLockFile((String[]) nodeFileList.value);
    if (findLockFile == null) {
      return SyncError.of(16);
    }

    if (!findLockFile.isNamedLock()) {
      return SyncError.of(1);
    }

    if (SyncPrefs.getOrCreateTermId().equals(findLockFile.token)) {
      // The status of the unlock call is returned as it is, so a failed unlock ends the step with
      // that code.
      return SyncError.of(this.client.unlockNode(str, findLockFile.lockName));
    }

    ServerResponse serverTimeResp = this.client.getServerTime();
    if (((Integer) serverTimeResp.code).intValue() != 1) {
      return SyncError.of(((Integer) serverTimeResp.code).intValue());
    }

    if (serverTimeResp.value == null) {
      return SyncError.of(((Integer) serverTimeResp.code).intValue());
    }

    // Server time is in seconds, the lock timestamp in milliseconds.
    if (findLockFile.isFresh(((Long) serverTimeResp.value).longValue() * 1000)) {
      // Example: a lock written at server second 1000 is stored as 1000000 ms; at server second
      // 2800 the gap is 1800000 and the lock is still fresh, at 2801 it is stale.
      return SyncError.of(16);
    }

    // LockNodeStep reads these fields; without canTakeOver it refuses another terminal's lock with
    // 16.
    this.lockState.canTakeOver = true;
    this.lockState.lockFileName = findLockFile.lockName;
    return SyncError.of(1);
  }

  @Override
  public String getName() {
    return "lockNode node";
  }
}

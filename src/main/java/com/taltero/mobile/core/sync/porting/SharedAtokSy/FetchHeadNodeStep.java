/*
 * Looks up the largest node name over all areas (findMaxNode with a null area) and stores it in
 * the shared holder for later steps.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import license.SyncConnection;
import syncctx.SyncContext;

class FetchHeadNodeStep implements SyncSequence.SyncCommand {
  private final SyncConnection client;
  private final SyncSequence.StringValue holder;

  FetchHeadNodeStep(SyncConnection syncConnection, SyncSequence.StringValue stringValue) {
    this.client = syncConnection;
    this.holder = stringValue;
  }

  @Override
  public SyncError execute(SyncContext context) {
    SyncResult headNode = SyncErrors.getMaxNode(this.client);
    // The holder changes only on success; on failure it keeps its earlier value, which is "" when
    // the tasks create it, and the error ends the step.
    if (headNode.error.isSuccess()) {
      this.holder.set((String) headNode.value);
    }
    return headNode.error;
  }

  @Override
  public String getName() {
    return "先頭のノード取得";
  }
}

/*
 * Downloads the newest dictionary node and applies it: the plan fetches the head node name into a
 * shared StringValue, downloads and applies that node using a shared ProgressHolder, registers
 * finish and cleanup with addFinally, and runs under a fixed label.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import license.SyncConnection;
import syncctx.SyncContext;

final class DictionaryDownloadTask extends SyncSequence {
  DictionaryDownloadTask(SyncConnection syncConnection) {
    super(syncConnection);
  }

  SyncError run() {
    SyncContext context = new SyncContext();
    SyncPlan plan = new SyncPlan(context);
    final SyncStepFactory syncStepFactory = new SyncStepFactory(connection, 4, 1, 4, 0);

    final ProgressHolder progressHolder = new ProgressHolder(null);
    final StringValue stringValue = new StringValue("");
    plan.add(syncStepFactory.start());
    plan.add(syncStepFactory.fetchHeadNode(stringValue));
    plan.add(syncStepFactory.downloadDictionary(stringValue, progressHolder));
    plan.add(syncStepFactory.applyDictionary(stringValue, progressHolder));
    plan.addFinally(syncStepFactory.finish());
    plan.addFinally(syncStepFactory.cleanup(progressHolder));
    return plan.run("ダウンロード モバイル辞書");
  }
}

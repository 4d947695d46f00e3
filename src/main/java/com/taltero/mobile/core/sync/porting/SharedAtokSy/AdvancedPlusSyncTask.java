/*
 * Runs the full advanced-plus sync as one ordered plan: start and prepare, read the newest node
 * name, check its lock, download the node and reflect it into temporary files, lock the node,
 * upload the result, prune old "tango" nodes, copy to "mobile", prune old "mobile" nodes, then
 * install from the reflect file. The steps pass results to one another only through the shared
 * holders built here, so the order of the plan.add calls is what makes each holder filled before
 * it is read. Finish and cleanup are registered with addFinally rather than add.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;

import license.SyncConnection;
import syncctx.SyncContext;

import java.io.File;

class AdvancedPlusSyncTask extends SyncSequence {
  AdvancedPlusSyncTask(SyncConnection syncConnection) {
    super(syncConnection);
  }

  SyncError run() {
    final SyncContext context = new SyncContext();
    SyncPlan plan = new SyncPlan(context);

    final SyncStepFactory factory = new SyncStepFactory(connection, 5, 1, 3, 0);
    final ProgressHolder progressHolder = new ProgressHolder(null);
    final StringValue nodeNameHolder = new StringValue("");
    final StatusInfo lockStatus = new StatusInfo(false, "lockfile");
    // Both temporary files sit in the app cache directory and carry the current time in
    // milliseconds, as in upload<millis>.tmp, so runs started at different times get different
    // names; the first path becomes TempFilePaths.uploadPath.
    final String downloadPath = new File(BaseAtok.getContext().getCacheDir(),
        "upload" + System.currentTimeMillis() + ".tmp").getAbsolutePath();
    final String reflectPath = new File(BaseAtok.getContext().getCacheDir(),
        "reflect" + System.currentTimeMillis() + ".tmp").getAbsolutePath();
    final TempFilePaths tempFilePaths = new TempFilePaths(downloadPath, reflectPath);

    plan.add(factory.start());
    plan.add(factory.prepareAdvanced());
    plan.add(factory.fetchHeadNode(nodeNameHolder));
    // checkLock and lockNode share lockStatus, so the check has to run before the lock attempt for
    // any takeover state to be seen.
    plan.add(factory.checkLock(nodeNameHolder, lockStatus));
    plan.add(factory.downloadNode(nodeNameHolder, progressHolder));
    plan.add(factory.reflect(progressHolder, tempFilePaths));
    plan.add(factory.lockNode(nodeNameHolder, lockStatus));
    // The upload step replaces the name in nodeNameHolder with the uploaded node's name on
    // success, so copyToMobile and installDictionary after it work on the new node, not the
    // downloaded one.
    plan.add(factory.uploadDictionary(nodeNameHolder, tempFilePaths.uploadPath));
    plan.add(factory.deleteOldNodes("tango"));
    plan.add(factory.copyToMobile(nodeNameHolder));
    plan.add(factory.deleteOldNodes("mobile"));
    plan.add(factory.installDictionary(nodeNameHolder, new File(tempFilePaths.reflectPath)));
    plan.addFinally(factory.finish());
    plan.addFinally(factory.cleanup(progressHolder));
    return plan.run("Atok Sync Advance Plus");
  }
}

/*
 * Replaces the newest node in the "mobile" area with a copy of the node named in the shared
 * holder. It finds the largest "mobile" node name and clears it, then checks the held name, builds
 * a target name from server time and the held name's payload, and copies. Each server call must
 * return status 1 before the next one runs; an invalid name ends the step with code 7.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.text.TextUtils;

import license.SyncConnection;
import net.ServerResponse;
import syncctx.SyncContext;

class CopyToMobileStep implements SyncSequence.SyncCommand {
  private SyncConnection client;
  private SyncSequence.StringValue lockHolder;

  CopyToMobileStep(SyncConnection syncConnection, SyncSequence.StringValue stringValue) {
    this.client = syncConnection;
    this.lockHolder = stringValue;
  }

  @Override
  public SyncError execute(SyncContext context) {
    // findMaxNode returns an empty value both when listing fails and when the area has no nodes;
    // in the second case its error is the successful listing status, so the step ends there as a
    // success without copying anything.
    SyncResult latestMobile = SyncErrors.findMaxNode(this.client, "mobile");
    if (TextUtils.isEmpty((CharSequence) latestMobile.value)) {
      return latestMobile.error;
    }
    int result = this.client.clearNode("mobile", (String) latestMobile.value);
    if (result != 1) {
      return SyncError.of(result);
    }

    // In the advanced-plus plan this is the name set by the upload step, so the copy is made from
    // the freshly uploaded node.
    String nodeName = (String) this.lockHolder.get();
    if (!SyncNames.isValidName(nodeName)) {
      return SyncError.of(7);
    }
    String extractPayload = SyncNames.extractPayload(nodeName);

    ServerResponse serverTimeResp = this.client.getServerTime();
    if (((Integer) serverTimeResp.code).intValue() != 1) {
      return SyncError.of(((Integer) serverTimeResp.code).intValue());
    }

    if (serverTimeResp.value == null) {
      return SyncError.of(((Integer) serverTimeResp.code).intValue());
    }

    // The server time is passed as the Long returned by getServerTime; the result is checked again
    // because a bad time or payload can still yield an invalid name.
    String nameWithEmptyHash = SyncNames.nameWithEmptyHash((Long) serverTimeResp.value, extractPayload);
    if (!SyncNames.isValidName(nameWithEmptyHash)) {
      return SyncError.of(7);
    }
    int status = this.client.copyNode(nodeName, nameWithEmptyHash);
    return SyncError.of(status);
  }

  @Override
  public String getName() {
    return "copy to mobile";
  }
}

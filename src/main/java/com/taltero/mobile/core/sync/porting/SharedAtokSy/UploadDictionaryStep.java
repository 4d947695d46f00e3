/*
 * Uploads the local file at localPath as a new node. The node name comes from the server time, the
 * file and the payload of the held node name; on status 1 the holder is set to that name, so steps
 * after it in the plan use the uploaded node.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.text.TextUtils;

import license.SyncConnection;
import net.ServerResponse;
import syncctx.SyncContext;

import java.io.File;

class UploadDictionaryStep implements SyncSequence.SyncCommand {
  private SyncConnection client;
  private SyncSequence.StringValue holder;
  private String localPath;

  UploadDictionaryStep(SyncConnection syncConnection, SyncSequence.StringValue stringValue, String str) {
    this.client = syncConnection;
    this.holder = stringValue;
    this.localPath = str;
  }

  @Override
  public SyncError execute(SyncContext context) {
    File file = new File(this.localPath);
    // A missing local file gives 7 before any server call is made.
    if (!file.exists()) {
      return SyncError.of(7);
    }

    // The payload is taken from the node name fetched earlier in the plan, before the holder is
    // overwritten.
    String extractPayload = SyncNames.extractPayload((String) this.holder.value);
    ServerResponse serverTimeResp = this.client.getServerTime();
    if (((Integer) serverTimeResp.code).intValue() != 1) {
      return SyncError.of(((Integer) serverTimeResp.code).intValue());
    }

    if (serverTimeResp.value == null) {
      return SyncError.of(((Integer) serverTimeResp.code).intValue());
    }

    String nameForFile = SyncNames.nameForFile((Long) serverTimeResp.value, file, extractPayload);
    // An empty generated name also gives 7, and nothing is uploaded.
    if (TextUtils.isEmpty(nameForFile)) {
      return SyncError.of(7);
    }

    int result = this.client.upload(nameForFile, file);
    // On any other status the holder keeps the fetched name and the upload status is returned.
    if (result == 1) {
      this.holder.set(nameForFile);
    }

    return SyncError.of(result);
  }

  @Override
  public String getName() {
    return "upload local dictionary";
  }
}

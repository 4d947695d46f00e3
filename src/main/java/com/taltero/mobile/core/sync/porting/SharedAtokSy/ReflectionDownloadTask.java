/*
 * Background task that reflects a downloaded dictionary file through SyncReflector. computeStatus
 * reads the Android-reflecting set from SyncSettings and two file paths from string resources,
 * hands them to the reflector with the reflect and upload paths from TempFilePaths, and turns the
 * outcome into an int.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.SyncFileReader;
import com.justsystems.atokmobile.pv.service.R;
import common.BackgroundTask;
import app.sync.SyncReflector;
import sync.SyncSettings;

import java.io.File;
import java.io.IOException;
import java.util.Set;

class ReflectionDownloadTask extends BackgroundTask {
  private File dictFile;
  private TempFilePaths paths;

  ReflectionDownloadTask(File file, TempFilePaths tempFilePaths) {
    this.dictFile = file;
    this.paths = tempFilePaths;
  }

  @Override
  public int getPriority() {
    return 0;
  }

  @Override
  public int computeStatus() {
    int i = 0;
    Context context = BaseAtok.getContext().getApplicationContext();
    Set reflecting = SyncSettings.getInstance(context).getAndroidReflecting();
    // The path from reflection_file_last is passed to setName and the one from
    // reflection_file_leading to setLabel.
    String filePath = ReflectionFileWriter.getFilePath(context, R.string.reflection_file_last);
    String filePath2 = ReflectionFileWriter.getFilePath(context, R.string.reflection_file_leading);

    final SyncReflector syncReflector = new SyncReflector.Builder()
        .setDownloadedFile(this.dictFile)
        .setAndroidReflecting(reflecting)
        .setReflectingFilePath(this.paths.reflectPath)
        .setUploadingFilePath(this.paths.uploadPath)
        .setLabel(filePath2)
        .setName(filePath)
        .build();

    // The result stays 0 only when sync() returns true; false gives 401, an IOException 311, and
    // either SyncFileReader exception 201, each logged as a warning.
    try {
      if (!syncReflector.sync()) {
        i = 401;
      }
    } catch (IOException e) {
      Logger.logWarn(e.getMessage());
      i = 311;
    } catch (SyncFileReader.SyncFormatException e2) {
      Logger.logWarn(e2.getMessage());
      i = 201;
    } catch (SyncFileReader.SyncIoException e3) {
      Logger.logWarn(e3.getMessage());
      i = 201;
    }
    return i;
  }
}

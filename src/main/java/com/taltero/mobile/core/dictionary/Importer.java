/*
 * Runs a dictionary import as a dialog-sized activity. It builds a DictionaryImportTask from the
 * intent's two flags, and always reports success when it finishes so the caller reloads its list.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;

import com.taltero.mobile.core.apptheme.AppTheme;
import com.justsystems.atokmobile.pv.service.R;

public final class Importer extends TargetUriActivity
{
  private int getDialogWidth()
  {
    Resources localResources = getResources();
    int i = localResources.getDisplayMetrics().widthPixels;
    int j = localResources.getInteger(R.integer.importer_dialog_width_percentage);
    // A percentage of the current screen width. For example, 1080 pixels at a value of 80 gives
    // 1080 * 80 / 100 = 864.
    return i * j / 100;
  }

  @Override
  public void finish()
  {
    // Always returns -1 (RESULT_OK), so DictionaryUtility refreshes however the import ended.
    setResult(-1);
    super.finish();
  }

  @Override
  protected DictionaryTaskBase createTask()
  {
    Intent localIntent = getIntent();
    // Both options default to true when the extras are missing.
    boolean bool1 = localIntent.getBooleanExtra("ignore_auto", true);
    boolean bool2 = localIntent.getBooleanExtra("register", true);
    return new DictionaryImportTask(this, bool1, bool2);
  }

  @Override
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    Window localWindow = getWindow();
    // The screen width changes on rotation, so the window width is recomputed. -2 is WRAP_CONTENT
    // for the height.
    localWindow.setLayout(getDialogWidth(), -2);
    super.onConfigurationChanged(paramConfiguration);
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    AppTheme localAppTheme = AppTheme.forApplication(this);
    setTheme(localAppTheme.getStyleFor(3));

    super.onCreate(paramBundle);
    setContentView(R.layout.progress_import);
    Window localWindow = getWindow();
    localWindow.setLayout(getDialogWidth(), -2);
  }
}

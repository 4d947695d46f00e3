/*
 * Runs the word export as a themed activity with a progress layout. It builds a WordExportTask
 * from the int array in the "target_index" extra.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Intent;
import android.os.Bundle;

import com.taltero.mobile.core.apptheme.AppTheme;
import com.justsystems.atokmobile.pv.service.R;

public final class Exporter extends TargetUriActivity
{
  @Override
  protected DictionaryTaskBase createTask()
  {
    Intent localIntent = getIntent();
    int[] indices = localIntent.getIntArrayExtra("target_index");
    return new WordExportTask(this, indices);
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    AppTheme localAppTheme = AppTheme.forApplication(this);
    // The theme is set before super.onCreate so that it applies to the window.
    setTheme(localAppTheme.getStyleFor(3));

    super.onCreate(paramBundle);
    setContentView(R.layout.progress_export);
  }
}

/*
 * Abstract screen that reads a URI string from its launching intent and passes it to a dictionary
 * task that a subclass builds through createTask. The task is started on resume and cancelled on
 * pause or when the window loses focus; after cancelling, the screen waits for the task to stop
 * and then releases its dictionary. The task field is the shared state across these callbacks.
 * When the application context is a BaseAtok, its ready flag is set on resume and cleared on pause
 * or focus loss.
 */
package com.taltero.mobile.core.dictionary;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

abstract class TargetUriActivity extends EdgeToEdgeActivity {

	private Uri targetUri;

	private DictionaryTaskBase task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(this, "onCreate");

		super.onCreate(savedInstanceState);

		// 処理語はここでは別段内容チェック等はしない
		targetUri = Uri.parse(getIntent().getStringExtra(
            "target_uri"));
	}

	@Override
	protected void onDestroy() {
		Logger.logDebug(this, "onDestroy");

		super.onDestroy();
	}

	/** task生成インターフェイス */
	protected abstract DictionaryTaskBase createTask();

	// 非同期処理タスク(辞書処理)の開始
	@Override
	protected void onResume() {
		Logger.logDebug(this, "onResume");

		super.onResume();

    if (targetUri == null) {
      finish();
    } else {
      // タスク同時二重実行をさせない
      if (task == null) {
        // The task is created only while the field is null, and this class never sets it back to
        // null, so each activity instance creates at most one task even when it is resumed several
        // times.
        task = createTask();
        task.execute(new Uri[] { targetUri });
      }
      // The ready flag is set on every resume, whether the task was just created or already
      // existed.
      if (getApplicationContext() instanceof BaseAtok) {
        ((BaseAtok) getApplicationContext()).setReady();
      }
    }
  }

  // 非同期処理タスク(辞書処理)の停止
  @Override
  protected void onPause() {
    Logger.logDebug(this, "onPause");
    // When cancel reports that it interrupted unfinished work, the user sees the aborted message
    // and get() blocks until the task has ended. Its exception is ignored, so releaseDictionary
    // below runs only after the task has stopped.
    if (task.cancel(true)) {
      Toast.makeText(this, R.string.msg_aborted, Toast.LENGTH_LONG).show();
      try {
        task.get();
      } catch (Exception e) {
        // ignore
      }
    }
    task.releaseDictionary();
    super.onPause();
	    if (getApplicationContext() instanceof BaseAtok) {
        ((BaseAtok) getApplicationContext()).clearReady();
      }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!hasFocus) {
      // Losing window focus runs the same cancel, wait and release sequence as onPause, so both
      // paths can release the dictionary for one interruption.
      if (task.cancel(true)) {
        Toast.makeText(this, R.string.msg_aborted, Toast.LENGTH_LONG).show();
        try {
          task.get();
        } catch (Exception e) {
          // ignore
        }
      }
      task.releaseDictionary();
      if (getApplicationContext() instanceof BaseAtok) {
        ((BaseAtok) getApplicationContext()).clearReady();
      }
    }
  }
}

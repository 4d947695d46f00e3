/*
 * Waits in the background for the input method to be enabled, then opens the tutorial and stops
 * itself. onCreate records the start time and launches EnableWaitTask, whose onPostExecute checks
 * again and ends the service either way.
 */
package com.taltero.mobile.core.tutorial;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.ParallelTask;

public class EnableService extends Service
{
    /**
     * Written in onCreate on the main thread and read by the background poll, hence volatile.
     */
    private volatile long startTime;

    private final class EnableWaitTask extends ParallelTask<Void, Void, Void>
    {
        // Polls until the IME is enabled, giving up after five minutes or on interruption.
        private void awaitServiceEnabled(Context context)
        {
            while(!CompatUtils.isImeEnabled(context))
            {
                try
                {
                    Thread.sleep(300);
                    // Keeps polling only while less than 300 * 1000 = 300000 ms have passed since
                    // onCreate; after that, the break below ends the loop.
                    if (System.currentTimeMillis() - startTime < 300 * 1000) {
                        continue;
                    }
                }
                catch(InterruptedException ex) { }
                break;
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            awaitServiceEnabled(getApplicationContext());
            return null;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if(CompatUtils.isImeEnabled(getApplicationContext())) {
                // Started from the application context, which is not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is needed.
                Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(intent);
            }
            EnableService.this.stopSelf();
        }
    }

  @Override
  public IBinder onBind(Intent intent)
  {
      return null;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    startTime = System.currentTimeMillis();
    new EnableWaitTask().executeParallel();
  }

}

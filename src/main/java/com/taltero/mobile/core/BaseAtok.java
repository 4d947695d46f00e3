/*
 * Application subclass that, on creation, publishes its application context through a static weak
 * reference, runs two empty subclass hooks, then creates notification channels. A static ready
 * flag is set and cleared by callers and can be read from anywhere.
 */
package com.taltero.mobile.core;

import android.app.Application;
import android.content.Context;

import com.taltero.mobile.core.common.NotificationHelper;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class BaseAtok extends Application {

    private static WeakReference appContext;
    private static final Object lock = new Object();
    private static boolean ready;

    /**
     * Returns the application context; throws if the application has not been created yet.
     */
    public static Context getContext() {
        // The reference is read under lock to match the write in onCreate. It stays null until
        // onCreate runs, which leads to the exception below.
        synchronized (lock) {
            Reference reference = appContext;
            if (reference != null) {
                return (Context) reference.get();
            }
        }
        throw new RuntimeException("Application was not ready.");
    }
    protected void onPreInit(){}
    protected void onPostInit(){}
    public static boolean isReady() {
        return ready;
    }
    public void setReady() {
        ready = true;
    }
    public void clearReady() {
        ready = false;
    }
    /**
     * Final, so subclasses extend startup through onPreInit and onPostInit. The context is
     * published before either hook runs, so both hooks may call getContext.
     */
    public final void onCreate() {
        super.onCreate();
        synchronized(lock) {
            appContext = new WeakReference<>(this.getApplicationContext());
        }
        this.onPreInit();
        this.onPostInit();
        NotificationHelper.createNotificationChannels(this.getApplicationContext());
    }
}

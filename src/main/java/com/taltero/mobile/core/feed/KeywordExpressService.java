/*
 * Bound service that hands same-process clients this instance through LocalBinder.getService, so
 * they can ask whether it is receiving or busy. Both answers are always false, so a client that
 * waits on either never waits.
 */
package com.taltero.mobile.core.feed;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The keyword feed service, bound by the dictionary sync so that a sync does not run while the
 * feed receives keywords. Nothing in the app starts a feed, so it never reports itself receiving.
 */
public final class KeywordExpressService extends Service {

    public final class LocalBinder extends Binder {
        public KeywordExpressService getService() {
            return KeywordExpressService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isReceiving() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }
}

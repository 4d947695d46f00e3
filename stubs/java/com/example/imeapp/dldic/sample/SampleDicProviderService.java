package com.example.imeapp.dldic.sample;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.taltero.mobile.core.dldic.DicParcelable;
import com.taltero.mobile.core.dldic.IDicProvider;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a download-dictionary provider app, another program on a device: its bound
 * service answers IDicProvider with one enabled dictionary, its own word list in the format the
 * engine's stand-in (stubs/atok) loads. Tests and the start register it as an installed app
 * (SampleDicProviderApp in stubs/servers).
 */
public class SampleDicProviderService extends Service {
    /** The provider app's package. */
    public static final String PACKAGE = "com.example.imeapp.dldic.sample";
    public static final String WORDS = "# stand-in word list 1\n"
            + "やまなみ\t山並み\t1\n"
            + "こうげん\t高原\t1\n";

    private final IDicProvider.Stub binder = new IDicProvider.Stub() {
        @Override
        public void getDicInfo(Bundle info) {
            info.putParcelable("dldic", answer(WORDS.getBytes(StandardCharsets.UTF_8)));
        }
    };

    /** The reply in the interface's layout: versions, names, status, then sized index and data. */
    private DicParcelable answer(byte[] data) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(1);
            parcel.writeInt(0);
            parcel.writeString(PACKAGE);
            parcel.writeString(getClass().getName());
            parcel.writeInt(0);
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[0]);
            parcel.writeInt(data.length);
            parcel.writeByteArray(data);
            parcel.setDataPosition(0);
            return DicParcelable.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

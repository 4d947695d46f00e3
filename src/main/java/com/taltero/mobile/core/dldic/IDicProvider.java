/*
 * Binder interface for asking a provider app for its dictionary. A caller wraps the service's
 * IBinder with Stub.asInterface and calls getDicInfo with an empty bundle that the call fills.
 * Across processes, Proxy writes the interface token, sends the single transaction and reads the
 * bundle back, while the provider's Stub checks the token, runs its own getDicInfo and writes the
 * result.
 */
package com.taltero.mobile.core.dldic;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The interface a download-dictionary provider app serves; its class name is the action of the
 * providers' services. getDicInfo fills the bundle with a DicParcelable under "dldic" (written in
 * the AIDL way: an out parameter).
 */
public interface IDicProvider extends IInterface {

	void getDicInfo(Bundle info) throws RemoteException;

	abstract class Stub extends Binder implements IDicProvider {
		private static final String DESCRIPTOR = IDicProvider.class.getName();
		static final int TRANSACTION_getDicInfo = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDicProvider asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// In the provider's own process the binder is the Stub itself, so it is used directly,
			// without parcels.
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IDicProvider) {
				return (IDicProvider) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_getDicInfo) {
				data.enforceInterface(DESCRIPTOR);
				Bundle info = new Bundle();
				getDicInfo(info);
				reply.writeNoException();
				// The 1 marks a non-null bundle, and Proxy reads this flag before the bundle, so
				// the write order here and the read order there must stay the same.
				reply.writeInt(1);
				info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static final class Proxy implements IDicProvider {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void getDicInfo(Bundle info) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getDicInfo, data, reply, 0);
					// Rethrows any exception the provider's side wrote, before the flag and the
					// bundle are read.
					reply.readException();
					if (reply.readInt() != 0) {
						info.readFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}

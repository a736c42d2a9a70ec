/*
 * Binder plumbing in the aidl pattern: Stub is the server side a service extends, and Proxy is the
 * client side that asInterface hands out for a remote binder. A call writes the interface token
 * and the long into a parcel. The Stub checks the token, runs obtainExtraUsages, and writes a
 * no-exception marker plus the typed list, which the Proxy reads back in the same order. Both
 * sides must agree on DESCRIPTOR and the transaction code.
 */
package com.alipay.android.phone.mobilesdk.apm.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder interface of APMInnerService, written the way aidl would write it.
 */
public interface IAPMInnerService extends IInterface {

    public List<Bundle> obtainExtraUsages(long deltaElapsed) throws RemoteException;

    public abstract static class Stub extends Binder implements IAPMInnerService {

        private static final String DESCRIPTOR = "com.alipay.android.phone.mobilesdk.apm.service.IAPMInnerService";
        static final int TRANSACTION_obtainExtraUsages = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns it
            // within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAPMInnerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub itself comes back and calls skip parceling; otherwise
            // the binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAPMInnerService) {
                return (IAPMInnerService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_obtainExtraUsages) {
                // Throws if the caller's token is not DESCRIPTOR, so a call meant for another
                // interface is rejected.
                data.enforceInterface(DESCRIPTOR);
                List<Bundle> result = obtainExtraUsages(data.readLong());
                reply.writeNoException();
                reply.writeTypedList(result);
                return true;
            }
            // Any other code gets Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAPMInnerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List<Bundle> obtainExtraUsages(long deltaElapsed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(deltaElapsed);
                    // Flags 0 makes the call synchronous: it blocks until the service side has
                    // written the reply.
                    mRemote.transact(TRANSACTION_obtainExtraUsages, data, reply, 0);
                    // Rethrows here an exception the service side wrote into the reply.
                    reply.readException();
                    return reply.createTypedArrayList(Bundle.CREATOR);
                } finally {
                    // Both parcels go back to the pool even when transact or reading throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

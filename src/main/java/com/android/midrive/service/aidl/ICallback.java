/*
 * Carries a single one-way done(Result) call across processes. A Stub subclass receives it:
 * onTransact checks the interface token, rebuilds the Result and calls done. Proxy sends it: it
 * writes the token, then a 1 or 0 flag for whether a Result follows, then the Result, and returns
 * without waiting. asInterface hands back the local object when the binder lives in this process,
 * so no parcelling happens in that case.
 */
package com.android.midrive.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    void done(Result result) throws RemoteException;

    public static abstract class Stub extends Binder implements ICallback {
        private static final String DESCRIPTOR = "com.android.midrive.service.aidl.ICallback";

        /**
         * Must equal the code both sides use; the proxy sends it and onTransact switches on it.
         */
        static final int TRANSACTION_done = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICallback) {
                return (ICallback) iin;
            }
            return new ICallback.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_done: {
                    // Rejects a parcel whose leading token is not this descriptor, as written by
                    // writeInterfaceToken in the proxy.
                    data.enforceInterface(DESCRIPTOR);
                    Result _arg0;
                    // 0 stands for a null Result, as written by the proxy.
                    if ((0 != data.readInt())) {
                        _arg0 = Result.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // No reply is written because the proxy sends this call one-way.
                    this.done(_arg0);
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ICallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void done(Result result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((result != null)) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for done to run, so no
                    // reply parcel is needed and errors thrown in done are not reported back.
                    mRemote.transact(Stub.TRANSACTION_done, data, _reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}

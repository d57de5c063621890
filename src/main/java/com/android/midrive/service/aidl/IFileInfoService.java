/*
 * Carries one synchronous call, getThumbnails, which passes an array of file ids, a size flag and
 * an ICallback binder to the service. The proxy marshals them in that order and blocks until
 * onTransact returns. The reply holds only the exception status, so any answer has to come through
 * the callback. The Stub side reads the arguments back in the same order and calls the
 * implementation.
 */
package com.android.midrive.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileInfoService extends IInterface {
    void getThumbnails(String[] fileIds, boolean isLarge, ICallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IFileInfoService {
        private static final String DESCRIPTOR = "com.android.midrive.service.aidl.IFileInfoService";

        static final int TRANSACTION_getThumbnails = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFileInfoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IFileInfoService) {
                return (IFileInfoService) iin;
            }
            return new IFileInfoService.Stub.Proxy(obj);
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

                case TRANSACTION_getThumbnails: {
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArray mirrors writeStringArray, so a null array arrives as null.
                    String[] _arg0 = data.createStringArray();
                    // The boolean travels as an int, 1 for true.
                    boolean _arg1 = (0 != data.readInt());
                    // A null callback is written as a null binder, and asInterface turns it back
                    // into null for the implementation.
                    ICallback _arg2 = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.getThumbnails(_arg0, _arg1, _arg2);
                    // Marks success so the proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IFileInfoService {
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
            public void getThumbnails(String[] fileIds, boolean isLarge, ICallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(fileIds);
                    data.writeInt(isLarge ? 1 : 0);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Flags 0 makes this a blocking call, unlike the one-way ICallback.done.
                    mRemote.transact(Stub.TRANSACTION_getThumbnails, data, reply, 0);
                    // Rethrows on the caller's thread any exception the service wrote to the
                    // reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

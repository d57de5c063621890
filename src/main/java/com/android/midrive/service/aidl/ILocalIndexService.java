/*
 * Exposes a file index over binder. addToIndex records a local and remote string pair; fetchSha1
 * and find answer synchronously with a string or null; getSha1 answers through an ICallback. Each
 * proxy method writes the interface token and then its arguments in declaration order, and
 * onTransact reads them back in that same order before calling the implementation. addToIndex is
 * sent one-way and gets no reply, while the other three block until the service has written a
 * reply.
 */
package com.android.midrive.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalIndexService extends IInterface {
    /**
     * 加入索引
     */
    void addToIndex(String local, String remote) throws RemoteException;

    /**
     * 同步查找path对应的sha1值
     *
     * @param account 用户唯一标识
     * @param path    查询的路径
     * @return 返回sha1，如果没有找到相应的，返回null
     */
    String fetchSha1(String account, String path) throws RemoteException;

    /**
     * 获得文件的sha1
     *
     * @param path 路径
     *             回调里的Result的keyResult是文件的sha1，否则为null
     */
    void getSha1(String account, String path, ICallback callback) throws RemoteException;

    /**
     * 查找sha1对应的文件的路径，如api/sdcard/zip.zip。
     *
     * @param account 用户的唯一标示
     * @param sha1    文件的sha1
     * @return 文件的路径，没有找到返回null
     */
    String find(String account, String sha1) throws RemoteException;

    public static abstract class Stub extends Binder implements ILocalIndexService {

        private static final String DESCRIPTOR = "com.android.midrive.service.aidl.ILocalIndexService";

        /**
         * The four codes, 1 to 4, must match on both sides; onTransact dispatches on them.
         */
        static final int TRANSACTION_addToIndex = 1;

        static final int TRANSACTION_fetchSha1 = 2;

        static final int TRANSACTION_getSha1 = 3;

        static final int TRANSACTION_find = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ILocalIndexService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ILocalIndexService) {
                return (ILocalIndexService) iin;
            }
            return new ILocalIndexService.Stub.Proxy(obj);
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

                case TRANSACTION_addToIndex: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // No reply is written here because the proxy sends addToIndex one-way with no
                    // reply parcel.
                    this.addToIndex(_arg0, _arg1);
                    return true;
                }

                case TRANSACTION_fetchSha1: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.fetchSha1(_arg0, _arg1);
                    reply.writeNoException();
                    // writeString accepts null, so a missing sha1 reaches the caller as null.
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_getSha1: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The callback arrives as null when the caller passed none.
                    ICallback _arg2 = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.getSha1(_arg0, _arg1, _arg2);
                    // The reply only confirms the call ran; the sha1 is not in it and, per the
                    // method's contract, comes through the callback's Result.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_find: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.find(_arg0, _arg1);
                    reply.writeNoException();
                    // Null when no file matches, per the method's contract.
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILocalIndexService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void addToIndex(String local, String remote) throws RemoteException {
                Parcel data = Parcel.obtain();
                // No reply parcel: the one-way call returns once it is queued, and exceptions from
                // addToIndex never reach the caller.
                Parcel _reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(local);
                    data.writeString(remote);
                    this.mRemote.transact(Stub.TRANSACTION_addToIndex, data, _reply, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String fetchSha1(String account, String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(path);
                    // Blocks until the service returns; readException then rethrows any error the
                    // service wrote before the string is read.
                    this.mRemote.transact(Stub.TRANSACTION_fetchSha1, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void getSha1(String account, String path, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(path);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Blocks until the service returns, although the answer itself arrives through
                    // the callback.
                    mRemote.transact(Stub.TRANSACTION_getSha1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String find(String account, String sha1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(sha1);
                    mRemote.transact(Stub.TRANSACTION_find, data, reply, 0);
                    reply.readException();
                    // Read after readException, matching the service's order of writeNoException
                    // then writeString.
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }
}

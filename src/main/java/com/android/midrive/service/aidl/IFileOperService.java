/*
 * Binder interface for queuing file operations in another process. A client gets an implementation
 * from Stub.asInterface: the service object itself when it lives in the same process, otherwise a
 * Proxy that writes the interface token, the arguments in declaration order and the callback's
 * binder into a Parcel and sends it with a transaction code. On the service side Stub.onTransact
 * checks the token, reads the arguments in that same order, calls the subclass's implementation
 * and writes an exception header followed by the result. Any change to argument order, types or
 * codes must be made in Proxy and onTransact together.
 */
package com.android.midrive.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Queues operations on cloud files. Each call returns at once with the operation id; the outcome
 * arrives later through the callback.
 */
public interface IFileOperService extends IInterface {
    /**
     * Returns the operation id for use with cancelAction; a null callback is sent as a null
     * binder.
     */
    int delete(String account, String path, ICallback callback) throws RemoteException;

    /**
     * Source comes before destination on the wire, in the same order for copy, move, rename and
     * metadata.
     */
    int copy(String account, String from, String to, ICallback callback) throws RemoteException;

    int move(String account, String from, String to, ICallback callback) throws RemoteException;

    int rename(String account, String from, String to, ICallback callback) throws RemoteException;

    /**
     * The file's metadata comes back in the Result bundle, not as the Result's value.
     */
    int metadata(String account, String from, String to, ICallback callback)
            throws RemoteException;

    /**
     * Like delete, takes a single path rather than a from/to pair.
     */
    int mkdirs(String account, String path, ICallback callback) throws RemoteException;

    /**
     * @param opId an id returned by one of the calls above
     * @return true when the operation was still queued and has been dropped
     */
    boolean cancelAction(int opId) throws RemoteException;

    /**
     * Service side: subclasses implement the seven operations, and onTransact turns each incoming
     * Parcel into one of those calls.
     */
    public static abstract class Stub extends Binder implements IFileOperService {
        /**
         * The Proxy writes this as the interface token and onTransact enforces it, so both ends
         * must use the identical string.
         */
        private static final String DESCRIPTOR = "com.android.midrive.service.aidl.IFileOperService";

        /**
         * Codes 1 to 7 must be identical on both sides of the call.
         */
        static final int TRANSACTION_delete = 1;

        /**
         * Copy, move, rename and metadata share one layout of three strings plus a callback;
         * delete and mkdirs send two strings plus a callback.
         */
        static final int TRANSACTION_copy = 2;

        static final int TRANSACTION_move = 3;

        static final int TRANSACTION_rename = 4;

        static final int TRANSACTION_metadata = 5;

        static final int TRANSACTION_mkdirs = 6;

        /**
         * The only code whose request carries no strings and no callback, just the int id.
         */
        static final int TRANSACTION_cancelAction = 7;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFileOperService asInterface(IBinder obj) {
            // A null binder, such as one from a failed bind, yields null rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process callers get the object itself and skip parceling; any other binder is
            // wrapped in a Proxy.
            if (iin != null && iin instanceof IFileOperService) {
                return (IFileOperService) iin;
            }
            return new IFileOperService.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_delete: {
                    // Throws when the caller's token differs from DESCRIPTOR, before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The callback binder is turned back into an ICallback so the implementation
                    // can report the outcome later.
                    ICallback _arg2 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.delete(_arg0, _arg1, _arg2);
                    // The exception header goes before the result because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_copy: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.copy(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_move: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.move(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_rename: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.rename(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_metadata: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    ICallback _arg3 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.metadata(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_mkdirs: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    ICallback _arg2 = ICallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.mkdirs(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_cancelAction: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _result = this.cancelAction(_arg0);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and the Proxy reads any non-zero
                    // value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                default: {
                    // Codes this interface does not define fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: each method is a blocking transaction that returns once the service has
         * replied with the id or boolean.
         */
        private static class Proxy implements IFileOperService {
            /**
             * The remote binder; asBinder returns it rather than the proxy, so the binder can be
             * passed on unchanged.
             */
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
            public int delete(String account, String path, ICallback callback)
                    throws RemoteException {
                // Both Parcels come from the framework's pool and are recycled in finally, also
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(path);
                    // A null callback is written as a null binder instead of dereferencing it.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Waits only until the operation is queued; the id is the reply.
                    mRemote.transact(Stub.TRANSACTION_delete, data, reply, 0);
                    // Rethrows an exception the service reported before the id is read; on success
                    // the id follows the header.
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int copy(String account, String from, String to, ICallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(from);
                    data.writeString(to);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Flags 0 make the call two-way, so a reply is available to read.
                    mRemote.transact(Stub.TRANSACTION_copy, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int move(String account, String from, String to, ICallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(from);
                    data.writeString(to);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_move, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int rename(String account, String from, String to, ICallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(from);
                    data.writeString(to);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_rename, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int metadata(String account, String from, String to, ICallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(from);
                    data.writeString(to);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_metadata, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int mkdirs(String account, String path, ICallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(path);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_mkdirs, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean cancelAction(int opId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(opId);
                    mRemote.transact(Stub.TRANSACTION_cancelAction, data, reply, 0);
                    reply.readException();
                    // Any non-zero int reads as true.
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }
}

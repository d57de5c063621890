/*
 * Name-to-binder registry that lets one bound binder give access to the other interfaces of the
 * service process. A client calls Stub.asInterface on the manager's binder, then getService with
 * an interface's descriptor and hands the result to that interface's own asInterface. Inside the
 * service process asInterface returns the registry object itself, so calls are direct; elsewhere a
 * Proxy sends each call as a synchronous transaction. Stub.onTransact reads arguments in the order
 * the Proxy writes them and always writes an exception header first.
 */
package com.android.midrive.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Registry of the service process's binders, keyed by name (the interface descriptor, which is
 * the interface class name).
 */
public interface IServiceManager extends IInterface {
    /**
     * @param name the interface class name the binder was added under
     * @return the binder, or null when nothing was added under that name
     */
    IBinder getService(String name) throws RemoteException;

    /**
     * Adds the binder under the name, replacing any binder added earlier under it.
     */
    void addService(String name, IBinder service) throws RemoteException;

    /**
     * Later getService calls for that name return null.
     */
    void removeService(String name) throws RemoteException;

    /**
     * Service side; the subclass holds the map behind getService, addService and removeService.
     */
    public static abstract class Stub extends Binder implements IServiceManager {
        private static final String DESCRIPTOR = "com.android.midrive.service.aidl.IServiceManager";

        /**
         * Codes 1 to 3 must be identical on both sides of the call.
         */
        static final int TRANSACTION_getService = 1;

        /**
         * The only code whose request carries a binder as well as a name.
         */
        static final int TRANSACTION_addService = 2;

        static final int TRANSACTION_removeService = 3;

        public Stub() {
            // Lets queryLocalInterface find this object when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Inside the service process this yields the local registry itself.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IServiceManager) {
                return (IServiceManager) iin;
            }
            return new IServiceManager.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each case checks the token, reads the name and only then reads the binder where
            // there is one.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getService: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    IBinder _result = this.getService(_arg0);
                    reply.writeNoException();
                    // A null binder is written as such and reads back as null.
                    reply.writeStrongBinder(_result);
                    return true;
                }

                case TRANSACTION_addService: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the Proxy writes: name, then binder.
                    String _arg0 = data.readString();
                    IBinder _arg1 = data.readStrongBinder();
                    // The binder is stored as received; over IPC it is a reference to the remote
                    // object.
                    this.addService(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_removeService: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Only an exception header is written back, since the method returns nothing.
                    this.removeService(_arg0);
                    reply.writeNoException();
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side; each method blocks until the service has replied.
         */
        private static class Proxy implements IServiceManager {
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
            public IBinder getService(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_getService, data, reply, 0);
                    // The exception header comes before the binder, so it is read first.
                    reply.readException();
                    _result = reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void addService(String name, IBinder service) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // A null service is written as a null binder.
                    data.writeStrongBinder(service);
                    mRemote.transact(Stub.TRANSACTION_addService, data, reply, 0);
                    // No result follows; this only rethrows an exception the service reported.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeService(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // The name alone is sent; the reply carries only the exception header.
                    mRemote.transact(Stub.TRANSACTION_removeService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

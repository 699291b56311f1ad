/*
 * A Binder interface whose single call, empty, carries no data either way. Stub serves the call:
 * it attaches itself under DESCRIPTOR so that asInterface returns it directly to code in the same
 * process, and onTransact verifies the token before calling empty. Proxy forwards the call across
 * processes: it writes the token, transacts and rethrows an exception reported in the reply.
 */
package com.galtenor.open;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of PrestartService, which the launcher binds at its start; empty() answers once the
 * service process is up.
 */
public interface IPrestart extends IInterface {
    void empty() throws RemoteException;

    abstract class Stub extends Binder implements IPrestart {
        private static final String DESCRIPTOR = "com.galtenor.open.IPrestart";
        static final int TRANSACTION_empty = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // After this, queryLocalInterface on this binder returns the stub itself.
            attachInterface(this, DESCRIPTOR);
        }

        /** the interface of a binder of this process, or a proxy to one of another process */
        public static IPrestart asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process has no local interface, so a Proxy is made for it.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPrestart) {
                return (IPrestart) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_empty) {
                // A mismatched interface token throws SecurityException instead of running empty.
                data.enforceInterface(DESCRIPTOR);
                empty();
                reply.writeNoException();
                return true;
            }
            // Codes other than empty fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPrestart {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void empty() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // With flags 0 the caller waits for the reply instead of returning at once.
                    remote.transact(TRANSACTION_empty, data, reply, 0);
                    // An exception thrown by the service side's empty surfaces here.
                    reply.readException();
                } finally {
                    // The finally block returns both pooled parcels even if transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

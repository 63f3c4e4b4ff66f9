/*
 * Declares the binder interface of a remote SSO service with three calls: register a callback,
 * unregister it, and request a login, whose answer arrives through the registered callbacks. Stub
 * receives: onTransact checks the token, reads the argument and dispatches by transaction code.
 * Proxy sends: its three methods share one helper that writes the token and either a binder or a
 * string, then makes a blocking call. The transaction codes and the order of writes must match
 * between the two sides, since each parcel is read in the order it was written.
 */
package com.baidu.sso.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The Baidu app's SSO service (written as aidl would generate it). */
public interface ISsoService extends IInterface {

    void registerCallback(ISsoCallback callback) throws RemoteException;

    void unregisterCallback(ISsoCallback callback) throws RemoteException;

    /** Asks for the login of the account signed in to the Baidu app; the answer comes to the callbacks. */
    void request(String version) throws RemoteException;

    abstract class Stub extends Binder implements ISsoService {
        /**
         * Sent as the interface token by Proxy and checked on arrival; both processes must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.baidu.sso.service.aidl.ISsoService";
        /**
         * The three codes number the calls from FIRST_CALL_TRANSACTION upward; Proxy and
         * onTransact must map each code to the same call.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_request = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it is in this process, and a
         * proxy otherwise.
         */
        public static ISsoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISsoService) {
                return (ISsoService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case TRANSACTION_registerCallback:
                data.enforceInterface(DESCRIPTOR);
                // The callback arrives as a binder; asInterface turns it into a proxy when it
                // lives in another process, or gives null when a null binder was sent.
                registerCallback(ISsoCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_unregisterCallback:
                data.enforceInterface(DESCRIPTOR);
                unregisterCallback(ISsoCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_request:
                data.enforceInterface(DESCRIPTOR);
                // The version string is the only argument of request.
                request(data.readString());
                reply.writeNoException();
                return true;
            default:
                // Unknown codes fall through to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISsoService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(ISsoCallback callback) throws RemoteException {
                // A null callback is sent as a null binder, which the receiving side turns back
                // into null.
                call(TRANSACTION_registerCallback, callback == null ? null : callback.asBinder(), null);
            }

            @Override
            public void unregisterCallback(ISsoCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback == null ? null : callback.asBinder(), null);
            }

            @Override
            public void request(String version) throws RemoteException {
                // request carries no binder, so null goes in that slot.
                call(TRANSACTION_request, null, version);
            }

            private void call(int code, IBinder binder, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only request carries text; the other two calls write their binder and ignore
                    // the text argument.
                    if (code == TRANSACTION_request) {
                        data.writeString(text);
                    } else {
                        data.writeStrongBinder(binder);
                    }
                    // Flags 0 make this a blocking call that waits until the other side has run
                    // the method.
                    remote.transact(code, data, reply, 0);
                    // Rethrows on this side an exception the remote method wrote into the reply.
                    reply.readException();
                } finally {
                    // Returns both parcels to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

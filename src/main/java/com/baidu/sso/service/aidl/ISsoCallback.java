/*
 * Declares the one-call binder interface a remote SSO service uses to hand a login result string
 * back to this process. Stub is the receiving side: it registers itself under DESCRIPTOR, and
 * onTransact unpacks an incoming call and dispatches it to onResult. Proxy is the sending side: it
 * writes the token and the string into a parcel, sends it through the remote binder and rethrows
 * any exception the other side reported. Both sides must agree on DESCRIPTOR and
 * TRANSACTION_onResult for a call to arrive.
 */
package com.baidu.sso.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The Baidu app's SSO service answers through this callback (written as aidl would generate it). */
public interface ISsoCallback extends IInterface {

    /** The login result as JSON; it has "error_code" when the login failed. */
    void onResult(String result) throws RemoteException;

    abstract class Stub extends Binder implements ISsoCallback {
        /**
         * Written first by Proxy and checked by enforceInterface, so a parcel meant for another
         * interface is rejected.
         */
        private static final String DESCRIPTOR = "com.baidu.sso.service.aidl.ISsoCallback";
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Makes queryLocalInterface on this binder return this object, which lets asInterface
            // skip the proxy for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISsoCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISsoCallback) {
                return (ISsoCallback) local;
            }
            // The binder lives in another process, so queryLocalInterface gave null and calls must
            // go through a proxy.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onResult) {
                // Throws SecurityException when the token does not match, before anything is read.
                data.enforceInterface(DESCRIPTOR);
                onResult(data.readString());
                // Tells the caller's reply.readException that the call ended without an exception.
                reply.writeNoException();
                return true;
            }
            // Any other code goes to Binder's default handling, which covers the system's own
            // transactions.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISsoCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(String result) throws RemoteException {
                // Parcels come from a pool; the finally block returns both even when transact
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Must follow the token, the same order onTransact reads them in.
                    data.writeString(result);
                    // Flags 0 make this a blocking two-way call that waits for the reply.
                    remote.transact(TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Defines a two-method binder interface, together with its receiving `Stub` and sending `Proxy`.
 * Each method carries a command string and a list of strings in both directions. The proxy writes
 * the list out, the service may change it, and the reply overwrites the caller's list.
 * `asInterface` returns the local object when the binder lives in the same process and a `Proxy`
 * otherwise.
 */
package com.evbetia.player.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface PlayerApiServiceA extends IInterface {
    void getPlayerInfo(String cmd, List<String> cmdData) throws RemoteException;

    void invokeCommand(String cmd, List<String> cmdData) throws RemoteException;

    abstract class Stub extends Binder implements PlayerApiServiceA {
        /**
         * The proxy writes this token and the stub checks it, so both sides must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.evbetia.player.app.PlayerApiServiceA";
        /**
         * These codes are the wire protocol, and the proxy and stub must agree on them.
         */
        static final int TRANSACTION_getPlayerInfo = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_invokeCommand = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object so that `queryLocalInterface` in `asInterface` can return it
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PlayerApiServiceA asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local caller gets the stub itself, so calls run directly with no parcels, and the
            // caller's list is changed in place.
            if (((iin != null)) && (iin instanceof PlayerApiServiceA)) {
                return (PlayerApiServiceA) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the standard request for the interface descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
            }

            switch (code) {
                case TRANSACTION_getPlayerInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The service works on a fresh list built from the parcel, and the list is
                    // written back into the reply after the call.
                    java.util.List<String> _arg1 = data.createStringArrayList();
                    this.getPlayerInfo(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeStringList(_arg1);
                    return true;
                }
                case TRANSACTION_invokeCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.util.List<java.lang.String> _arg1 = data.createStringArrayList();
                    this.invokeCommand(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeStringList(_arg1);
                    return true;
                }
            }
            // Codes this interface does not define go to the default binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements PlayerApiServiceA {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getPlayerInfo(String cmd, List<String> cmdData) throws RemoteException {
                // Parcels come from a pool and are recycled in the `finally` block, even when the
                // call throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmd);
                    _data.writeStringList(cmdData);
                    // Flags 0 make the call synchronous, so it blocks until the service replies.
                    mRemote.transact(Stub.TRANSACTION_getPlayerInfo, _data, _reply, 0);
                    // Rethrows an exception reported by the service before any of the reply is
                    // read.
                    _reply.readException();
                    // Overwrites `cmdData` with the list the service wrote, which is how the
                    // result reaches the caller.
                    _reply.readStringList(cmdData);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invokeCommand(String cmd, List<String> cmdData) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmd);
                    _data.writeStringList(cmdData);
                    // Uses the second transaction code, which the stub maps to `invokeCommand`.
                    // The list comes back the same way as in `getPlayerInfo`.
                    mRemote.transact(Stub.TRANSACTION_invokeCommand, _data, _reply, 0);
                    _reply.readException();
                    _reply.readStringList(cmdData);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

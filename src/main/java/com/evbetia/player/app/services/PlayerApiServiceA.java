/*
 * Defines a binder interface with two calls. Each call takes a method name and a list of strings;
 * the list is sent across and then replaced by the list that comes back. Stub is the service-side
 * base: it decodes incoming transactions and calls the abstract methods. asInterface gives a
 * caller either the local stub itself or a Proxy, which encodes the same arguments into a Parcel
 * and sends them through the remote binder. Proxy and Stub must agree on the descriptor, the
 * transaction codes and the order in which the method string and list are written and read.
 * Default implements both calls as no-ops, and its asBinder returns null.
 */
package com.evbetia.player.app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface PlayerApiServiceA extends IInterface {

    /**
     * Interface token written by Proxy and checked by Stub; both processes must use the same
     * string.
     */
    static final String DESCRIPTOR = "com.evbetia.player.app.services.PlayerApiServiceA";

    public static abstract class Stub extends Binder implements com.evbetia.player.app.services.PlayerApiServiceA {
        /**
         * Codes start at FIRST_CALL_TRANSACTION, so they fall in the range onTransact checks.
         * Proxy sends these same constants.
         */
        static final int TRANSACTION_getPlayerInfo= (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_invokeCommand= (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
            // caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        static public com.evbetia.player.app.services.PlayerApiServiceA asInterface(IBinder serviceObject) {
            if (serviceObject == null) {
                return null;
            }
            IInterface objectInterface = serviceObject.queryLocalInterface(DESCRIPTOR);
            // For a caller in the same process, calls go straight to the stub with no parceling,
            // and the caller's list is modified directly.
            if (objectInterface != null && objectInterface instanceof com.evbetia.player.app.services.PlayerApiServiceA) {
                return (com.evbetia.player.app.services.PlayerApiServiceA) objectInterface;
            }
            return new Proxy(serviceObject);
        }

        @Override
        public boolean onTransact(int transactionCode,
        Parcel sourceParcel, Parcel resultParcel, int flags) throws
                RemoteException {
            // Only codes from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION carry the token
            // written by writeInterfaceToken. enforceInterface rejects data with a different
            // descriptor. System codes such as INTERFACE_TRANSACTION are not checked.
            if (transactionCode >= 1 && transactionCode <= 0xffffff){
                sourceParcel.enforceInterface(DESCRIPTOR);
            }
            switch (transactionCode) {
                case INTERFACE_TRANSACTION:
                    resultParcel.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getPlayerInfo:
                    String method1 = sourceParcel.readString();
                    List<String> params1 = sourceParcel.createStringArrayList();
                    this.getPlayerInfo(method1, params1);
                    // The reply holds an exception header followed by the list, matching
                    // readException and readStringList in Proxy.
                    resultParcel.writeNoException();
                    resultParcel.writeStringList(params1);
                    return true;
                case TRANSACTION_invokeCommand:
                    String method = sourceParcel.readString();
                    List<String> params = sourceParcel.createStringArrayList();
                    this.invokeCommand(method, params);
                    resultParcel.writeNoException();
                    resultParcel.writeStringList(params);
                    return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(transactionCode, sourceParcel, resultParcel, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements PlayerApiServiceA {
            /** Remote binder the calls are sent to */
            public IBinder mRemote;

            public Proxy(IBinder serviceProxy) {
                mRemote = serviceProxy;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getPlayerInfo(String method, List<String> params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Written in the order Stub.onTransact reads it: token, method name, then
                    // list.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(method);
                    _data.writeStringList(params);
                    // Flag 0 makes this a two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_getPlayerInfo, _data, _reply, 0);
                    _reply.readException();
                    // readStringList replaces the caller's list contents with the returned
                    // strings; this is how results reach the caller.
                    _reply.readStringList(params);
                } finally {
                    // The parcels taken from obtain are recycled even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invokeCommand(String method, List<String> params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(method);
                    _data.writeStringList(params);
                    mRemote.transact(Stub.TRANSACTION_invokeCommand, _data, _reply, 0);
                    _reply.readException();
                    _reply.readStringList(params);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    void getPlayerInfo(String method, List<String> params) throws RemoteException;
    void invokeCommand(String method, List<String> params) throws RemoteException;

    //заглушка интерфейсная
    class Default implements PlayerApiServiceA {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void getPlayerInfo(String method, List<String> params) throws RemoteException {
        }

        @Override
        public void invokeCommand(String method, List<String> params) throws RemoteException {
        }
    }
}

/*
 * Defines a one-method Binder interface for asking another process to upgrade the Android OS from
 * a file path. A caller turns an IBinder into this interface with Stub.asInterface, which returns
 * the local object when it lives in the same process and otherwise a Proxy that marshals the path
 * into a Parcel. On the service side, Stub.onTransact unmarshals the path and calls the
 * implementation's upgradeAndroidOS. Default is a do-nothing implementation, and setDefaultImpl
 * can install one fallback that Proxy uses when the remote side does not handle the call.
 */
package com.cylalix.smartpos.tysystemupdate;

import android.os.RemoteException;

public interface IUpgradeService extends android.os.IInterface {
    /**
     * Default implementation for IUpgradeService.
     */
    public static class Default implements IUpgradeService {
        @Override
        public void upgradeAndroidOS(String filePath) throws RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IUpgradeService {
        /**
         * Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface, so both sides must use the same value.
         */
        private static final String DESCRIPTOR = "com.cylalix.smartpos.tysystemupdate.IUpgradeService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process skip Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.cylalix.smartpos.tysystemupdate.IUpgradeService
         * interface, generating a proxy if needed.
         */
        public static IUpgradeService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface gives a non-null object only when obj belongs to this process;
            // in that case it is returned as is, with no Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUpgradeService))) {
                return ((IUpgradeService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // INTERFACE_TRANSACTION asks only for the descriptor and is answered without
                // calling any interface method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_upgradeAndroidOS: {
                    // The read order must mirror Proxy.upgradeAndroidOS: interface token first,
                    // then the single string argument.
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.upgradeAndroidOS(_arg0);
                    // Marks the reply as successful so that readException on the calling side
                    // returns normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IUpgradeService {
            /**
             * Static, so a single fallback is shared by every Proxy instance.
             */
            public static IUpgradeService sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void upgradeAndroidOS(String filePath) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filePath);
                    // transact returns false when the remote side did not handle the code; only
                    // then is the default implementation, if one is set, called instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_upgradeAndroidOS, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().upgradeAndroidOS(filePath);
                        return;
                    }
                    // Rethrows on the calling side any exception that the service recorded in the
                    // reply.
                    _reply.readException();
                } finally {
                    // Both Parcels come from a pool through obtain and are handed back in finally,
                    // even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The same constant is used by Proxy to send the call and by onTransact to dispatch it, so
         * the two must never diverge.
         */
        static final int TRANSACTION_upgradeAndroidOS = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * At most one default can be set: a second call throws IllegalStateException, and a null
         * impl returns false and leaves the fallback unset.
         */
        public static boolean setDefaultImpl(IUpgradeService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IUpgradeService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public void upgradeAndroidOS(String filePath) throws android.os.RemoteException;
}

/*
 * Defines a Binder callback through which a remote party passes a slot byte, an "up" byte and a
 * byte array, and gets a byte array back. Stub runs on the receiving side: onTransact reads the
 * arguments from the incoming parcel and hands them to the subclass's onCcidReceived. Proxy runs
 * on the calling side and writes the same arguments, in the same order, into a parcel for the
 * remote binder. asInterface decides which of the two a caller gets. A static default
 * implementation can be set once, and the proxy uses it when the remote does not handle the
 * transaction.
 */
package com.cylalix.smartpos.service.v30;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CcidListener extends IInterface {
    byte[] onCcidReceived(byte slot, byte up, byte[] data) throws RemoteException;

    public static abstract class Stub extends Binder implements CcidListener {
        /**
         * The proxy writes this string as the interface token and the stub checks it with
         * enforceInterface, so both sides must use the same value.
         */
        private static final String DESCRIPTOR = "com.cylalix.smartpos.service.v30.CcidListener";
        /**
         * Transaction code 1001 must be the same in the proxy and the stub, or the call reaches
         * the default branch instead.
         */
        static final int TRANSACTION_onCcidReceived = 1001;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // inside the same process, so asInterface can skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static CcidListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface anInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                // A binder from another process has no local interface, so it is wrapped in a
                // Proxy; a same-process stub is returned as is and its calls skip parcel
                // marshalling.
                return (anInterface == null || !(anInterface instanceof CcidListener)) ? new CcidListener.Stub.Proxy(iBinder) : (CcidListener) anInterface;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onCcidReceived:
                    // Reads in the order the proxy writes: interface token, slot, up, then the
                    // array.
                    data.enforceInterface(DESCRIPTOR);
                    byte slot = data.readByte();
                    byte up = data.readByte();
                    byte[] payload = data.createByteArray();
                    byte[] result = this.onCcidReceived(slot, up, payload);
                    // Writing the no-exception header before the result lets the proxy's
                    // readException pass and then read the array.
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The default can be set only once; a second call throws even if it passes null, and a
         * null argument stores nothing and returns false.
         */
        public static boolean setDefaultImpl(CcidListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static CcidListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements CcidListener {
            /**
             * Static, so one default is shared by every proxy of this interface.
             */
            public static CcidListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public byte[] onCcidReceived(byte slot, byte up, byte[] data) throws RemoteException {
                Parcel data_ = Parcel.obtain();
                Parcel reply_ = Parcel.obtain();

                byte[] res;
                try {
                    data_.writeInterfaceToken(DESCRIPTOR);
                    data_.writeByte(slot);
                    data_.writeByte(up);
                    data_.writeByteArray(data);
                    // Flags of 0 make a synchronous call that blocks until the reply parcel is
                    // filled.
                    boolean status = this.mRemote.transact(TRANSACTION_onCcidReceived, data_, reply_, 0);
                    // transact returns false when the remote did not handle the code; only then,
                    // and only if a default exists, is the call answered locally.
                    if (!status && CcidListener.Stub.getDefaultImpl() != null) {
                        res = CcidListener.Stub.getDefaultImpl().onCcidReceived(slot, up, data);
                        return res;
                    }

                    reply_.readException();
                    res = reply_.createByteArray();
                } finally {
                    reply_.recycle();
                    data_.recycle();
                }

                return res;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * No-op implementation that returns a null reply and a null binder.
     */
    public static class Default implements CcidListener {
        @Override
       public byte[] onCcidReceived(byte slot, byte up, byte[] data) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

    }

}

/*
 * Defines a Binder callback that delivers one integer event type and a byte array to a listener,
 * with no return value. The Stub decodes incoming transaction 1 into onPosEvent on the local
 * implementation. The Proxy encodes the same two arguments for a remote binder and waits for the
 * reply. It then rethrows any exception the remote reported. A once-only static default
 * implementation takes the call when the remote reports the code as unhandled.
 */
package com.cylalix.smartpos.service.v30;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PosServiceListener extends IInterface {
    void onPosEvent(int event_type, byte[] data) throws RemoteException;

    public static abstract class Stub extends Binder implements PosServiceListener {
        private static final String DESCRIPTOR = "com.cylalix.smartpos.service.v30.PosServiceListener";
        /**
         * Code 1 is shared by the proxy and the stub; changing it on only one side makes calls
         * fall through to super.onTransact.
         */
        static final int TRANSACTION_onPosEvent = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PosServiceListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface anInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                // Returns the local stub directly when it lives in this process; otherwise a Proxy
                // marshals each call through the binder.
                return (anInterface == null || !(anInterface instanceof PosServiceListener)) ? new Proxy(iBinder) : (PosServiceListener) anInterface;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onPosEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read before the array, matching the proxy's write order.
                    int eventType = data.readInt();
                    byte[] payload = data.createByteArray();
                    this.onPosEvent(eventType, payload);
                    // Even without a return value, the reply carries a no-exception header that
                    // the proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Throws if a default is already set; a null argument leaves it unset and returns false.
         */
        public static boolean setDefaultImpl(PosServiceListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static PosServiceListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements PosServiceListener {
            public static PosServiceListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onPosEvent(int eventype, byte[] data) throws RemoteException {
                Parcel data_ = Parcel.obtain();
                Parcel reply_ = Parcel.obtain();

                try {
                    data_.writeInterfaceToken(DESCRIPTOR);
                    data_.writeInt(eventype);
                    data_.writeByteArray(data);
                    // Synchronous call (flags 0): the caller blocks until the listener's
                    // onPosEvent returns.
                    boolean status = this.mRemote.transact(TRANSACTION_onPosEvent, data_, reply_, 0);
                    if (!status && PosServiceListener.Stub.getDefaultImpl() != null) {
                        PosServiceListener.Stub.getDefaultImpl().onPosEvent(eventype, data);
                        return;
                    }

                    reply_.readException();
                } finally {
                    reply_.recycle();
                    data_.recycle();
                }

            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * Listener that ignores every event and has no binder.
     */
    public static class Default implements PosServiceListener {
        @Override
        public void onPosEvent(int event_type, byte[] data) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}

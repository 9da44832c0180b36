/*
 * Stand-in for the old POS service's CCID callback binder interface.
 */
package com.cylalix.smartpos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CcidListener extends IInterface {

    byte[] onCcidReceived(byte cmd, byte desMark, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements CcidListener {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

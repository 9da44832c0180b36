/*
 * Stand-in for the v30 print service binder interface (bound with the action
 * com.cylalix.smartpos.typrintermanager.PrinterService.ACTION_BIND); served by PrinterService.
 */
package com.cylalix.smartpos.typrintermanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.cylalix.smartpos.printerreceipt.PrinterResult;
import com.cylalix.smartpos.printerreceipt.ReceiptObject;

public interface IPrinterInterface extends IInterface {

    void enableDebug(boolean enable) throws RemoteException;

    PrinterResult print(ReceiptObject receipt) throws RemoteException;

    PrinterResult checkPrinterStatus() throws RemoteException;

    boolean setLableAdcThreshold(int[] adcBuf, int adcBufLen) throws RemoteException;

    abstract class Stub extends Binder implements IPrinterInterface {

        private static final String DESCRIPTOR = "com.cylalix.smartpos.typrintermanager.IPrinterInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only an in-process binder works here: a remote one gives null, where an AIDL-generated
         * Stub would wrap it in a Proxy.
         */
        public static IPrinterInterface asInterface(IBinder binder) {
            return binder == null ? null : (IPrinterInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

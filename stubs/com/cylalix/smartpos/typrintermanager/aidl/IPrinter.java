/*
 * Stand-in for the old print service binder interface (bound with the action
 * com.cylalix.smartpos.typrintermanager.PRINT_SERVICE); served by PrinterService.
 */
package com.cylalix.smartpos.typrintermanager.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinter extends IInterface {

    void startPrint() throws RemoteException;

    void feedPaper(int mm) throws RemoteException;

    int printBitmap(Bitmap bitmap) throws RemoteException;

    int getPrinterDeviceStatus() throws RemoteException;

    abstract class Stub extends Binder implements IPrinter {

        private static final String DESCRIPTOR = "com.cylalix.smartpos.typrintermanager.aidl.IPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here, where an AIDL-generated Stub would return a Proxy for
         * it.
         */
        public static IPrinter asInterface(IBinder binder) {
            return binder == null ? null : (IPrinter) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

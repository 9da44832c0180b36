/*
 * Holds the Android context and the two service APIs that device classes read, and hands out the
 * device objects. A BasePos(Context) call starts the POS service and stores the context and APIs
 * in static fields. Subclasses built with the no-arg constructor, EMVDeviceImpl among them, read
 * those fields through the protected getters. So the context constructor must run before such a
 * subclass is created.
 */
package com.cylalix.smartpos.tysmartposapi.base;

import android.content.Context;

import com.cylalix.smartpos.support.DeviceSupport;
import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.impl.BeeperDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.impl.CardReaderDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.impl.EMVDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.impl.LedDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.impl.PinPadDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.impl.PosTerminalImpl;
import com.cylalix.smartpos.tysmartposapi.impl.PrinterDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.impl.ScannerDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.impl.TagDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.impl.UpgradeDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.modules.beeper.BeeperDevice;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderDevice;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVDevice;
import com.cylalix.smartpos.tysmartposapi.modules.led.LedDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pinpad.PinPadDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pos.PosTerminal;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterDevice;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScannerDevice;
import com.cylalix.smartpos.tysmartposapi.modules.tag.TagDevice;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.UpgradeDevice;

public class BasePos {
    protected final String TAG="BasePos";
    /**
     * Static, so one context and API pair is shared by every BasePos and subclass instance; each
     * later BasePos(Context) call overwrites it.
     */
    private static Context mContext;
    private static DeviceApi mDeviceApi;
    private static TerminalApi mTerminalApi;

    /**
     * Leaves the static fields untouched, so a subclass built this way sees whatever the last
     * BasePos(Context) call stored, or null if none has run.
     */
    public BasePos() {
    }

    public BasePos(Context context){
        mContext=context;
        PosServiceSupport support =new PosServiceSupport();
        support.initPosService(mContext);
        mTerminalApi =new TerminalApi(support);
        // DeviceApi is only created when a secure element is reported, so without one
        // getDeviceApi() stays null unless an earlier call had already set it.
        if(DeviceSupport.isSeExist()){
            mDeviceApi =new DeviceApi(support);
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected DeviceApi getDeviceApi() {
        return mDeviceApi;
    }

    protected TerminalApi getTerminalApi() {
        return mTerminalApi;
    }

    /**
     * Each device getter calls the implementation class's static getInstance(); for EMVDeviceImpl
     * that returns one lazily created shared instance rather than a new object.
     */
    public PosTerminal getPosTerminal(){
        return PosTerminalImpl.getInstance();
    }

    public CardReaderDevice getCardReaderDevice(){
        return CardReaderDeviceImpl.getInstance();
    }

    public EMVDevice getEMVDevice(){
        return EMVDeviceImpl.getInstance();
    }

    public LedDevice getLedDevice(){
        return LedDeviceImpl.getInstance();
    }

    public PinPadDevice getPinPadDevice(){
        return PinPadDeviceImpl.getInstance();
    }

    public PrinterDevice getPrinterDevice(){
        return PrinterDeviceImpl.getInstance();
    }

    public BeeperDevice getBeeperDevice(){
        return BeeperDeviceImpl.getInstance();
    }

    public ScannerDevice getScannerDevice(){
        return ScannerDeviceImpl.getInstance();
    }

    public UpgradeDevice getUpgradeDevice(){
        return UpgradeDeviceImpl.getInstance();
    }

    public TagDevice getTagDevice(){
        return TagDeviceImpl.getInstance();
    }


}

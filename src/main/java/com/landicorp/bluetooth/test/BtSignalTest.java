/*
 * A LandiTestView test case meant to measure Bluetooth signal stability. init creates the
 * Bluetooth helper, and destory sets isExitTest and unregisters the receiver. test prints 155
 * numbered messages 100 ms apart. The private helpers poll either discoverability every 50 ms or
 * scan results every 1000 ms against a timeout. The scan-result search stores the target device's
 * RSSI in the rssi field.
 */
package com.landicorp.bluetooth.test;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.testframe.LandiTestView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BtSignalTest extends LandiTestView {
    private static final String TAG = "landi_tag_BtSignalTest";
    private static final int TIMEOUT = 30 * 1000;

    Bluetooth bluetooth;
    String mac = System.getProperty("landicorp.bt.peer", "00:18:32:FD:A8:DA");
    int rssi;
    boolean isExitTest = false;
    /**
     * Twelve hours in milliseconds: 12 * 3600 * 1000 = 43,200,000.
     */
    long excTimes = 12 * 3600 * 1000;
    /**
     * Polls every 50 ms until isDiscoverable reports true, or returns false once more than timeout
     * ms have passed. With timeout 0 it still checks once.
     */
    private boolean blockStartScan(int timeout){
        boolean isStart = false;
        long lastTime = System.currentTimeMillis();
        while((System.currentTimeMillis() - lastTime)<=timeout){
            if(bluetooth.isDiscoverable()){
                isStart = true;
                break;
            }
            Sleeper.sleep(50);
        }

        return isStart;
    }

    /**
     * Same polling as blockStartScan, but waits for isDiscoverable to turn false.
     */
    private boolean blockStopScan(int timeout){
        boolean isStop = false;
        long lastTime = System.currentTimeMillis();
        while((System.currentTimeMillis() - lastTime)<=timeout){
            if(!bluetooth.isDiscoverable()){
                isStop = true;
                break;
            }
            Sleeper.sleep(50);
        }
        return isStop;
    }
    /**
     * Compares each entry's extra_mac with des, and the first match wins. As a side effect it
     * parses that entry's extra_rssi into rssi. A null or empty list returns false and leaves rssi
     * unchanged.
     */
    private boolean isContainDevice(ArrayList<Map<String,String>> list,String des){
        boolean isExists = false;
        if(list == null||list.size()==0){
            return false;
        }
        Iterator<Map<String,String>> iterator = list.iterator();
        while(iterator.hasNext()){
            Map<String,String> info = iterator.next();
            if(info.get("extra_mac").equals(des)){
                rssi = Integer.parseInt(info.get("extra_rssi"));
                isExists = true;
                break;
            }
        }
        return isExists;
    }
    /**
     * Checks the scan list before each 1000 ms sleep, so a device that is already found returns at
     * once. It stops when the device appears, discovery ends, more than timeout ms pass, or
     * isExitTest is set. Discovery is cancelled if it is still active.
     */
    private boolean isScanDevice(long timeout){
        long lastTime = System.currentTimeMillis();
        boolean isScan = false;
        while (true) {
            isScan = isContainDevice(bluetooth.getScanBluetoothDevice(), mac);
            if(isScan||!bluetooth.isDiscoverable()||(System.currentTimeMillis()-lastTime)>timeout||isExitTest){
                if(bluetooth.isDiscoverable()){
                    bluetooth.cancelDiscovery();
                }
                return isScan;
            }
            Sleeper.sleep(1000);
        }
    }

    @Override
    public void init() {
        bluetooth = new Bluetooth(this);

    }

    @Override
    public void test() {
        int index = 0;
        // Runs exactly 155 times, with index going from 1 to 155, for about 15.5 s of sleeps in
        // all.
        while (!(index == 155)){
            index++;
            showMessage("#######excuseTime"+ index+"#########", false);
            Sleeper.sleep(100);
        }


    }

    @Override
    public LinkedHashMap<String, LinkedHashMap<String, String>> result() {
        return null;
    }

    @Override
    public void destory() {
        // Setting the flag makes a running isScanDevice return at its next check.
        isExitTest = true;
        bluetooth.unregisteredBluetoothReceiver();
    }

    @Override
    public String getCaseName() {
        return "\u84dd\u7259\u4fe1\u53f7\u7a33\u5b9a\u6027\u6d4b\u8bd5";
    }
}

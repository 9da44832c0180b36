/*
 * Routes traffic for one host over a second connected network so it can be used alongside ethernet
 * or Wi-Fi. prepareRoute reads the connection states, resolves the host to an int address with
 * lookupHost and asks ConnectivityManager for a host route; checkCoexist reads a system property
 * that says whether coexistence is enabled. The Context and ConnectivityManager are fetched once
 * in the constructor and kept for later calls.
 */
package com.landicorp.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.landicorp.poslog.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Coexist {

    private final static String TAG_LOG = "landi_tag";
    /**
     * The same numeric values as ConnectivityManager's TYPE_ETHERNET, TYPE_MOBILE and TYPE_WIFI,
     * passed to getNetworkInfo.
     */
    final static private int TYPE_ETHERNET = 9;
    final static private int TYPE_MOBILE = 0;
    final static private int TYPE_WIFI = 1;

    ConnectivityManager connectivityManager;
    Context context;

    public Coexist(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Prepare routings for specific host to use for an special network interface
     * @param host
     * @return true if it was successfully done
     */
    private boolean prepareRoute(String host) {

        if(connectivityManager == null){
            Log.d(TAG_LOG, "ConnectivityManager is null, cannot try to force a mobile connection");
            return false;
        }
        boolean result;
        NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(TYPE_WIFI).getState();
        NetworkInfo.State ethState = connectivityManager.getNetworkInfo(TYPE_ETHERNET).getState();
        NetworkInfo.State mobileState = connectivityManager.getNetworkInfo(TYPE_MOBILE).getState();
        int mobileHostAddress;

        // With ethernet connected, the host goes over Wi-Fi if Wi-Fi is connected, otherwise over
        // mobile; with ethernet down, both Wi-Fi and mobile must be connected and mobile gets the
        // route. Any other mix returns false without a lookup.
        if (ethState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
            if (wifiState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
                mobileHostAddress = lookupHost(host);
                if (-1 == mobileHostAddress) {
                    Log.e(TAG_LOG, "Wrong host address transformation, result was " + mobileHostAddress);
                    return false;
                }
                result = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_WIFI, mobileHostAddress);
                Log.d(TAG_LOG, "requestRouteToHost result: " + result);

            } else if (mobileState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
                mobileHostAddress = lookupHost(host);
                if (-1 == mobileHostAddress) {
                    Log.e(TAG_LOG, "Wrong host address transformation, result was " + mobileHostAddress);
                    return false;
                }
                result = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, mobileHostAddress);
                Log.d(TAG_LOG, "requestRouteToHost result: " + result);
            } else {
                return false;
            }
        } else if (wifiState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
            if (mobileState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
                mobileHostAddress = lookupHost(host);
                if (-1 == mobileHostAddress) {
                    Log.e(TAG_LOG, "Wrong host address transformation, result was " + mobileHostAddress);
                    return false;
                }
                result = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, mobileHostAddress);
                Log.d(TAG_LOG, "requestRouteToHost result: " + result);
            } else {
                return false;
            }
        } else {
            return false;
        }

        return result;
    }

    /**
     * The first property read is only logged; the result comes from persist.sys.network.coexist
     * and is true only for the exact string "true", so null, empty or any other value gives false.
     */
    private boolean checkCoexist() {
        String str = "ro.epay.ota.ver";
        //for test
        String temp = MySystemProperties.get(str);
        Log.d(TAG_LOG,"test read prop:"+ temp);

        str = "persist.sys.network.coexist";
        temp = MySystemProperties.get(str);
        if (null == temp) {
            return false;
        } else if (temp.equals("true")) {
            return true;
        }
        return false;
    }

    private static int lookupHost(String hostname) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) |
                ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);

        return addr;
    }
}

/*
 * Chooses which one network link is active and offers two address helpers. The constructor builds
 * Wi-Fi, mobile and Ethernet helpers, and setCommunicationType switches by turning every link off
 * and then enabling only the requested one. getLocalIpAddress and isIpAddress work on their own
 * and don't touch those helpers.
 */
package com.landicorp.communication;

import android.content.Context;
import android.os.Build;

import com.landicorp.poslog.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Communication {
    Context context;
    /**
     * Values for setCommunicationType; NULL_COM_TYPE matches no case, so passing it only turns
     * every link off.
     */
    public final static int NULL_COM_TYPE = 0;
    public final static int MOBILE_COM_TYPE = 1;
    public final static int WIFI_COM_TYPE = 2;
    public final static int ETH_COM_TYPE = 3;
    public final static int PPPOE_COM_TYPE = 4;

    Mobile mobile;
    Wifi wifi;
    Eth eth;

    public Communication(Context context) {
        this.context = context;
        this.wifi = new Wifi(context);
        this.mobile = new Mobile(context);
        this.eth = new Eth(context);
    }

    /**
     * 关闭 Wi-Fi、移动网络；特定机型上还关闭以太网和PPPoE
     * @return
     */
    private boolean closeAllCommunicationMode() {
        // Ethernet and PPPoE are turned off only on these two product names; elsewhere they are
        // left as they are.
        if (Build.PRODUCT.equals("imx53_w280") || Build.PRODUCT.equals("unimarsh_w280pv2_me2")) {
            // Steps run in order and stop at the first failure, leaving the later links untouched
            // and the device partly switched.
            if (eth.setEthEnable(false) == false)
                return false;
            if (eth.setPppoeEnable(false) == false)
                return false;
        }
        if (wifi.setWifiEnable(false) == false)
            return false;
        if (mobile.setMobileDataEnabled(false) == false)
            return false;
        return true;
    }

    /**
     * 设置网络通讯方式，1-MOBILE, 2-WIFI, 3-ETH,以太网, 4-PPPOE
     * @param type，网络通讯方式
     * @return
     */
    public boolean setCommunicationType(int type) {

        boolean result = false;
        result = closeAllCommunicationMode();
        if (!result)
            return result;

        // An unknown type falls through to default and returns the true left by
        // closeAllCommunicationMode, with every link off.
        switch (type) {
            case MOBILE_COM_TYPE:
                result = mobile.setMobileDataEnabled(true);
                break;
            case WIFI_COM_TYPE:
                result = wifi.setWifiEnable(true);
                break;
            case ETH_COM_TYPE:
                result = eth.setEthEnable(true);
                break;
            case PPPOE_COM_TYPE:
                result = eth.setPppoeEnable(true);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 取得本地 ip
     * @return
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address in interface enumeration order;
                    // null when there is none or the interfaces can't be listed.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("here",ex.toString());
        }
        return null;
    }

    /**
     * 判断是否是 ipv4 地址
     * @param str
     * @return
     */
    public boolean isIpAddress(String str) {
        int start = 0;
        int end = str.indexOf('.');
        int numBlocks = 0;

        // Each dot-separated block must parse as an integer from 0 to 255, and an empty block
        // throws and gives false. "1..2.3" fails on the empty second block, and an empty string
        // never enters the loop and yields 0 blocks.
        while (start < str.length()) {
            if (end == -1) {
                end = str.length();
            }
            try {
                int block = Integer.parseInt(str.substring(start, end));
                if ((block > 255) || (block < 0)) {
                    return false;
                }
            }
            catch (NumberFormatException e) {
                return false;
            }
            numBlocks++;
            start = end + 1;
            end = str.indexOf('.', start);
        }
        // The loop stops when start reaches the length, so a trailing dot adds no block:
        // "1.2.3.4." counts 4 blocks and is rejected only by the endsWith check.
        return numBlocks == 4 && !str.endsWith(".");
    }
}

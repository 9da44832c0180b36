package com.landicorp.communication;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.NetworkInfo;

import com.landicorp.andcomlib.ethernetlib.EthernetLib;
import com.landicorp.system.SystemLib;

/**
 * Thin wrapper over EthernetLib for Ethernet and PPPoE control.
 */
public class Eth {
    /**
     * When true, most Ethernet calls and pppoeConnect return fixed values without touching
     * EthernetLib. setPppoeEnable, the other PPPoE calls and the interface, MAC and DHCP queries
     * ignore it.
     */
    private boolean DEBUG = false;
    Context context;
    /**
     * 以太网电气信号连接状态 : 断开中
     */
    public static final int ETHERNET_STATE_DISABLING = 0;
    /**
     * 以太网电气信号连接状态 : 断开
     */
    public static final int ETHERNET_STATE_DISABLED = 1;
    /**
     * 以太网电气信号连接状态 : 链接中
     */
    public static final int ETHERNET_STATE_ENABLING = 2;
    /**
     * 以太网电气信号连接状态 : 链接正常
     */
    public static final int ETHERNET_STATE_ENABLED  = 3;
    /**
     * 以太网电气信号连接状态 : 未知
     */
    public static final int ETHERNET_STATE_UNKNOWN  = 4;

    EthernetLib ethernetLib;

    private final static String TAG = "landi_tag_andcomlib_Eth";

    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    private final static int TIMEOUT = 2 * 60 * 1000;

    /**
     * 初始化
     * @param context
     */
    public Eth(Context context) {
        // When SystemLib.checkLandiDevice() is false, context and ethernetLib stay null, and every
        // call that reaches ethernetLib throws NullPointerException.
        if (SystemLib.checkLandiDevice() == false)
            return;
        this.context = context;
        this.ethernetLib = new EthernetLib(this.context);
    }

    private boolean setPppoeEnable_system(boolean enable){
        return ethernetLib.setPppoeEnable_system(enable);
    }

    /**
     * 获取以太网电气信号状态, 0 -- 正在断开,1 -- 断开, 2 -- 正在链接，3 -- 链接成功
     * @return
     */
    public int getEthernetState() {
        // In DEBUG mode this reports ETHERNET_STATE_DISABLING (0), not a connected state.
        if( DEBUG ) return ETHERNET_STATE_DISABLING;
        return ethernetLib.getEthernetState();
    }

    /**
     * 判断是否联网
     * @return
     */
    public boolean judgeEthConnectState(NetworkInfo.State state){
        if( DEBUG ) return true;
        return ethernetLib.judgeEthConnectState(state);
    }

    /**
     * 设置以太网是否可用
     * @return
     */
    public boolean setEthEnable(boolean enable){
        if( DEBUG ) return true;
        // Calls the system only when the current state differs, so repeating the same request
        // returns true at once.
        if (ethernetLib.isEthEnable() != enable)
            return setEthEnable_system(enable);
        else
            return true;
    }

    /**
     * 设置 pppoe 是否可用
     * @return
     */
    public boolean setPppoeEnable(boolean enable){
        // Same no-op rule as setEthEnable, but not gated by DEBUG, so it always reaches
        // ethernetLib.
        if (ethernetLib.isPppoeEnabled() != enable)
            return setPppoeEnable_system(enable);
        else
            return true;
    }

    private boolean setEthEnable_system(boolean enable){
        return ethernetLib.setEthEnable(enable);
    }

    /**
     * 取得以太网联网状态
     * @return NetworkInfo.State
     */
    public NetworkInfo.State getEthConnectState(){
        // In DEBUG mode this always reports CONNECTED.
        if( DEBUG ) return NetworkInfo.State.CONNECTED;
        return ethernetLib.getEthConnectState();
    }


    /**
     * 以太网联网(静态IP方式)
     * @param ipaddr ip地址
     * @param mask 子网掩码
     * @param route 网关地址
     * @param dns1 域名解析服务器1
     * @param dns2 域名解析服务器2
     * @return 成功返回true, 失败返回false
     */
    public boolean ethStaticIpConnect(String ipaddr, String mask, String route, String dns1, String dns2) {
        if( DEBUG ) return true;
        return ethernetLib.ethStaticIpConnect(ipaddr, mask, route, dns1, dns2);
    }

    /**
     * 以太网联网(DHCP方式)
     * @return 成功返回true, 失败返回false
     */
    public boolean ethDhcpConnect() {
        if( DEBUG ) return true;
        return ethernetLib.ethDhcpConnect();
    }

    /**
     * 断开以太网连接
     * @return 成功返回true, 失败返回false
     */
    public boolean disconnectEth() {
        if( DEBUG ) return true;
        return ethernetLib.disconnectEth();
    }

//////////////////////////////////以上为以太网接口， 以下为PPPOE 接口///////////////////////////////////////////
    /**
     * 以PPPOE 的方式联网
     * @param name PPPOE账号
     * @param password PPPOE密码
     * @return 成功返回true, 失败返回false
     */
    public boolean pppoeConnect(String name, String password) {
        if( DEBUG ) return true;
        return ethernetLib.pppoeConnect(name, password);
    }



    /**
     * 取得Pppoe联网状态
     * @return NetworkInfo.State
     */
    public NetworkInfo.State getPppoeConnectState(){
        return ethernetLib.getPppoeConnectState();
    }

    /**
     * 判断Pppoe是否联网
     * @return
     */
    public boolean judgePppoeConnectState(NetworkInfo.State state){
        return ethernetLib.judgePppoeConnectState(state);
    }

    /**
     * 断开 Pppoe 连接
     * @return 成功返回true, 失败返回false
     */
    public boolean disconnectPppoe() {
        return ethernetLib.disconnectPppoe();
    }
    /**
     * 取得 Eth 接口状态
     * @return int
     */
    public int getEthernetIfaceState(){
        return ethernetLib.getEthernetIfaceState();
    }

    /**
     * 取得 Eth连接状态
     * @return int
     */
    public int getEthernetCarrierState() {
        return ethernetLib.getEthernetCarrierState();
    }

    /**
     * 取得 Eth 接口名称
     * @return String
     */
    public String getEthernetIfaceName() {
        return ethernetLib.getEthernetIfaceName();
    }


    /**
     * 取得以太网 mac地址
     * @return String
     */
    public String getEthernetHwaddr(String name) {
        return ethernetLib.getEthernetHwaddr(name);
    }

    /**
     * 取得以太网 DhcpInfo
     * @return DhcpInfo
     */
    public DhcpInfo getDhcpInfo(){
        return ethernetLib.getDhcpInfo();
    }

    public boolean setupPppoe(String user, String password,String dns1,String dns2,String enableIface) {
        return ethernetLib.setupPppoe(user,password, dns1, dns2, enableIface);
    }

    public boolean startPppoe() {
        return ethernetLib.startPppoe();
    }

    public boolean stopPppoe() {
        return ethernetLib.stopPppoe();
    }

    public String getPppoePhyIface() {
        return ethernetLib.getPppoePhyIface();
    }
}

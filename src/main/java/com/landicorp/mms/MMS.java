/*
 * Sends text messages through SmsManager and sends multimedia messages over the mobile data
 * network. sendMMS reads the SIM subscriber ID to pick a message-center URL, proxy host and APN
 * name. It then brings up the MMS network feature, waits for that APN to connect, routes the proxy
 * host and hands the encoded message to MMSSender. The wait uses a ConditionVariable that an inner
 * broadcast receiver opens when the chosen APN reports connected. sendMMS then unregisters the
 * receiver and stops the feature, whether or not connecting succeeded.
 */
package com.landicorp.mms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

import java.net.InetAddress;
import java.net.UnknownHostException;

 public class MMS{

	private static final String TAG = "landi_tag_andcomlib_MMS";
	private static final int TIMEOUT = 30*1000;//30s
	private static final String SMS_SEND_ACTION = "SMS_SEND_ACTION";
	private static final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
	
	//不同运营商彩信中心的URL和代理url;
    public static String mmscUrl_cm = "http://mmsc.monternet.com";//移动彩信中心
    /**
     * These are the preset center URLs and proxy hosts that initMMS chooses between. They are
     * public and not final, so callers can replace them before sending.
     */
    public static String mmscUrl_ct = "http://mmsc.vnet.mobi";//电信彩信中心
    public static String mmscUrl_uni ="http://mmsc.vnet.mobi";
    public static String mmsProxy_cm = "10.0.0.172";
    public static String mmsProxy_ct = "10.0.0.200";
    public static String mmsProxy_uni ="10.0.0.172";
	
    Context context;
    String mmsSimType;//apn
	String mmsCenter;//彩信中心
	String mmsProxy;//彩信代理
	ConnectivityManager connectivityManager;
	ConditionVariable conditionVariable;
	ConnectivityBroadcastReceiver mReceiver;//注册广播接收者
	
	public MMS(Context context){
		this.context = context;
		// The condition starts closed, so block in connectNetwork waits until the receiver opens
		// it or the timeout passes.
		conditionVariable = new ConditionVariable();
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * 发送短信
	 * @param destination 短信接收方
	 * @param text 短信内容
	 */
	public void sendSMS(String destination,String text){

		SmsManager smsManager = SmsManager.getDefault();  
		//发送短信成功的回执  
		Intent sentIntent = new Intent(SMS_SEND_ACTION);  
		// The sent and delivered outcomes arrive later as broadcasts with these actions. sendSMS
		// returns without waiting for them.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,sentIntent, 0);  
		//收到短信成功的回执  
		Intent deliverintent = new Intent(SMS_DELIVERED_ACTION);  
		PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0,deliverintent, 0);  
		//发送短信
		smsManager.sendTextMessage(destination, null, text, sentPI, deliverPI);  
	}
	
	
	/**
	 * 发送彩信 
	 * @param destination 彩信接收方
	 * @param filePath 彩信内容的文件路径
	 * @param subject 彩信的主题
	 * @return 彩信是否发送成功
	 */
    public boolean sendMMS(String destination , String filePath , String subject){
    	// initMMS must run first, because it fills mmsCenter, mmsProxy and mmsSimType, which the
    	// sender, the route request and the receiver all read. When the subscriber ID is null or
    	// unmatched, the earlier values, or null, stay in place.
    	initMMS(context);
    	boolean result = false;//是否发送成功
    	MMSSender mmsSender = new MMSSender();
    	mmsSender.setMMSUrl(mmsCenter);
    	mmsSender.setProxy(mmsProxy);
    	result = connectNetwork();//开启GPRS网络及打开AP
    	if( result ){
    		MMSInfo info = new MMSInfo(context, destination, subject);
    		info.addPart(filePath);
    		result = MMSSender.sendMMS(info.getMMSBytes());
    	}
    	// The receiver exists only when connectNetwork took the waiting path.
    	if (mReceiver != null) {
    		context.unregisterReceiver(mReceiver);//取消监视广播
    		mReceiver = null;
    	}
    	connectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");//关闭GPRS网络
    	return result;
    }
    
    /**
     * 获取当前SIM卡参数，设定彩信apn、彩信中心地址和彩信proxy
     * @param context
     */
    private void initMMS(Context context){
    	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telephonyManager.getSubscriberId();//取出IMSI 
        if (imsi == null) 
            return;
        // The start of the subscriber ID selects one of three preset groups. Two prefixes share
        // the first group.
        if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
        	Log.i(TAG, "当前SIM卡：移动网络");
        	mmsCenter = mmscUrl_cm;
        	mmsProxy = mmsProxy_cm;
        	mmsSimType = "cmwap"; 
        } else if (imsi.startsWith("46001")) {
        	Log.i(TAG, "当前SIM卡：联通");
        	mmsCenter = mmscUrl_uni;
        	mmsProxy = mmsProxy_uni;
        	mmsSimType = "3gwap"; 
        } else if (imsi.startsWith("46003")){
        	Log.i(TAG, "当前SIM卡：电信");
        	mmsCenter = mmscUrl_ct;
        	mmsProxy = mmsProxy_ct;
        	mmsSimType = "ctwap"; 
        }
    }
    
    /**
     * 将一个主机名（域名）解析成网络顺序字节32位IPv4地址
     */
    private static int lookupHost(String hostName) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostName);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        // Packs the address with its first byte in the lowest bits. For bytes 1, 2, 3, 4 the
        // result is 0x04030201. Only the first four bytes are read. An unknown host gives -1.
        addr = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                | (addrBytes[0] & 0xff);
        return addr;
    }
    /**
     * 开启GPRS网络,连接彩信代理服务器
     */
    private boolean connectNetwork(){
    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	// Wi-Fi is switched off so that the mobile network carries the MMS traffic.
    	if(wifiManager.isWifiEnabled()){
    		wifiManager.setWifiEnabled(false);//关闭WIFI
    	}
    	int netFeatureResult;//return 0 连接已建立，1连接正在建立
    	boolean result = false;//彩信代理是否连接成功
        netFeatureResult = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");

        Log.i(TAG, "startUsingNetworkFeature = "+netFeatureResult);
        // A result of 0 means the feature is already active, and true is returned without a route
        // request. A result of 1 leads to the wait below. Any other value returns false.
        if(netFeatureResult==0){
        	//连接已建立
        	result = true;
        }else if(netFeatureResult==1){
        	//连接正在建立
        	Sleeper.sleep(1000*5);
        	// After a five-second pause, the receiver is registered and the thread blocks for up
        	// to TIMEOUT, 30 seconds. If the wait times out, the result stays false.
        	mReceiver = new ConnectivityBroadcastReceiver();//注册监视广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(mReceiver, intentFilter);
            if(conditionVariable.block(TIMEOUT)){//网络已经就绪
            	// close resets the condition so that a later sendMMS on this object blocks again.
            	conditionVariable.close();
            	result = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, lookupHost(mmsProxy));//连接彩信代理
            	Log.i(TAG, "requestRouteToHost = "+result);
	        }  
        }
		return result;
     }
    /**
     * 广播接收者
     */
    class ConnectivityBroadcastReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast whose extra info equals mmsSimType and whose state is CONNECTED
            // opens the condition. A DISCONNECTED state is only logged.
            String actionString = intent.getAction();
            if(actionString.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            	NetworkInfo mInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);  
                String mNetTypeName = mInfo.getExtraInfo();  
                if (TextUtils.equals(mNetTypeName, mmsSimType)) {  
                    //只处理彩信APN的连接状态变化
                    if (mInfo.getState() == NetworkInfo.State.CONNECTED) {  
                        Log.i(TAG, "NetworkInfo.State.CONNECTED");
                        conditionVariable.open();
                    } else if (mInfo.getState() == NetworkInfo.State.DISCONNECTED) {  
                        Log.i(TAG, "NetworkInfo.State.DISCONNECTED");  
                    }  
                }
            }
        }     
    } 
	
}

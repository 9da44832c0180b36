/*
 * Starts an external scanning activity and delivers its outcome to the caller's listener through a
 * broadcast receiver, from one lazily created instance. startScan stores the listener, replaces
 * any registered receiver with a fresh one on the application context, and then launches the
 * activity with the config's extras. The receiver turns the broadcast's type extra into a result
 * code, calls the listener, and then unregisters itself. If the launch throws, startScan
 * unregisters the receiver and reports -3. The listener and receiver fields are shared by
 * startScan and the receiver, so a newer scan replaces the listener of an earlier one.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.helper.ScannerHelper;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScanResult;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScanResultListener;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScannerConfig;
import com.cylalix.smartpos.tysmartposapi.modules.scanner.ScannerDevice;

/**
 * 扫码器功能实现类
 */
public class ScannerDeviceImpl extends BasePos implements ScannerDevice {
	private final String TAG = "ScannerDeviceImpl";
	private final ScannerHelper mScannerHelper;
	/**
	 * Overwritten on each startScan; the receiver reads it when a result arrives, so only the
	 * latest caller is notified.
	 */
	private ScanResultListener mListener;
	private static ScannerDeviceImpl scannerDevice;
	
	public static ScannerDeviceImpl getInstance() {
        if (scannerDevice == null) {
            synchronized (ScannerDeviceImpl.class) {
                if (scannerDevice == null) {
                	scannerDevice = new ScannerDeviceImpl();
                }
            }
        }
        return scannerDevice;
    }

    private ScannerDeviceImpl() {
    	mScannerHelper = ScannerHelper.getInstance();
    }
	
	@Override
	public void startScan(ScannerConfig scannerConfig, ScanResultListener scanResultListener) {
		mListener = scanResultListener;
		// Unregistering the previous receiver first keeps at most one registered, so a stale
		// receiver never reports to the new listener. The application context is used for both
		// register and unregister so that they match.
		if (receiver != null) {
			getContext().getApplicationContext().unregisterReceiver(receiver);
		}
		receiver = new TYBroadcastReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(SCANNER);
        getContext().getApplicationContext().registerReceiver(receiver, filter);
        
		try {
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_MAIN);
	        intent.setClassName("com.cylalix.smartpos.tycodescan", "com.cylalix.smartpos.tycodescan.ScanActivity");
	        // A null scannerConfig throws inside the try. The receiver registered above is then
	        // unregistered and the listener is given an error result.
	        intent.putExtras(scannerConfig.getConfig());
	        
	        // An Activity context gets the result under request code 102; any other context must
	        // add FLAG_ACTIVITY_NEW_TASK, because Android requires that flag to start an activity
	        // from outside an Activity.
	        if(getContext() instanceof Activity) {
	        	((Activity)getContext()).startActivityForResult(intent, 102);
	        } else {
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	getContext().startActivity(intent);
	        }
	        
		} catch (Exception e) {
			e.printStackTrace();
			if (receiver != null) {
				getContext().getApplicationContext().unregisterReceiver(receiver);
				// Clearing the field keeps a later startScan from unregistering an already removed
				// receiver, which Android rejects with IllegalArgumentException.
				receiver = null;
			}
			if (mListener != null) {
				ScanResult scanResult = new ScanResult();
				scanResult.setResultCode(-3);
				mListener.onScanResult(scanResult);
			}
		}
	}

	@Override
	public void stopScan() {
		
	}

	private boolean checkApkExist(Context context, String packageName) {
	    if (packageName == null || "".equals(packageName))
	        return false;
	    try {
	        context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	private BroadcastReceiver receiver;
	/**
	 * The receiver's filter only accepts this action; TYPE and RESULT are the extra keys it reads.
	 */
	private final String SCANNER = "com.cylalix.scan.result";
	private final String TYPE = "type";
	private final String RESULT = "result";
	
	/**
	 * Inner, non-static class, so onReceive can read mListener and clear the outer receiver field.
	 */
	class TYBroadcastReceiver extends BroadcastReceiver {
	    public static final int TYPE_RESULT = 10;
	    public static final int TYPE_FINISH = 11;
	    public static final int TYPE_TIMEOUT = 12;
	    public static final int TYPE_ERR = 13;
	    
	    @Override
	    public void onReceive(Context paramContext, Intent paramIntent) {
	        String action = paramIntent.getAction();
	        if (SCANNER.equals(action)) {
	            // A missing type extra gives 0, which no case matches, so it is reported as -3.
	            int type = paramIntent.getIntExtra(TYPE, 0);
	            ScanResult scanResult = new ScanResult();
	            switch (type) {
	                // Mapping: 10 gives 0 plus the scanned text, 11 gives -1, 12 gives -2, and any
	                // other type, including 13, gives -3.
	                case TYPE_RESULT:
	                    scanResult.setResultCode(0);
	                    String result = paramIntent.getStringExtra(RESULT);
	                    scanResult.setQrContent(result);
	                    break;
	                case TYPE_FINISH:
	                    scanResult.setResultCode(-1);
	                    break;
	                case TYPE_TIMEOUT:
	                    scanResult.setResultCode(-2);
	                    break;
	                default:
	                    scanResult.setResultCode(-3);
	                    break;
	            }
	            
	            if(mListener != null) {
	            	mListener.onScanResult(scanResult);
	            }
	            
	            // Unregisters after the first matching broadcast, so each startScan delivers at
	            // most one result; nulling the field stops startScan from unregistering it again.
	            if(receiver != null) {
	            	paramContext.getApplicationContext().unregisterReceiver(this);
	            	receiver = null;
	            }
	        }
	    }
	}
	
}

package com.landicorp.gps;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import com.landicorp.aidl_do.ServiceConfig;
import com.landicorp.config.AndComLib;
import com.landicorp.poslog.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * This is a GPS class that can operate on all GPS
 *
 */


public class GPS {
	 private GpsStatus gpsStatus;
	 private static final int TIME = 1000; // Minimum time interval to trigger location update, in milliseconds
	 private static final float METER = 0; // Minimum shift to trigger location update, in meters

	 /**
	  * These fields are written only by MyLocationListener.onLocationChanged and read by the
	  * getters. They stay zero until the first fix arrives.
	  */
	 double Latitude;//Latitude
	 double Longitude;//Longitude
	 double Altitude;//Altitude
	 float Accuracy;//precision
	 float Bearing;
	 float Speed;//speed
	 long Time;//time    
	 float ElapsedRealtimeNanos;//elapsed realtime of the fix
	 private static final String TAG="landi_tag_andcomlib_gps";
	
	 // Location service, also used to listen to satellite signal changes
	 LocationManager locationManager = null;
	 int fixNum = 0;//Number of satellites fixed (currently received satellites)
	 int satelliteNum = 0;//Number of satellites (current visible satellites)
	 Iterable<GpsSatellite> allSatellites = null;//Receive all satellite information
	
	 MyLocationListener myLocationListener = new MyLocationListener();//Location listening
     MyGpsStatusListener myGpsStatusListener = new MyGpsStatusListener();//GPS status listener
	 Context context;
	/**
	 *   Constructor
	 * @param context     
	 * 	Applicationcontext
	 */
	public GPS(Context context) {
		this.context = context;
		// Get the location service and listen to satellite signal changes.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The status listener is registered at construction, so satellite counts update even
		// before startGps(). stopGps() removes both listeners, so these counts stop changing
		// after a stop until startGps() registers them again.
		locationManager.addGpsStatusListener(myGpsStatusListener);
	
	}
	/**
	 *      Get the current time stamp, the millisecond
	 * @return Current time stamp, in milliseconds
	 */
	public long getTime() {
		return Time;
	}
	/**
	 *      Get the current speed， Unit/second
	 * @return Current speed， Unit/second
	 */
	public float getSpeed() {
		return Speed;
	}
	/**
	 *      Get the elapsed realtime of the last location fix
	 * @return Elapsed realtime of the last location fix
	 */
	public float getElapsedRealtimeNanos() {
		return ElapsedRealtimeNanos;
	}
	/**
	 *      Get the current direction
	 * @return Current bearing
	 */
	public float getBearing() {
		return Bearing;
	}
	/**
	 *     Get the current altitude
	 * @return Current altitude
	 */
	public double getAltitude() {
		return Altitude;
	}
	/**
	 *     Get the accuracy of the latitude and longitude
	 * @return Accuracy of the last location fix
	 */
	public float getAccuracy() {
		return Accuracy;
	}
	/**
	 *      Get satellite information, need to scan
	 * @return A satellite information object 
	 */
	public Iterable<GpsSatellite> getAllSatellites() {
		return allSatellites;
	}
	/**
	 *      Get the signal to noise ratio (SNR)
	 * @return Signal to noise ratio 
	 */
	public float getSnr(GpsSatellite satellite) {
		return satellite.getSnr();
	}
	/**
	 *      Get the satellite number
	 * @return The satellite number 
	 */
	public float getPrn(GpsSatellite satellite) {
		// The int PRN is widened to float.
		return satellite.getPrn();
	}
	/**
	 *    Get the number of satellites (currently visible satellites)
	 * @return satellite number
	 */
	public int getSatelliteNum(){
		return satelliteNum;
	}
	/**
	 *    Gets the number of satellite signals received
	 * @return The number of connected satellites (currently received satellites)
	 */
	public int getFixNum() {
		return fixNum;
	}
	/**
	 *      Check if the GPS switch is open and return if it is open
	 * @return If it is open, it returns true, otherwise it is false.
	 */
	public boolean isGpsOpen(){
		// This reads the secure location setting for the GPS provider only.
		return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
	} 
	 /**
	 *      Control the GPS switch; only acts when GPS is not in the requested state
	 * @param isOpen
	 */
	public void setGpsOpen(boolean isOpen){
	        // When GPS is already in the requested state, neither branch runs.
	        if(isGpsOpen() != isOpen){
	        	// System Authority API
	        	if(AndComLib.isSystemPermission()){
	        		setGpsOpen_system(isOpen);
	        	}
	        	// AIDL
	        	else{
	        		ServiceConfig.getServiceDo().setGpsOpen_aidl(isOpen);
	        	}
	        }

	    }

	    private void setGpsOpen_system(boolean isOpen) {
	    	// This second check skips the settings write when the provider is already in the
	    	// requested state.
	    	if(isGpsOpen() != isOpen){
	    		if( isOpen ){
	    			 Log.i(TAG, "set Gps open");
	    		}else{
	    			Log.i(TAG, "set Gps close");
	    		}
				Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
						LocationManager.GPS_PROVIDER, isOpen);
	    	}
		}
		/**
	    * Start receiving GPS location updates
	    */
	      public void startGps(){
			// Fixed interval to get location information, parameters 2 and 3 control the refresh frequency
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIME, METER, myLocationListener);
		    locationManager.addGpsStatusListener(myGpsStatusListener);

	      }
	    /**
	     * Close GPS
	     */
	     public void stopGps(){
	    	 Log.i(TAG, "stopGps");
	    	 locationManager.removeUpdates(myLocationListener);
	    	 locationManager.removeGpsStatusListener(myGpsStatusListener);
	     }
	    /**
	     * Get the current longitude
	     * @ Return longitude
	     */
	     public double getLongitude() {
		     return Longitude;
	     }
	    /**
	    * Get the current latitude
	    * @ Return latitude
	    */
	     public double getLatitude() {
		     return Latitude;
	     }
	    /**
	    * GPS status change event
	    *
	    */

	     class MyGpsStatusListener implements GpsStatus.Listener {
		     public void onGpsStatusChanged(int event) {
			     // The status is re-read on every event, before the switch, so gpsStatus always
			     // holds the latest snapshot. Passing null lets LocationManager allocate a new
			     // GpsStatus on each call instead of filling one in.
			     gpsStatus = locationManager.getGpsStatus(null);
			     switch (event) {
			         //Running
		             case GpsStatus.GPS_EVENT_STARTED:
		         	     Log.i(TAG, "GPS status: GPS_EVENT_STARTED");
		         	     break;
			         //Stopping
			         case GpsStatus.GPS_EVENT_STOPPED:
			             Log.i(TAG, "GPS status: GPS_EVENT_STOPPED");
			             break;
			         //First position
				     case GpsStatus.GPS_EVENT_FIRST_FIX:
					     Log.i(TAG, "GPS status: GPS_EVENT_FIRST_FIX");
					     break;
			         //Satellite status
				     case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					     Log.i(TAG, "GPS status: GPS_EVENT_SATELLITE_STATUS");
					     // allSatellites stays null until the first GPS_EVENT_SATELLITE_STATUS
					     // arrives, so getAllSatellites() returns null before then.
					     allSatellites = gpsStatus.getSatellites();
					     Iterator<GpsSatellite> iterator = allSatellites.iterator();
					     // Both counters are reset before each pass, so they describe only the
					     // latest satellite report and do not add up across events.
					     fixNum = 0;
					     satelliteNum = 0;
					     while (iterator.hasNext()) {
						     GpsSatellite satellites = iterator.next();
						     if(satellites.usedInFix()){
						    	 fixNum++;
						     }
						     satelliteNum++;
						     satellites.getAzimuth();
						     satellites.getElevation();
						     satellites.getPrn();
						     satellites.getSnr();
						     Log.i(TAG, "###"+"getPrn"+satellites.getPrn()+";"+"getSnr:"+satellites.getSnr()+"######");
					     }//End of while
					     // A report in which no satellite is used in a fix counts as lost signal,
					     // even when satellites are still visible.
					     if(fixNum==0)
					     {
					    	 Log.i(TAG, "失去信号");
					     }
                         Log.i(TAG, "卫星数："+satelliteNum+" "+ "已连接卫星数："+fixNum);
				         break;
			     }
		     }
	     }

	    // Location listening
	    class MyLocationListener implements LocationListener {
	        /**
	         * Location information has been updated
	         */
	        public void onLocationChanged(Location location) {
			    Log.d(TAG,"gps provider onLocationChanged Longitude:"+location.getLongitude());//Longitude
			    Log.d(TAG,"gps provider onLocationChanged Latitude:"+location.getLatitude());//Latitude
			    Accuracy = location.getAccuracy();
			    Altitude = location.getAltitude();
			    Bearing = location.getBearing();
			    ElapsedRealtimeNanos = location.getElapsedRealtimeNanos();
			    Latitude = location.getLatitude();
			    Longitude = location.getLongitude();
			    Speed = location.getSpeed();
			    Time = location.getTime(); 
			    
			    Log.i(TAG, "精度:"+Accuracy+";"+"高度:"+Altitude);
			    Log.i(TAG, "方向:"+Bearing+";"+"###:"+ElapsedRealtimeNanos);
			    Log.i(TAG, "纬度:"+Latitude+"经度:"+Longitude);
			    // this.getTime resolves to the listener's getTime(long), not the outer
			    // GPS.getTime(). The log line therefore ends with the empty string that
			    // getTime(long) returns, after it has logged the date parts.
			    Log.i(TAG, "速度:"+Speed+"时间戳:"+this.getTime(Time));        
		    }

	        /**
		     * GPS provider disabled
		     */
	        public void onProviderDisabled(String provider) {
	    	    Log.d(TAG,"onProviderDisabled provider:"+provider);
	        }

	        /**
		     * GPS provider Enable
		     */
	        public void onProviderEnabled(String provider) {
	    	    Log.d(TAG, "onProviderEnabled provider:" + provider);
	        }

	        /**
		     * Providers change status
		     */
		    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	    Log.d(TAG,"onStatusChanged provider:"+provider+"status:"+String.valueOf(status));
	    	    switch(status){
	    	    case LocationProvider.OUT_OF_SERVICE:
	    		    Log.i(TAG, "当前GPS状态为服务区外状态");
	    		    break;
	    	    case LocationProvider.TEMPORARILY_UNAVAILABLE:
	    		    Log.i(TAG, "当前GPS状态为暂停服务状态");
	    		    break;
	    	    case LocationProvider.AVAILABLE:
	    		    Log.i(TAG, "当前GPS状态为可见状态");
	    		    break;
	    	    }

	        }
		
	       // ----------------------- Time format conversion --------------- ------
	        public String getTime(long time) { 
	        	SimpleDateFormat yearsdf=new SimpleDateFormat("yyyy");
	        	SimpleDateFormat monsdf=new SimpleDateFormat("MM");
	        	SimpleDateFormat daysdf=new SimpleDateFormat("dd");
	        	SimpleDateFormat hoursdf=new SimpleDateFormat("HH");
	        	SimpleDateFormat minutesdf=new SimpleDateFormat("mm");
	        	SimpleDateFormat secondsdf=new SimpleDateFormat("ss");
			    Date dt = new Date(time);
			    // Each part is formatted in the device's default time zone.
			    Log.i(TAG, "++++++++++++++++" + yearsdf.format(dt)+":"+monsdf.format(dt)+":"+daysdf.format(dt)+":"+hoursdf.format(dt)+":"+minutesdf.format(dt)+":"+secondsdf.format(dt));
			    // Deprecated Date getters use offsets. The year counts from 1900, the month runs 0
			    // to 11, and getDay() is the day of the week, 0 for Sunday, not the day of the
			    // month.
			    Log.i(TAG, "getYear:" + dt.getYear());
			    Log.i(TAG, "getMonth:" + dt.getMonth());
			    Log.i(TAG, "getDay:" + dt.getDay());
			    Log.i(TAG, "getHours:" + dt.getHours());
			    Log.i(TAG, "getMinutes:" + dt.getMinutes());
			    Log.i(TAG, "getSeconds:" + dt.getSeconds());
			    return "";
	    }

	            //------------------------ End of time format conversion --------------- ---------------
	}
	
	

}

package com.landicorp.gps;

import android.content.Context;
import android.location.GpsSatellite;

import java.util.Collections;
import java.util.Iterator;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This is a GPS Expand class that can operate on all GPS
 *
 */

public class GpsExpand {
    public static final int EM_SUCCESS = 0x0000;    // Success
    public static final int EM_ERROR = 0x0001;     // Other errors
    public static final int EM_ERRPARAM = 0x008B;   // Parameter error
    public static final int EM_CMD_GPSGETINFO = 7;//GPS data reading function
    public static final int EM_CMD_GPSUP = 8;// GPS up function
    public static final int EM_CMD_GPSDOWN = 9;// GPS down function
    public static final int EM_CMD_GPSRST = 10;// GPS reset function
    public static final int EM_CMD_AGPS = 11;// AGPS Function
    public static final int EM_START_COLD = 1;//     Coldboot
    public static final int EM_START_WARM = 2;//Warmboot
    public static final int EM_START_HOT = 3;//hotboot
    public static final int EM_CMD_SETPROTO = 32;// Set protocol
    GPS gps;
    Context context;
	/**
	 *   Constructor
	 * @param context     
	 * 	ApplicationContext
	 */
	public GpsExpand(Context context) {
		this.context = context;
		// Each GpsExpand owns a separate GPS. Its status listener starts at construction. Location
		// fields need startGps(), which is called here.
		gps = new GPS(context);
		gps.startGps();
	}
	/**
	 *      extension function 
	 * @ param cmd 
	 * 	Parameter 	 
	 * @ param data  
	 * 	Input and output data
	 * @return Return value {@link #EM_SUCCESS},{@link #EM_ERROR}
	 * or {@link #EM_ERRPARAM}
	 */
	public int EA_ucGpsExpand(int cmd, Object data){
		// Command codes and start modes share one switch. GPSGETINFO fills data when it is an
		// ET_GPS_INFO_STRUCT; other commands never read it. Only GPSGETINFO,
		// GPSUP, GPSDOWN and START_COLD return EM_SUCCESS. Codes that are known but not handled
		// return EM_ERRPARAM, and unknown codes return EM_ERROR.
		switch(cmd){
		case EM_CMD_GPSGETINFO:
			getGpsInfo(data instanceof ET_GPS_INFO_STRUCT ? (ET_GPS_INFO_STRUCT) data : new ET_GPS_INFO_STRUCT());
			return EM_SUCCESS;
		case EM_CMD_GPSUP:
			gpsUp();
			return EM_SUCCESS;
		case EM_CMD_GPSDOWN:
			gpsDown();
			return EM_SUCCESS;
		case EM_CMD_GPSRST:
			return EM_ERRPARAM;
		case EM_CMD_AGPS:
			return EM_ERRPARAM;
		case EM_START_COLD: 
			startCold();
			return EM_SUCCESS; 
		case EM_START_WARM:
			return EM_ERRPARAM;
		case EM_START_HOT:
			return EM_ERRPARAM;
	    case EM_CMD_SETPROTO: 
			return EM_ERRPARAM; 
		default:
			return EM_ERROR;
		}
	}
	//Cold start function
	private boolean startCold() {
		// A cold start means down, then up, in that order, so the up request runs last.
		gpsDown();
		gpsUp();
		return true;
		
	}
   // Switch GPS on
	private boolean gpsUp() {
		gps.setGpsOpen(true );
		return true;
	}
  // Switch GPS off
	private boolean gpsDown() {
		gps.setGpsOpen( false );
		return true;
	}
	
   private ET_GPS_INFO_STRUCT getGpsInfo(ET_GPS_INFO_STRUCT info) {
	   Iterable<GpsSatellite> allSatellites = gps.getAllSatellites();
	   Iterator<GpsSatellite> iterator = allSatellites != null ? allSatellites.iterator() : Collections.<GpsSatellite>emptyIterator();
       ET_GPS_SATEL_STRUCT [] list = new ET_GPS_SATEL_STRUCT[20];
	   	int n=0;
	   	int used=0;
	   	while (iterator.hasNext()) {
	   		ET_GPS_SATEL_STRUCT summary = new ET_GPS_SATEL_STRUCT(); 
	   		GpsSatellite satellites = iterator.next();
			if(satellites.usedInFix()){
				used++;
			}
			summary.number = satellites.getPrn();
			summary.SNR = satellites.getSnr();
			if (n == list.length) list = Arrays.copyOf(list, n * 2);
			list[n] = summary;
			n++;
		 }//End of while
	   	// total_satel counts every satellite in the last status report. used_satel counts those
	   	// used in the fix.
	   	info.total_satel = n;
	   	info.used_satel = used;
	   	info.speed = gps.getSpeed();
	   	info.height = (float) gps.getAltitude();
	   	info.latitude_value = changeGpsLoc(gps.getLatitude());
	   	info.longtitude_value = changeGpsLoc(gps.getLongitude());
	   	info.utc_time = this.getGpsTime(gps.getTime());
	   	info.utc_data = this.getGpsDate(gps.getTime());
	   	info.satel = list;
	   	// The status is 'A' only when both latitude and longitude are non-zero. Before any fix
	   	// both are still 0, so the status is 'B'. A fix lying exactly on the equator or the prime
	   	// meridian also reads 'B'.
	   	if(gps.getLatitude()!=0&&gps.getLongitude()!=0){
			info.status = 'A';
		}else{
			info.status = 'B';
		}
        return info;
 
		
	}
	private ET_GPS_LOC_STRUCT changeGpsLoc(double f) {
		ET_GPS_LOC_STRUCT str = new ET_GPS_LOC_STRUCT();
		// The casts truncate toward zero. For example, 31.2304 gives degree 31. Then 0.2304*60 =
		// 13.824 gives minute 13, and 0.824*60 = 49.44 gives seconds 49. A negative input makes
		// every part negative: -31.5 gives -31, -30 and 0.
		str.degree = (int) f;
		str.minute = (int) ((f-str.degree)*60);
		str.seconds = (int) (((f-str.degree)*60-str.minute)*60);
		return str;
	}
	private ET_GPS_TIME_STRUCT getGpsTime(long time) {
		ET_GPS_TIME_STRUCT str =new ET_GPS_TIME_STRUCT();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(time);
		// Hour, minute and second are read in UTC.
		str.hour = cal.get(Calendar.HOUR_OF_DAY);
		str.minute = cal.get(Calendar.MINUTE);
		str.seconds = cal.get(Calendar.SECOND);
		return str;
	}
	private ET_GPS_DATA_STRUCT getGpsDate(long time) {
		ET_GPS_DATA_STRUCT str =new ET_GPS_DATA_STRUCT();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(time);
		// The year is the full year, the month is 1-based, and data is the day of the month.
		// All three are read in UTC.
		str.year = cal.get(Calendar.YEAR);
		str.month = cal.get(Calendar.MONTH) + 1;
		str.data = cal.get(Calendar.DAY_OF_MONTH);
		return str;
	}
	
	class ET_GPS_INFO_STRUCT { //GPS Information function
		   int used_satel;//No. of satellites used in the fix
		   int total_satel;//Visible satellites
		   char latitude; // North latitude
		   ET_GPS_LOC_STRUCT latitude_value;//latitude
		   char longtitude;//East longitude
		   ET_GPS_LOC_STRUCT longtitude_value;//longitude
		   ET_GPS_TIME_STRUCT utc_time;//UTC Time
		   ET_GPS_DATA_STRUCT utc_data;//UTC date
		   char status;//A: valid positioning data   B: no positioning data
		   float speed;//speed(Every second) 
		   float azimuth;//direction angle（against true north as 0）
		   float height;//height
		   ET_GPS_SATEL_STRUCT [] satel;//Satellite information
		   char reserved;//reserve
		 }
	   class ET_GPS_LOC_STRUCT{//longitude and latitude
		   int degree ;//degree (degree)
		   int minute;//minute(minute)
		   float seconds;//second (second)
	   }
	   class ET_GPS_TIME_STRUCT{//hour : minute:second
		   int hour;
		   int minute;
		   int seconds;
	   };
	   class ET_GPS_DATA_STRUCT{//year:month:day
		   int year;
		   int month;
		   int data;
	   }
	   class ET_GPS_SATEL_STRUCT{// Satellite information
		   int number;// The satellite number
		   float SNR;//signal-to-noise ratio
	   }
}

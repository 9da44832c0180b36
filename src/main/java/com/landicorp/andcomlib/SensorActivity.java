/*
 * Shows a full-screen SensorTest view sized to the screen width and height reported by
 * ProductInfo. While isUpdate holds, the updateThread worker samples X values from four sensor
 * wrappers once a second. It then hands the text to a Handler, which writes it into sensorStatus
 * on the handler's own thread.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.landicorp.sensor.Accelerometer;
import com.landicorp.sensor.Magnetic;
import com.landicorp.sensor.Orientation;
import com.landicorp.sensor.Proximity;
import com.landicorp.sensor.SensorTest;
import com.landicorp.system.ProductInfo;

public class SensorActivity extends Activity {
	private static final String TAG = "landi_tag_andcomlib_SensorActivity";
	SensorTest sensorTest;
	Magnetic magnetic;
	Accelerometer accelerometer;
	Proximity proximity;
	Orientation orientation;
	boolean isUpdate;
	TextView sensorStatus;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorTest = new SensorTest(SensorActivity.this,ProductInfo.getSrcWidth(SensorActivity.this), ProductInfo.getSrcHeight(SensorActivity.this));
		setContentView(sensorTest);
	}
	
	/**
	 * Created during field initialization with the no-argument constructor, so it is bound to the
	 * thread that constructs the activity. It reads the string stored under TAG and appends a line
	 * break before showing it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String data = bundle.getString(TAG)+"\r\n";
			sensorStatus.setText((CharSequence) data);		
			sensorStatus.invalidate();
		}
	};
	
	/**
	 * The loop checks isUpdate about once per second, after each sleep. An interrupt during sleep
	 * is printed, and that round's sample is still sent.
	 */
	class updateThread extends Thread{
		
		@Override
		public void run() {
			 while(isUpdate){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				Bundle bundle = new Bundle();
				// All four sensor fields are read every round, so each must be set before the
				// thread starts.
				bundle.putString(TAG,"Accelerometer"+ accelerometer.getAccelerometerValueX() + ";\r\n" +
						" magnetic："+magnetic.getMagneticValueX() + ";\r\n" +
						" proximity "+proximity.getProximityValue() + ";\r\n"+
						" orientation "  + orientation.getOrientationValueX());
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}
}

/*
 * A test screen that drives MyTestServer from a four-entry list, where tapping an entry starts,
 * stops, binds or unbinds the service. MyConnect is the single ServiceConnection used for both
 * binding and unbinding, and it only logs connect and disconnect events. A ShowLogHandler wraps
 * the LogView that displays log text.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landicorp.poslog.Log;
import com.landicorp.server.test.MyTestServer;
import com.landicorp.testframe.LogView;
import com.landicorp.testframe.ShowLogHandler;

import java.util.ArrayList;
import java.util.List;

public class ServerTestActivity extends Activity {
	private static final String TAG = "landi_tag_andcomlib_ServerTestActivity";
	LogView logview_show;
	ListView lv_cmdSend;
	MyConnect myConnect;
	ShowLogHandler showHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_test_activity_layout);
		myConnect = new MyConnect();
		initView();
		
		// Must be created after initView, because it wraps logview_show, which initView assigns;
		// with the order swapped it would receive null.
		showHandler = new ShowLogHandler(logview_show);
		setListen();
	}
	
	@Override
	protected void onDestroy() {
		// unbindService throws when this connection is not bound, for example when bindService was
		// never tapped, so the exception is swallowed and destruction goes on.
		try {
			unbindService(myConnect);
		} catch (Exception e) {
			// ignored, e.g. when the service is not bound
		}
		super.onDestroy();
	}
	
	private void initView(){
		logview_show = (LogView) findViewById(R.id.logview_server_test_activity_showMessage);
		lv_cmdSend = (ListView) findViewById(R.id.lv_server_test_activity_testCase);
		lv_cmdSend.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, getData()));
	}
	
	private void setListen(){
		lv_cmdSend.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the order of entries in getData. Position 2 uses
				// BIND_AUTO_CREATE, so binding creates the service if it is not already running.
				switch (position) {
				case 0:
					startService(new Intent(ServerTestActivity.this, MyTestServer.class));
					break;

				case 1:
					stopService(new Intent(ServerTestActivity.this, MyTestServer.class));
					break;
				case 2:
					bindService(new Intent(ServerTestActivity.this, MyTestServer.class), myConnect, Context.BIND_AUTO_CREATE);
					break;
				case 3:
					try {
						unbindService(myConnect);
					} catch (Exception e) {
						// ignored, e.g. when the service is not bound
					}
					break;
				default:
					break;
				}
				
			}
			
		});
	}
	
	/**
	 * Labels for the list. Their order decides which service action each tap triggers, so
	 * reordering them changes the mapping in setListen.
	 */
	private List<String> getData(){
		List<String> data= new ArrayList<String>();
		data.add("startService");
		data.add("stopService");
		data.add("bindService");
		data.add("unBindService");
		return data;
	}
	/**
	 * The same instance is passed to both bindService and unbindService, which Android requires in
	 * order to match an unbind to its bind.
	 */
	class MyConnect implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected");
		}
		
	}
}

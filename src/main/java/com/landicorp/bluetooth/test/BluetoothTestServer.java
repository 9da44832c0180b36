/*
 * Plays the peer side of a Bluetooth link as a server socket, so a client can be tested for
 * disconnects, timeouts and throughput. serverBluetooth is an echo loop, and serverBluetooth1
 * pushes one framed 4104-byte packet ten times to a single client. Both keep the listening socket
 * in the shared server field, so cancelServerListen can close it. isExitTest, set through
 * setExitTestFlag, is checked only between clients. Log lines go through context cast to
 * BluetoothActivity, so any other Context makes those casts throw.
 */
package com.landicorp.bluetooth.test;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.andcomlib.BluetoothActivity;
import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.typetrans.TypeTrans;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 该类主要是模拟蓝牙对接设备，对蓝牙进行测试时用到。
 * 模拟蓝牙作服务端，侦听客户端的接入，一般是用来测试蓝牙本身。 比如蓝牙连接断开、超时测试、传输效率测试等。
 */
public abstract class BluetoothTestServer {
	private static final String TAG = "landi_tag_andcomlib_bluetoothTestServer";
	Context context;
	Bluetooth bluetooth;
	BluetoothServerSocket server = null;
	private boolean isExitTest =false;

	public BluetoothTestServer(Context context) {
		this.context = context;
		bluetooth = new Bluetooth(context);
	}

	public boolean getExitTestFlag(){
		return isExitTest;
	}
	public void setExitTestFlag(boolean exitFlag){
		isExitTest = exitFlag;
	}
	/**
	 * Setting server to null after closing makes a repeated call do nothing.
	 */
	public void cancelServerListen(){
		if(server!=null){ 
			Log.i(TAG, "close server : " + bluetooth.closeBluetoothServerSocket(server));
			server = null;			
		}	
	}
	
	/**
	 * Echo server. It accepts one client at a time and writes back every chunk it reads. It runs
	 * until isExitTest is set, listenBluetooth returns null, or closing a client socket fails.
	 * The server socket is closed in every case.
	 */
	public void serverBluetooth() {
		// One 1024-byte buffer is reused for every read. Each chunk is copied into an array of
		// exactly len bytes before it is echoed.
		byte[] buf = new byte[1024];
		// 创建服务端socket
		server = bluetooth.createBluetoothServerSocket();
		if (server == null)

			return;

		// The flag is read only here, so setting it while a client is connected takes effect only
		// after that client disconnects and its socket is closed.
		while (!isExitTest) {

			((BluetoothActivity) context).writeLog("\u5f00\u59cb\u84dd\u7259\u4fa6\u542c...");
			// 侦听，并且打开客户端连入的socket，侦听接入采用阻塞方式 方法返回是检测到客户端接入并建立连接
			BluetoothSocket socket = bluetooth.listenBluetooth(server);
			if (socket == null) {
				cancelServerListen();
				return;
			}
			((BluetoothActivity) context).writeLog("\u6709\u8bbe\u5907\u63a5\u5165");
			// 接收数据阻塞

			InputStream inputStream;
			try {
				inputStream = socket.getInputStream();
				// A read exception or the peer closing (-1) ends this inner loop.
				while (true) {
					int len = 0;
					try {
						// read blocks until data arrives. len is then from 1 to 1024, or -1 at end
						// of stream.
						len = inputStream.read(buf);
						// 返回-1时对方已断开
						if (len == -1) {
							break;
						}
					} catch (Exception e) {
						((BluetoothActivity) context).writeLog("\u5bf9\u65b9\u4e3b\u52a8\u65ad\u5f00");
						e.printStackTrace();
						break;
					}
					((BluetoothActivity) context).writeLog("\u63a5\u6536\u5230\u957f\u5ea6\u4e3a " + len + " \u957f\u5ea6\u6570\u636e");
					byte[] tempbuf = new byte[len];
					System.arraycopy(buf, 0, tempbuf, 0, len);

					// 主动将收到的内容发送过去。
					Log.i(TAG, "receive length:" + len + ";buf = " + Arrays.toString(tempbuf));
					// A failed send is only logged; the loop keeps reading from the same client.
					boolean sendMsg = bluetooth.send(socket, tempbuf);
					Log.i(TAG, "sendMsg:" + sendMsg);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			boolean ret = bluetooth.closeBluetoothSocket(socket);
			if (!ret) {
				break;
			}
		}

		bluetooth.closeBluetoothServerSocket(server);
	}

	
	public void serverBluetooth1() {
		// 创建服务端socket
		server = bluetooth.createBluetoothServerSocket();
		if (server == null)
			return;
		
		((BluetoothActivity) context).writeLog("\u5f00\u59cb\u84dd\u7259\u4fa6\u542c...");

		// 侦听，并且打开客户端连入的socket，侦听接入采用阻塞方式 方法返回是检测到客户端接入并建立连接
		BluetoothSocket socket = bluetooth.listenBluetooth(server);

		if (socket == null) {
			cancelServerListen();
			return;
		}
		((BluetoothActivity) context).writeLog("\u6709\u8bbe\u5907\u63a5\u5165");
		Sleeper.sleep(5000);
		// Frame layout: start byte 0x02 at 0, header bytes at 1 to 5, 4096 data bytes at 6 to
		// 4101, the LRC at 4102 and end byte 0x03 at 4103. That makes 4104 bytes in all.
		byte[] buf = new byte[4096 + 8];
		buf[0] = 0x02;// 报文开始标志
		buf[1] = (byte) 0x44;
		buf[2] = 0;
		buf[3] = 1;
		buf[4] = 0;
		buf[5] = 0;

		byte[] dataBuf = FileCfg.createBuf(4096, 1);
		System.arraycopy(dataBuf, 0, buf, 6, dataBuf.length);

		// The LRC input is buf[1] through buf[4102], 4102 bytes. It covers the header, the data
		// and the LRC slot, which is still zero at this point, and leaves out both start and end
		// bytes.
		byte[] bcc = new byte[buf.length - 2];
		System.arraycopy(buf, 1, bcc, 0, bcc.length);

		buf[buf.length - 2] = FileCfg.getLRC(bcc);
		buf[buf.length - 1] = (byte) 0x03;// 报文结束标志

		Log.i(TAG, TypeTrans.byte2HexString(buf));

		if (socket != null) {
			// Ten sends, 2000 ms apart; their results are not checked.
			for (int i = 0; i < 10; i++) {
				bluetooth.send(socket, buf);
				Sleeper.sleep(2000);
			}
		}
		Sleeper.sleep(5000);
		bluetooth.closeBluetoothSocket(socket);
		bluetooth.closeBluetoothServerSocket(server);

	}

	public abstract void writeLog(String log);

}

/*
 * Downloads one URL into one file on its own thread and reports through the Handler it is given.
 * DOWNLOADING messages carry a whole-number percent string. DOWNLOAD_OK follows a finished
 * transfer. DOWNLOAD_ERR carries a text, both for failures and for cancel. Redirects (301/302) are
 * followed by hand before the body is read, and cancel(), called from another thread, sets a flag
 * that the read loop checks after each chunk.
 */
package com.qd.emalls_retail.common.update;

import android.content.Context;
import android.os.Handler;

import com.qd.emalls_retail.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

	/**
	 * Length assumed for the percent when the server sends no Content-Length.
	 */
	private static final int DEFAULT_FILE_LEN = 3500000;
	public static final int DOWNLOAD_ERR=-1;
	public static final int DOWNLOADING = 0;
	public static final int DOWNLOAD_OK=1;
	
	private File dFile;
	private String dUrl;
	/**
	 * Volatile because cancel() writes it from another thread while the read loop reads it.
	 */
	private volatile boolean shutdownRequested = false;
	private Handler dHandler = new Handler();

    private Context context;

	private int redirectCount=0;
	private String location;
	private URL url;
	private HttpURLConnection conn;
	private int code;

	public DownloadThread(Context mContext, String dUrl,
			File dFile, Handler dHandler) {
        this.context = mContext;
		this.dUrl = dUrl;
		this.dFile = dFile;
		this.dHandler = dHandler;
	}

	@Override
	public void run() {
		super.run();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try {
			download(context);
		} catch (Exception e) {
			e.printStackTrace();
			dHandler.sendMessage(dHandler.obtainMessage(DOWNLOAD_ERR, context.getResources().getString(R.string.net_error)));
		}
	}

	private void download(Context mContext) throws Exception {
		//1.设置redirectCount初始值为0
		redirectCount=0;
		location=dUrl;
		do{
			url=new URL(location);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setRequestProperty("User-agent", "Mozilla/4.0");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-type","application/vnd.android.package-archive");
			//2.设置HttpURLConnection对象不自动跟随重定向
			conn.setInstanceFollowRedirects(false);
			//3.取得服务器返回码
			code=conn.getResponseCode();
			//4.取得服务器返回的重定向地址
			location=conn.getHeaderField("Location");
			//5.累加redirectCount，循环判断是否满足条件，如果返回码为301或者302，则循环，否则不进入循环
			if(++redirectCount>=10){
				// The tenth request ends the loop even if it was redirected again; that 3xx code
				// then fails the 200 check below.
				break;
			}
		}while(code==HttpURLConnection.HTTP_MOVED_PERM||code==HttpURLConnection.HTTP_MOVED_TEMP);
		if (code == 200) {
			if (!dFile.exists()) {
				dFile.mkdirs();
			}
			if (dFile.exists()) {
				dFile.delete();
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = null;
			try {
			fos = new FileOutputStream(dFile);
			int fileLen = conn.getContentLength();

			fileLen = fileLen == -1 ? DEFAULT_FILE_LEN : fileLen;

			String pct;
			byte[] buf = new byte[1024];
			int readLen = 0;
			int downloadSize = 0;
			while (true) {
				readLen = is.read(buf);
				if (readLen == -1) {
					break;
				}

                fos.write(buf, 0, readLen);

				downloadSize += readLen;
				// Example: 1,750,000 of 3,500,000 bytes gives "50.0", which is cut at the dot to
				// "50".
				pct = (downloadSize / (float)fileLen) * 100f+"";
				if (!shutdownRequested) {
					String msg=pct.substring(0, pct.indexOf("."));
					dHandler.sendMessage(dHandler.obtainMessage(DOWNLOADING, msg));
				}else {
					// Cancel stops reading at the next 1 KB chunk, and the partial file stays on
					// disk.
					break;
				}
			}
			fos.flush();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} finally {
					is.close();
					conn.disconnect();
				}
			}
			// No DOWNLOAD_OK is sent after a cancel, since cancel() has already posted
			// DOWNLOAD_ERR.
			if (!shutdownRequested) {
				dHandler.sendMessage(dHandler.obtainMessage(DOWNLOAD_OK));
			}else {
				System.out.println("canceled");
			}
		}else {
			dHandler.sendMessage(dHandler.obtainMessage(DOWNLOAD_ERR, context.getResources().getString(R.string.net_error)));
		}
	}

	public void cancel() {
		shutdownRequested = true;
		dHandler.sendMessage(dHandler.obtainMessage(DOWNLOAD_ERR, "下载已取消"));
		this.interrupt();
	}

}

/*
 * Wraps an android.hardware.Camera in a SurfaceView that shows its preview either inside a dialog
 * it builds or wherever the view is placed, takes still pictures saved as JPEG files, and records
 * MP4 video with microphone audio. Calls are expected in the order construct, openCamera,
 * startPreview, take pictures or record, stopPreview, closeCamera; startPreview reads mCamera
 * before any null check, so a camera must be open. A picture request passes the JPEG from the
 * camera callback to a SaveImageThread, whose isFin flag the caller polls (takePicture) or checks
 * (isTakePicFin). Pictures and recordings are named by the current second and written under
 * mPicDir.
 */
package com.landicorp.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Camera extends SurfaceView implements SurfaceHolder.Callback{
	private final static char YES = 1;
	private final static char NO = 0;
	/**
	 * Set to the external storage root with a trailing separator only if storage was mounted at
	 * construction, otherwise it stays null; file names are appended to it directly.
	 */
	private String mPicDir = null;
	private String mVideoDir = null;
	private MediaRecorder mMediaRecorder = null;
	private Bitmap bitmap = null;
	private Dialog mDlg = null;
	private SurfaceHolder mHolder = null;
	private android.hardware.Camera mCamera = null;
	/**
	 * Requested preview width and height, used only to choose a supported preview size in
	 * startPreview.
	 */
	private int mCameraW, mCameraH;
	/**
	 * The dialog is shown and dismissed only while this equals SP_DIALOG and a dialog exists;
	 * without a dialog it stays 0 until setShowPlace.
	 */
	private char showPlace;
	/**
	 * Read by the picture callback when a picture arrives; the boolean overloads set it and the
	 * value persists for later calls that don't pass it.
	 */
	boolean isSavePic = true;


	public final char SP_DIALOG = 1;
	public final char SP_VIEW = 2;
	/**
	 * Volatile because the camera callback thread writes it while takePicture and isTakePicFin
	 * read it; null means no result yet for the current request.
	 */
	private volatile SaveImageThread mSaveImageThread;

	private static final String TAG = "landi_tag_andcomlib_Camera";
	/**
	 * @param context:
	 *            上下文
	 * @param dlg:
	 *            是否需要使用对话框
	 * @param width:
	 *            摄像头的宽
	 * @param height:
	 *            摄像头的高
	 */
	public Camera(Context context, Boolean dlg, int width, int height) {
		super(context);
		mCameraW = width;
		mCameraH = height;
		fileCfg = new FileCfg();
		doSomeInit(context);
		if (dlg) {
			initDialog(context);
			showPlace = SP_DIALOG;
		}

	}

	private void doSomeInit(Context context) {
		mHolder = getHolder();
		// Registers this view for surface events; the SurfaceHolder is what startPreview and
		// startRecord later hand to the camera and recorder.
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPicDir = getSDCardPath();
			mVideoDir = getSDCardPath();
		}
	}

	private String getSDCardPath() {
		File sdcardDir = Environment.getExternalStorageDirectory();
		return sdcardDir.getAbsolutePath() + File.separator;
	}

	private void initDialog(Context context) {
		mDlg = new Dialog(context);
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		// The view becomes the dialog's only content, filling it, so the preview is seen only
		// while the dialog is shown.
		ll.addView(this);
		this.mDlg.setContentView(ll);
	}

	/**
	 * 打开摄像头 默认Camera
	 */
	public boolean openCamera() {

		// Opens camera id 0; the result is true only if mCamera now holds a camera.
		mCamera = android.hardware.Camera.open(0);
		return mCamera != null;
	}

	/**
	 * 打开指定编号的摄像头
	 * 
	 * @param cameraid
	 */
	public boolean openCamera(int cameraid) {
		// Valid ids run from 0 to getNumberOfCameras() - 1.
		mCamera = android.hardware.Camera.open(cameraid);
		return mCamera != null;
	}

	public void startPreview() {
		if (mDlg != null && showPlace == SP_DIALOG) {
			mDlg.show();
		}
		// Preview runs at 5 fps; pictures come back as 320x240 JPEG at quality 100, with autofocus
		// and the flash held on as a torch.
		android.hardware.Camera.Parameters params = mCamera.getParameters();
        params.setPreviewFrameRate(5);
        params.setPictureFormat(PixelFormat.JPEG);
        params.set("jpeg-quality", 100);
        // Without a supported preview size smaller than the requested dimensions, the current
        // preview size stays; see getFitSupportedPreviewSize.
        android.hardware.Camera.Size size = getFitSupportedPreviewSize(mCameraW, mCameraH);
		if (size != null) {
			params.setPreviewSize(size.width, size.height);
		}
		params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
		params.setPictureSize(320, 240);
        params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
		mCamera.setParameters(params);
		try {
			// A failure to bind the surface is only printed, and the preview is still started.
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
		}
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	/**
	 * 同步拍照，拍完后返回
	 */
	public void takePicture() {
		// Cleared before the request so the wait below sees the new picture's thread, not the
		// previous one.
		mSaveImageThread = null;
		if (mCamera == null) {
			return;
		}
		mCamera.takePicture(mShutterCallback, myRawCallback, mPictureCallback);
		// Polls every 50 ms until the picture callback has run and, when saving, the file has been
		// written. The callback arrives on the camera's event thread, so this must not be called
		// from the thread that opened the camera. With no open camera, it returns at once.
		while (mSaveImageThread == null || mSaveImageThread.isFin == false) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	public void takePicture(boolean isSave) {
		isSavePic = isSave;
        takePicture();
    }

	/**
	 * Meant for use after asynTakePicture: true once the picture is decoded and, when saving, its
	 * file written and the preview restarted.
	 */
	public boolean isTakePicFin(){
        return (mSaveImageThread != null && mSaveImageThread.isFin);
    }

	/**
	 * 异步拍照，调用后立即返回
	 */
	public void asynTakePicture() {
		mSaveImageThread = null;
		if (mCamera != null) {
			mCamera.takePicture(mShutterCallback, myRawCallback, mPictureCallback);
		}
	}

	public void asynTakePicture(boolean  isSave) {
		isSavePic = isSave;
        asynTakePicture();
    }

	/**
	 * Runs on the camera's event thread: decodes the JPEG into the shared bitmap and publishes a
	 * SaveImageThread; when not saving, the thread is never started and is only marked finished so
	 * waiters return.
	 */
	private android.hardware.Camera.PictureCallback mPictureCallback = new android.hardware.Camera.PictureCallback() {

		public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				mSaveImageThread = new SaveImageThread(bitmap);
			if(isSavePic){
				mSaveImageThread.isFin = false;
				mSaveImageThread.start();
			}else{
				mSaveImageThread.isFin = true;
			}
		}
	};

	/** Handles the shutter event */
	android.hardware.Camera.ShutterCallback mShutterCallback = new android.hardware.Camera.ShutterCallback() {
		public void onShutter() {

		}
	};

	/** Handles data for raw picture */
	android.hardware.Camera.PictureCallback myRawCallback = new android.hardware.Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
		}
	};

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void stopPreview() {
		// Dismisses only the dialog this view built; in view mode only the camera preview stops.
		if (mDlg != null && showPlace == SP_DIALOG)
			mDlg.dismiss();
		if (mCamera != null)
			mCamera.stopPreview();
	}

	public void closeCamera() {
		if (mCamera != null) {
			// Nulling the field lets later null checks see the camera as closed; openCamera must
			// be called again before startPreview.
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * 开始录制视频
	 */
	public  boolean startRecord() {
		// Recordings go under mPicDir, so setPicSavePath also moves them; the directory is created
		// if missing.
		if (!fileCfg.isExists(mPicDir)) {
			if (!fileCfg.mkDir(mPicDir))
				return false;
		}
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.reset();
		boolean isRecord = true;
		if (mCamera != null) {
			// The camera must be unlocked before MediaRecorder can take it over; every failure
			// path below locks it again.
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
		}
		mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
		// MediaRecorder needs sources set before the output format, and encoders, size and frame
		// rate after it; reordering these calls makes them throw.
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setVideoSize(320, 240);
		mMediaRecorder.setVideoFrameRate(15);
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		// 14 digits on a 24-hour clock. Two files started in the same second get the same name.
		CharSequence fileId = DateFormat.format("yyyyMMddHHmmss", cal);
		String fileFullName = mPicDir + fileId + ".mp4";
		mMediaRecorder.setOutputFile(fileFullName);
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (IOException e) {
			isRecord = false;
			Log.e("Camera.java[startRecord]", e.getMessage());
			e.printStackTrace();
		} catch (RuntimeException e) {
			isRecord = false;
			Log.e("Camera.java[startRecord]", e.getMessage());
			e.printStackTrace();
		}
		// On any failure the recorder is released and the camera relocked, so a false result
		// leaves the camera usable for preview and pictures.
		if (!isRecord) {
			mMediaRecorder.release();
			mMediaRecorder = null;
			if (mCamera != null) {
				mCamera.lock();
			}
		}

		return isRecord;
	}

	/**
	 * 停止录制视频
	 */
	public  boolean stopRecord() {
		// With no recording in progress, nothing happens and true is returned.
		boolean status = true;
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (IllegalStateException e) {
				status = false;
				Log.e("Camera.java[stopRecord]", e.getMessage());
				e.printStackTrace();
			} finally {
				// Runs whether or not stop succeeded, so the recorder is always released and the
				// camera returned to this process.
				mMediaRecorder.release();
				mMediaRecorder = null;
				if (mCamera != null) {
					mCamera.lock();
				}
			}
		}
		return status;
	}

	FileCfg fileCfg;

	public boolean checkExternalStorage() {
		// True only when storage was mounted at construction; setPicSavePath changes mPicDir but
		// not mVideoDir, so it can't turn this true.
		return mPicDir != null && mVideoDir != null;
	}


	public void setShowPlace(char showPlace) {
		this.showPlace = showPlace;
	}

	/**
	 * Only the shorter side of the request is compared: width when width <= height, otherwise
	 * height, and a supported size qualifies only if that side is strictly smaller. For 640x480
	 * the heights are compared: 720 and 480 are skipped (gap -240 and 0), 240 gives gap 240 and
	 * 144 gives 336, so 320x240 is chosen.
	 */
	private android.hardware.Camera.Size getFitSupportedPreviewSize(int width, int height) {
		android.hardware.Camera.Parameters parameters = mCamera.getParameters();
		List<android.hardware.Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		android.hardware.Camera.Size rsize = null;
		// 记录差距，一直没找到，找最近的一个
		int min = 1000;
		int length = width < height ? width : height;
		boolean isFit = length == width;
		for (android.hardware.Camera.Size size : previewSizes) {
			int ch;
			if (isFit) {
				ch = width - size.width;
				if (ch > 0 && ch < min) {
					rsize = size;
					min = ch;
				}
			} else {
				ch = height - size.height;
				if (ch > 0 && ch < min) {
					rsize = size;
					min = ch;
				}
			}
		}
		return rsize;
	}

	/**
	 * One thread per picture; it owns the decoded bitmap, and isFin tells pollers that saving and
	 * the preview restart are done.
	 */
	class SaveImageThread extends Thread {
		private Bitmap bitmap;
		private volatile boolean isFin = false;

		public SaveImageThread(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			if (!fileCfg.isExists(mPicDir))
				fileCfg.mkDir(mPicDir);
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			CharSequence fileId = DateFormat.format("yyyyMMddHHmmss", cal);
			String fileFullName = mPicDir + fileId + ".jpg";
			File file = new File(fileFullName);

			try {
				// A false result (file already present from the same second) is only logged; the
				// stream below truncates and overwrites it.
				boolean iscreate = file.createNewFile();
				Log.i(TAG,"create camera " + file.getAbsolutePath() + " :" + iscreate);
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				try {
					// Recompressed at quality 50, lower than the quality 100 the camera delivered.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					bos.flush();
				} finally {
					bos.close();
				}
			} catch (IOException e) {
				Log.e("Camera Log", "Save Pic Failed" + e.getMessage());
			} finally {
				// The platform stops the preview after a picture, so it is restarted here even
				// when saving failed; isFin is set last so waiters return only after the restart.
				mCamera.startPreview();
				postInvalidate();
				isFin = true;
			}
		}
	}

	/**
	 * The path must end with a separator, because names such as yyyyMMddHHmmss.jpg are appended to
	 * it as they are.
	 */
	public void setPicSavePath(String path) {
		this.mPicDir = path;
	}

	/**
	 * Returns the supported picture formats as format constants, not sizes, and needs an open
	 * camera.
	 */
	private List<Integer> getSupportedPictureSize() {
		android.hardware.Camera.Parameters params = mCamera.getParameters();
		return params.getSupportedPictureFormats();
	}
    
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            Log.i(TAG, "camera is exists");
            return true;
        }else{
            Log.i(TAG, "camera is not exists");
            return false;
        }
    }
    
    /**
     * Static query that needs no open camera.
     */
    public int getNumberOfCameras(){
    	return android.hardware.Camera.getNumberOfCameras();
    }
    
    public void cameraOn(boolean iSon){
    }
}

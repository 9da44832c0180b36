/*
 * Runs a camera barcode scan screen and returns the decoded text to the caller as a string extra
 * before closing. The camera opens either at once in onResume, when the preview surface already
 * exists, or later from surfaceCreated, and a CaptureActivityHandler is created only after the
 * driver opens without error. onPause quits that handler and closes the driver. onDestroy drops
 * pending messages and releases the inactivity timer, driver and beep player. A torch button sets
 * the flash mode on the same Camera the manager opened, and each decode is marked by an optional
 * beep and a 200 ms vibration.
 */
package com.qd.emalls_retail.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.core.CameraManager;
import com.google.zxing.core.CaptureActivityHandler;
import com.google.zxing.core.InactivityTimer;
import com.google.zxing.core.ViewfinderView;
import com.qd.common.base.BaseActivity;
import com.qd.emalls_retail.R;

import java.io.IOException;
import java.util.Vector;

public class B2CActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Null until initCamera succeeds and set back to null in onPause, so getHandler can return
     * null.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists: set in surfaceCreated, cleared in surfaceDestroyed,
     * and read by onResume to choose between opening the camera now and waiting for the surface
     * callback.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Mirrors the torch state also shown by image_light's selected flag; it starts false, so the
     * first tap turns the torch on.
     */
    private boolean isLight;
    private LinearLayout ll_back;
    private ImageView image_light;
    private ImageView image_close;
    /**
     * Taken from CameraManager after openDriver succeeds; it stays null if opening fails, which
     * makes the torch button do nothing.
     */
    private Camera camera;
    /**
     * Applied to both stereo channels, so the beep plays at one tenth of full player volume.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Vibration length in milliseconds for each successful decode.
     */
    private static final long VIBRATE_DURATION = 200L;

    /**
     * 初始化Presenter
     */
    @Override
    public void initPresenter() {
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        inactivityTimer = new InactivityTimer(this);
    }

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_b2c;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // With the surface already present, no surfaceCreated call will follow, so the camera must
        // be opened here.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // Nothing else assigns these two fields, so every handler this class creates receives null
        // for both.
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate, turns the beep off;
        // vibration below stays on regardless.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // The decoding handler is stopped before the driver closes, and clearing the field
            // lets initCamera build a fresh handler on the next resume.
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        
    }

    @Override
    public void initView() {
        initTitleBar();

        ll_back = findViewById(R.id.ll_back);
        viewfinderView = findViewById(R.id.viewfinder_view);
        image_light = findViewById(R.id.image_light);
        image_close = findViewById(R.id.image_close);
    }

    @Override
    protected void initListener(){
        ll_back.setOnClickListener(v -> finish());
        image_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera == null) {
                    return;
                }
                // Each tap flips isLight and applies the matching flash mode: off becomes
                // FLASH_MODE_TORCH, and on becomes FLASH_MODE_OFF.
                if (isLight) {
                    isLight = false;
                    image_light.setSelected(false);
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                } else {
                    isLight = true;
                    image_light.setSelected(true);
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                }
            }
        });
        image_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
            camera = CameraManager.get().getCamera();
        } catch (IOException ioe) {
            CameraManager.get().closeDriver();
            return;
        } catch (RuntimeException e) {
            return;
        }
        // Keeps one handler per open camera session; a handler that survives is reused rather than
        // replaced.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera a second time for a surface that is already recorded.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera itself is closed in onPause, not here.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * The scanned text is logged, put under the extra key "result" with RESULT_OK, and the
     * activity finishes, so the caller receives it in its result callback.
     */
    public void handleDecode(Result obj, Bitmap barcode) {
        inactivityTimer.onActivity();
        viewfinderView.drawResultBitmap(barcode);
        playBeepSoundAndVibrate();

        Intent intent = new Intent();
        Log.d("扫描二维码结果", obj.getText());
        intent.putExtra("result", obj.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initBeepSound() {
        // Builds the player once per instance and only when beeping is allowed; a failed load
        // leaves mediaPlayer null, which playBeepSoundAndVibrate treats as no sound.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The asset descriptor is closed once the player has taken its data source.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Pending decode messages are removed so none reach the activity after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        inactivityTimer.shutdown();
        // Called again even though onPause already closed the driver.
        CameraManager.get().closeDriver();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private void initTitleBar(){
    }

    /**
     * Rewinds the clip after each play so the next start begins from its first sample.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
}

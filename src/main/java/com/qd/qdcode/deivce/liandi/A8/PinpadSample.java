/*
 * Loads PIN, MAC and track work keys into the built-in Pinpad, checks each key against a
 * caller-supplied check value, and uses the loaded keys to encrypt track data, compute MACs and
 * run online PIN entry. All methods share one Pinpad, which each method opens itself before use.
 * PIN entry is asynchronous: inputOnlinePin registers a listener whose events are reposted to the
 * main looper and passed to the four abstract onPin callbacks. The value 108 used when loading the
 * MAC key is the same one passed to both MAC methods, calcPOSPMAC and the MAC check.
 */
package com.qd.qdcode.deivce.liandi.A8;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.landicorp.android.eptapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.qd.qdcode.utils.SecurityUtil;

public abstract class PinpadSample extends AbstractSample{
	private static final String TAG ="PinpadSample";
	public static int kapId = 2;
	private Pinpad mPinpad; //用于密钥管理及输入密码
	private Handler mMainHandler;
	public PinpadSample(Context context) {
		super(context);
		// The Pinpad is built once and reused; the load methods and encryptMagTrack do not close
		// it, so it stays open after they return.
		mPinpad = new Pinpad(0, 2, "IPP");
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * 下载PIN密钥。如成功返回true，如失败返回false。
	 */
	public boolean loadPinkey(String pinKey, String checkValue) {

		Log.d(TAG, "---- load PIN key ----");

		if (!mPinpad.open()) {
			Log.d(TAG, getErrorDescription());
			return false;
		}

		if (!isValidKey(pinKey)) {
			Log.d(TAG, "the length of PIN key is wrong");
			return false;
		}

		// The 100 here is also passed to calcKCV below, so the check value is computed from the
		// key just loaded.
		boolean result = mPinpad.loadWorkKey(1,
				2, 100, BytesUtil.hexString2Bytes(pinKey));
		if (!result) {
			Log.d(TAG, getErrorDescription());
			return false;
		}
		byte[] kcv = mPinpad.calcKCV(100);

		Log.d(TAG, "平台下发pinKCV:" + checkValue);
		Log.d(TAG, "计算得pinKCV:" + BytesUtil.bytes2HexString(kcv));
		// The check is exact string equality, so checkValue must be in the same hex format and
		// letter case that bytes2HexString produces.
		if (!BytesUtil.bytes2HexString(kcv).equals(checkValue)) {
			Log.d(TAG, "PINKey checking error");
			return false;
		}

		Log.d(TAG, "download the PINKey successful");
		return true;

	}

	/**
	 * 下载MAC密钥。如成功返回true，如失败返回false。
	 */
	public boolean loadMackey(String macKey, String checkValue) {

		Log.d(TAG, "----  load MAC key ----");

		if (!mPinpad.open()) {
			Log.d(TAG, getErrorDescription());
			return false;
		}

		if (!isValidKey(macKey)) {
			Log.d(TAG, " The length of MACKey is wrong");
			return false;
		}

		// The 108 here is also passed to calcKCV below and to calcMac, calcMac2 and calcPOSPMAC,
		// so these values must change together.
		boolean result = mPinpad.loadWorkKey(1,
				1, 108, BytesUtil.hexString2Bytes(macKey));
		if (!result) {
			Log.d(TAG, getErrorDescription());
			return false;
		}
		byte[] mackcv = mPinpad.calcKCV(108);
		Log.d(TAG, "macKCV = "+ BytesUtil.bytes2HexString(mackcv));
		if (!BytesUtil.bytes2HexString(mackcv).equals(checkValue)) {
			Log.d(TAG, "MACKey checking error");
			return false;
		}

		Log.d(TAG, "download the MACKey successful");
		return true;

	}

	/**
	 * 下载磁道密钥。如成功返回true，如失败返回false。
	 */
	public boolean loadTdkey(String tdKey, String checkValue) {
		Log.d(TAG, "---- load TD key ----");

		if (!mPinpad.open()) {
			Log.d(TAG, getErrorDescription());
			return false;
		}

		if (!isValidKey(tdKey)) {
			Log.d(TAG, "the length of TDKey is wrong");
			return false;
		}

		// The 116 here is also passed to encryptMagTrack; the two must stay in step.
		boolean result = mPinpad.loadWorkKey(1,
				3, 116, BytesUtil.hexString2Bytes(tdKey));
		if (!result) {
			Log.d(TAG, getErrorDescription());
			return false;
		}
		byte[] tdkcv = mPinpad.calcKCV(116);
		Log.d(TAG, "tdkKCV = "+ BytesUtil.bytes2HexString(tdkcv));
		if (!BytesUtil.bytes2HexString(tdkcv).equals(checkValue)) {
			Log.d(TAG, "TDKey checking error");
			return false;
		}

		Log.d(TAG, "download the TDKey successful");
		return true;
	}

	/**
	 * 磁道密钥加密。加密成功返回加密后的数据，失败返回空。
	 */
	public String encryptMagTrack(String track) {
		Log.d(TAG, "----encrypt MagTrack ----");
		String output = null;
		try {
			// The pinpad is opened only when it is not already open, and it is left open
			// afterwards.
			if (!mPinpad.isOpen() && !mPinpad.open()) {
				Log.d(TAG, getErrorDescription());
				return null;
			}
			byte[] data = BytesUtil.hexString2Bytes(track);
			// A null result and an exception both make the method return null.
			data = mPinpad.encryptMagTrack(4096, 116, data);
			if (data != null) {
				output = BytesUtil.bytes2HexString(data);
			}
			Log.d(TAG, "ciphertext of MagTrack:"+output);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, getErrorDescription());
		}
		return output;
	}

	/**
	 * 计算MAC。
	 */
	public void calcMac(String srcData) {

		Log.d(TAG, "---- calc key ----");

		if (!mPinpad.open()) {
			Log.d(TAG, "open pinpad fail!");
		}

		// The MAC is only logged, never returned, and the pinpad is closed on both the failure and
		// the success paths.
		byte[] mac = mPinpad.calcMAC(16, 108,
				BytesUtil.hexString2Bytes(srcData));
		if (null == mac) {
			Log.d(TAG, "calculate MAC wrong, reason: " + getErrorDescription());
			mPinpad.close();
			return;
		}
		mPinpad.close();
		Log.d(TAG, "source data："+srcData+ "\n" + "result of MAC calculating:"
				+BytesUtil.bytes2HexString(mac));

	}

	public String calcMac2(String srcData) {

		Log.d(TAG, "---- calc key ----");

		if (!mPinpad.open()) {
			Log.d(TAG, "open pinpad fail!");
		}

		// Returns the MAC as hex, or "" if calcMAC gives null; the pinpad is closed either way.
		byte[] mac = mPinpad.calcMAC(5, 108,
				BytesUtil.hexString2Bytes(srcData));
		if (null == mac) {
			Log.d(TAG, "calculate MAC wrong, reason: " + getErrorDescription());
		} else {
			mPinpad.close();
			String result = BytesUtil.bytes2HexString(mac);
			Log.d(TAG, "source data："+srcData+ "\n" + "result of MAC calculating:"
					+result);
			return result;
		}
		mPinpad.close();
		return "";

	}

	/**
	 * 输入PIN密码。有关PIN的结果被onPinInput或onPinError等回调函数处理。
	 */
	public void inputOnlinePin(byte[] cardNo, byte[] pinLimit) {
		if (!mPinpad.isOpen()) {
			mPinpad.open();
		}
		// Any entry still in progress is cancelled, so the new length limit and listener apply to
		// a fresh session.
		if (mPinpad.isInputing()) {
			mPinpad.cancelInput();
		}

		Log.d(TAG, "----please enter your password ----");
		mPinpad.setPinLengthLimit(pinLimit);
		mPinpad.setOnPinInputListener(onPinInputListener);
		// A null cardNo selects the overload that takes no card number.
		if (cardNo != null) {
			mPinpad.inputOnlinePin(cardNo, 100);
		} else {
			mPinpad.inputOnlinePin(100);
		}
	}

	/**
	 * A key counts as valid when it is non-empty and its length is a multiple of 16 characters: 32
	 * hex chars passes, while 24 and null fail.
	 */
	public boolean isValidKey(String key) {
		boolean ret = false;
		if (TextUtils.isEmpty(key))
			return ret;
		if (key.length() % 16 == 0) {
			ret = true;
		}
		return ret;
	}

	protected abstract void onPinError(String errorMsg);

	protected abstract void onPinInput(int len);

	protected abstract void onPinConfirm(byte[] data, boolean isNonePin);

	protected abstract void onPinCancel();

	private String getErrorDescription() {
		return Pinpad.getErrorDescription(mPinpad.getLastError());
	}

	/**
	 * Each callback reposts its work to mMainHandler, so the abstract onPin methods always run on
	 * the main thread.
	 */
	private Pinpad.OnPinInputListener onPinInputListener = new Pinpad.OnPinInputListener() {
		@Override
		public void onInput(int len, final int key) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// 27 = cancel key
					if (key == 27) {
						Log.d(TAG, "-- cancel the input --");
						onPinCancel();
						// After the cancel key the pinpad is closed, but onPinInput(len) below
						// still runs for that key.
						mPinpad.close();
					} else {
						Log.d(TAG, "pinLen：" + len + ",value：" + key);
					}
					onPinInput(len);
				}
			});
		}

		@Override
		public void onError(int error) {
			// The pinpad is closed here, before the error is handed to the main thread.
			mPinpad.close();
			final int code = error;
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Pin Input FAIL - " + PinpadSample.this.getErrorDescription(code));
					onPinError(PinpadSample.this.getErrorDescription(code));
				}
			});
		}

		@Override
		public void onConfirm(final byte[] data, final boolean isNonePin) {
			mPinpad.close();
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "---finish the input---");
					onPinConfirm(data, isNonePin);
				}
			});
		}

		@Override
		public void onCancel() {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "onCancel");
					onPinCancel();
				}
			});
		}
	};

	private String getErrorDescription(int code) {
		return Pinpad.getErrorDescription(code);
	}

	/**
	 * Computes a chained MAC: each 8-byte block is XORed with the previous encrypted result and
	 * encrypted again, and the final 8 bytes are returned, or null if any encryption step fails.
	 */
	public byte[] calcPOSPMAC(String data) {
		byte[] Encrypt = null;
		byte[] mab = new byte[8];
		// getBytes() uses the platform default charset, so non-ASCII data depends on that charset.
		byte[] Data = data.getBytes();
		mPinpad.open();
		int len = Data.length;
		int mod = len % 8;
		// For example, 20 bytes gives mod 4 and mod2 3: two full blocks, then a third holding 4
		// bytes followed by 4 zero bytes.
		int mod2 = len / 8;
		if (mod != 0) {
			mod2 = mod2 + 1;
		}
		// split into 8-byte blocks, last one zero-padded
		byte[][] DataBlock = new byte[mod2][8];
		for (int i = 0; i < mod2; i++) {
			int copyLen = 8;
			if (i == mod2 - 1) {
				copyLen = mod == 0 ? 8 : mod;
			}
			System.arraycopy(Data, i * 8, DataBlock[i], 0, copyLen);
		}

		// With empty data mod2 is 0, the loop never runs, and the eight initial zero bytes are
		// returned unencrypted.
		for (int i = 0; i < mod2; i++) {
			byte[] result = SecurityUtil.xor(mab, DataBlock[i]);
			Encrypt = mPinpad.encryptData(108, result);
			if (Encrypt == null) {
				Log.d(TAG, "calculate POSP MAC wrong, reason: " + getErrorDescription());
				mPinpad.close();
				return null;
			}
			mab = Encrypt;
		}
		mPinpad.close();
		return mab;
	}
}

// Stand-in for the A8 internal pin pad ("IPP"): key store per key area (KAP) with master and work
// keys by index, KCV, MAC, DES/3DES encryption, track encryption and online PIN entry (ISO 9564
// format 0 PIN block under the PIN key). The cardholder's keys are pressed by the run through
// typePin(String) and pressCancel().
package com.landicorp.android.eptapi.pinpad;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.pinpad.IntWraper;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Pinpad {
    public static final int KEY_MAIN = 0;
    public static final int KEY_MAC = 1;
    public static final int KEY_PIN = 2;
    public static final int KEY_TD = 3;

    /** KAP modes: never formatted, formatted (keys may be loaded), working. */
    public static final int MODE_NONE = 0;
    public static final int MODE_LOAD = 1;
    public static final int MODE_WORK = 2;

    public static final int ERR_NOT_OPEN = 1;
    public static final int ERR_NO_KEY = 2;
    public static final int ERR_KEY_TYPE = 3;
    public static final int ERR_LENGTH = 4;
    public static final int ERR_MODE = 5;
    public static final int ERR_BUSY = 6;
    public static final int ERR_PIN_LENGTH = 7;
    public static final int ERR_SERVICE = 8;
    public static final int ERR_KEY_EXISTS = 9;
    public static final int ERR_WORK_MODE = 10;
    public static final int ERR_DEVICE = 11;
    public static final int ERR_NOT_FORMATTED = 50;

    private static final Map<String, Kap> KAPS = new HashMap<String, Kap>();
    private static Pinpad inputting;

    private final Kap kap;
    private final boolean internal;
    private boolean open;
    private int lastError;
    private byte[] pinLimit = {4, 12};
    private OnPinInputListener listener;
    private byte[] pinPan;
    private int pinKeyId;

    public Pinpad(int kapId, String deviceName) {
        this(0, kapId, deviceName);
    }

    public Pinpad(int regionId, int kapId, String deviceName) {
        synchronized (KAPS) {
            String id = regionId + "/" + kapId;
            Kap k = KAPS.get(id);
            if (k == null) {
                k = new Kap();
                KAPS.put(id, k);
            }
            kap = k;
        }
        internal = "IPP".equals(deviceName);
    }

    public synchronized boolean open() {
        if (!DeviceService.isLogin()) {
            return fail(ERR_SERVICE);
        }
        if (!internal) {
            return fail(ERR_DEVICE);
        }
        open = true;
        return true;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        open = false;
        if (inputting == this) {
            inputting = null;
        }
    }

    public synchronized boolean isInputing() {
        return inputting == this;
    }

    public synchronized void cancelInput() {
        if (inputting == this) {
            inputting = null;
        }
    }

    public synchronized int getLastError() {
        return lastError;
    }

    /** {minimum, maximum} PIN length; a minimum of 0 lets the cardholder bypass the PIN. */
    public synchronized void setPinLengthLimit(byte[] limit) {
        if (limit != null && limit.length == 2 && limit[0] <= limit[1]) {
            pinLimit = limit.clone();
        }
    }

    public synchronized void setOnPinInputListener(OnPinInputListener listener) {
        this.listener = listener;
    }

    /** PIN entry bound to the 8-byte PAN block given. */
    public void inputOnlinePin(byte[] panBlock, int keyId) {
        startInput(panBlock, keyId);
    }

    /** PIN entry without a PAN (the PAN block is all zeros). */
    public void inputOnlinePin(int keyId) {
        startInput(new byte[8], keyId);
    }

    private void startInput(byte[] panBlock, int keyId) {
        int error;
        synchronized (this) {
            error = !open ? ERR_NOT_OPEN : panBlock == null || panBlock.length != 8 ? ERR_LENGTH
                    : key(keyId, KEY_PIN) == null ? lastError : 0;
            if (error == 0) {
                synchronized (Pinpad.class) {
                    if (inputting != null && inputting != this) {
                        error = ERR_BUSY;
                    } else {
                        inputting = this;
                        pinPan = panBlock.clone();
                        pinKeyId = keyId;
                    }
                }
            }
            lastError = error;
        }
        if (error != 0 && listener != null) {
            listener.onError(error);
        }
    }

    /** The cardholder types these digits and presses Enter on the pin pad in use. */
    public static void typePin(String digits) {
        Pinpad pad;
        synchronized (Pinpad.class) {
            pad = inputting;
        }
        if (pad == null) {
            throw new IllegalStateException("no PIN entry in progress");
        }
        pad.enter(digits);
    }

    /** The cardholder presses Cancel on the pin pad in use. */
    public static void pressCancel() {
        Pinpad pad;
        synchronized (Pinpad.class) {
            pad = inputting;
            inputting = null;
        }
        if (pad == null) {
            throw new IllegalStateException("no PIN entry in progress");
        }
        OnPinInputListener l = pad.listener;
        l.onInput(0, 27);
        l.onCancel();
    }

    private void enter(String digits) {
        OnPinInputListener l = listener;
        for (int i = 0; i < digits.length(); i++) {
            l.onInput(i + 1, '*');
        }
        byte[] block;
        synchronized (this) {
            synchronized (Pinpad.class) {
                inputting = null;
            }
            if (digits.length() < pinLimit[0] || digits.length() > pinLimit[1] || !digits.matches("[0-9]*")) {
                lastError = ERR_PIN_LENGTH;
                block = null;
            } else if (digits.isEmpty()) {
                block = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
            } else {
                StringBuilder field = new StringBuilder("0").append(Integer.toHexString(digits.length())).append(digits);
                while (field.length() < 16) {
                    field.append('F');
                }
                byte[] pinField = hex(field.toString());
                for (int i = 0; i < 8; i++) {
                    pinField[i] ^= pinPan[i];
                }
                block = crypt(key(pinKeyId, KEY_PIN), pinField, true);
            }
        }
        if (block == null) {
            l.onError(ERR_PIN_LENGTH);
        } else {
            l.onConfirm(block, digits.isEmpty());
        }
    }

    public synchronized boolean getKapMode(IntWraper mode) {
        if (kap.mode == MODE_NONE) {
            return fail(ERR_NOT_FORMATTED);
        }
        mode.setValue(kap.mode);
        return true;
    }

    public boolean isWorkMode(IntWraper mode) {
        return mode.getValue() == MODE_WORK;
    }

    /** Erases every key of the key area and makes it ready to take keys. */
    public synchronized boolean format() {
        if (!open) {
            return fail(ERR_NOT_OPEN);
        }
        kap.keys.clear();
        kap.mode = MODE_LOAD;
        return true;
    }

    /** A master key, given in clear; replace=false refuses to overwrite a key at that index. */
    public synchronized boolean loadMainKey(int index, byte[] key, boolean replace) {
        if (!open) {
            return fail(ERR_NOT_OPEN);
        }
        if (kap.mode == MODE_NONE) {
            return fail(ERR_NOT_FORMATTED);
        }
        if (kap.mode == MODE_WORK) {
            return fail(ERR_WORK_MODE);
        }
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            return fail(ERR_LENGTH);
        }
        if (!replace && kap.keys.containsKey(index)) {
            return fail(ERR_KEY_EXISTS);
        }
        kap.keys.put(index, new Key(KEY_MAIN, key.clone()));
        return true;
    }

    /** A work key given as its cipher under master key mkIndex (ECB); the key area goes to work. */
    public synchronized boolean loadWorkKey(int mkIndex, int type, int keyId, byte[] cipher) {
        if (!open) {
            return fail(ERR_NOT_OPEN);
        }
        byte[] mk = key(mkIndex, KEY_MAIN);
        if (mk == null) {
            return false;
        }
        if (type < KEY_MAC || type > KEY_TD) {
            return fail(ERR_KEY_TYPE);
        }
        if (cipher == null || (cipher.length != 8 && cipher.length != 16)) {
            return fail(ERR_LENGTH);
        }
        kap.keys.put(keyId, new Key(type, crypt(mk, cipher, false)));
        kap.mode = MODE_WORK;
        return true;
    }

    /** Key check value: first 4 bytes of the key's encryption of 8 zero bytes. */
    public synchronized byte[] calcKCV(int keyId) {
        byte[] k = key(keyId, -1);
        if (k == null) {
            return null;
        }
        byte[] kcv = new byte[4];
        System.arraycopy(crypt(k, new byte[8], true), 0, kcv, 0, 4);
        return kcv;
    }

    /** Mode 0: CBC MAC with a zero IV over the zero-padded data, under the MAC key. */
    public synchronized byte[] calcMAC(int mode, int keyId, byte[] data) {
        if (!open) {
            return failNull(ERR_NOT_OPEN);
        }
        if (mode != 0) {
            return failNull(ERR_MODE);
        }
        byte[] k = key(keyId, KEY_MAC);
        if (k == null || data == null) {
            return data == null ? failNull(ERR_LENGTH) : null;
        }
        byte[] mac = new byte[8];
        byte[] padded = pad(data);
        for (int off = 0; off < padded.length; off += 8) {
            for (int i = 0; i < 8; i++) {
                mac[i] ^= padded[off + i];
            }
            mac = crypt(k, mac, true);
        }
        return mac;
    }

    /** ECB encryption of whole 8-byte blocks under any work key. */
    public synchronized byte[] encryptData(int keyId, byte[] data) {
        if (!open) {
            return failNull(ERR_NOT_OPEN);
        }
        if (data == null || data.length == 0 || data.length % 8 != 0) {
            return failNull(ERR_LENGTH);
        }
        byte[] k = key(keyId, -1);
        return k == null ? null : crypt(k, data, true);
    }

    /** Track data encrypted under the track key (ECB, zero-padded to whole blocks). */
    public synchronized byte[] encryptMagTrack(int mode, int keyId, byte[] track) {
        if (!open) {
            return failNull(ERR_NOT_OPEN);
        }
        if (track == null || track.length == 0) {
            return failNull(ERR_LENGTH);
        }
        byte[] k = key(keyId, KEY_TD);
        return k == null ? null : crypt(k, pad(track), true);
    }

    public static String getErrorDescription(int error) {
        switch (error) {
            case 0:
                return "成功";
            case ERR_NOT_OPEN:
                return "密码键盘未打开";
            case ERR_NO_KEY:
                return "密钥不存在";
            case ERR_KEY_TYPE:
                return "密钥类型错误";
            case ERR_LENGTH:
                return "数据长度错误";
            case ERR_MODE:
                return "不支持的算法";
            case ERR_BUSY:
                return "密码键盘忙";
            case ERR_PIN_LENGTH:
                return "密码长度错误";
            case ERR_SERVICE:
                return "设备服务未登录";
            case ERR_KEY_EXISTS:
                return "密钥已存在";
            case ERR_WORK_MODE:
                return "工作模式下不能下载主密钥";
            case ERR_DEVICE:
                return "设备不存在";
            case ERR_NOT_FORMATTED:
                return "密钥区未格式化";
            default:
                return "未知错误(" + error + ")";
        }
    }

    public interface OnPinInputListener {
        void onInput(int len, int key);

        void onConfirm(byte[] data, boolean isNonePin);

        void onCancel();

        void onError(int error);
    }

    // ---- key store and DES ----

    private static class Kap {
        int mode = MODE_NONE;
        final Map<Integer, Key> keys = new HashMap<Integer, Key>();
    }

    private static class Key {
        final int type;
        final byte[] value;

        Key(int type, byte[] value) {
            this.type = type;
            this.value = value;
        }
    }

    /** The key at keyId when it has the wanted type (-1: any work key); sets lastError otherwise. */
    private byte[] key(int keyId, int type) {
        Key k = kap.keys.get(keyId);
        if (k == null) {
            lastError = ERR_NO_KEY;
            return null;
        }
        if (type == -1 ? k.type == KEY_MAIN : k.type != type) {
            lastError = ERR_KEY_TYPE;
            return null;
        }
        return k.value;
    }

    private boolean fail(int error) {
        lastError = error;
        return false;
    }

    private byte[] failNull(int error) {
        lastError = error;
        return null;
    }

    private static byte[] pad(byte[] data) {
        byte[] out = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }

    /** DES for an 8-byte key, 3DES (EDE) for 16 or 24 bytes; ECB, no padding. */
    static byte[] crypt(byte[] key, byte[] data, boolean encrypt) {
        try {
            Cipher c;
            if (key.length == 8) {
                c = Cipher.getInstance("DES/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            } else {
                byte[] k3 = new byte[24];
                System.arraycopy(key, 0, k3, 0, 16);
                System.arraycopy(key, key.length == 24 ? 16 : 0, k3, 16, 8);
                c = Cipher.getInstance("DESede/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k3, "DESede"));
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}

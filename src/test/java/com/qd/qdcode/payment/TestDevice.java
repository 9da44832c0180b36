package com.qd.qdcode.payment;

import android.content.Context;

import com.qd.qdcode.acquirer.Acquirer;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.payment.listener.OnBTDeviceConnectListener;
import com.qd.qdcode.payment.listener.OnCancelReadCardListener;
import com.qd.qdcode.payment.listener.OnDeviceInfoListener;
import com.qd.qdcode.payment.listener.OnMainKeyLoadListener;
import com.qd.qdcode.payment.listener.OnReadCardListener;
import com.qd.qdcode.payment.listener.OnScanListener;
import com.qd.qdcode.payment.listener.OnSignInListener;
import com.qd.qdcode.payment.listener.OnUpdateICParamsListener;
import com.qd.qdcode.print.listener.PrintListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The smallest device block the payment code needs in tests: a key store (TMK, then PIK/MAK/TDK
 * decrypted under it and checked against their check values), the MAC, the KSN and the custom files
 * AppUtil keeps its sign-in state in. DeviceFactory.createDevice(TestDevice.class) installs it.
 */
public class TestDevice implements IDeviceBlock {
    private static final TestDevice INSTANCE = new TestDevice();
    final Map<String, String> files = new HashMap<>();
    byte[] tmk, mak;

    public static TestDevice getInstance() {
        return INSTANCE;
    }

    @Override
    public void loadMainKey(String channel, String keyHex, OnMainKeyLoadListener l) {
        try {
            byte[] key = Acquirer.unhex(keyHex.substring(0, 32));
            if (!Acquirer.hex(Acquirer.kcv(key)).equalsIgnoreCase(keyHex.substring(32))) {
                l.OnError("kcv");
                return;
            }
            tmk = key;
            l.OnSuccess();
        } catch (Exception e) {
            l.OnError(e.toString());
        }
    }

    @Override
    public void loadKey(String channel, String pinKey, String tdKey, String macKey, String pinKcv, String tdKcv,
                        String macKcv, OnSignInListener l) {
        try {
            byte[] m = Acquirer.tdes(tmk, Acquirer.unhex(macKey), false);
            byte[] p = Acquirer.tdes(tmk, Acquirer.unhex(pinKey), false);
            if (!Acquirer.hex(Acquirer.kcv(m)).equalsIgnoreCase(macKcv)
                    || !Acquirer.hex(Acquirer.kcv(p)).equalsIgnoreCase(pinKcv)) {
                l.onFail("kcv");
                return;
            }
            mak = m;
            l.onSuccess();
        } catch (Exception e) {
            l.onFail(e.toString());
        }
    }

    @Override
    public String calMac(Pos8583 data, String channel) {
        try {
            byte[] mac = "0081".equals(channel) ? Acquirer.pospMac(mak, data) : Acquirer.ecbMac(mak, data.getBytes());
            return Acquirer.hex(mac);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getDeviceKSN() {
        return "FFFF9876543210E00001";
    }

    @Override
    public String getDeviceKSNCipher(String factor) {
        return Acquirer.hex(Arrays.copyOf((factor + "00000000").getBytes(), 8));
    }

    @Override
    public String loadCustomFile(String filePath) {
        return files.get(filePath);
    }

    @Override
    public void saveCustomFile(String filePath, String content) {
        files.put(filePath, content);
    }

    @Override
    public void deleteCustomFile(String filePath) {
        files.remove(filePath);
    }

    @Override public void init(Context context) { }
    @Override public String getVersion() { return ""; }
    @Override public void getDeviceInfo(String type, OnDeviceInfoListener listener) { }
    @Override public String getDeviceType() { return "test"; }
    @Override public void getPN(OnDeviceInfoListener listener) { }
    @Override public void getSN(OnDeviceInfoListener listener) { }
    @Override public void bindDeviceService() { }
    @Override public void bindDeviceService(String arg, OnBTDeviceConnectListener connectListener) { }
    @Override public void unbindDeviceService(Context context) { }
    @Override public boolean isConnected() { return true; }
    @Override public boolean isSmartDevice() { return true; }
    @Override public void getPANCipher(OnReadCardListener listener) { }
    @Override public void getPANPlain(OnReadCardListener listener) { }
    @Override public void readCard(OrderInfo orderInfo, boolean isCheckPin, OnReadCardListener readCardListener) { }
    @Override public void stopPBOC(OnCancelReadCardListener listener) { }
    @Override public void cancelReadCard() { }
    @Override public void updateRID(List<String> params, OnUpdateICParamsListener listener) { }
    @Override public void updateAID(List<String> params, OnUpdateICParamsListener listener) { }
    @Override public void scan(OnScanListener listener) { }
    @Override public void print(String printText, String style, int copies, PrintListener printListener) { }
    @Override public void destroy() { }
}

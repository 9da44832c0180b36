/*
 * Stand-in for the P30 terminal's POS service process (com.cylalix.smartpos.posservice): one
 * in-process terminal serving both binder forms (old IPosService and v30 IPosService). It keeps
 * the terminal state the SDK changes and reads: system files under a private root directory,
 * system properties (android.os.SystemProperties), clock offset and time zone, installed and
 * disabled apps, LEDs, settings switches, lock state, and the secure element (SecureElement) that
 * answers DeviceApi's commands. Card events go to the registered listeners when a card is
 * presented to an open reader channel; terminal key presses (event 13) and CCID traffic from the
 * USB host go to the listeners the app registered; an OS update installed through recovery is
 * recorded with its reboot.
 */
package com.cylalix.smartpos.service;

import android.os.RemoteException;

import com.cylalix.smartpos.service.info.AppInfo;
import com.cylalix.smartpos.service.info.BatteryInfo;
import com.cylalix.smartpos.service.info.CpuInfo;
import com.cylalix.smartpos.service.info.DeviceInfo;
import com.cylalix.smartpos.service.info.MemoryInfo;
import com.cylalix.smartpos.service.info.NetworkInfo;
import com.cylalix.smartpos.service.info.StorageInfo;
import com.cylalix.smartpos.service.info.TrafficInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PosServiceHost {

    public static final String VERSION_NAME = "3.0.5";
    public static final String API_LEVEL = "20";

    private static PosServiceHost sInstance;

    private final File root;
    private final SecureElement se;
    private final OldService oldService = new OldService();
    private final V30Service v30Service = new V30Service();

    private long clockOffsetMs;
    private String timeZone = TimeZone.getDefault().getID();
    private final Map<Integer, Boolean> leds = new HashMap<>();
    private final Map<String, String> installed = new LinkedHashMap<>();
    private final Set<String> disabledApps = new LinkedHashSet<>();
    private final Map<String, List<String>> grants = new HashMap<>();
    private final Map<Integer, Boolean> settings = new HashMap<>();
    private final List<String> languages = new ArrayList<>();
    private final List<String> clearedCaches = new ArrayList<>();
    private int[] hiddenNavigation = new int[0];
    private String lockMessage;
    private String screenLockPassword = "";
    private boolean diskMounted = true;
    private boolean gpsOn;
    private String[] apn;
    private String[] wifiStaticIp;
    private int rebootCount;
    private String osUpdate;
    private boolean recoveryRequested;

    private final List<byte[]> oldAids = new ArrayList<>();
    private final List<byte[]> oldIcAids = new ArrayList<>();
    private final List<byte[]> oldRfAids = new ArrayList<>();
    private final List<byte[]> oldCapks = new ArrayList<>();

    // every listener registered on the v30 binder (each SDK service client registers its own)
    private final Set<com.cylalix.smartpos.service.v30.PosServiceListener> v30Listeners = new CopyOnWriteArraySet<>();
    private volatile PosServiceListener chipListener;
    private volatile PosServiceListener mscListener;
    private volatile PosServiceListener icListener;
    private volatile PosServiceListener nfcListener;
    private volatile com.cylalix.smartpos.service.v30.CcidListener v30CcidListener;
    private volatile CcidListener ccidListener;

    private PosServiceHost() {
        try {
            root = Files.createTempDirectory("p30-terminal").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        se = new SecureElement(this);
    }

    public static synchronized PosServiceHost get() {
        if (sInstance == null) {
            sInstance = new PosServiceHost();
        }
        return sInstance;
    }

    IPosService oldService() {
        return oldService;
    }

    public com.cylalix.smartpos.service.v30.IPosService v30Service() {
        return v30Service;
    }

    /**
     * The terminal's secure element (keys, card reader, tag)
     */
    public SecureElement secureElement() {
        return se;
    }

    // ---------------------------------------------------------------- terminal state, read by runs

    public File file(String path) {
        return new File(root, path.startsWith("/") ? path.substring(1) : path);
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isLedOn(int light) {
        return Boolean.TRUE.equals(leds.get(light));
    }

    public boolean isInstalled(String packageName) {
        return installed.containsKey(packageName);
    }

    public boolean isAppEnabled(String packageName) {
        return installed.containsKey(packageName) && !disabledApps.contains(packageName);
    }

    public Boolean getSetting(int code) {
        return settings.get(code);
    }

    public boolean isLocked() {
        return lockMessage != null;
    }

    public int getRebootCount() {
        return rebootCount;
    }

    /**
     * Recovery installs an OS update package and restarts the terminal
     */
    public synchronized void installOsUpdate(String path) {
        osUpdate = path;
        rebootCount++;
    }

    /**
     * Recovery's check of an OS update package: a zip whose META-INF/com/android/metadata names
     * this terminal's model as pre-device
     */
    public void verifyOsUpdate(File pkg) throws IOException, GeneralSecurityException {
        // Only the metadata's pre-device entry is compared in this stub, against the
        // ro.config.ty_model property read through sysProp. Android recovery also verifies the
        // update package's signature against its own keys before installing, and this method
        // checks no signature at all.
        try (ZipFile zip = new ZipFile(pkg)) {
            Properties metadata = new Properties();
            ZipEntry entry = zip.getEntry("META-INF/com/android/metadata");
            if (entry != null) {
                metadata.load(zip.getInputStream(entry));
            }
            if (!sysProp("ro.config.ty_model", "").equals(metadata.getProperty("pre-device"))) {
                throw new SignatureException("package not for this device");
            }
        }
    }

    public synchronized String getOsUpdate() {
        return osUpdate;
    }

    /**
     * CCID traffic from the USB host: the reply of the app's CCID listener, null when none is set
     */
    public byte[] ccid(byte slot, byte up, byte[] data) throws RemoteException {
        if (v30CcidListener != null) {
            return v30CcidListener.onCcidReceived(slot, up, data);
        }
        return ccidListener == null ? null : ccidListener.onCcidReceived(slot, up, data);
    }

    /**
     * A terminal key is pressed: event 13, the key code in byte 5
     */
    public void pressKey(int code) {
        sendEvent(13, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, (byte) code});
    }

    // ---------------------------------------------------------------- properties

    static String sysProp(String key, String def) {
        try {
            Method m = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) m.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    static boolean setSysProp(String key, String value) {
        try {
            Method m = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
            m.invoke(null, key, value);
            return value.equals(sysProp(key, null));
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- files

    synchronized boolean writeFile(String path, String data, boolean append) {
        if (path == null || data == null) {
            return false;
        }
        File f = file(path);
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), data.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    synchronized String readFile(String path) {
        File f = file(path);
        if (!f.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    synchronized boolean deleteFile(String path) {
        return file(path).isFile() && file(path).delete();
    }

    synchronized String[] listFiles(String dir) {
        String[] names = file(dir).list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    // ---------------------------------------------------------------- apps

    /**
     * Installs an APK file (a zip holding AndroidManifest.xml); the package is named by the file
     */
    synchronized String install(String apkPath) {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            return "Failure [INSTALL_FAILED_INVALID_URI]";
        }
        try (ZipFile zip = new ZipFile(apk)) {
            if (zip.getEntry("AndroidManifest.xml") == null) {
                return "Failure [INSTALL_PARSE_FAILED_NO_CERTIFICATES]";
            }
        } catch (IOException e) {
            return "Failure [INSTALL_FAILED_INVALID_APK]";
        }
        // The package name is taken from the APK's file name without its .apk suffix in this stub.
        // Android's package installer instead reads the name from the APK's manifest, so two files
        // holding the same package would be recorded here as two different apps.
        String name = apk.getName();
        String pkg = name.endsWith(".apk") ? name.substring(0, name.length() - 4) : name;
        installed.put(pkg, apkPath);
        return "Success";
    }

    synchronized String uninstall(String packageName) {
        if (installed.remove(packageName) == null) {
            return "Failure [DELETE_FAILED_INTERNAL_ERROR]";
        }
        disabledApps.remove(packageName);
        return "Success";
    }

    synchronized boolean switchApp(String packageName, boolean enable) {
        if (!installed.containsKey(packageName)) {
            return false;
        }
        if (enable) {
            disabledApps.remove(packageName);
        } else {
            disabledApps.add(packageName);
        }
        return true;
    }

    // ---------------------------------------------------------------- system

    /**
     * yyyyMMddHHmmss in the terminal's time zone
     */
    synchronized boolean setClock(String dateTime) {
        if (dateTime == null || !dateTime.matches("\\d{14}")) {
            return false;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setLenient(false);
        f.setTimeZone(TimeZone.getTimeZone(timeZone));
        try {
            clockOffsetMs = f.parse(dateTime).getTime() - System.currentTimeMillis();
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    synchronized boolean setZone(String id) {
        if (id == null || !Arrays.asList(TimeZone.getAvailableIDs()).contains(id)) {
            return false;
        }
        timeZone = id;
        return true;
    }

    // ---------------------------------------------------------------- card events

    /**
     * Sends a reader event (2 magnetic, 3 IC, 5 RF) to the listeners, on a binder thread
     */
    void sendCardEvent(final int type, final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toV30Listeners(type, data)) {
                        return;
                    }
                    if (type == 2 && mscListener != null) {
                        mscListener.onSearchMagCard(data);
                    } else if (type == 3 && icListener != null) {
                        icListener.onSearchSmartCard(data[2]);
                    } else if (type == 5 && nfcListener != null) {
                        nfcListener.onSearchRFCard(new byte[]{data[2]});
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, "pos-service-event").start();
    }

    private void sendEvent(final int type, final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    toV30Listeners(type, data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, "pos-service-event").start();
    }

    private boolean toV30Listeners(int type, byte[] data) throws RemoteException {
        for (com.cylalix.smartpos.service.v30.PosServiceListener l : v30Listeners) {
            l.onPosEvent(type, data);
        }
        return !v30Listeners.isEmpty();
    }

    /**
     * The security chip restarted (event 11)
     */
    void sendChipStarted(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!toV30Listeners(11, data) && chipListener != null) {
                        chipListener.onSecurityChipStarted(data);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, "pos-service-event").start();
    }

    // ---------------------------------------------------------------- v30 binder

    private class V30Service extends com.cylalix.smartpos.service.v30.IPosService.Stub {

        @Override
        public byte[] transceive(byte[] data) {
            return se.transceive(data);
        }

        @Override
        public void cancel() {
            se.cancel();
        }

        @Override
        public boolean writeFile(String path, String data, boolean append) {
            return PosServiceHost.this.writeFile(path, data, append);
        }

        @Override
        public String readFile(String path) {
            return PosServiceHost.this.readFile(path);
        }

        @Override
        public boolean deleteFile(String path) {
            return PosServiceHost.this.deleteFile(path);
        }

        @Override
        public boolean isFileExist(String path) {
            return file(path).isFile();
        }

        @Override
        public String[] querySystemFiles(String dir) {
            return listFiles(dir);
        }

        @Override
        public String appInstall(String apkPath) {
            return install(apkPath);
        }

        @Override
        public String appUninstall(String packageName) {
            return uninstall(packageName);
        }

        @Override
        public boolean switchAppEnable(String packageName, boolean enable) {
            return switchApp(packageName, enable);
        }

        @Override
        public synchronized boolean clearAppCache(String[] packageNames) {
            for (String p : packageNames) {
                if (!installed.containsKey(p)) {
                    return false;
                }
            }
            clearedCaches.addAll(Arrays.asList(packageNames));
            return true;
        }

        @Override
        public synchronized boolean setPermissions(String packageName, List<String> permissions) {
            if (!installed.containsKey(packageName)) {
                return false;
            }
            grants.put(packageName, new ArrayList<>(permissions));
            return true;
        }

        @Override
        public boolean setSystemClock(String dateTime) {
            return setClock(dateTime);
        }

        @Override
        public boolean setTimeZone(String timeZoneId) {
            return setZone(timeZoneId);
        }

        @Override
        public void hideNavigation(int[] what) {
            hiddenNavigation = what == null ? new int[0] : what.clone();
        }

        @Override
        public void reboot() {
            // Only the counter read by getRebootCount goes up in this stub. The terminal does not
            // actually restart, and nothing else in the host's state is reset.
            rebootCount++;
        }

        @Override
        public void recovery() {
            recoveryRequested = true;
        }

        @Override
        public String getProperties(String key, String def) {
            return sysProp(key, def);
        }

        @Override
        public boolean setProperties(String key, String value) {
            return setSysProp(key, value);
        }

        @Override
        public synchronized void setLed(int light, boolean on) {
            leds.put(light, on);
        }

        @Override
        public String getVersionName() {
            return VERSION_NAME;
        }

        @Override
        public boolean switchGPS(boolean enable) {
            gpsOn = enable;
            return true;
        }

        @Override
        public boolean setAPN(String name, String apnName, String user, String password) {
            if (name == null || name.isEmpty() || apnName == null || apnName.isEmpty()) {
                return false;
            }
            apn = new String[]{name, apnName, user, password};
            return true;
        }

        @Override
        public synchronized boolean switchSettingsConfig(int code, boolean enable) {
            settings.put(code, enable);
            return true;
        }

        @Override
        public synchronized boolean lockDevice(String message) {
            if (lockMessage != null) {
                return false;
            }
            lockMessage = message == null ? "" : message;
            return true;
        }

        @Override
        public synchronized boolean unlockDevice() {
            if (lockMessage == null) {
                return false;
            }
            lockMessage = null;
            return true;
        }

        @Override
        public synchronized boolean setLanguage(String language, boolean first) {
            if (language == null || !language.matches("[a-z]{2}(_[A-Z]{2})?")) {
                return false;
            }
            if (first) {
                languages.clear();
            }
            languages.add(language);
            return true;
        }

        @Override
        public synchronized boolean updateScreenLock(String newPassword, String oldPassword) {
            if (!screenLockPassword.equals(oldPassword == null ? "" : oldPassword)) {
                return false;
            }
            screenLockPassword = newPassword == null ? "" : newPassword;
            return true;
        }

        @Override
        public synchronized boolean mountDisk() {
            if (diskMounted) {
                return false;
            }
            diskMounted = true;
            return true;
        }

        @Override
        public synchronized boolean unmountDisk() {
            if (!diskMounted) {
                return false;
            }
            diskMounted = false;
            return true;
        }

        @Override
        public boolean setWifiStaticIP(String ip, String netmask, String gateway, String dns1, String dns2) {
            String v4 = "(\\d{1,3}\\.){3}\\d{1,3}";
            if (ip == null || !ip.matches(v4) || netmask == null || !netmask.matches(v4) || gateway == null || !gateway.matches(v4)) {
                return false;
            }
            wifiStaticIp = new String[]{ip, netmask, gateway, dns1, dns2};
            return true;
        }

        @Override
        public synchronized List<AppInfo> getAppInfo() {
            List<AppInfo> list = new ArrayList<>();
            for (String p : installed.keySet()) {
                list.add(new AppInfo(p, null));
            }
            return list;
        }

        @Override
        public BatteryInfo getBatteryInfo() {
            // Always reports a level of 100 and not charging in this stub, where a terminal
            // reports the actual state of its battery.
            return new BatteryInfo(100, false);
        }

        @Override
        public CpuInfo getCpuInfo() {
            // The count comes from the processors visible to the JVM running this host, not from
            // the terminal's hardware.
            return new CpuInfo(Runtime.getRuntime().availableProcessors());
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            return new DeviceInfo(se.getSerialNumber(), sysProp("ro.config.ty_model", null));
        }

        @Override
        public MemoryInfo getMemoryInfo() {
            // Total and free memory are those of the JVM heap running this host, not the
            // terminal's system memory.
            return new MemoryInfo(Runtime.getRuntime().totalMemory(), Runtime.getRuntime().freeMemory());
        }

        @Override
        public NetworkInfo getNetworkInfo() {
            return new NetworkInfo(wifiStaticIp != null ? "WIFI" : "NONE", wifiStaticIp != null);
        }

        @Override
        public StorageInfo getStorageInfo() {
            // Total and usable space are those of the file system holding the host's temporary
            // root directory, not the terminal's storage.
            return new StorageInfo(root.getTotalSpace(), root.getUsableSpace());
        }

        @Override
        public TrafficInfo getTrafficInfo(long beginTime, long endTime) {
            // Both time bounds are ignored and both counts are always zero in this stub, whatever
            // traffic passed in that window.
            return new TrafficInfo(0, 0);
        }

        @Override
        public void setPosServiceListener(com.cylalix.smartpos.service.v30.PosServiceListener listener) {
            if (listener != null) {
                v30Listeners.add(listener);
            }
        }

        @Override
        public void setCcidListener(com.cylalix.smartpos.service.v30.CcidListener listener) {
            v30CcidListener = listener;
        }
    }

    // ---------------------------------------------------------------- old binder

    private class OldService extends IPosService.Stub {

        private static final String SYSTEM_DIR = "/data/system/";

        @Override
        public byte[] transceive(byte[] data) {
            return se.transceive(data);
        }

        @Override
        public void cancel() {
            se.cancel();
        }

        @Override
        public String loadSystemFile(String name) {
            return readFile(SYSTEM_DIR + name);
        }

        @Override
        public boolean saveSystemFile(String name, String data) {
            return writeFile(SYSTEM_DIR + name, data, false);
        }

        @Override
        public boolean deleteSystemFile(String name) {
            return deleteFile(SYSTEM_DIR + name);
        }

        @Override
        public String[] querySystemFiles(String dir) {
            return listFiles(dir);
        }

        @Override
        public String appInstall(String apkPath) {
            return "pkg: " + apkPath + "\n" + install(apkPath);
        }

        @Override
        public String appUninstall(String packageName) {
            return uninstall(packageName);
        }

        @Override
        public boolean setSystemClock(String dateTime) {
            return setClock(dateTime);
        }

        @Override
        public void hideNavigation(int[] what) {
            hiddenNavigation = what == null ? new int[0] : what.clone();
        }

        @Override
        public void reboot() {
            // As in the v30 binder, a reboot here only raises the counter; the terminal does not
            // restart.
            rebootCount++;
        }

        @Override
        public boolean setProperties(String key, String value) {
            return setSysProp(key, value);
        }

        @Override
        public synchronized void setLed(int light, boolean on) {
            leds.put(light, on);
        }

        @Override
        public String getAPILevel() {
            return API_LEVEL;
        }

        @Override
        public void setAIDParam(byte[] param) {
            synchronized (oldAids) {
                oldAids.add(param);
            }
        }

        @Override
        public ByteArray getAIDParam() {
            synchronized (oldAids) {
                return new ByteArray(oldAids);
            }
        }

        @Override
        public void clearAIDParam() {
            synchronized (oldAids) {
                oldAids.clear();
            }
        }

        @Override
        public void setICAIDParam(byte[] param) {
            synchronized (oldIcAids) {
                oldIcAids.add(param);
            }
        }

        @Override
        public ByteArray getICAIDParam() {
            synchronized (oldIcAids) {
                return new ByteArray(oldIcAids);
            }
        }

        @Override
        public void clearICAIDParam() {
            synchronized (oldIcAids) {
                oldIcAids.clear();
            }
        }

        @Override
        public void setRFAIDParam(byte[] param) {
            synchronized (oldRfAids) {
                oldRfAids.add(param);
            }
        }

        @Override
        public ByteArray getRFAIDParam() {
            synchronized (oldRfAids) {
                return new ByteArray(oldRfAids);
            }
        }

        @Override
        public void clearRFAIDParam() {
            synchronized (oldRfAids) {
                oldRfAids.clear();
            }
        }

        @Override
        public void setCAPKParam(byte[] param) {
            synchronized (oldCapks) {
                oldCapks.add(param);
            }
        }

        @Override
        public ByteArray getCAPKParam() {
            synchronized (oldCapks) {
                return new ByteArray(oldCapks);
            }
        }

        @Override
        public void clearCAPKParam() {
            synchronized (oldCapks) {
                oldCapks.clear();
            }
        }

        @Override
        public void setSecurityChipListener(PosServiceListener listener) {
            chipListener = listener;
        }

        @Override
        public void setMscCardListener(PosServiceListener listener) {
            mscListener = listener;
        }

        @Override
        public void setICCardListener(PosServiceListener listener) {
            icListener = listener;
        }

        @Override
        public void setNFCCardListener(PosServiceListener listener) {
            nfcListener = listener;
        }

        @Override
        public void setCcidListener(CcidListener listener) {
            ccidListener = listener;
        }

        @Override
        public boolean switchAppEnable(String packageName, boolean enable) {
            return switchApp(packageName, enable);
        }

        @Override
        public boolean switchGPS(boolean enable) {
            gpsOn = enable;
            return true;
        }
    }
}

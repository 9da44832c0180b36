/*
 * Routes POS device operations to one of two remote system services, the older IPosService or the
 * v30 IPosService, chosen by DeviceSupport.isOldVersion() inside initPosService. Until
 * initPosService has bound a service, each other method does nothing and returns null, false or an
 * empty list. Every call tests the v30 field first and otherwise uses the older service, on which
 * several features are emulated through other calls or simply answer false or null. A death
 * recipient rebinds when the service process dies, registers the stored listeners again and wakes
 * threads waiting in the liveness checks. Caught RemoteExceptions are printed, so callers get
 * default results instead of exceptions.
 */
package com.cylalix.smartpos.support.posservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cylalix.smartpos.service.ByteArray;
import com.cylalix.smartpos.service.IPosService;
import com.cylalix.smartpos.service.SmartPosService;
import com.cylalix.smartpos.service.info.AppInfo;
import com.cylalix.smartpos.service.info.BatteryInfo;
import com.cylalix.smartpos.service.info.CpuInfo;
import com.cylalix.smartpos.service.info.DeviceInfo;
import com.cylalix.smartpos.service.info.MemoryInfo;
import com.cylalix.smartpos.service.info.NetworkInfo;
import com.cylalix.smartpos.service.info.StorageInfo;
import com.cylalix.smartpos.service.info.TrafficInfo;
import com.cylalix.smartpos.support.DeviceSupport;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.KeyboardListener;
import com.cylalix.smartpos.tysmartposapi.modules.pos.Permission;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.APN;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.ArrayList;
import java.util.List;

public class PosServiceSupport {

    private final String TAG = getClass().getSimpleName();
    /**
     * Only one of these two is filled by initPosService, the one matching
     * DeviceSupport.isOldVersion(). They are volatile because the death recipient clears and
     * refills them on a binder thread while other threads read them.
     */
    private volatile IPosService mPosService;
    private volatile com.cylalix.smartpos.service.v30.IPosService mPosServiceV30;
    /**
     * Saved by initPosService so the death recipient can bind again and recovery can send its
     * broadcast when the older service is bound.
     */
    private Context mContext;

    /**
     * The V30 listener, the security chip listener and the stored card listeners are the ones
     * that resetPosServiceListener registers again after a restart.
     */
    private TYPosServiceListener securityChipListener;
    /**
     * Single listener shared by the V30 setters. Whichever of setPosServiceListener,
     * setCardSearchedListener, setSecurityChipStartedListener or setKeyboardListener runs first
     * creates it and registers it once.
     */
    private TYPosServiceListenerV30 posServiceListenerV30;
    /**
     * These three are replaced with fresh objects every time setCardSearchedListener runs against
     * the older service.
     */
    private TYPosServiceListener nfcCardListener;
    private TYPosServiceListener icCardListener;
    private TYPosServiceListener mscCardListener;

    /**
     * Broadcast action and extras used by recovery when only the older service is bound.
     */
    public static final String ACTION_MASTER_CLEAR
            = "android.intent.action.MASTER_CLEAR";
    public static final String EXTRA_REASON
            = "android.intent.extra.REASON";
    public static final String EXTRA_WIPE_EXTERNAL_STORAGE
            = "android.intent.extra.WIPE_EXTERNAL_STORAGE";

    /**
     * Binds the service and links the death recipient, taking the branch given by
     * DeviceSupport.isOldVersion(). A field that is already set is kept, so a later call only
     * links again. If the first lookup fails, the service is started explicitly by component name,
     * the calling thread sleeps three seconds, and the lookup is tried once more; a second failure
     * leaves the field null. Any exception, including an interrupted sleep, is printed and
     * swallowed.
     */
    public void initPosService(Context context){
        TYLog.d(TAG, "--------initPosService execute-----");
        try {
            mContext = context;
            if (DeviceSupport.isOldVersion()) {
                if (mPosService == null) {
                    mPosService = SmartPosService.get();
                }
                if(mPosService == null){
                    TYLog.e(TAG,"------posservice is dead and restart it");
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.cylalix.smartpos.posservice", "com.cylalix.smartpos.posservice.PosService"));
                    context.startService(intent);
                    // Fixed pause so the started service can publish itself before the single
                    // retry. It blocks whatever thread called, which may be the death recipient's
                    // binder thread.
                    Thread.sleep(3000);
                    mPosService = SmartPosService.get();
                }
                if (mPosService != null) {
                    // Linking lets deathRecipient rebind and register the listeners again when the
                    // service process dies.
                    mPosService.asBinder().linkToDeath(deathRecipient, 0);
                }
            } else {
                if (mPosServiceV30 == null) {
                    mPosServiceV30 = com.cylalix.smartpos.service.v30.SmartPosService.get();
                }
                if(mPosServiceV30 == null){
                    TYLog.e(TAG,"------posservice is dead and restart it");
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.cylalix.smartpos.posservice", "com.cylalix.smartpos.posservice.PosService"));
                    context.startService(intent);
                    Thread.sleep(3000);
                    mPosServiceV30 = com.cylalix.smartpos.service.v30.SmartPosService.get();
                }
                if (mPosServiceV30 != null) {
                    mPosServiceV30.asBinder().linkToDeath(deathRecipient, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TYLog.d(TAG, "--------initPosService finish-----");
    }

    /**
     * Runs when the linked service process dies. It holds this object's monitor, the same one
     * isBinderAlive and isOVBinderAlive wait on. While holding it, it unlinks and clears the dead
     * proxy (v30 first), rebinds through initPosService, registers the listeners again and then
     * calls notifyAll. A waiter whose five-second timeout passes during a slow rebind still cannot
     * return until this block releases the monitor.
     */
    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            synchronized (PosServiceSupport.this) {
                TYLog.w(TAG, "binderDied, get PosService again!");

                if (mPosServiceV30 != null) {
                    mPosServiceV30.asBinder().unlinkToDeath(deathRecipient, 0);
                    mPosServiceV30 = null;
                } else if (mPosService != null){
                    mPosService.asBinder().unlinkToDeath(deathRecipient, 0);
                    mPosService = null;
                }
                // Rebinding may take the three-second restart path. If it fails, both fields stay
                // null and woken waiters return false.
                initPosService(mContext);

                // The old registrations belonged to the dead binder, so the stored listeners must
                // be handed to the new one.
                resetPosServiceListener();
                // wake up callers waiting in isBinderAlive / isOVBinderAlive
                PosServiceSupport.this.notifyAll();
            }
        }
    };

    /**
     * Registers whatever V30 or security chip listener is stored, including null when none was
     * ever created. Card listeners are registered again only when they were set.
     */
    public void resetPosServiceListener(){
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.setPosServiceListener(posServiceListenerV30);
            }else if (mPosService != null) {
                mPosService.setSecurityChipListener(securityChipListener);
                if (mscCardListener != null) {
                    mPosService.setMscCardListener(mscCardListener);
                }
                if (icCardListener != null) {
                    mPosService.setICCardListener(icCardListener);
                }
                if (nfcCardListener != null) {
                    mPosService.setNFCCardListener(nfcCardListener);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at once when the v30 proxy is alive and answers a ping. Otherwise it waits on
     * this monitor for up to five seconds; the wait ends early when the death recipient finishes
     * rebinding and calls notifyAll. It then checks whatever proxy the field holds at that point.
     * A null field returns false without waiting, which on devices bound to the older service
     * sends callers straight on to isOVBinderAlive.
     */
    private synchronized boolean isBinderAlive() {
        if (mPosServiceV30 != null) {
            if (mPosServiceV30.asBinder().isBinderAlive() && mPosServiceV30.asBinder().pingBinder()) {
                return true;
            } else  {
                TYLog.w(TAG, "binder not alive, wait 5s");
                try {
                    wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TYLog.w(TAG, "thread notify");
                if (mPosServiceV30 != null) {
                    return mPosServiceV30.asBinder().isBinderAlive() && mPosServiceV30.asBinder().pingBinder();
                }
            }
        }
        return false;
    }

    /**
     * Same check and five-second wait as isBinderAlive, applied to the older service's proxy.
     */
    private synchronized boolean isOVBinderAlive() {
        if (mPosService != null) {
            if (mPosService.asBinder().isBinderAlive() && mPosService.asBinder().pingBinder()) {
                return true;
            } else  {
                TYLog.w(TAG, "binder not alive, wait 5s");
                try {
                    wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TYLog.w(TAG, "thread notify");
                if (mPosService != null) {
                    return mPosService.asBinder().isBinderAlive() && mPosService.asBinder().pingBinder();
                }
            }
        }
        return false;
    }

    /**
     * Sends raw bytes to the service and returns its reply. Unlike most methods it goes through
     * the liveness checks, so a call made just after the service died can block for about five
     * seconds while the connection is restored. It returns null when no service is alive or the
     * call throws RemoteException.
     */
    public byte[] transceive(byte[] data) {
        try {
            if (isBinderAlive()) {
                return mPosServiceV30.transceive(data);
            } else if (isOVBinderAlive()) {
                return mPosService.transceive(data);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same liveness routing as transceive; nothing happens when no service is alive.
     */
    public void cancel() {
        try {
            if (isBinderAlive()) {
                mPosServiceV30.cancel();
            } else if (isOVBinderAlive()) {
                mPosService.cancel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes text to a system file. The v30 service takes the full path and the append flag. The
     * older service only takes a bare file name, so the directory is dropped. Append is emulated
     * there by reading the current content and saving old plus new in one write.
     */
    public boolean saveSystemFile(String filePath, String fileData, boolean isAppend) {
        try {
            if (isBinderAlive()) {
                return mPosServiceV30.writeFile(filePath, fileData, isAppend);
            } else if (isOVBinderAlive()) {
                // Example: "/data/system/aid.txt" gives "aid.txt". A path without a slash gives
                // lastIndexOf -1, so substring(0) keeps the whole string.
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                if (isAppend) {
                    // Null or empty old content leaves fileData as passed in.
                    String oldData = mPosService.loadSystemFile(fileName);
                    if (!TextUtils.isEmpty(oldData)) {
                        fileData = oldData + fileData;
                    }
                }
                return mPosService.saveSystemFile(fileName, fileData);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike saveSystemFile, this method, deleteSystemFile, isFileExist and querySystemFiles only
     * test the fields for null and never wait in the liveness checks. On the older service the
     * directory part is again stripped.
     */
    public String loadSystemFile(String filePath) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.readFile(filePath);
            } else if (mPosService != null) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                return mPosService.loadSystemFile(fileName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean deleteSystemFile(String filePath) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.deleteFile(filePath);
            } else if (mPosService != null) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                return mPosService.deleteSystemFile(fileName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On the older service, existence is inferred from content. A file counts as present only when
     * loadSystemFile returns non-empty text, so an empty file and a missing file both give false.
     */
    public boolean isFileExist(String filePath) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.isFileExist(filePath);
            } else if (mPosService != null) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                return !TextUtils.isEmpty(mPosService.loadSystemFile(fileName));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The directory is passed unchanged to both services, without the base-name stripping the
     * other file helpers apply for the older service.
     */
    public String[] querySystemFiles(String fileDirectory) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.querySystemFiles(fileDirectory);
            } else if (mPosService != null) {
                return mPosService.querySystemFiles(fileDirectory);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The v30 result is returned as is. The older service returns multi-line output and only its
     * last line is kept: "line1\nSuccess\n" splits into ["line1", "Success"] because split drops
     * trailing empty strings, so "Success" is returned. Null or blank output gives null, as a
     * RemoteException does.
     */
    public String installApp(String apkFileFullPath) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.appInstall(apkFileFullPath);
            } else if (mPosService != null) {
                String result = mPosService.appInstall(apkFileFullPath);
                if (result != null && result.trim().length() > 0) {
                    String[] strings = result.split("\n");
                    if (strings.length > 0) {
                        String lastString = strings[strings.length - 1];
                        return lastString;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reduces the older service's output to its last line, the same way installApp does.
     */
    public String appUninstall(String packageName) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.appUninstall(packageName);
            } else if (mPosService != null) {
                String result = mPosService.appUninstall(packageName);
                if (result != null && result.trim().length() > 0) {
                    String[] strings = result.split("\n");
                    if (strings.length > 0) {
                        String lastString = strings[strings.length - 1];
                        return lastString;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The date-time string is forwarded unchanged to either service; no parsing happens here.
     */
    public boolean setSystemClock(String dateTime) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setSystemClock(dateTime);
            } else if (mPosService != null) {
                return mPosService.setSystemClock(dateTime);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the v30 service supports this; with the older service bound it returns false without
     * any call.
     */
    public boolean setTimeZone(String timeZoneId) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setTimeZone(timeZoneId);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Forwards the flags array unchanged to hideNavigation on whichever service is bound.
     */
    public void disableStatusBar(int[] what) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.hideNavigation(what);
            } else if (mPosService != null) {
                mPosService.hideNavigation(what);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to whichever service is bound; nothing is returned to the caller.
     */
    public void reboot() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.reboot();
            } else if (mPosService != null) {
                mPosService.reboot();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The v30 service performs this itself. With the older service, a master-clear broadcast that
     * asks for external storage to be wiped is sent through mContext, which initPosService must
     * have set.
     */
    public void recovery() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.recovery();
            } else if (mPosService != null) {
                Intent intent = new Intent(ACTION_MASTER_CLEAR);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_REASON, "MasterClearConfirm");
                intent.putExtra(EXTRA_WIPE_EXTERNAL_STORAGE, true);
                mContext.sendBroadcast(intent);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the older service the property is read locally through GPMethods.getProperty, not
     * through the service. Null comes back when no service is bound or the v30 call throws.
     */
    public String getProperties(String key, String def) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getProperties(key, def);
            } else if (mPosService != null) {
                return GPMethods.getProperty(key, def);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getProperties, the path for the older service writes through the service.
     */
    public boolean setProperties(String key, String value) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setProperties(key, value);
            } else if (mPosService != null) {
                return mPosService.setProperties(key, value);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both arguments are forwarded unchanged to whichever service is bound.
     */
    public void setLed(int lightName, boolean flash) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.setLed(lightName, flash);
            } else if (mPosService != null) {
                mPosService.setLed(lightName, flash);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The older service has no version name, so its API level string is returned instead. The kind
     * of value returned therefore depends on which service is bound.
     */
    public String getVersionName() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getVersionName();
            } else if (mPosService != null) {
                return mPosService.getAPILevel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * On v30 the AID list is a text file with one entry per line, grown by appending aid plus a
     * newline, with no duplicate check. On the older service the string goes through
     * GPMethods.str2bytes and then setAIDParam.
     */
    public void addAid(String aid) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/aid.txt", aid + "\n", true);
            } else if (mPosService != null) {
                mPosService.setAIDParam(GPMethods.str2bytes(aid));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On v30 the file is split into lines, carriage returns are removed, and each line becomes
     * bytes through GPMethods.str2bytes. "A1\r\nB2\n" gives two entries, because split drops the
     * trailing empty piece. With the older service the list comes from the service's ByteArray,
     * and a null ByteArray keeps the empty list. A RemoteException also yields the empty list.
     */
    public List<byte[]> getAids() {
        List<byte[]> aids = new ArrayList<byte[]>();
        try {
            if (mPosServiceV30 != null) {
                String result = mPosServiceV30.readFile("/data/system/aid.txt");
                if (!TextUtils.isEmpty(result)) {
                    String[] resultStr = result.split("\n");
                    for (int i = 0; i < resultStr.length; i++) {
                        aids.add(GPMethods.str2bytes(resultStr[i].replaceAll("\r", "")));
                    }
                }
            } else if (mPosService != null) {
                ByteArray byteArray = mPosService.getAIDParam();
                if (byteArray != null) {
                    aids = byteArray.getByteArray();
                }
            }
            return aids;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return aids;
    }

    /**
     * Uses the same one-line-per-entry scheme as addAid, with ic_aid.txt on v30 and setICAIDParam
     * on the older service.
     */
    public void addIcAid(String aid) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/ic_aid.txt", aid + "\n", true);
            } else if (mPosService != null) {
                mPosService.setICAIDParam(GPMethods.str2bytes(aid));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads IC AIDs the way getAids reads AIDs, from ic_aid.txt on v30 or from getICAIDParam on
     * the older service.
     */
    public List<byte[]> getIcAids() {
        List<byte[]> aids = new ArrayList<byte[]>();
        try {
            if (mPosServiceV30 != null) {
                String result = mPosServiceV30.readFile("/data/system/ic_aid.txt");
                if (!TextUtils.isEmpty(result)) {
                    String[] resultStr = result.split("\n");
                    for (int i = 0; i < resultStr.length; i++) {
                        aids.add(GPMethods.str2bytes(resultStr[i].replaceAll("\r", "")));
                    }
                }
            } else if (mPosService != null) {
                ByteArray byteArray = mPosService.getICAIDParam();
                if (byteArray != null) {
                    aids = byteArray.getByteArray();
                }
            }
            return aids;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return aids;
    }

    /**
     * Uses the same scheme as addAid, with rf_aid.txt on v30 and setRFAIDParam on the older
     * service.
     */
    public void addRfAid(String aid) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/rf_aid.txt", aid + "\n", true);
            } else if (mPosService != null) {
                mPosService.setRFAIDParam(GPMethods.str2bytes(aid));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsed like getAids, from rf_aid.txt on v30 or from getRFAIDParam on the older service.
     */
    public List<byte[]> getRfAids() {
        List<byte[]> aids = new ArrayList<byte[]>();
        try {
            if (mPosServiceV30 != null) {
                String result = mPosServiceV30.readFile("/data/system/rf_aid.txt");
                if (!TextUtils.isEmpty(result)) {
                    String[] resultStr = result.split("\n");
                    for (int i = 0; i < resultStr.length; i++) {
                        aids.add(GPMethods.str2bytes(resultStr[i].replaceAll("\r", "")));
                    }
                }
            } else if (mPosService != null) {
                ByteArray byteArray = mPosService.getRFAIDParam();
                if (byteArray != null) {
                    aids = byteArray.getByteArray();
                }
            }
            return aids;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return aids;
    }

    /**
     * CAPK entries follow the AID scheme: one line each in capk.txt on v30, or setCAPKParam on the
     * older service.
     */
    public void addCapk(String capk) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/capk.txt", capk + "\n", true);
            } else if (mPosService != null) {
                mPosService.setCAPKParam(GPMethods.str2bytes(capk));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsed exactly like getAids. The list is empty when nothing is stored, nothing is bound or
     * the call fails.
     */
    public List<byte[]> getCapks() {
        List<byte[]> capk = new ArrayList<byte[]>();
        try {
            if (mPosServiceV30 != null) {
                String result = mPosServiceV30.readFile("/data/system/capk.txt");
                if (!TextUtils.isEmpty(result)) {
                    String[] resultStr = result.split("\n");
                    for (int i = 0; i < resultStr.length; i++) {
                        capk.add(GPMethods.str2bytes(resultStr[i].replaceAll("\r", "")));
                    }
                }
            } else if (mPosService != null) {
                ByteArray byteArray = mPosService.getCAPKParam();
                if (byteArray != null) {
                    capk = byteArray.getByteArray();
                }
            }
            return capk;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return capk;
    }

    /**
     * On v30, clearing means overwriting capk.txt with an empty string in non-append mode.
     */
    public void clearCAPKParam() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/capk.txt", "", false);
            } else if (mPosService != null) {
                mPosService.clearCAPKParam();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties aid.txt on v30 in the same way clearCAPKParam empties capk.txt.
     */
    public void clearAIDParam() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/aid.txt", "", false);
            } else if (mPosService != null){
                mPosService.clearAIDParam();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties ic_aid.txt on v30; the older service gets clearICAIDParam.
     */
    public void clearIcAIDParam() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/ic_aid.txt", "", false);
            } else if (mPosService != null) {
                mPosService.clearICAIDParam();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties rf_aid.txt on v30; the older service gets clearRFAIDParam.
     */
    public void clearRfAIDParam() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/rf_aid.txt", "", false);
            } else if (mPosService != null) {
                mPosService.clearRFAIDParam();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the shared listener only on first use; later calls find the field set and do
     * nothing. It creates the V30 listener, or on the older service the security chip listener,
     * which resetPosServiceListener registers again after a restart.
     */
    public void setPosServiceListener() {
        try {
            if (mPosServiceV30 != null) {
                if (posServiceListenerV30 == null) {
                    posServiceListenerV30 = new TYPosServiceListenerV30();
                    mPosServiceV30.setPosServiceListener(posServiceListenerV30);
                }
            }else if (mPosService != null){
                if (securityChipListener == null) {
                    securityChipListener = new TYPosServiceListener();
                    mPosService.setSecurityChipListener(securityChipListener);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On v30 the callback is attached to the shared listener, which is created and registered
     * first if needed. On the older service, three new listener objects wrap the same callback and
     * are registered through setMscCardListener, setICCardListener and setNFCCardListener. They
     * replace any from an earlier call and are kept so resetPosServiceListener can register them
     * again.
     */
    public void setCardSearchedListener(final TYCardSearchedListener cardSearchedListener) {
        try {
            if (mPosServiceV30 != null) {
                if (posServiceListenerV30 == null) {
                    posServiceListenerV30 = new TYPosServiceListenerV30();
                    mPosServiceV30.setPosServiceListener(posServiceListenerV30);
                }
                posServiceListenerV30.setCardSearchedListener(cardSearchedListener);
            }else if (mPosService != null) {
                mscCardListener = new TYPosServiceListener();
                mscCardListener.setCardSearchedListener(cardSearchedListener);
                mPosService.setMscCardListener(mscCardListener);

                icCardListener = new TYPosServiceListener();
                icCardListener.setCardSearchedListener(cardSearchedListener);
                mPosService.setICCardListener(icCardListener);

                nfcCardListener = new TYPosServiceListener();
                nfcCardListener.setCardSearchedListener(cardSearchedListener);
                mPosService.setNFCCardListener(nfcCardListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the callback in a delegate for the bound service that forwards each received command
     * unchanged and returns its reply bytes. The delegate is not kept in a field, so
     * resetPosServiceListener does not register it after a restart.
     */
    public void setCcidListener(final TYCcidListener ccidListener) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.setCcidListener(new TYCcidDelegateV30() {
                    @Override
                    public byte[] onCcidReceived(byte cmd, byte desMark, byte[] data) {
                        return ccidListener.onCcidReceived(cmd, desMark, data);
                    }
                });
            }else if (mPosService != null){
                mPosService.setCcidListener(new TYCcidDelegate() {
                    @Override
                    public byte[] onCcidReceived(byte cmd, byte desMark, byte[] data) {
                        return ccidListener.onCcidReceived(cmd, desMark, data);
                    }
                });
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches to the shared listener, which is created and registered first if needed. Any
     * Exception is caught here, not only RemoteException.
     */
    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
        try {
            if (mPosServiceV30 != null) {
                if (posServiceListenerV30 == null) {
                    posServiceListenerV30 = new TYPosServiceListenerV30();
                    mPosServiceV30.setPosServiceListener(posServiceListenerV30);
                }
                posServiceListenerV30.setSecurityChipStartedListener(listener);
            }else if (mPosService != null) {
                if (securityChipListener == null) {
                    securityChipListener = new TYPosServiceListener();
                    mPosService.setSecurityChipListener(securityChipListener);
                }
                securityChipListener.setSecurityChipStartedListener(listener);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Forwards to whichever service is bound. Returns false when none is bound or the call throws.
     */
    public boolean switchAppEnable(String pkgName, boolean enable) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.switchAppEnable(pkgName, enable);
            } else if (mPosService != null) {
                return mPosService.switchAppEnable(pkgName, enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same forwarding as switchAppEnable.
     */
    public boolean switchGPS(boolean enable) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.switchGPS(enable);
            } else if (mPosService != null) {
                return mPosService.switchGPS(enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On v30 the service sets the APN. On the older service, the APN helper is built with the
     * passed context, not mContext, and adds the entry. A result of -1 means the add failed and
     * gives false. Any other value is passed to setAPN to select the entry; for example, 7 leads
     * to setAPN(7) and a return of true.
     */
    public boolean setAPN(Context context, String name, String apn, String userName, String password) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setAPN(name, apn, userName, password);
            } else if (mPosService != null) {
                APN apnConfig = new APN(context);
                int res = apnConfig.addAPN(name, apn, userName, password);
                if (res == -1){
                    return false;
                }else{
                    apnConfig.setAPN(res);
                    return true;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The info getters from here down exist only on v30. With the older service bound, each
     * returns null without calling it.
     */
    public List<AppInfo> getAppInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getAppInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * v30 only; null with the older service.
     */
    public BatteryInfo getBatteryInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getBatteryInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public CpuInfo getCpuInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getCpuInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * v30 only; null with the older service, as for the neighbouring getters.
     */
    public DeviceInfo getDeviceInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getDeviceInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public MemoryInfo getMemoryInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getMemoryInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public NetworkInfo getNetworkInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getNetworkInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public StorageInfo getStorageInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getStorageInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The time range is forwarded unchanged; v30 only.
     */
    public TrafficInfo getTrafficInfo(long beginTime, long endTime) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getTrafficInfo(beginTime, endTime);
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The code is forwarded unchanged to the v30 service; the older service gets false.
     */
    public boolean switchSettingsConfig(int code, boolean enable) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.switchSettingsConfig(code, enable);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * v30 only; false with the older service, and the same holds for unlockDevice.
     */
    public boolean lockDevice(String message) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.lockDevice(message);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean unlockDevice() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.unlockDevice();
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The package-name array goes to the v30 service as is; false otherwise.
     */
    public boolean clearAppCache(String[] pkgName) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.clearAppCache(pkgName);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends each language to the v30 service in order, the first with true and the rest with
     * false, and stops at the first failure. Example: ("en", "fr", "de") with "fr" failing returns
     * false, and "de" is never sent. A null or empty argument, or the older service, gives false
     * with no call.
     */
    public boolean setLanguage(String... language) {
        boolean isSuccess = false;
        try {
            if (mPosServiceV30 != null) {
                if (language != null && language.length > 0) {
                    isSuccess = false;
                    for (int i = 0; i < language.length; i++) {
                        if (i == 0) {
                            isSuccess = mPosServiceV30.setLanguage(language[0], true);
                        } else {
                            isSuccess = mPosServiceV30.setLanguage(language[i], false);
                        }
                        if (!isSuccess) {
                            break;
                        }
                    }
                    return isSuccess;
                }
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps each Permission to its getValue() string before the v30 call. permissions must not be
     * null when the v30 service is bound, because only RemoteException is caught here.
     */
    public boolean setPermissions(String pkgName, List<Permission> permissions) {
        try {
            if (mPosServiceV30 != null) {
                List<String> permissionName = new ArrayList<>();
                for (Permission permission : permissions) {
                    permissionName.add(permission.getValue());
                }
                return mPosServiceV30.setPermissions(pkgName, permissionName);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both passwords are forwarded unchanged to the v30 service; false with the older service.
     */
    public boolean updateScreenLock(String newPassword, String oldPassword) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.updateScreenLock(newPassword, oldPassword);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * v30 only; false with the older service, as for unmountDisk.
     */
    public boolean mountDisk() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.mountDisk();
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean unmountDisk() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.unmountDisk();
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All five addresses go unchanged to the v30 service; nothing is validated here.
     */
    public boolean setWifiStaticIP(String ip, String netmask, String gateway, String dns1, String dns2) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setWifiStaticIP(ip, netmask, gateway, dns1, dns2);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads /data/system/exceptionPan.txt on v30 and returns its lines without carriage returns,
     * kept as strings rather than bytes. The list is empty with the older service, when nothing is
     * bound or when the read fails.
     */
    public List<String> getExceptionPan() {
        List<String> exceptionPan = new ArrayList<String>();
        try {
            if (mPosServiceV30 != null) {
                String result = mPosServiceV30.readFile("/data/system/exceptionPan.txt");
                if (!TextUtils.isEmpty(result)) {
                    String[] resultStr = result.split("\n");
                    for (int i = 0; i < resultStr.length; i++) {
                        exceptionPan.add(resultStr[i].replaceAll("\r", ""));
                    }
                }
            } else if (mPosService != null) {
                return exceptionPan;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return exceptionPan;
    }

    /**
     * Appends pan plus a newline to the file getExceptionPan reads. Only v30 supports this, so
     * with the older service it returns false without any call.
     */
    public boolean addExceptionPan(String pan) {
        boolean isSuccess = false;
        try {
            if (mPosServiceV30 != null) {
                isSuccess = mPosServiceV30.writeFile("/data/system/exceptionPan.txt", pan + "\n", true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Only the v30 path registers anything; with the older service nothing happens. Like the other
     * V30 setters it uses the shared listener, and it catches any Exception.
     */
    public void setKeyboardListener(KeyboardListener keyboardListener) {
        try {
            if (mPosServiceV30 != null) {
                if (posServiceListenerV30 == null) {
                    posServiceListenerV30 = new TYPosServiceListenerV30();
                    mPosServiceV30.setPosServiceListener(posServiceListenerV30);
                }
                posServiceListenerV30.setKeyboardListener(keyboardListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

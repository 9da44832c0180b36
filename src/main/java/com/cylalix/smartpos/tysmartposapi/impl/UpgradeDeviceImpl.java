/*
 * Writes one or two firmware images into the security chip, and installs Android OS packages
 * through recovery. upgradeFirmware runs upgradeOne for the main image and then, if a path is
 * given, for the child image. Each pass reads the whole file and clears the chip's backup area. It
 * then streams 1024-byte APDUs through send, verifies a SHA-256 digest and switches. Finally it
 * polls the shared static TYUpdate.isSecurityChipStart flag until the chip reports a restart.
 * Progress and the final result reach the optional listener through notifyProgress and
 * notifyResult.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.os.RecoverySystem;

import com.cylalix.smartpos.tysmartposapi.R;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.model.CommandApdu;
import com.cylalix.smartpos.tysmartposapi.ccid.model.ResponseApdu;
import com.cylalix.smartpos.tysmartposapi.ccid.port.PrivateCmd;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeListener;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.UpgradeDevice;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate.TYUpdate;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 固件升级：主应用、子应用固件依次下载到安全芯片备份区（1KB 分包），校验后切换，等待安全芯片重启
 */
public class UpgradeDeviceImpl extends BasePos implements UpgradeDevice {
    private final String TAG = "UpgradeDeviceImpl";
    /**
     * Payload size of each FirmwareDownload APDU. The last packet carries the remainder, so a
     * 2500-byte image goes out as 1024, 1024 and 452 bytes.
     */
    private static final int PACKET = 1024;
    /**
     * How long upgradeOne waits for the restart flag after FirmwareSwitch, polling every 20 ms,
     * before it reports failure.
     */
    private static final long RESTART_TIMEOUT_MS = 10000;
    private static UpgradeDeviceImpl upgradeDevice;

    private UpgradeDeviceImpl() {
    }

    /**
     * Creates the single instance lazily. The constructor is private, so callers always go through
     * here.
     */
    public static UpgradeDeviceImpl getInstance() {
        if (upgradeDevice == null) {
            synchronized (UpgradeDeviceImpl.class) {
                if (upgradeDevice == null) {
                    upgradeDevice = new UpgradeDeviceImpl();
                }
            }
        }
        return upgradeDevice;
    }

    /**
     * 阻塞执行；childFilePath 可为空。成功返回 true
     */
    @Override
    public synchronized boolean upgradeFirmware(String mainFilePath, String childFilePath, FirmwareUpgradeListener listener) {
        // Each failure path reports onResult(false) once. This check reports it directly, and
        // upgradeOne reports it for every later step, so the early returns below do not notify
        // again.
        if (getDeviceApi() == null || mainFilePath == null) {
            notifyResult(listener, false, R.string.update_app_fail);
            return false;
        }
        notifyProgress(listener, getContext().getString(R.string.upgrade_before), 0);
        if (!upgradeOne(mainFilePath, R.string.main_app, R.string.main_app_success, listener)) {
            return false;
        }
        // The child image is processed only after the main image has been switched and the chip
        // has restarted. Nothing here reverts the main image if the child pass then fails.
        if (childFilePath != null && !upgradeOne(childFilePath, R.string.child_app, R.string.child_app_success, listener)) {
            return false;
        }
        notifyResult(listener, true, R.string.upgrade_after);
        return true;
    }

    /**
     * Runs one full clear, download, verify and switch cycle for a single image. The hash sent
     * with FirmwareVerify is computed over the same in-memory bytes that were downloaded, so the
     * file is read only once.
     */
    private boolean upgradeOne(String path, int startText, int successText, FirmwareUpgradeListener listener) {
        byte[] image;
        try {
            // The whole file is held in memory. Any read error, including a missing file, ends
            // this pass with a failure result.
            image = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            TYLog.e(TAG, "read firmware failed : " + path);
            notifyResult(listener, false, R.string.update_app_fail);
            return false;
        }
        notifyProgress(listener, getContext().getString(startText), 0);
        notifyProgress(listener, getContext().getString(R.string.clear_app_backup_area), 0);
        if (!send(PrivateCmd.FirmwareClearBackup, 0, 0, null)) {
            notifyResult(listener, false, R.string.update_app_fail);
            return false;
        }
        notifyProgress(listener, getContext().getString(R.string.download_backup_area), 0);
        // Ceiling division: 2500 bytes give (2500 + 1023) / 1024 = 3 packets. An empty file gives
        // 0 packets, so nothing is downloaded, but the digest of zero bytes is still verified and
        // switched.
        int packets = (image.length + PACKET - 1) / PACKET;
        for (int i = 0; i < packets; i++) {
            byte[] part = Arrays.copyOfRange(image, i * PACKET, Math.min(image.length, (i + 1) * PACKET));
            // The packet index is split across P1 and P2, which the casts in send reduce to one
            // byte each. Packet 300 goes out as P1 = 1 and P2 = 44 (300 & 0xFF), so indexes stay
            // distinct up to 65535.
            if (!send(PrivateCmd.FirmwareDownload, i >> 8, i, part)) {
                notifyResult(listener, false, R.string.update_app_fail);
                return false;
            }
            // With 3 packets the reported percentages are 33, 66 and 100, because integer division
            // rounds down until the last packet.
            int percent = (i + 1) * 100 / packets;
            notifyProgress(listener, getContext().getString(R.string.upgrade_progress, percent), percent);
        }
        notifyProgress(listener, getContext().getString(R.string.app_vali), 100);
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(image);
        } catch (Exception e) {
            notifyResult(listener, false, R.string.update_app_fail);
            return false;
        }
        // 切换后安全芯片重启，服务事件 11 置 TYUpdate.isSecurityChipStart（应用自己的监听不变）
        getTerminalApi().setPosServiceListener();
        // The flag is cleared before verify and switch are sent, so a restart seen earlier cannot
        // satisfy the wait loop below.
        TYUpdate.isSecurityChipStart = false;
        // Because of short-circuit evaluation, FirmwareSwitch is sent only after FirmwareVerify
        // succeeds.
        if (!send(PrivateCmd.FirmwareVerify, 0, 0, hash) || !send(PrivateCmd.FirmwareSwitch, 0, 0, null)) {
            notifyResult(listener, false, R.string.update_app_fail);
            return false;
        }
        long deadline = System.currentTimeMillis() + RESTART_TIMEOUT_MS;
        // At 20 ms per check, the 10000 ms limit allows roughly 500 checks before the pass fails.
        while (!TYUpdate.isSecurityChipStart) {
            if (System.currentTimeMillis() > deadline) {
                notifyResult(listener, false, R.string.update_app_fail);
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                notifyResult(listener, false, R.string.update_app_fail);
                return false;
            }
        }
        notifyProgress(listener, getContext().getString(successText), 100);
        return true;
    }

    /**
     * Builds a header-only APDU when data is null and adds the payload otherwise. The casts keep
     * only the low 8 bits of p1 and p2. Success is whatever ResponseApdu.isSuccess decides for the
     * chip's reply.
     */
    private boolean send(PrivateCmd cmd, int p1, int p2, byte[] data) {
        CommandApdu apdu = data == null ? new CommandApdu(cmd.getCls(), cmd.getIns(), (byte) p1, (byte) p2)
                : new CommandApdu(cmd.getCls(), cmd.getIns(), (byte) p1, (byte) p2, data);
        return new ResponseApdu(getDeviceApi().transceive(apdu.toByteArray())).isSuccess();
    }

    private void notifyProgress(FirmwareUpgradeListener listener, String message, int percent) {
        TYLog.i(TAG, message);
        if (listener != null) {
            listener.onProgress(message, percent);
        }
    }

    /**
     * Looks up the message text only when a listener exists. Without a Context, the listener
     * receives a null message.
     */
    private void notifyResult(FirmwareUpgradeListener listener, boolean success, int textId) {
        if (listener != null) {
            listener.onResult(success, getContext() == null ? null : getContext().getString(textId));
        }
    }

    /**
     * 系统升级包：校验签名后重启进入 recovery 安装
     */
    @Override
    public boolean upgradeAndroidOS(String filePath) {
        // Returns false for a missing path or a directory, before anything is verified.
        File file = new File(filePath);
        if (!file.isFile()) {
            return false;
        }
        try {
            // Passing null as the certificate file makes verifyPackage check the signature against
            // the platform's default certificates, and it throws if the check fails.
            // installPackage then asks the system to reboot into recovery, so true means the
            // install was requested.
            RecoverySystem.verifyPackage(file, null, null);
            RecoverySystem.installPackage(getContext(), file);
            return true;
        } catch (Exception e) {
            TYLog.e(TAG, "upgradeAndroidOS : " + e.getMessage());
            return false;
        }
    }
}

// Stand-in for the A8 device API's system information (serial numbers, firmware version).
// The terminal's identity is read from system properties so a run can set it:
// a8.sn, a8.csn, a8.version.
package com.landicorp.android.eptapi.utils;

public final class SystemInfomation {
    private SystemInfomation() {
    }

    public static DeviceInfo getDeviceInfo() {
        return new DeviceInfo(System.getProperty("a8.sn", "A800000001"),
                System.getProperty("a8.csn", ""), System.getProperty("a8.version", "A8-EPT-1.0"));
    }

    public static class DeviceInfo {
        private final String serialNo;
        private final String specialSerialNo;
        private final String version;

        DeviceInfo(String serialNo, String specialSerialNo, String version) {
            this.serialNo = serialNo;
            this.specialSerialNo = specialSerialNo;
            this.version = version;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public String getSpecialSerialNo() {
            return specialSerialNo;
        }

        public String getVersion() {
            return version;
        }
    }
}

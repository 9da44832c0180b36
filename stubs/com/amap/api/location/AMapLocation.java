// Stand-in for the AMap location SDK (com.amap.api.location): one fix (error code 0) or an error.
// Address fields are empty when the address is unknown.
package com.amap.api.location;

public class AMapLocation {

    public static final int LOCATION_SUCCESS = 0;
    /** no location permission */
    public static final int ERROR_CODE_NO_PERMISSION = 12;
    /** no location provider enabled */
    public static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 13;

    private final int errorCode;
    private final String errorInfo;
    private float accuracy;
    private double latitude;
    private double longitude;
    private String address = "";
    private String province = "";
    private String city = "";
    private String adCode = "";

    AMapLocation(int errorCode, String errorInfo) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    AMapLocation(android.location.Location fix) {
        this(LOCATION_SUCCESS, "success");
        accuracy = fix.getAccuracy();
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
    }

    void setAddress(String address, String province, String city) {
        this.address = address == null ? "" : address;
        this.province = province == null ? "" : province;
        this.city = city == null ? "" : city;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    /**
     * adCode is never set in this stub, so this always returns an empty string, unlike the AMap
     * SDK, which fills in the area code when an address is requested.
     */
    public String getAdCode() {
        return adCode;
    }
}

/*
 * String device IDs that DeviceFactory.createDevice(String) matches to pick a terminal
 * implementation.
 */
package com.qd.qdcode.deivce.constants;

public class DeviceTypes {

    /*国采POS,也代表新大陆？*/
    public static final String EQUI_LANDI_M35 = "1007";
    public static final String EQUI_LANDI_M36 = "1008";
    public static final String EQUI_P30 = "1106";

    public static final String EQUI_LANDI_A8 = "1011";
}

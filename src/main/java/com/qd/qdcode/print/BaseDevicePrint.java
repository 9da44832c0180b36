/*
 * Base for device printers, holding the slip separator and a context field.
 */
package com.qd.qdcode.print;

import android.content.Context;

public class BaseDevicePrint {

    public final String SEPARATOR_STAR = "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@";

    public Context mInstance;
}

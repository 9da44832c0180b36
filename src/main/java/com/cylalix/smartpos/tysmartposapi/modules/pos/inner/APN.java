/*
 * Writes a new APN row into the telephony carriers table and makes a row the preferred APN by id.
 * addAPN fills name, apn, user, password and type "default", and adds numeric, mcc and mnc from
 * the SIM operator when it is long enough. It returns the new row id, which setAPN then writes to
 * the preferapn URI, so addAPN runs first and its result feeds setAPN.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.inner;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

/**
 * 本地 APN 设置（写系统 APN 表并设为首选）
 */
public class APN {

    private static final Uri APN_URI = Uri.parse("content://telephony/carriers");
    private static final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    private final Context mContext;

    public APN(Context context) {
        this.mContext = context;
    }

    /**
     * 新增 APN，返回记录 id，失败返回 -1
     */
    public int addAPN(String name, String apn, String user, String password) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("apn", apn);
        values.put("user", user);
        values.put("password", password);
        values.put("type", "default");
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String numeric = tm == null ? null : tm.getSimOperator();
        // Needs at least five characters so both parts get digits: "12345" gives mcc "123" and mnc
        // "45". A null or shorter operator leaves these three columns out.
        if (numeric != null && numeric.length() > 4) {
            values.put("numeric", numeric);
            values.put("mcc", numeric.substring(0, 3));
            values.put("mnc", numeric.substring(3));
        }
        try {
            Uri uri = mContext.getContentResolver().insert(APN_URI, values);
            // A null URI and any exception from the insert both give -1; otherwise the id is the
            // URI's last path segment, cast to int.
            return uri == null ? -1 : (int) ContentUris.parseId(uri);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 设为首选 APN
     */
    public void setAPN(int id) {
        ContentValues values = new ContentValues();
        values.put("apn_id", id);
        // The update count is discarded, so the caller gets no sign of whether any row changed.
        mContext.getContentResolver().update(PREFER_APN_URI, values, null, null);
    }
}

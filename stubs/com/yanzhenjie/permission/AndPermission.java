// Stand-in for AndPermission 1.x (com.yanzhenjie.permission): a permission request built fluently and
// carried out through Android's own calls (checkPermission, requestPermissions from a headless fragment,
// onRequestPermissionsResult).
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndPermission {

    private static final String FRAGMENT_TAG = "AndPermission.request";

    private final Activity activity;
    private int requestCode;
    private String[] permissions = new String[0];
    private PermissionListener callback;
    private RationaleListener rationaleListener;

    private AndPermission(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only an Activity is accepted in this stub, unlike the library, whose with also takes a
     * Fragment.
     */
    public static AndPermission with(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        return new AndPermission(activity);
    }

    public AndPermission requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public AndPermission permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public AndPermission callback(PermissionListener callback) {
        this.callback = callback;
        return this;
    }

    public AndPermission rationale(RationaleListener rationaleListener) {
        this.rationaleListener = rationaleListener;
        return this;
    }

    public static boolean hasPermission(Context context, String... permissions) {
        return hasPermission(context, Arrays.asList(permissions));
    }

    public static boolean hasPermission(Context context, List<String> permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Granted already: onSucceed at once. Otherwise, when one of the missing permissions was denied
     * before and a rationale listener is set, that listener decides (resume() asks the system);
     * else the system is asked directly.
     */
    public void start() {
        if (permissions.length == 0) {
            throw new IllegalStateException("no permission given");
        }
        final List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (!hasPermission(activity, p)) {
                denied.add(p);
            }
        }
        if (denied.isEmpty()) {
            if (callback != null) {
                callback.onSucceed(requestCode, Arrays.asList(permissions));
            }
            return;
        }
        boolean showRationale = false;
        for (String p : denied) {
            showRationale |= activity.shouldShowRequestPermissionRationale(p);
        }
        if (showRationale && rationaleListener != null) {
            rationaleListener.showRequestPermissionRationale(requestCode, new Rationale() {
                @Override
                public void resume() {
                    requestFromSystem();
                }
            });
        } else {
            requestFromSystem();
        }
    }

    private void requestFromSystem() {
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        fm.executePendingTransactions();
        fragment.requestPermissions(permissions, requestCode);
    }

    void deliver(String[] asked, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < asked.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(asked[i]);
            } else {
                denied.add(asked[i]);
            }
        }
        if (callback == null) {
            return;
        }
        if (denied.isEmpty()) {
            callback.onSucceed(requestCode, granted);
        } else {
            callback.onFailed(requestCode, denied);
        }
    }

    /** Receives the system's answer for one request, then removes itself. */
    public static class RequestFragment extends Fragment {

        AndPermission request;

        @Override
        public void onRequestPermissionsResult(int code, String[] asked, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (request != null && code == request.requestCode) {
                request.deliver(asked, grantResults);
            }
        }
    }
}

package com.wanmei.zhuxian.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks runtime permissions and starts the system's request for them.
 */
public class PermissionsHelper {
    private PermissionsHelper() {
    }

    public static PermissionsHelper getInstance() {
        if (instance == null) {
            instance = new PermissionsHelper();
        }

        return instance;
    }

    /**
     * Before Android 6 every permission the manifest names is granted at install.
     */
    public boolean isGranted(Activity activity, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the system's request. The player answers later, so the result holds whether every
     * permission is granted as things stand when the request starts.
     */
    public Result request(Activity activity, PermissionRequest request) {
        boolean granted = true;
        for (String permission : request.permissions) {
            granted &= isGranted(activity, permission);
        }
        if (!granted) {
            activity.requestPermissions(request.permissions, request.requestCode);
        }
        return new Result(granted);
    }

    /**
     * Receives a request's result: true when every permission is granted.
     */
    public interface Listener {
        void onResult(boolean granted);
    }

    public static class Result {
        Result(boolean granted) {
            this.granted = granted;
        }

        public void subscribe(Listener listener) {
            listener.onResult(granted);
        }

        private final boolean granted;
    }

    private static PermissionsHelper instance;
}

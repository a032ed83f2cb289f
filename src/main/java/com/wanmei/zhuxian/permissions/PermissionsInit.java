package com.wanmei.zhuxian.permissions;

import android.Manifest;

/**
 * The permission requests the game makes.
 */
public class PermissionsInit {
    private PermissionsInit() {
    }

    /**
     * The camera, asked for alone on its own request code.
     */
    public static PermissionRequest getCameraPermissionRequset() {
        return new PermissionRequest(new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }

    static final int CAMERA_REQUEST_CODE = 1;
}

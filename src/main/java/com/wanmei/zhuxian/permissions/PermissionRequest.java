package com.wanmei.zhuxian.permissions;

/**
 * The runtime permissions to ask for together, with the request code the answer comes back on.
 */
public class PermissionRequest {
    PermissionRequest(String[] permissions, int requestCode) {
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    final String[] permissions;
    final int requestCode;
}

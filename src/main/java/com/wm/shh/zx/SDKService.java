package com.wm.shh.zx;

import android.app.Activity;
import android.provider.Settings;

/**
 * The game's account-side device answers for one activity. Creating it for the launcher activity
 * initialises PlatformHelper.
 */
public class SDKService {
    public SDKService(Activity activity) {
        this.activity = activity;
        instance = this;
        PlatformHelper.getInstance().init(activity);
    }

    /**
     * The device's ANDROID_ID, a 64-bit hex string.
     */
    String getDeviceUDID() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The hosted origin serves a single price table, so no recharge group is named.
     */
    String getRechargeGroup() {
        return "";
    }

    /**
     * The hosted server binds no phone numbers, so there is never a binding to start.
     */
    String bindCellphoneIfNeed() {
        return "";
    }

    static SDKService instance;

    private final Activity activity;
}

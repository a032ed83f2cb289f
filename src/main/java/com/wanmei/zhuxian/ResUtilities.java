package com.wanmei.zhuxian;

import android.app.Activity;

/**
 * Looks up the app's string resources by name.
 */
public class ResUtilities {
    private ResUtilities() {
    }

    /**
     * The app's string resource of that name; a name with no such resource throws
     * Resources.NotFoundException.
     */
    public static String GetResStringByName(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        return activity.getString(id);
    }
}

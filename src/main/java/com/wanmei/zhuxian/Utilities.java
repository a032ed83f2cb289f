package com.wanmei.zhuxian;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Device facts read for the game's native calls, each answered as a string.
 */
public class Utilities {
    private Utilities() {
    }

    /**
     * The package's versionName from the manifest, e.g. "2.56.6".
     */
    public static String getVersionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app always finds its own package.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Battery charge in percent from the sticky battery broadcast, e.g. "75"; "-1" while the
     * system has not reported one.
     */
    public static String getBattaryLevel(Activity activity) {
        Intent battery = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return "-1";
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return "-1";
        }
        return String.valueOf(level * 100 / scale);
    }

    /**
     * The active network's type in lower case ("wifi", "mobile", "ethernet", ...), or "none"
     * when no network is connected.
     */
    public static String getNetworkState(Activity activity) {
        ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getTypeName().toLowerCase(Locale.ROOT);
    }

    /**
     * Memory available to apps, in whole megabytes (MiB).
     */
    public static String GetavailMem(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return String.valueOf(info.availMem / (1024 * 1024));
    }

    /**
     * Brightness on the 0-255 scale: the window's own setting once setBrightness has made one,
     * otherwise the system's; "-1" when neither is known.
     */
    public static String getBrightness(Activity activity) {
        float window = activity.getWindow().getAttributes().screenBrightness;
        if (window >= 0) {
            return String.valueOf(Math.round(window * 255));
        }
        return String.valueOf(Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    /**
     * Sets this window's brightness from params on the 0-255 scale (e.g. "128") on the UI thread,
     * leaving the system setting alone. Returns the level set, in getBrightness's form.
     */
    public static String setBrightness(final Activity activity, String params) {
        final int level = Math.round(Float.parseFloat(params.trim()));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                attributes.screenBrightness = level / 255f;
                activity.getWindow().setAttributes(attributes);
            }
        });
        return String.valueOf(level);
    }

    /**
     * The device's preferred ABI, e.g. "arm64-v8a".
     */
    public static String getCPUType() {
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * The first core's highest clock in kHz as the kernel reports it, e.g. "2016000"; "0" when
     * the kernel file cannot be read.
     */
    public static String getCPUFreq() {
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            String line = reader.readLine();
            return line == null ? "0" : line.trim();
        } catch (IOException e) {
            return "0";
        }
    }
}

/*
 * Drives PlatformHelper.jniCall, the string-in, string-out call the game's native code makes,
 * against a UnityPlayerActivity started under Robolectric. Each device fact is first set through a
 * shadow or a settings provider, and then the matching named call is checked. The second test
 * covers how names are matched, what unmatched calls on media paths return, and what a failing
 * call answers. Both tests start the game with Game.start and destroy it at the end.
 */
package com.wm.shh.zx;

import static com.wm.shh.zx.PlatformHelper.jniCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.wanmei.zhuxian.UnityPlayerActivity;

import jade.hosted.Game;
import jade.hosted.HostedRoute;
import jade.hosted.HostedServerDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest {
    /**
     * The calls run in this order so each one sees only the state the lines just before it set up.
     */
    @Test public void answersTheGamesNativeCalls() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.start();
        UnityPlayerActivity activity = game.get();
        // The sticky broadcast carries level 30 of scale 60, and the expected "50" is 30 * 100 /
        // 60, so the answer is a percentage rather than the raw level.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
        assertEquals("50", jniCall("getBattaryLevel", ""));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // a device names its networks; Robolectric leaves it out
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // With the network type named "WIFI", the answer is "wifi". The second test shows that
        // with no active network it is "none".
        assertEquals("wifi", jniCall("getNetworkState", ""));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", jniCall("getDeviceUDID", ""));
        // The program and build answers are the second and third dot-separated parts of the
        // package's version name. The second test sets "3.12" and reads program "12" and build
        // "0".
        assertEquals("2", jniCall("getGameVersion", ""));
        assertEquals("56", jniCall("getProgramVersion", ""));
        assertEquals("6", jniCall("getBuildVersion", ""));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 << 20 bytes is 512 MiB, and the answer "512" is in MiB.
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals("512", jniCall("GetavailMem", ""));
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        assertEquals("100", jniCall("getBrightness", ""));
        // setBrightness echoes the new value and getBrightness then reads 128, while the system
        // setting checked below stays at 100, so the value is not written to Settings.System.
        assertEquals("128", jniCall("setBrightness", "128"));
        assertEquals("128", jniCall("getBrightness", ""));
        assertEquals(100, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals("GooglePlay", jniCall("getChannelName", ""));
        String list = jniCall("getServerListPath", "");
        assertEquals(HostedServerDirectory.path(HostedRoute.origin()), list);
        // The server list is served on the loopback address at whatever port the hosted route
        // bound, under the path /directory.
        assertTrue(list, list.matches("http://127\\.0\\.0\\.1:\\d+/directory"));
        assertEquals(HostedRoute.origin(), jniCall("getCDNUrlList", ""));
        assertEquals("GooglePlay", jniCall("getValue", "channel"));
        assertEquals("", jniCall("getValue", ""));
        // reqSource answers the device's first supported ABI.
        assertEquals(Build.SUPPORTED_ABIS[0], jniCall("reqSource", ""));
        assertNotNull(jniCall("reqOption", ""));
        assertEquals("0", jniCall("IsEmulate", ""));
        // Without the camera permission the check answers "0" and requests it; once the permission
        // is granted, the same call answers "1".
        assertEquals("0", jniCall("CheckAndRequestCameraPermission", ""));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("1", jniCall("CheckAndRequestCameraPermission", ""));
        // Only the spelling getBattaryLevel has a handler; this name answers "Miss Match" like a
        // name without one.
        assertEquals("Miss Match", jniCall("getBatteryLevel", ""));
        game.destroy();
    }

    @Test public void namesFormsAndFailures() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The version name is set before the game starts, so the version calls read "3.12".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.12";
        ActivityController<UnityPlayerActivity> game = Game.start();
        // A failing named call answers "", and the media and video forms pass unknown media through.
        assertEquals("", jniCall("setBrightness", "bright"));
        String media = "jar:file:/data/app/base.apk!/assets/none.mp4";
        // A null name and a name equal to the path both return the media path unchanged.
        assertEquals(media, jniCall(null, media));
        assertEquals(media, jniCall(media, media));
        // getValue alone ignores case; the camera check matches by suffix.
        assertEquals("GooglePlay", jniCall("GETVALUE", "channel"));
        assertEquals("Miss Match", jniCall("getbattarylevel", ""));
        // The extra leading "x" still matches because the camera check compares the name's suffix.
        // It answers "0" because this test never grants the camera permission.
        assertEquals("0", jniCall("xCheckAndRequestCameraPermission", ""));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("none", jniCall("getNetworkState", ""));
        // Version parts the name lacks read as "0".
        assertEquals("12", jniCall("getProgramVersion", ""));
        assertEquals("0", jniCall("getBuildVersion", ""));
        game.destroy();
    }
}

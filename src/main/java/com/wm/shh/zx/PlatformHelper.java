/*
 * Java side of a string-keyed native call bridge, plus pass-throughs to the voice service. init
 * must run before jniCall: it stores the activity in a static field, constructs the voice service,
 * splits the app version name and loads jade.properties from assets. jniCall dispatches on func: a
 * null func resolves media through HostedArchive, a func equal to params resolves video, and other
 * names map to device queries, string resources, fixed answers or config values. Instance-backed
 * answers go through a lazily created singleton whose version and prop fields init fills.
 */
package com.wm.shh.zx;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.wanmei.zhuxian.ResUtilities;
import com.wanmei.zhuxian.Utilities;
import com.wanmei.zhuxian.permissions.PermissionRequest;
import com.wanmei.zhuxian.permissions.PermissionsHelper;
import com.wanmei.zhuxian.permissions.PermissionsInit;
import com.wm.shh.zx.sougou.SougouService;

import jade.hosted.HostedArchive;
import jade.hosted.HostedRoute;
import jade.hosted.HostedServerDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PlatformHelper {
    private PlatformHelper() {
    }

    /**
     * The constructor is private, so callers share this one instance and the version and prop that
     * init sets on it.
     */
    static PlatformHelper getInstance() {
        if (instance == null) {
            instance = new PlatformHelper();
        }

        return instance;
    }

    /**
     * The static activity is set first because every later step here and most jniCall branches
     * read it.
     */
    void init(final Activity activity) {
        PlatformHelper.activity = activity;

        // Constructed only for its side effects; the reference is dropped, and the _sg methods
        // call the service's static members.
        new SougouService(activity);

        // For example "3.12.7" becomes ["3", "12", "7"], read as game, program and build version;
        // missing parts answer "0".
        version = Utilities.getVersionName(activity).split("\\.");

        // The values getValue answers ship in the APK's assets.
        prop = new Properties();
        // If the asset is missing, the error is logged and prop stays empty, so getValue returns
        // null for every key.
        try (InputStream in = activity.getAssets().open("jade.properties")) {
            prop.load(in);
        } catch (IOException e) {
            Log.e(TAG, "jade.properties not loaded", e);
        }
    }

    /**
     * On any exception, media and video lookups fall back to echoing params and every other call
     * returns ""; for example a failed lookup with func null and params "a.mp4" returns "a.mp4".
     */
    public static String jniCall(String func, String params) {
        String result;
        try {
            result = jadeJniCall(func, params);
        } catch (Exception e) {
            Log.e("JadePlatform", "jniCall failed: func=" + func, e);
            result = (func == null || func.equals(params)) ? params : "";
        }
        return result;
    }

    public static String jadeJniCall(String func, String params) throws IOException {
        String result;

        if (func == null) {
            result = HostedArchive.resolveMedia(params);
        }
        else if (func.equals(params)) {
            // A call whose func equals its params is a video lookup.
            result = HostedArchive.resolveVideo(params);
        }
        else {
            Log.d(TAG, "----jniCall " + func + " " + params);

            // Names are compared exactly and case-sensitively, except getValue, which ignores
            // case, and the last two, which match on suffix; each matched branch returns at once,
            // so only unmatched names reach the "Miss Match" result.
            if ("getBattaryLevel".equals(func)) {
                return Utilities.getBattaryLevel(activity);
            }
            if ("getNetworkState".equals(func)) {
                return Utilities.getNetworkState(activity);
            }

            if ("getDeviceUDID".equals(func)) {
                return PlatformHelper.getInstance().getDeviceUDID();
            }

            if ("getGameVersion".equals(func)) {
                return PlatformHelper.getInstance().getGameVersion();
            }
            if ("getProgramVersion".equals(func)) {
                return PlatformHelper.getInstance().getProgramVersion();
            }
            if ("getBuildVersion".equals(func)) {
                return PlatformHelper.getInstance().getBuildVersion();
            }
            if ("GetavailMem".equals(func)) {
                return Utilities.GetavailMem(activity);
            }
            if ("GetPss".equals(func)) {
                return PlatformHelper.getInstance().GetPss();
            }
            if ("getBrightness".equals(func)) {
                return Utilities.getBrightness(activity);
            }
            if ("setBrightness".equals(func)) {
                return Utilities.setBrightness(activity, params);
            }
            if ("getChannelName".equals(func)) {
                return PlatformHelper.getInstance().getChannelName();
            }
            if ("getChannelId".equals(func)) {
                return PlatformHelper.getInstance().getChannelId();
            }
            // Several names return constant answers ("", "0" or "1") without querying the device
            // or any service.
            if ("cellphoneTail".equals(func)) {
                return "";
            }
            if ("bindCellphoneIfNeed".equals(func)) {
                return SDKService.instance.bindCellphoneIfNeed();
            }
            if ("VerifyCellphone".equals(func)) {
                return "";
            }
            if ("isEnableDebugMode".equals(func)) {
                return PlatformHelper.getInstance().isEnableDebugMode();
            }
            if ("isEnableUpdate".equals(func)) {
                return PlatformHelper.getInstance().isEnableUpdate();
            }
            if ("getAppUpdatePath".equals(func)) {
                return PlatformHelper.getInstance().getAppUpdatePath();
            }
            if ("getServerListPath".equals(func)) {
                return PlatformHelper.getInstance().getServerListPath();
            }
            if ("getResFolderPath".equals(func)) {
                return PlatformHelper.getInstance().getResFolderPath();
            }
            if ("isLogToScreen".equals(func)) {
                return PlatformHelper.getInstance().isLogToScreen();
            }
            if ("getCDNUrlList".equals(func)) {
                return PlatformHelper.getInstance().getCDNUrlList();
            }
            if ("getCDNIP".equals(func)) {
                return PlatformHelper.getInstance().getCDNIP();
            }
            if ("getNoticePath".equals(func)) {
                return PlatformHelper.getInstance().getNoticePath();
            }
            if ("getRechargeGroup".equals(func)) {
                return PlatformHelper.getInstance().getRechargeGroup();
            }
            if ("getServerStopTipPath".equals(func)) {
                return PlatformHelper.getInstance().getServerStopTipPath();
            }
            if ("GetMediaID".equals(func)) {
                return PlatformHelper.getInstance().GetMediaID();
            }
            if ("getResErrorTipPath".equals(func)) {
                return PlatformHelper.getInstance().getResErrorTipPath();
            }
            // reqSource picks by flag: 0 gives the CPU type and 1 the CPU frequency.
            if ("reqSource".equals(func)) {
                return PlatformHelper.getInstance().reqSource(0);
            }
            if ("reqOption".equals(func)) {
                return PlatformHelper.getInstance().reqSource(1);
            }
            if ("reqContent".equals(func)) {
                return Build.getRadioVersion();
            }
            if ("reqSubType".equals(func)) {
                return android.os.Build.VERSION.RELEASE;
            }
            if ("getModle".equals(func)) {
                return android.os.Build.MODEL;
            }
            if ("GetSafeAreaX".equals(func)) {
                return "0";
            }
            if ("GetSafeAreaY".equals(func)) {
                return "0";
            }
            if ("isAndroid5".equals(func)) {
                return PlatformHelper.getInstance().isAndroid5();
            }
            if ("IsNotificationEnabled".equals(func)) {
                return "1";
            }
            if ("isHasIdentification".equals(func)) {
                return "";
            }
            if ("isUse7zByName".equals(func)) {
                return "0";
            }
            if ("GetCpuName".equals(func)) {
                return Build.HARDWARE;
            }
            if ("GetCGResPath".equals(func)) {
                return PlatformHelper.getInstance().GetCGResPath();
            }
            if ("IsEmulate".equals(func)) {
                return "0";
            }
            // A null or empty key answers "" before the lookup; a key absent from prop yields
            // null.
            if ("getValue".equalsIgnoreCase(func)) {
                if ((params == null) || ("".equals(params))) {
                    return "";
                }
                return PlatformHelper.getInstance().getValue(params);
            }
            // Suffix matching lets any prefix before these names select the same handler.
            if (func.endsWith("CheckAndRequestCameraPermission")) {
                return PlatformHelper.getInstance().CheckAndRequestCameraPermission();
            }
            if (func.endsWith("IsOpenBWBX")) {
                return PlatformHelper.getInstance().IsOpenBWBX();
            }
            Log.e(TAG, "error jni call: func=" + func);
            result = "Miss Match";
        }

        return result;
    }

    private String getDeviceUDID() {
        return SDKService.instance.getDeviceUDID();
    }

    private String getGameVersion() {
        String result = "0";
        // Until init runs, version is null and these lookups throw NullPointerException, which
        // jniCall turns into "".
        if (version.length > 0) {
            result = version[0];
        }
        return result;
    }

    private String getProgramVersion() {
        String result = "0";
        if (version.length > 1) {
            result = version[1];
        }
        return result;
    }

    private String getBuildVersion() {
        String result = "0";
        if (version.length > 2) {
            result = version[2];
        }
        return result;
    }

    /**
     * Debug.getPss reports the process's proportional set size in kilobytes.
     */
    private String GetPss() {
        return String.valueOf(Debug.getPss());
    }

    private String getChannelName() {
        // The zx_type resource must be numeric: 1 gives "GooglePlay" and any other number
        // "Platform", while non-numeric text throws NumberFormatException, which jniCall turns
        // into "".
        String type = ResUtilities.GetResStringByName(activity, "zx_type");


        String channelName = "GooglePlay";
        if (Integer.parseInt(type) != 1) {
            channelName = "Platform";
        }

        return channelName;
    }

    private String getChannelId() {
        return "";
    }

    private String isEnableDebugMode() {
        return ResUtilities.GetResStringByName(activity, "isEnableDebugMode");
    }

    private String isEnableUpdate() {
        return ResUtilities.GetResStringByName(activity, "isEnableUpdate");
    }

    private String getAppUpdatePath() {
        return ResUtilities.GetResStringByName(activity, "getAppUpdatePath");
    }

    /**
     * Both the server list path and the CDN list derive from the same hosted origin.
     */
    private String getServerListPath() {
        return HostedServerDirectory.path(HostedRoute.origin());
    }

    private String getResFolderPath() {
        return ResUtilities.GetResStringByName(activity, "getResFolderPath");
    }

    private String isLogToScreen() {
        return ResUtilities.GetResStringByName(activity, "isLogToScreen");
    }

    private String getCDNUrlList() {
        return HostedRoute.origin();
    }

    private String getCDNIP() {
        return ResUtilities.GetResStringByName(activity, "getCDNIP");
    }

    private String getNoticePath() {
        return ResUtilities.GetResStringByName(activity, "getNoticePath");
    }

    private String getRechargeGroup() {
        return SDKService.instance.getRechargeGroup();
    }

    private String getServerStopTipPath() {
        return ResUtilities.GetResStringByName(activity, "getServerStopTipPath");
    }

    private String GetMediaID() {
        return String.valueOf(-1);
    }

    private String getResErrorTipPath() {
        return ResUtilities.GetResStringByName(activity, "getResErrorTipPath");
    }

    /**
     * Any flag other than 0 or 1 yields "".
     */
    private String reqSource(int flag) {
        String result;
        if (flag == 0) {
            result = Utilities.getCPUType();
        } else if (flag == 1) {
            result = Utilities.getCPUFreq();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Logs the SDK level on each call and answers "1" for API 21 (LOLLIPOP) or newer, otherwise
     * "0".
     */
    private String isAndroid5() {
        android.util.Log.e(TAG, "Build.VERSION :" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5 or newer
            return "1";
        } else {
            return "0";
        }
    }

    private String getValue(String key) {
        return prop.getProperty(key);
    }

    /**
     * Answers "0" when the camera permission is not granted and starts an asynchronous request
     * whose outcome is ignored, so a caller sees "1" only on a later call after the user grants
     * it.
     */
    private String CheckAndRequestCameraPermission() {
        String bResult = "1";
        if (!PermissionsHelper.getInstance().isGranted(activity, Manifest.permission.CAMERA)) {
            android.util.Log.e(TAG, "do not have camera permission!!!");
            PermissionRequest cameraPermissionRequset = PermissionsInit.getCameraPermissionRequset();
            PermissionsHelper.getInstance().request(activity, cameraPermissionRequset).subscribe(
                    value -> {/* no op */
                    });
            bResult = "0";
            android.util.Log.e(TAG, "request camera permission!!!");
        } else {
            android.util.Log.e(TAG, "have camera permission!!!");
        }

        return bResult;
    }

    /**
     * These _sg methods forward arguments and results to SougouService's static methods unchanged.
     */
    public static void _sgPlayAudioBuffer(byte[] aBuffer) {
        SougouService.PlayAudioBuffer(aBuffer);
    }

    public static void _sgStartRecording() {
        SougouService.StartRecording();
    }

    public static void _sgStopRecording() {
        SougouService.StopRecording();
    }

    public static void _sgCancleRecording() {
        SougouService.CancleRecording();
    }

    public static int _sgGetAudioBufferLength() {
        return SougouService.GetAudioBufferLength();
    }

    public static byte[] _sgGetAudioBuffer() {
        return SougouService.GetAudioBuffer();
    }

    public static double _sgGetSpeexDuration(int nLength) {
        return SougouService.GetSpeexDuration(nLength);
    }

    private String IsOpenBWBX() {
        return ResUtilities.GetResStringByName(activity, "IsOpenBWBX");
    }

    private String GetCGResPath() {
        return "";
    }

    private static final String TAG = "PlatformHelper";
    private static PlatformHelper instance;

    /**
     * Static so that the static jniCall branches can use it; it stays null until init runs.
     */
    private static Activity activity;
    private String version[];

    /**
     * Filled by init from assets and read only through getValue.
     */
    private Properties prop = null;
}

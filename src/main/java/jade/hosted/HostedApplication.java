/*
 * Tries to boot patched code while the application's base context is attached, and falls back to
 * the APK's own code if anything throws. The patch state goes in "jade-patch" under the files
 * directory, and the code in the private "jade-patch-code" directory. The only split passed is the
 * base APK. When a patch booted, onCreate watches for the first activity creation and reports it
 * once to PatchBoot.activityCreated.
 */
package jade.hosted;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class HostedApplication extends Application {
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // attachBaseContext runs before onCreate, so this is the earliest point at which PatchBoot can
    // be handed the class loader.
    try {
      String apk = base.getApplicationInfo().sourceDir;
      String[] splits = { apk };
      File root = new File(base.getFilesDir(), "jade-patch");
      File code = base.getDir("jade-patch-code", Context.MODE_PRIVATE);
      Log.i("JadePatch", "Start: " + PatchBoot.boot(base, root, base.getClassLoader(), code, splits,
          base.getApplicationInfo().sharedLibraryFiles));
    } catch (Throwable error) {
      Log.e("JadePatch", "Start with the APK's Java code", error);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // When bootedId reports 0, nothing is registered and no first start is reported.
    if (PatchBoot.bootedId() == 0) return;
    try {
      final File root = new File(getFilesDir(), "jade-patch");
      registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
          // Unregistering comes first, so the report runs at most once per process even if
          // activityCreated throws.
          unregisterActivityLifecycleCallbacks(this);
          try {
            String result = PatchBoot.activityCreated(root);
            if (result != null) Log.i("JadePatch", "Start: " + result);
          } catch (Throwable error) {
            Log.w("JadePatch", "Cannot count the patched start", error);
          }
        }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
      });
    } catch (Throwable error) {
      Log.w("JadePatch", "Cannot watch for the first activity; this start does not count", error);
    }
  }
}

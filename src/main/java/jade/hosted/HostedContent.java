/*
 * Finds an index of starter content inside the app's own APK, builds a ContentStore over it, and
 * maps "/ResData/" URLs either to a jar URL inside the APK's assets or to a file the store
 * supplies. One instance at a time sits in a static slot, tied to one activity. prepare must run
 * before resolve, which throws otherwise. attached adds a progress badge and later starts
 * background fetching. Progress callbacks from the store become UI work on the activity's thread:
 * a small badge and a full-screen waiting overlay. When its activity is destroyed, the instance
 * closes its store and unregisters itself.
 */
package jade.hosted;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class HostedContent implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;
    private final ContentStore store;
    private final String apkRoot;
    /**
     * Shared by the static entry points; volatile so that a thread calling resolve sees the
     * instance that prepare published.
     */
    private static volatile HostedContent current;
    private TextView badge;
    private LinearLayout waiting;
    private TextView message;
    /**
     * Time of the last posted paint, used to throttle progress updates that name no resource.
     */
    private long lastPaint;
    /**
     * Set when the instance is replaced or its activity is destroyed; each UI callback checks it
     * and stops.
     */
    private boolean closed;

    private HostedContent(Activity activity, String publicBase) throws IOException {
        this.activity = activity;
        // Root of the APK's asset folder as a jar URL; resolve appends the relative path to it for
        // packaged entries.
        this.apkRoot = "jar:file://" + activity.getPackageCodePath() + "!/assets/ResData/";
        try (ZipFile apk = new ZipFile(activity.getPackageCodePath())) {
            ZipEntry index = apk.getEntry("jade-hosted/content.tsv");
            // Without the index, construction fails and prepare passes the IOException on to its
            // caller.
            if (index == null) throw new IOException("Missing starter content index");
            store = new ContentStore(apk.getInputStream(index),
                new File(activity.getFilesDir(), "jade-content-2139"),
                publicBase, (resource, phase, completed, total, error) -> {
                    long now = System.currentTimeMillis();
                    // Updates that name a resource are always painted; the others are painted at
                    // most once per 500 ms. For example, null-resource updates at 0, 200 and 600
                    // ms after a paint are painted only at 600.
                    if (resource != null || now - lastPaint >= 500L) {
                        lastPaint = now;
                        activity.runOnUiThread(() -> paint(resource, phase, completed, total, error));
                    }
                });
        }
    }

    /**
     * Runs the same index check as the constructor, so a caller can test for hosted content before
     * calling prepare.
     */
    public static boolean packaged(Activity activity) throws IOException {
        try (ZipFile apk = new ZipFile(activity.getPackageCodePath())) {
            return apk.getEntry("jade-hosted/content.tsv") != null;
        }
    }

    public static void prepare(Activity activity, String publicBase) throws IOException {
        HostedContent existing = current;
        // A repeat call for the same activity keeps the existing store; a different activity first
        // closes the old instance, so its pending UI callbacks stop.
        if (existing == null || existing.activity != activity) {
            if (existing != null) { existing.closed = true; existing.store.close(); }
            HostedContent content = new HostedContent(activity, publicBase);
            current = content;
            // Registration is what lets onActivityDestroyed release the store later.
            activity.getApplication().registerActivityLifecycleCallbacks(content);
            Log.i("JadeContent", "Starter index ready; no startup resource download or extraction");
        }
    }

    public static void attached() {
        HostedContent content = current;
        if (content == null) return;
        content.activity.runOnUiThread(() -> {
            // The badge check means repeated attached calls add only one badge.
            if (content.closed || content.badge != null) return;
            content.badge = new TextView(content.activity);
            content.badge.setTextColor(0xffeeeeee);
            content.badge.setTextSize(11f);
            content.badge.setBackgroundColor(0x99303030);
            content.badge.setPadding(8, 3, 8, 3);
            content.badge.setClickable(false);
            content.badge.setFocusable(false);
            content.refreshBadge();
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            content.activity.addContentView(content.badge, layout);
            // Reschedules itself every 500 ms and ends once the instance is closed.
            content.badge.postDelayed(new Runnable() {
                public void run() {
                    if (content.closed) return;
                    content.refreshBadge();
                    content.badge.postDelayed(this, 500L);
                }
            }, 500L);
            // Background fetching begins 15 seconds after the badge is attached.
            content.badge.postDelayed(() -> {
                if (!content.closed) content.store.startBackground();
            }, 15000L);
        });
    }

    public static String resolve(String url) throws IOException {
        HostedContent content = current;
        if (content == null) throw new IOException("Starter content was not initialized");
        int marker = url == null ? -1 : url.indexOf("/ResData/");
        if (marker < 0) return url;
        String relative = url.substring(marker + "/ResData/".length());
        ContentStore.Entry entry = content.store.entry(relative);
        // Only paths listed in the index resolve; any other ResData path fails.
        if (entry == null) throw new IOException("Resource absent from verified content index: " + relative);
        if (entry.packaged) return content.apkRoot + relative;
        Log.i("JadeContent", "Requesting additional content: " + relative);
        // Entries that are not packaged are handed to the store, and the absolute path of the file
        // it returns is used.
        return content.store.require(entry).getAbsolutePath();
    }

    private void refreshBadge() {
        if (badge == null || closed) return;
        ContentStore.Progress progress = store.progress();
        // The badge is hidden once the store reports completion, but the refresh loop keeps
        // running until the instance is closed.
        badge.setVisibility(progress.complete ? View.GONE : View.VISIBLE);
        badge.setText(progress.label());
    }

    private void paint(String resource, String phase, long completed, long total, String error) {
        if (closed || activity.isFinishing()) return;
        refreshBadge();
        // A null resource means nothing specific is awaited, so the overlay is hidden.
        if (resource == null) {
            if (waiting != null) waiting.setVisibility(View.GONE);
            return;
        }
        // The overlay is built on the first update that names a resource and reused after that.
        if (waiting == null) {
            waiting = new LinearLayout(activity);
            waiting.setOrientation(LinearLayout.VERTICAL);
            waiting.setGravity(Gravity.CENTER);
            waiting.setBackgroundColor(0xcc151820);
            message = new TextView(activity);
            message.setTextColor(0xffffffff);
            message.setGravity(Gravity.CENTER);
            waiting.addView(message);
            activity.addContentView(waiting, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        waiting.setVisibility(View.VISIBLE);
        // The percentage is integer division: 3 of 8 completed shows "37%". A total of 0 shows no
        // figure, and a non-null error replaces the progress text.
        message.setText(error == null
                ? "Preparing this content…\n" + (total > 0 ? (completed * 100L / total) + "%" : "")
                : "Waiting for the download connection.\nRetrying automatically.");
    }

    public void onActivityDestroyed(Activity destroyed) {
        if (destroyed != activity) return;
        closed = true;
        store.close();
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        // Cleared only if this is still the current instance, so a newer instance prepared for
        // another activity is kept.
        if (current == this) current = null;
    }

    public void onActivityCreated(Activity activity, Bundle saved) {}
    public void onActivityStarted(Activity activity) {}
    public void onActivityResumed(Activity activity) {}
    public void onActivityPaused(Activity activity) {}
    public void onActivityStopped(Activity activity) {}
    public void onActivitySaveInstanceState(Activity activity, Bundle saved) {}
}

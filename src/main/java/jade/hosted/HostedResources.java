/*
 * Shows a full-screen progress screen over the host activity, runs a background worker that makes
 * game content available, and starts the embedded player once that content is ready and the
 * activity is in the foreground. The worker tries three sources in order: a packaged archive,
 * packaged content, and finally the expansion files in the OBB directory, which are checked
 * against saved markers, hashed, and downloaded when missing. Every screen update from the worker
 * goes through ui(), which drops the work if the activity is destroyed or finishing by the time it
 * runs. The lifecycle callbacks track resumed and destroyed state, so launch() proceeds only when
 * the worker has set ready and the activity is resumed, and destroying the activity interrupts the
 * worker.
 */
package jade.hosted;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class HostedResources implements Application.ActivityLifecycleCallbacks {

    /**
     * Expected file name, byte size and SHA-256 for each expansion file; the array order sets the
     * "(n/total)" label in progress text and the index handed to reporter().
     */
    private static final ResourceTransfer.Resource[] RESOURCES = new ResourceTransfer.Resource[]{
            new ResourceTransfer.Resource(
                    "main.2139.com.xp101.jdru.obb",
                    2079846723L,
                    "658d42004f2f9d668b15cb46f55a715828a5135d0a0dd3063a8360b7514be769"),
            new ResourceTransfer.Resource(
                    "patch.2139.com.xp101.jdru.obb",
                    895830754L,
                    "6c2130ba571862c789df25738919527d503889274baa1046650563c84f3a5068")
    };

    private final Activity activity;
    private final String origin;

    private ResourceScreen screen;
    private TextView status;
    private TextView detail;
    private Button action;

    /**
     * Non-null while a setup thread runs and set back to null on the UI thread at each outcome,
     * which is what lets the button start a new run; volatile because onActivityDestroyed reads it
     * to interrupt the thread, and destroyed is read by runnables posted from that thread.
     */
    private volatile Thread worker;
    private volatile boolean destroyed;
    /**
     * These three flags are changed only on the UI thread, by lifecycle callbacks and by runnables
     * posted through ui(); launch() needs ready and resumed both true and launched still false.
     */
    private boolean resumed;
    private boolean ready;
    private boolean launched;
    /**
     * Throttle timestamp shared by every progress reporter and written from the worker thread.
     */
    private long lastUpdate;

    private HostedResources(Activity activity, String origin) {
        this.activity = activity;
        this.origin = origin;
    }

    /**
     * Callbacks are registered before the worker starts so a later resume of this activity is
     * seen; start(false) means a download happens without asking only when no file is missing.
     */
    public static void prepare(Activity activity, String origin) {
        HostedResources hosted = new HostedResources(activity, origin);
        activity.getApplication().registerActivityLifecycleCallbacks(hosted);
        hosted.show();
        hosted.start(false);
    }

    /**
     * Keep-screen-on lasts for the whole setup and is cleared again in launch().
     */
    private void show() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        screen = new ResourceScreen(activity);
        status = screen.status;
        detail = screen.detail;
        action = screen.action;
        action.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Taps are ignored while a worker is running, so repeated taps cannot start a
                // second thread; passing true records that the user accepted the download.
                if (worker == null) start(true);
            }
        });
        activity.setContentView(screen);
    }

    private void start(final boolean wifiPrompted) {
        // The button stays hidden while work runs and is shown again only by prompt() or the error
        // handler.
        action.setVisibility(View.GONE);
        worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // A packaged archive takes priority; when it is present the OBB files are
                    // never checked.
                    if (HostedArchive.packaged(activity)) {
                        HostedArchive.prepare(activity, origin);
                        HostedArchive.prepareStartup(activity, new ResourceTransfer.Progress() {
                            @Override public void update(final String phase, final long current, final long total) throws IOException {
                                ResourceTransfer.checkCancelled();
                                long now = System.currentTimeMillis();
                                // Skips updates that come within 250 ms of the previous one,
                                // unless this is the final update (current equals total), so 100%
                                // always reaches the screen.
                                if (now - lastUpdate < 250L && current != total) return;
                                lastUpdate = now;
                                ui(new Runnable() {
                                    @Override public void run() {
                                        status.setText("Preparing your first journey");
                                        // A zero total shows "Ready" and a full bar instead of
                                        // dividing by zero; the bar runs from 0 to 1000, so 250 MB
                                        // of 1000 MB gives 250.
                                        detail.setText(total == 0L ? "Ready" : String.format(Locale.US,
                                                "Game content · %.0f / %.0f MB · %.0f%%",
                                                current / 1000000.0,
                                                total / 1000000.0,
                                                current * 100.0 / total));
                                        screen.setProgress(total == 0L ? 1000 : (int)(current * 1000L / total));
                                    }
                                });
                            }
                        });
                        // Completion is posted to the UI thread; launch() may still wait there
                        // until the activity is resumed.
                        ui(new Runnable() {
                            @Override public void run() {
                                worker = null;
                                ready = true;
                                launch();
                            }
                        });
                        return;
                    }

                    if (HostedContent.packaged(activity)) {
                        HostedContent.prepare(activity, origin);
                        ui(new Runnable() {
                            @Override public void run() {
                                worker = null;
                                ready = true;
                                launch();
                            }
                        });
                        return;
                    }

                    // Fallback path: the OBB directory must exist or be creatable before any file
                    // is checked.
                    File directory = activity.getObbDir();
                    if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
                        throw new IOException("Game resource storage is unavailable");
                    }
                    // Verification markers and the install lock live under no_backup in the app
                    // data directory, apart from the OBB files.
                    File stateDirectory = new File(activity.getApplicationInfo().dataDir, "no_backup");
                    if (!stateDirectory.isDirectory() && !stateDirectory.mkdirs()) {
                        throw new IOException("Cannot save resource checks");
                    }
                    File resourceLockFile = new File(stateDirectory, "resource-install.lock");
                    // tryLock does not block: if another holder has the lock it returns null and
                    // the run fails with a retry message instead of waiting.
                    try (RandomAccessFile lockFile = new RandomAccessFile(resourceLockFile, "rw");
                         FileLock lock = lockFile.getChannel().tryLock()) {
                        if (lock == null) throw new IOException("Another resource check is running. Please retry.");

                        List<ResourceTransfer.Resource> missing = new ArrayList<ResourceTransfer.Resource>();
                        for (int index = 0; index < RESOURCES.length; index += 1) {
                            ResourceTransfer.Resource resource = RESOURCES[index];
                            File target = new File(directory, resource.name);
                            File marker = new File(stateDirectory, resource.name + ".verified");
                            // A matching marker skips hashing; otherwise a full validity check
                            // either writes a new marker or adds the file to the missing list.
                            if (cached(target, marker, resource)) continue;
                            if (ResourceTransfer.valid(target, resource, reporter(index))) {
                                saveMarker(target, marker, resource);
                            } else {
                                missing.add(resource);
                            }
                        }

                        // Work goes ahead when nothing is missing or when the user has already
                        // tapped Download; any other case falls through to the prompt.
                        if (missing.isEmpty() || wifiPrompted) {
                            // Remaining download size plus 64 MB of headroom.
                            long required = 64L * 1024L * 1024L;
                            for (ResourceTransfer.Resource resource : missing) {
                                File partial = new File(directory, resource.name + ".part");
                                // A partial file counts as already downloaded unless it is larger
                                // than the expected size, in which case it counts as zero.
                                // Example: the 2079846723-byte file with 1000000000 bytes present
                                // needs 1079846723 bytes, plus the 67108864-byte headroom.
                                long present = partial.length();
                                if (present > resource.size) present = 0L;
                                required += resource.size - present;
                            }
                            // The space check only applies when something will be downloaded.
                            if (!missing.isEmpty() && directory.getUsableSpace() < required) {
                                throw new IOException("Free at least " + String.format(Locale.US,
                                        "%.2f", required / 1e9) + " GB to continue.");
                            }
                            for (ResourceTransfer.Resource resource : missing) {
                                // Finds the file's position in RESOURCES by equality, for the
                                // progress label.
                                int resourceIndex = Arrays.asList(RESOURCES).indexOf(resource);
                                ResourceTransfer transfer = new ResourceTransfer();
                                transfer.fetch(new URL(origin + "/downloads/resources/2139/" + resource.name),
                                        directory, resource, reporter(resourceIndex));
                                // The marker is written only after fetch returns, and it is
                                // stamped from the final file name, not the partial file.
                                saveMarker(new File(directory, resource.name),
                                        new File(stateDirectory, resource.name + ".verified"),
                                        resource);
                            }
                            ui(new Runnable() {
                                @Override public void run() {
                                    worker = null;
                                    ready = true;
                                    launch();
                                }
                            });
                        } else {
                            // Files are missing and the user has not agreed yet, so the offer is
                            // shown; clearing worker lets the button start a run with true.
                            ui(new Runnable() {
                                @Override public void run() {
                                    worker = null;
                                    prompt();
                                }
                            });
                        }
                    }
                } catch (final Exception error) {
                    // Any failure, cancellation included, ends here: an InterruptedIOException is
                    // shown as a stopped download, other errors as not ready, and a null message
                    // becomes "Please retry."
                    Log.w("JadeResources", "Resource setup stopped", error);
                    ui(new Runnable() {
                        @Override public void run() {
                            worker = null;
                            status.setText(error instanceof InterruptedIOException
                                    ? "Download stopped" : "Resources are not ready yet");
                            detail.setText(error.getMessage() == null
                                    ? "Please retry." : error.getMessage());
                            action.setText("Retry");
                            action.setEnabled(true);
                            action.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }, "jade-resource-install");
        worker.start();
    }

    /**
     * Tapping the button shown here calls start(true), which skips this offer on the next pass.
     */
    private void prompt() {
        status.setText("Download game resources");
        detail.setText("About 3 GB is needed once. Wi-Fi recommended.");
        action.setText("Download");
        action.setEnabled(true);
        action.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the progress callback for the file at the given index; checkCancelled can throw to
     * abort the transfer, and the 250 ms throttle shares lastUpdate with the startup reporter.
     * Example: index 0 with 1040000000 of 2080000000 bytes shows "(1/2)", "50%  ·  1.04 / 2.08 GB"
     * and a bar value of 500.
     */
    private ResourceTransfer.Progress reporter(final int index) {
        return new ResourceTransfer.Progress() {
            @Override public void update(final String phase,
                                         final long current,
                                         final long total) throws IOException {
                ResourceTransfer.checkCancelled();
                long now = System.currentTimeMillis();
                if (now - lastUpdate < 250L && current != total) return;
                lastUpdate = now;
                ui(new Runnable() {
                    @Override public void run() {
                        status.setText(phase + " game resources (" +
                                (index + 1) + "/" + RESOURCES.length + ")");
                        detail.setText(String.format(Locale.US,
                                "%.0f%%  ·  %.2f / %.2f GB",
                                current * 100.0 / total,
                                current / 1e9,
                                total / 1e9));
                        screen.setProgress((int)(current * 1000L / total));
                    }
                });
            }
        };
    }

    // Marker content identifying a verified file by hash, size and modification time.
    private static String stamp(File file, ResourceTransfer.Resource resource) {
        // Any change to the file's length or modification time after the marker was written makes
        // the stamp differ, so the file is hashed again.
        return resource.sha256 + ':' + file.length() + ':' + file.lastModified();
    }

    /**
     * Returns false when the file is absent or has the wrong size, when the marker is missing or
     * unreadable, or when the marker's first line differs from the current stamp.
     */
    private static boolean cached(File file, File marker, ResourceTransfer.Resource resource) {
        if (!file.isFile() || file.length() != resource.size || !marker.isFile()) return false;
        try (BufferedReader reader = new BufferedReader(new FileReader(marker))) {
            return stamp(file, resource).equals(reader.readLine());
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void saveMarker(File file,
                                   File marker,
                                   ResourceTransfer.Resource resource) throws IOException {
        try (FileOutputStream output = new FileOutputStream(marker)) {
            output.write(stamp(file, resource).getBytes("UTF-8"));
            // Forces the marker to disk before the method returns.
            output.getFD().sync();
        }
    }

    /**
     * The destroyed and finishing checks run when the runnable executes on the UI thread, not when
     * it is posted.
     */
    private void ui(final Runnable runnable) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!destroyed && !activity.isFinishing()) runnable.run();
            }
        });
    }

    /**
     * Called both when the worker finishes and from onActivityResumed; whichever of the two comes
     * last gets past the guard. launched is set before the reflective calls so that a failure is
     * not retried.
     */
    private void launch() {
        if (!ready || !resumed || launched || destroyed) return;
        try {
            launched = true;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Initializes the player through a method looked up on the activity's own class, then
            // reads the player object from a private field of the named activity class.
            Method initialize = activity.getClass().getMethod("jadeInitUnityPlayer");
            initialize.invoke(activity);
            Field field = Class.forName("com.wanmei.zhuxian.UnityPlayerActivity").getDeclaredField("mUnityPlayer");
            field.setAccessible(true);
            final Object player = field.get(activity);
            // The resume runs later through the player view's queue, so the state is checked again
            // there because the activity may have paused or been destroyed in the meantime.
            if (player != null) ((View) player).post(new Runnable() {
                @Override public void run() {
                    if (activity.isFinishing() || destroyed || !resumed) return;
                    try {
                        Log.i("JadeResources", "Resuming attached Unity view; window focus=" + activity.hasWindowFocus());
                        player.getClass().getMethod("resume").invoke(player);
                        player.getClass().getMethod("windowFocusChanged", boolean.class)
                                .invoke(player, activity.hasWindowFocus());
                        // Both content helpers are told once the player has been resumed and given
                        // the current focus state.
                        HostedContent.attached();
                        HostedArchive.attached();
                    } catch (Exception error) {
                        Log.e("JadeResources", "Cannot resume Unity", error);
                    }
                }
            });
            // After a successful start no further lifecycle events are needed.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        } catch (Exception error) {
            // Setup is complete but the player could not be started, so the user is asked to
            // reopen and the button is disabled.
            Log.e("JadeResources", "Cannot start Unity", error);
            status.setText("Resources installed. Please reopen the game.");
            action.setEnabled(false);
        }
    }

    @Override public void onActivityCreated(Activity item, Bundle state) {}
    @Override public void onActivityStarted(Activity item) {}
    @Override public void onActivityStopped(Activity item) {}
    @Override public void onActivitySaveInstanceState(Activity item, Bundle state) {}

    @Override public void onActivityResumed(Activity item) {
        if (item != activity) return;
        // Events from other activities are ignored; a resume may trigger the launch that the
        // worker left waiting.
        resumed = true;
        launch();
    }

    @Override public void onActivityPaused(Activity item) {
        if (item == activity) resumed = false;
    }

    /**
     * Sets destroyed so pending UI runnables do nothing, interrupts any running worker, and stops
     * listening.
     */
    @Override public void onActivityDestroyed(Activity item) {
        if (item != activity) return;
        destroyed = true;
        Thread current = worker;
        if (current != null) current.interrupt();
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

}

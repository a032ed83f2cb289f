/*
 * Serves game resources from a progressive archive described inside the APK. It does this through
 * one static current instance bound to a single activity. The call order is prepare, then
 * prepareStartup, then beforeUnity. Native code then calls read for bytes and attached once it is
 * running, and media URIs are redirected through resolveMedia. Store progress reaches the UI
 * thread through the observer. It drives a small progress badge and, after a sustained demand, a
 * full-screen waiting overlay. When the bound activity is destroyed, or prepare replaces the
 * instance, the store and trace exporter are closed and the static reference is cleared.
 */
package jade.hosted;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class HostedArchive
    implements Application.ActivityLifecycleCallbacks {
  /**
   * Counts read calls across all instances, so only the first eight reads of the process are
   * logged.
   */
  private static final AtomicInteger calls = new AtomicInteger();
  /**
   * Static entry points read this once into a local so they work on a consistent instance even if
   * it is replaced meanwhile.
   */
  private static volatile HostedArchive current;
  private final Activity activity;
  private final ArchiveStore store;
  /**
   * Maps an mp4 file name to its five index fields: the name, a stream number, two long values and
   * a string passed on to store.media.
   */
  private final Map<String, String[]> media = new HashMap<String, String[]>();
  private ArchiveTraceExporter traceExporter;
  private volatile boolean closed;
  private TextView badge;
  private LinearLayout waiting;
  private TextView message;
  /**
   * Holds the time the current demand was first seen, or 0 when no demand is open; it times the
   * delay before the overlay appears.
   */
  private long demandSince;

  private static native int install(String primaryPath, String secondaryPath);

  /**
   * Reports whether the APK carries the archive index that the constructor requires.
   */
  public static boolean packaged(Activity activity) throws IOException {
    try (ZipFile apk = new ZipFile(activity.getPackageCodePath())) {
      return apk.getEntry("jade-hosted/archive.tsv") != null;
    }
  }

  /**
   * Calling this again for the same activity does nothing. For a new activity, the old instance is
   * closed before the new one is built and registered for lifecycle events.
   */
  public static void prepare(Activity activity, String origin) throws IOException {
    HostedArchive state = current;
    if (state != null && state.activity == activity) return;
    if (state != null) state.closeArchive();
    current = new HostedArchive(activity, origin);
    activity.getApplication().registerActivityLifecycleCallbacks(current);
    Log.i("JadeArchive", "Starter index ready; no archive extraction");
  }

  /**
   * Fails unless prepare has already bound this activity. The localization tables are installed
   * before the optional startup content is checked.
   */
  public static void prepareStartup(Activity activity, ResourceTransfer.Progress progress)
      throws IOException {
    HostedArchive state = current;
    if (state == null || state.activity != activity) {
      throw new IOException("Startup reader unavailable");
    }
    Log.i("JadeArchive", "EN/RU Impact tables verified before Unity: "
        + ImpactLocalization.install(new File(activity.getPackageCodePath()),
        activity.getExternalFilesDir(null)));
    try (ZipFile apk = new ZipFile(activity.getPackageCodePath())) {
      ZipEntry entry = apk.getEntry("jade-hosted/startup.tsv");
      // Without a startup index there is no required content to verify beforehand.
      if (entry == null) return;
      state.store.prepareStartup(apk.getInputStream(entry), progress);
      Log.i("JadeArchive", "Required startup content verified before Unity");
    }
  }

  /**
   * Loads the native reader and hands it the paths of the two store placeholders. It silently does
   * nothing when prepare has not run.
   */
  public static void beforeUnity() {
    HostedArchive state = current;
    if (state == null) return;
    try {
      System.loadLibrary("jadearchive");
      int imported = install(state.store.placeholder(0).getAbsolutePath(),
          state.store.placeholder(1).getAbsolutePath());
      // A count below one means the native side attached nothing, which is treated as fatal. Like
      // any other exception here, it becomes an IllegalStateException.
      if (imported < 1) throw new IOException("Progressive archive reader did not attach");
      Log.i("JadeArchive", "Archive reader attached: " + imported + " imports");
    } catch (Exception error) {
      throw new IllegalStateException("Cannot initialize game resources", error);
    }
  }

  /**
   * Returns -1 when no instance exists, after close, or on an IOException; otherwise it returns
   * whatever store.read returns.
   */
  public static int read(int stream, long offset, byte[] target, int length) {
    HostedArchive state = current;
    if (state == null || state.closed) return -1;
    int sequence = calls.incrementAndGet();
    if (sequence <= 8) {
      Log.i("JadeArchive", "Read " + sequence + ": " + stream + " @ "
          + offset + " + " + length);
    }
    try {
      int result = state.store.read(stream, offset, target, length);
      if (sequence <= 8) Log.i("JadeArchive", "Read " + sequence + " returned " + result);
      return result;
    } catch (IOException error) {
      Log.e("JadeArchive", "Archive read failed", error);
      return -1;
    }
  }

  public static String resolveMedia(String uri) throws IOException {
    HostedArchive state = current;
    if (state == null || uri == null || !uri.startsWith("jar:file:")) return uri;
    String name = uri.substring(uri.lastIndexOf('/') + 1);
    String[] entry = state.media.get(name);
    if (entry == null) return uri;
    File file = state.store.media(
        Integer.parseInt(entry[1]), Long.parseLong(entry[2]), Long.parseLong(entry[3]),
        entry[4]);
    Log.i("JadeArchive", "Verified media ready: " + name);
    return "file://" + file.getAbsolutePath();
  }

  public static String resolveVideo(String uri) throws IOException {
    String resolved = resolveMedia(uri);
    return resolved != null && !resolved.equals(uri) && resolved.startsWith("file://")
        ? resolved.substring(7) : resolved;
  }

  /**
   * Does its work on the UI thread. The attached flag makes the badge, its refresh loop, the
   * background start and the trace exporter happen once per instance.
   */
  public static void attached() {
    HostedArchive state = current;
    if (state == null) return;
    state.activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (state.closed || state.attached) return;
        state.attached = true;
        state.badge = new TextView(state.activity);
        state.badge.setTextColor(0xFFEEEEEE);
        state.badge.setTextSize(11);
        state.badge.setBackgroundColor(0x99303030);
        state.badge.setPadding(8, 3, 8, 3);
        state.badge.setClickable(false);
        state.badge.setFocusable(false);
        state.refreshBadge();
        state.activity.addContentView(state.badge,
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Repaints the badge every 500ms and stops rescheduling once the instance is closed.
        Runnable refresh = new Runnable() {
          @Override public void run() {
            if (state.closed) return;
            state.refreshBadge();
            state.badge.postDelayed(this, 500);
          }
        };
        state.badge.postDelayed(refresh, 500);
        // Background downloads start 15 seconds after the badge is attached.
        state.badge.postDelayed(new Runnable() {
          @Override public void run() {
            if (!state.closed) state.store.startBackground();
          }
        }, 15000);
        // The trace is written only when external storage is available; the exporter is not
        // started otherwise.
        File traceRoot = state.activity.getExternalFilesDir(null);
        if (traceRoot != null) {
          state.startTraceExporter(new File(traceRoot, "jade-archive-reads.tsv"));
        }
      }
    });
  }

  private HostedArchive(Activity activity, String origin) throws IOException {
    this.activity = activity;
    try (ZipFile apk = new ZipFile(activity.getPackageCodePath())) {
      store = new ArchiveStore(
          apk.getInputStream(apk.getEntry("jade-hosted/archive.tsv")),
          new File(activity.getPackageCodePath()),
          new File(activity.getFilesDir(), "jade-archives-2139"), origin,
          new ContentStore.Observer() {
            // Runs off the UI thread. Updates without a demand are dropped within 500ms of the
            // last paint. Demand updates, and the first update after a demand, always reach paint,
            // so the overlay is never left up.
            @Override public void update(final String demand, String state,
                                         final long complete, final long total,
                                         final String retryError) {
              if (retryError != null) {
                Log.w("JadeArchive", "Content download retry: " + retryError);
              }
              long now = System.currentTimeMillis();
              if (demand == null && !demandPending && now - lastPaint < 500) return;
              lastPaint = now;
              demandPending = demand != null;
              activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                  paint(demand, complete, total, retryError);
                }
              });
            }
          });
      // Read tracing is switched on only by this marker entry in the APK.
      if (apk.getEntry("jade-hosted/archive-trace") != null) {
        store.traceOriginals(activity.getObbDir());
      }
      ZipEntry index = apk.getEntry("jade-hosted/media.tsv");
      if (index != null) {
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(apk.getInputStream(index), "UTF-8"))) {
          // The header must be exactly jade-media-v1, or the whole index is rejected.
          if (!"jade-media-v1".equals(reader.readLine())) {
            throw new IOException("Invalid media index");
          }
          String line;
          while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so a line needs exactly five tab-separated
            // fields. A repeated name is caught because put returns the earlier entry.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5 || !fields[0].matches("[A-Za-z0-9_-]+\\.mp4")
                || media.put(fields[0], fields) != null) {
              throw new IOException("Invalid media entry");
            }
          }
        }
      }
    }
  }

  /**
   * Sharing the lock with closeArchive guarantees that no exporter is created after close.
   */
  private synchronized void startTraceExporter(File target) {
    if (closed || traceExporter != null) return;
    traceExporter = new ArchiveTraceExporter(store, target,
        new ArchiveTraceExporter.Errors() {
          @Override public void report(IOException error) {
            Log.w("JadeArchive", "Cannot save read trace", error);
          }
        });
  }

  private synchronized void closeArchive() throws IOException {
    // The flag is set before anything is released, so concurrent read calls and UI runnables see
    // the instance as closed and stop.
    closed = true;
    if (traceExporter != null) traceExporter.close();
    store.close();
  }

  private void refreshBadge() {
    if (badge == null || closed) return;
    ContentStore.Progress progress = store.progress();
    // Once the store reports completion, the badge is hidden instead of removed, and later
    // refreshes keep it in sync.
    badge.setVisibility(progress.complete ? View.GONE : View.VISIBLE);
    badge.setText(progress.label());
  }

  private volatile boolean attached;
  private volatile boolean demandPending;
  private long lastPaint;

  /**
   * Runs on the UI thread. A null demand clears the demand timer and hides the overlay. Otherwise
   * the overlay is held back until the demand has lasted 1500ms.
   */
  private void paint(final String demand, final long complete, final long total, String retryError) {
    if (closed || !attached || activity.isFinishing()) return;
    refreshBadge();
    if (demand == null) {
      demandSince = 0;
      if (waiting != null) waiting.setVisibility(View.GONE);
      return;
    }
    long now = System.currentTimeMillis();
    if (demandSince == 0) demandSince = now;
    // For example, a demand first seen at 1000ms and painted again at 1400ms is reposted to run
    // 1100ms later. An overlay that is already visible is updated at once.
    if (now - demandSince < 1500 && (waiting == null
        || waiting.getVisibility() != View.VISIBLE)) {
      final long since = demandSince;
      final String pending = retryError;
      activity.getWindow().getDecorView().postDelayed(new Runnable() {
        @Override public void run() {
          // The delayed paint runs only if no other demand has started since, because a cleared or
          // renewed demand changes demandSince.
          if (demandSince == since) paint(demand, complete, total, pending);
        }
      }, 1500 - (now - demandSince));
      return;
    }
    if (waiting == null) {
      waiting = new LinearLayout(activity);
      waiting.setOrientation(LinearLayout.VERTICAL);
      waiting.setGravity(Gravity.CENTER);
      waiting.setBackgroundColor(0xCC151820);
      message = new TextView(activity);
      message.setTextColor(0xFFFFFFFF);
      message.setGravity(Gravity.CENTER);
      waiting.addView(message);
      activity.addContentView(waiting,
          new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT));
    }
    waiting.setVisibility(View.VISIBLE);
    // Multiplying before dividing keeps the integer percentage exact, so 30 of 120 shows 25%. A
    // total of 0 shows no percentage.
    message.setText(retryError == null
        ? "Preparing this content…\n"
            + (total > 0 ? 100 * complete / total + "%" : "")
        : "Waiting for the download connection.\nRetrying automatically.");
  }

  @Override public void onActivityCreated(Activity target, Bundle state) { }
  @Override public void onActivityStarted(Activity target) { }
  @Override public void onActivityResumed(Activity target) { }
  @Override public void onActivityPaused(Activity target) { }
  @Override public void onActivityStopped(Activity target) { }
  @Override public void onActivitySaveInstanceState(Activity target, Bundle state) { }

  /**
   * Only the bound activity closes this instance. A close failure is logged and the callbacks are
   * still unregistered.
   */
  @Override public void onActivityDestroyed(Activity target) {
    if (target != activity) return;
    try {
      closeArchive();
    } catch (IOException warning) {
      Log.w("JadeArchive", "Closing resource reader", warning);
    }
    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    // prepare may already have installed a newer instance for another activity, so the reference
    // is cleared only if it still points here.
    if (current == this) current = null;
  }
}

package jade.hosted;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Paints the HTTPS-fed online counter over the game's own canvas.
 *
 * Painting happens on the main thread through the Handler; observer callbacks
 * only schedule a repaint.
 */
public final class HostedOnlineCounter implements Application.ActivityLifecycleCallbacks,
    GameTlsBridge.OnlineObserver {

  /** White text on a translucent black strip. */
  private static final int TEXT_COLOR = 0xFFEEEEEE;
  private static final int BACKGROUND_COLOR = 0x99000000;

  /** Last layout height already reflected in the label's metrics. */
  private int placedHeight = -1;

  /** The single live instance; re-attach re-creates it for the new Activity. */
  private static HostedOnlineCounter current;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final OnlinePlayerState online = new OnlinePlayerState();
  private final Activity activity;
  private final TextView label;
  private final View viewport;
  private final View.OnLayoutChangeListener layoutListener;

  private boolean paused;
  private boolean closed;
  /** Shown state last painted; -1 hidden, otherwise the last drawn count. */
  private int painted = -1;

  private final Runnable render = new Runnable() {
    @Override public void run() { paint(); }
  };

  /** Starts tracking `activity`, replacing and closing any previous instance. */
  static void attach(Activity activity) {
    // Calling again for the same live Activity is a no-op, so the label is never added twice.
    if (current != null && current.activity == activity && !current.closed) return;
    // Close the old instance before replacing it: its close() clears the bridge observer while it
    // is still current, and the new one registers only afterwards.
    if (current != null) current.close();
    current = new HostedOnlineCounter(activity);
    GameTlsBridge.observeOnline(current);
  }

  private HostedOnlineCounter(Activity activity) {
    this.activity = activity;
    label = new TextView(activity);
    label.setSingleLine(true);
    label.setTextColor(TEXT_COLOR);
    label.setBackgroundColor(BACKGROUND_COLOR);
    label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    label.setIncludeFontPadding(false);
    // It must never eat a touch aimed at the game behind it.
    label.setClickable(false);
    label.setLongClickable(false);
    label.setFocusable(false);
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    label.setVisibility(View.GONE);

    // Height starts at 0 so nothing shows at a wrong size; place() sets the real row height once
    // the viewport has been measured.
    activity.addContentView(label, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, 0, Gravity.BOTTOM | Gravity.LEFT));

    // After addContentView the parent is the content FrameLayout, and its height drives the scale.
    viewport = (View) label.getParent();
    layoutListener = new View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
          int oldLeft, int oldTop, int oldRight, int oldBottom) {
        place();
      }
    };
    viewport.addOnLayoutChangeListener(layoutListener);
    place();
    activity.getApplication().registerActivityLifecycleCallbacks(this);
  }

  /**
   * Sizes and positions the label in 640-point design units scaled to the
   * viewport height: row height 16, font 12, x from 174.
   */
  private void place() {
    int viewportHeight = viewport.getHeight();
    // Skips until the first layout gives a height, and skips repeat calls for a height already
    // applied, which stops the layout listener from looping.
    if (viewportHeight <= 0 || viewportHeight == placedHeight) return;
    placedHeight = viewportHeight;
    // Worked example: a 1280 px viewport gives scale 2, so the row is 32 px, x is 348, the lift is
    // 4, the font is 24 px, the padding is 10 and the minimum width is 136.
    float scale = viewportHeight / 640.0f;
    // Keeps the row at least one pixel high on very small viewports.
    int rowHeight = Math.max(1, Math.round(16.0f * scale));
    int startX = Math.round(174.0f * scale);
    int bottomLift = Math.round(2.0f * scale);
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * scale);
    // One-pixel (scaled) black shadow under the text.
    label.setShadowLayer(scale, 0.0f, scale, 0xFF000000);
    int hPad = Math.round(5.0f * scale);
    label.setPadding(hPad, 0, hPad, 0);
    label.setMinWidth(Math.round(68.0f * scale));
    // Only touch LayoutParams when the geometry changed: assigning them
    // requests a layout and would feed this very listener.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams();
    if (params.height != rowHeight || params.leftMargin != startX
        || params.bottomMargin != bottomLift) {
      params.height = rowHeight;
      params.leftMargin = startX;
      params.bottomMargin = bottomLift;
      label.setLayoutParams(params);
    }
  }

  // --- GameTlsBridge.OnlineObserver ---

  @Override public void connected(long connection) {
    // Observer callbacks may arrive off the main thread, so they only post a repaint when the
    // state reports a change.
    if (online.connected(connection)) schedule();
  }

  @Override public void update(long connection, boolean selected, int count) {
    if (online.update(connection, selected, count, SystemClock.elapsedRealtime())) schedule();
  }

  @Override public void disconnected(long connection) {
    if (online.disconnected(connection)) schedule();
  }

  // --- Painting ---

  private synchronized void schedule() {
    if (closed) return;
    handler.removeCallbacks(render);
    handler.post(render);
  }

  private void paint() {
    if (closed) return;
    // Drops any queued or delayed render so that only one repaint timer chain is ever pending.
    handler.removeCallbacks(render);
    long now = SystemClock.elapsedRealtime();
    // A paused Activity always hides the label, whatever the online state is.
    int count = paused ? -1 : online.visibleCount(now);
    // The view is only touched when the shown value differs from the last painted one.
    if (count != painted) {
      if (count >= 0) label.setText("Online: " + count);
      label.setVisibility(count < 0 ? View.GONE : View.VISIBLE);
      painted = count;
    }
    // While the label is visible, repaint again when the state says the shown count may change;
    // hiding ends the chain until the next schedule() or resume.
    if (count >= 0) handler.postDelayed(render, online.remainingMillis(now));
  }

  /** Removes the counter; idempotent. */
  private synchronized void close() {
    if (closed) return;
    closed = true;
    handler.removeCallbacks(render);
    viewport.removeOnLayoutChangeListener(layoutListener);
    if (label.getParent() instanceof ViewGroup) {
      ((ViewGroup) label.getParent()).removeView(label);
    }
    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    // Only the current instance clears the static slot and the bridge observer.
    if (current == this) {
      current = null;
      GameTlsBridge.observeOnline(null);
    }
  }

  // --- ActivityLifecycleCallbacks ---

  @Override public void onActivityDestroyed(Activity instance) {
    // Destruction of the tracked Activity removes the label and every listener.
    if (instance == activity) close();
  }

  @Override public void onActivityPaused(Activity instance) {
    if (instance == activity) {
      paused = true;
      paint();
    }
  }

  @Override public void onActivityResumed(Activity instance) {
    if (instance == activity) {
      paused = false;
      paint();
    }
  }

  @Override public void onActivityCreated(Activity instance, Bundle state) { }

  @Override public void onActivityStarted(Activity instance) { }

  @Override public void onActivityStopped(Activity instance) { }

  @Override public void onActivitySaveInstanceState(Activity instance, Bundle state) { }
}

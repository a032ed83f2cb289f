package jade.hosted;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entry cover: the splash stage, then the loading logo, with a progress bar
 * estimated from the login durations measured on earlier starts.
 */
public final class ResourceSplash extends ResourceScreen {

    /** The shortest login estimate, in milliseconds. */
    private static final long MIN_START = 4000L;

    /** The login estimate, in milliseconds, used until one is measured. */
    private static final long FIRST_START = 23000L;

    /** The longest login estimate, in milliseconds. */
    private static final long MAX_START = 60000L;

    /** Time, in milliseconds, after which the cover lifts without a login. */
    private static final long MAX_WAIT = 90000L;

    /** The preferences file holding the measured login duration. */
    private static final String PREFS = "jade.start";

    /** The preference key for the averaged login duration, in milliseconds. */
    private static final String PREF_MILLIS = "loginMillis";

    /** Time, in milliseconds, the stage is shown before it crosses to the loading logo. */
    private static final long HOLD = 3700L;

    /** Duration, in milliseconds, of the cross from the stage to the loading logo. */
    private static final long CROSS_TIME = 800L;

    /** Duration, in milliseconds, of the cover's fade-out. */
    private static final long FADE_TIME = 300L;

    /** Duration, in milliseconds, over which the bar runs to its end once lifting. */
    private static final long FINISH_TIME = 250L;

    /** The fraction of the bar reached at the expected login time. */
    private static final float BAR_END = 0.94f;

    /** The design height, in pixels; the loading logo scales with the view height. */
    private static final float UI_HEIGHT = 640.0f;

    /** The logo center offset from the view center, in design pixels. */
    private static final float LOGO_X = 1.0f;
    /**
     * This is subtracted from the view center, so a positive value moves the logo up.
     */
    private static final float LOGO_Y = 100.0f + 26.0f;

    /** The logo dimensions, in design pixels. */
    private static final float LOGO_W = 296.0f;
    private static final float LOGO_H = 174.0f;

    /**
     * Uptime of the entry start, or 0 when unset. It is static so it outlives a single cover.
     */
    private static long epoch;

    /** The paint for the loading logo. */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** The loading logo, or null if it cannot be read. */
    private final Bitmap logo;

    /** The splash stage drawn before the loading logo. */
    private final Stage stage;

    /** The owner activity, for its preferences and its decor view. */
    private final Activity activity;

    /** The logo bounds, in the view's pixels, recomputed when it is sized. */
    private final RectF logoBounds = new RectF();
    /**
     * Scratch rectangle for the stage's layer group.
     */
    private final RectF group = new RectF();

    /** The estimated login duration, in milliseconds. */
    private final long expected;

    /**
     * Uptime of this cover's first draw, 0 until then.
     */
    private long start;
    /**
     * Uptime at which the bar's finish starts, set by lift.
     */
    private long ready;
    /**
     * Uptime at which removal was posted, 0 before.
     */
    private long liftedAt;
    private boolean lifting;
    private boolean moved;
    /**
     * True only while the cover is being re-parented to the decor view.
     */
    private boolean moving;

    /** The attached cover, for loginReached. */
    private static ResourceSplash current;

    public ResourceSplash(Context context, int row) {
        // The context must be an Activity, or this cast throws.
        super((Activity) context);
        activity = (Activity) context;

        // Start Unity before any drawing, so its engine is loading behind this view.
        HostedPatch.unityStarting();
        stage = new Stage(context);
        logo = loadingLogo(context);

        SharedPreferences preferences =
            context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        long previous = preferences.getLong(PREF_MILLIS, FIRST_START);
        // Out-of-range stored values are clamped on read: 2000 reads as 4000, 90000 as 60000.
        expected = Math.max(MIN_START, Math.min(MAX_START, previous));
        initializing();

        // The entry may have started before this view; measure how long it has run.
        long startedAt = epoch;
        // For example, an entry running for 1000 ms gives the fade-in below a 1500 ms delay. From
        // 2500 ms on, the delay is 0.
        long entryMillis = startedAt == 0 ? 0L : SystemClock.uptimeMillis() - startedAt;

        // Hide the progress bars and fade the other visible children in once the
        // entry has been running for 2.5 s.
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child instanceof ProgressBar) {
                child.setVisibility(View.GONE);
            } else if (child.getVisibility() == View.VISIBLE) {
                child.setAlpha(0.0f);
                child.animate().alpha(1.0f)
                    .setStartDelay(Math.max(0L, Stage.STATUS_IN - entryMillis))
                    .setDuration(400L)
                    .start();
            }
        }
        Log.i("JadeResources", "Loading artwork attached for Unity initialization with the "
            + stage.kind()
            + (entryMillis > 0 ? ", entry running for " + entryMillis + " ms" : ""));
    }

    /** Returns the entry start time, recording the given time if none is set yet. */
    static long epoch(long now) {
        if (epoch == 0) {
            epoch = now;
        }
        return epoch;
    }

    /** Forgets the entry start, so the next cover measures from a new one. */
    static void restartEntry() {
        epoch = 0;
    }

    private static Bitmap loadingLogo(Context context) {
        // The artwork is read from the app's own package archive, which is closed on return.
        try (ZipFile archive = new ZipFile(context.getPackageCodePath())) {
            return Stage.bitmap(archive, "jade-hosted/loading/logo.png");
        } catch (IOException | RuntimeException | OutOfMemoryError error) {
            Log.e("JadeResources", "Cannot read the loading logo", error);
            return null;
        }
    }

    /** Lifts the attached cover once Unity has reached the login. */
    public static void loginReached() {
        HostedPatch.loginReached();
        final ResourceSplash splash;
        // current is read under the lock and lift is posted to the view's thread, so loginReached
        // can be called from any thread.
        synchronized (ResourceSplash.class) {
            splash = current;
        }
        if (splash != null) {
            splash.post(new Runnable() {
                public void run() {
                    splash.lift("login");
                }
            });
        }
    }

    /** Starts removing the cover over Unity, exactly once per instance. */
    private void lift(String reason) {
        if (lifting) {
            return;
        }
        lifting = true;

        long now = SystemClock.uptimeMillis();
        // A start of 0 means no frame was drawn yet, so elapsed counts as 0.
        long elapsed = start == 0 ? 0L : now - start;
        // The finish and fade never begin before the hold ends. A lift at 1000 ms with start at 0
        // gives ready = 3700.
        ready = Math.max(now, start + HOLD);
        // A lift before the first draw (start still 0) or by timeout records nothing.
        if ("login".equals(reason) && start != 0) {
            SharedPreferences saved =
                activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            // Unlike the constructor, this read defaults to 0, so the first measured login is
            // stored as is rather than averaged with FIRST_START.
            long previous = saved.getLong(PREF_MILLIS, 0);
            // The stored value is a running average, unclamped. Previous 20000 and this login
            // 30000 store 25000. The clamp is applied only when it is read back.
            long merged = previous == 0 ? elapsed : (previous + elapsed) / 2;
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .edit()
                .putLong(PREF_MILLIS, merged)
                .apply();
        }
        Log.i("JadeResources", "Start cover lifts (" + reason + ") after " + elapsed
            + " ms, expected " + expected + " ms");
        invalidate();
    }

    /**
     * Removes the cover after all artwork has fully faded, always on the UI thread.
     */
    private void removeSelf() {
        synchronized (ResourceSplash.class) {
            if (current == this) {
                current = null;
            }
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (ResourceSplash.class) {
            // This is set on every attach, including the re-attach under the decor view, which the
            // moving flag kept from clearing it.
            current = this;
        }
        // The re-attach after the move calls this again; moved keeps the cover from being moved
        // twice.
        if (moved) {
            return;
        }
        moved = true;
        // On the first attach, move the cover to the decor view, above the Unity view.
        post(new Runnable() {
            public void run() {
                View decor = activity.getWindow().getDecorView();
                // The move is skipped when the cover is already under the decor view, has no
                // parent group, or the activity is finishing.
                if (!(decor instanceof ViewGroup)
                        || !(getParent() instanceof ViewGroup) || getParent() == decor
                        || activity.isFinishing()) {
                    return;
                }
                // The moving flag keeps onDetachedFromWindow from clearing current.
                moving = true;
                ((ViewGroup) getParent()).removeView(ResourceSplash.this);
                ((ViewGroup) decor).addView(ResourceSplash.this,
                    new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                moving = false;
                ResourceScreen.handOver();
                Log.i("JadeResources", "Start cover moved above the Unity view");
            }
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        stage.size(width, height);

        // Place the loading logo in design units scaled by the view height.
        float scale = height / UI_HEIGHT;
        // A view 1280 high gives scale 2: a 592x348 logo centered 2 px right of and 252 px above
        // the view center.
        float centerX = width / 2.0f + LOGO_X * scale;
        float centerY = height / 2.0f - LOGO_Y * scale;
        logoBounds.set(
            centerX - LOGO_W * scale / 2.0f,
            centerY - LOGO_H * scale / 2.0f,
            centerX + LOGO_W * scale / 2.0f,
            centerY + LOGO_H * scale / 2.0f
        );
    }

    /** The local progress fraction: time-based, then asymptotic after the estimate. */
    private float bar(long now) {
        long elapsed = now - start;
        float value =
            elapsed <= expected
                ? BAR_END * elapsed / expected
                : BAR_END + (1.0f - BAR_END) * (float) (1.0 - Math.exp((expected - elapsed) / 4000.0));

        if (!lifting) {
            return value;
        }

        // Once lifting, run the bar to its end over FINISH_TIME.
        float easeOut = Math.max(0.0f, (now - ready) / (float) FINISH_TIME);
        return Math.min(1.0f, value + (1.0f - value) * easeOut);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The timeline starts at the first draw, from the shared entry start if one is already
        // recorded.
        if (start == 0) {
            start = epoch(now);
        }
        long elapsed = now - start;

        // Lift without a login once MAX_WAIT has passed.
        if (!lifting && elapsed > MAX_WAIT) {
            lift("timeout");
        }

        // Hold the stage, then cross it over to the loading logo, unless the cover
        // lifted during the hold.
        float revealAlpha = 1.0f;
        // Parked means the lift came at or before the end of the hold (ready was clamped to start
        // + HOLD), so the stage never crosses to the loading logo and fades out as it is.
        boolean parked = lifting && ready <= start + HOLD;
        if (!parked) {
            revealAlpha = 1.0f - Stage.ease(elapsed, HOLD, CROSS_TIME);
        }

        // Fade the cover out after the bar finishes, then remove it.
        if (lifting) {
            // A parked cover skips the bar's finish and starts fading at ready. Otherwise the fade
            // waits FINISH_TIME for the bar to reach its end.
            long fadeAt = parked ? ready : ready + FINISH_TIME;
            float alpha = Math.max(0.0f, Math.min(1.0f,
                (now - fadeAt) / (float) FADE_TIME));
            if (alpha >= 1.0f) {
                // liftedAt keeps the removal from being posted twice.
                if (liftedAt == 0) {
                    liftedAt = now;
                    post(new Runnable() {
                        public void run() {
                            removeSelf();
                        }
                    });
                }
                // Returning here also skips postInvalidateOnAnimation, so the frame loop stops
                // once the fade is complete.
                return;
            }
            setAlpha(1.0f - alpha);
        }
        setProgress(Math.round(1000 * bar(now)));
        super.onDraw(canvas);

        if (revealAlpha >= 1.0f) {
            stage.draw(canvas, elapsed, getWidth(), getHeight());
        } else {
            float artworkAlpha = 1.0f - revealAlpha;
            if (logo != null) {
                paint.setAlpha(Math.round(255 * artworkAlpha));
                canvas.drawBitmap(logo, null, logoBounds, paint);
                paint.setAlpha(255);
            }
            if (revealAlpha > 0.0f) {
                // The backdrop gets its own faded layer outside the zoom transform, so it fades in
                // place while only the seal and word layers move.
                int count = canvas.saveLayerAlpha(0.0f, 0.0f, getWidth(), getHeight(),
                    Math.round(255 * revealAlpha), Canvas.ALL_SAVE_FLAG);
                stage.drawBackdrop(canvas, elapsed, getWidth(), getHeight());
                canvas.restoreToCount(count);
                stage.group(group);
                // Zoom runs from 1 at artworkAlpha 0 to the ratio that fits the group inside the
                // logo bounds at 1. A group twice the logo's size gives 0.5 at the end and 0.75
                // halfway.
                float zoom = 1.0f + (Math.min(
                    logoBounds.width() / group.width(), logoBounds.height() / group.height()) - 1.0f)
                    * artworkAlpha;
                float shiftX = (logoBounds.centerX() - group.centerX()) * artworkAlpha;
                float shiftY = (logoBounds.centerY() - group.centerY()) * artworkAlpha;
                int transform = canvas.save();
                // Scales about the group's center, then moves that center toward the logo's
                // center, so the stage layers shrink into the logo as it appears.
                canvas.translate(group.centerX() + shiftX, group.centerY() + shiftY);
                canvas.scale(zoom, zoom);
                canvas.translate(-group.centerX(), -group.centerY());
                count = canvas.saveLayerAlpha(0.0f, 0.0f, getWidth(), getHeight(),
                    Math.round(255 * revealAlpha), Canvas.ALL_SAVE_FLAG);
                stage.drawLayers(canvas, elapsed);
                canvas.restoreToCount(count);
                canvas.restoreToCount(transform);
            }
        }
        // Keep animating on the next frame.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A move to the decor view is not a removal.
        if (moving) {
            return;
        }
        synchronized (ResourceSplash.class) {
            if (current == this) {
                current = null;
            }
        }
        Log.i("JadeResources", lifting
            ? "Start cover removed"
            : "Start cover detached before the login");
    }

    /** Draws the splash: the animated seal and word layers, or a static splash as fallback. */
    static final class Stage {
        /**
         * Layout boxes and the gradient are given in this design canvas's units.
         */
        static final float CANVAS_W = 1024.0f;
        static final float CANVAS_H = 768.0f;

        private final Bitmap seal;
        private final Bitmap word;
        private final RectF sealBox;
        private final RectF wordBox;
        private final Bitmap splash;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final RectF bounds = new RectF();
        private final Paint sweep = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float scale = 1.0f;
        private float left;
        private float top;
        private final RectF box = new RectF();
        private Shader backdrop;

        Stage(Context context) {
            Map<String, RectF> boxes = new HashMap<>();
            Map<String, Bitmap> images = new HashMap<>();
            try (ZipFile archive = new ZipFile(context.getPackageCodePath())) {
                boxes = layout(archive);
                for (String name : new String[] { "seal", "word" }) {
                    images.put(name, bitmap(archive, "jade-hosted/splash/" + name + ".png"));
                }
            } catch (IOException | RuntimeException | OutOfMemoryError error) {
                Log.e("JadeResources", "Cannot read the splash layers", error);
                // A partial read must count as incomplete, so images is emptied and the static
                // splash is used.
                images.clear();
            }

            // Both bitmaps and both layout boxes are needed. The boxes are kept either way but are
            // read only when seal is non-null.
            boolean complete = images.size() == 2
                && boxes.containsKey("seal") && boxes.containsKey("word");
            seal = complete ? images.get("seal") : null;
            word = complete ? images.get("word") : null;
            sealBox = boxes.get("seal");
            wordBox = boxes.get("word");

            // Fall back to the static splash when the layers cannot be read.
            splash = complete ? null : staticSplash(context);
            sweep.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }

        String kind() {
            return seal != null ? "animated splash" : splash != null ? "static splash" : "loading artwork";
        }

        void size(int width, int height) {
            float sourceWidth = splash != null ? splash.getWidth() : CANVAS_W;
            float sourceHeight = splash != null ? splash.getHeight() : CANVAS_H;
            // Fits inside the view while keeping the aspect ratio. A 1080x2400 view and the
            // 1024x768 canvas give scale 1.0547, left 0 and top 795.
            scale = Math.min(width / sourceWidth, height / sourceHeight);
            left = (width - scale * sourceWidth) / 2.0f;
            top = (height - scale * sourceHeight) / 2.0f;
            bounds.set(left, top, left + scale * sourceWidth, top + scale * sourceHeight);

            Matrix gradient = new Matrix();
            // The radial gradient is a unit circle. This matrix stretches it to an ellipse in
            // canvas units and centers it at canvas point (512, 322.56), mapped to view pixels.
            gradient.setScale(scale * 430.08002f, scale * 295.68f);
            gradient.postTranslate(left + scale * 512.0f, top + scale * 322.56f);
            backdrop = new RadialGradient(
                0.0f,
                0.0f,
                1.0f,
                BACK_INNER,
                BACK_OUTER,
                Shader.TileMode.CLAMP
            );
            backdrop.setLocalMatrix(gradient);
        }

        /** A cubic ease-out over a window of the millisecond timeline. */
        static float ease(long time, long begin, long duration) {
            // Cubic ease-out. Halfway through the window this gives 1 - 0.5^3 = 0.875.
            float value = Math.max(0.0f, Math.min(1.0f, (time - begin) / (float) duration));
            float inverse = 1.0f - value;
            return 1.0f - inverse * inverse * inverse;
        }

        /** Writes a layout box, scaled about its center and shifted down by dy, to screen pixels. */
        private void place(RectF box, float scale, float dy) {
            // this.scale maps canvas units to view pixels; the scale parameter zooms the box about
            // its own center.
            float centerX = left + box.centerX() * this.scale;
            float centerY = top + (box.centerY() + dy) * this.scale;
            float halfW = box.width() * this.scale * scale / 2.0f;
            float halfH = box.height() * this.scale * scale / 2.0f;
            this.box.set(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH);
        }

        /** Draws the backdrop and the layers at the given time. */
        void draw(Canvas canvas, long time, int width, int height) {
            drawBackdrop(canvas, time, width, height);
            drawLayers(canvas, time);
        }

        void drawBackdrop(Canvas canvas, long time, int width, int height) {
            if (seal == null) {
                if (splash != null) {
                    // The static splash backdrop is its top-left pixel forced opaque.
                    canvas.drawColor(0xff000000 | splash.getPixel(0, 0));
                }
                return;
            }

            canvas.drawColor(0xff000000);
            fill.setShader(backdrop);
            fill.setAlpha(Math.round(255 * ease(time, 0L, BACK_TIME)));
            canvas.drawRect(0.0f, 0.0f, width, height, fill);
            fill.setShader(null);
        }

        /** The unscaled layer group, used by the parent animation for alignment. */
        void group(RectF output) {
            if (seal == null) {
                output.set(bounds);
                return;
            }

            place(sealBox, 1.0f, 0.0f);
            output.set(box);
            place(wordBox, 1.0f, 0.0f);
            output.union(box);
        }

        void drawLayers(Canvas canvas, long time) {
            if (seal == null) {
                if (splash != null) {
                    canvas.drawBitmap(splash, null, bounds, paint);
                }
                return;
            }

            float reveal = ease(time, SEAL_IN, SEAL_TIME);
            // The glow rises to 0.55 during the seal reveal, then eases down by 0.25 to rest at
            // 0.30.
            float glowAmount = reveal * 0.55f - ease(time, SEAL_IN + SEAL_TIME, 800L) * 0.25f;
            if (glowAmount > 0.0f) {
                float cx = left + sealBox.centerX() * scale;
                float cy = top + sealBox.centerY() * scale;
                float halo = sealBox.width() * 0.75f * scale;
                Shader aura = new RadialGradient(
                    cx,
                    cy,
                    halo,
                    ((Math.round(glowAmount * 255) << 24) | GLOW),
                    GLOW & 0x00ffffff,
                    Shader.TileMode.CLAMP
                );
                fill.setShader(aura);
                canvas.drawCircle(cx, cy, halo, fill);
                fill.setShader(null);
            }

            float zoom = 0.84f + 0.16f * reveal;
            place(sealBox, zoom, 0.0f);
            paint.setAlpha(Math.round(255 * reveal));
            canvas.drawBitmap(seal, null, box, paint);

            float wordIn = ease(time, WORD_IN, WORD_TIME);
            place(wordBox, 1.0f, (1.0f - wordIn) * 22.0f);
            paint.setAlpha(Math.round(255 * wordIn));
            if (time > SWEEP_IN && time < SWEEP_IN + SWEEP_TIME) {
                float sweepWidth = scale * 70.0f;
                // Starting two sweep widths left of the box and travelling the box width plus four
                // widths lets the band enter and leave fully off the word.
                float begin = box.left - 2.0f * sweepWidth;
                float travel = box.width() + 4.0f * sweepWidth;
                float x = begin + travel * ((time - SWEEP_IN) / (float) SWEEP_TIME);
                sweep.setShader(new LinearGradient(
                    x - sweepWidth,
                    box.top,
                    x + sweepWidth,
                    box.bottom,
                    new int[] { 0x00ffffff, 0x99fff6dc, 0x00ffffff },
                    null,
                    Shader.TileMode.CLAMP
                ));
                // The layer is bounded to the word box. SRC_ATOP then paints the sweep only over
                // the word's own pixels, not over the backdrop.
                int cover = canvas.saveLayer(box, null, Canvas.ALL_SAVE_FLAG);
                canvas.drawBitmap(word, null, box, paint);
                canvas.drawRect(box, sweep);
                canvas.restoreToCount(cover);
            } else {
                canvas.drawBitmap(word, null, box, paint);
            }
            paint.setAlpha(255);
        }

        private static Map<String, RectF> layout(ZipFile archive) throws IOException {
            ZipEntry entry = archive.getEntry("jade-hosted/splash/layout.txt");
            // A missing layout throws, which the constructor turns into the static fallback.
            if (entry == null) {
                throw new IOException("Missing splash layout");
            }

            Map<String, RectF> result = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(archive.getInputStream(entry), "US-ASCII")
            )) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is "name left top right bottom" in canvas units, split on single
                    // spaces. Lines without five fields are skipped. A bad number throws, and the
                    // constructor falls back to the static splash.
                    String[] fields = line.trim().split(" ");
                    if (fields.length == 5) {
                        result.put(fields[0], new RectF(
                            Float.parseFloat(fields[1]),
                            Float.parseFloat(fields[2]),
                            Float.parseFloat(fields[3]),
                            Float.parseFloat(fields[4])
                        ));
                    }
                }
            }
            return result;
        }

        static Bitmap bitmap(ZipFile archive, String name) throws IOException {
            ZipEntry entry = archive.getEntry(name);
            if (entry == null) {
                throw new IOException("Missing " + name);
            }
            try (InputStream input = archive.getInputStream(entry)) {
                Bitmap result = BitmapFactory.decodeStream(input);
                if (result == null) {
                    throw new IOException("Invalid " + name);
                }
                return result;
            }
        }

        private static Bitmap staticSplash(Context context) {
            int resource = context.getResources().getIdentifier(
                "unity_static_splash",
                "drawable",
                context.getPackageName()
            );
            // getIdentifier returns 0 when no such drawable exists.
            if (resource == 0) {
                return null;
            }
            try {
                return BitmapFactory.decodeResource(context.getResources(), resource);
            } catch (RuntimeException | OutOfMemoryError error) {
                Log.e("JadeResources", "Cannot read the static splash", error);
                return null;
            }
        }

        static final long SEAL_IN = 150L;
        static final long SEAL_TIME = 850L;
        static final long SWEEP_IN = 1400L;
        static final long SWEEP_TIME = 800L;
        static final long STATUS_IN = 2500L;
        static final int GLOW = 0x4fd1a0;
        static final long BACK_TIME = 450L;
        static final int BACK_INNER = 0xff123029;
        static final int BACK_OUTER = 0xff0b1110;
        static final long DONE = SWEEP_IN + SWEEP_TIME;

        static final long WORD_IN = 700L;

        static final long WORD_TIME = 650L;
    }
}

/*
 * Shows a loading screen: background, track and clipped fill images read from the app's own
 * package archive, plus two labels and an action button placed on a 1280×720 design grid. An
 * instance of exactly this class also owns an intro stage. It hides its children, moves itself
 * onto the window's decor view, and paints the intro over everything until a player choice is
 * needed or 6 seconds have passed. It then fades the children in and the intro out. The static
 * shownIntro links this screen to handOver, which removes it once no player input is pending.
 */
package jade.hosted;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ResourceScreen extends FrameLayout {
    /**
     * Length in milliseconds of both the children's fade-in and the intro's fade-out.
     */
    private static final long INTRO_FADE = 450L;
    /**
     * Elapsed intro time in milliseconds after which the children are revealed even though nothing
     * is waiting on the player.
     */
    private static final long INTRO_LIMIT = 6000L;
    /**
     * Holds the screen showing the intro until handOver removes it or its activity ends.
     */
    private static ResourceScreen shownIntro;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF backgroundBounds = new RectF();
    private final RectF trackBounds = new RectF();
    private final RectF fillBounds = new RectF();
    private final ResourceSplash.Stage intro;
    private Bitmap background;
    private Bitmap track;
    private Bitmap fill;
    final TextView status;
    final TextView detail;
    final Button action;
    /**
     * Set on the first attach so the re-attach caused by the move below does not schedule the move
     * again.
     */
    private boolean moved;
    /**
     * Intro time passed to the stage; recomputed each frame until introEnd is set, then frozen.
     */
    private long introAt;
    /**
     * Uptime at which the fade started; 0 while the intro is still running.
     */
    private long introEnd;
    /**
     * Progress in thousandths, kept between 0 and 1000.
     */
    private int progress;

    ResourceScreen(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        // The three textures are loaded in order; a failure logs and leaves the failed one and any
        // later ones null, and drawing skips null bitmaps.
        try (ZipFile archive = new ZipFile(activity.getPackageCodePath())) {
            background = texture(archive, "chosen05");
            track = texture(archive, "loadingbarBack");
            fill = texture(archive, "loadingbar");
        } catch (IOException e) {
            Log.e("JadeResources", "Cannot read loading artwork", e);
        }
        status = label(activity);
        status.setText("Checking game resources");
        addView(status);
        detail = label(activity);
        detail.setText("Preparing your first journey");
        addView(detail);
        action = new Button(activity);
        action.setText("Pause");
        action.setTextColor(Color.WHITE);
        action.setGravity(Gravity.CENTER);
        action.setPadding(8, 0, 8, 0);
        action.setMinHeight(0);
        action.setMinimumHeight(0);
        GradientDrawable button = new GradientDrawable();
        button.setColor(0xB320242C);
        button.setStroke(1, 0xCCAFA38C);
        button.setCornerRadius(3);
        action.setBackgroundDrawable(button);
        addView(action);
        // Subclasses get no intro, no HostedPatch attachment and visible children; only this exact
        // class gets all three.
        intro = getClass() == ResourceScreen.class ? new ResourceSplash.Stage(activity) : null;
        if (getClass() == ResourceScreen.class) HostedPatch.attach(activity, this);
        if (intro != null) for (int i = 0; i < getChildCount(); i++) getChildAt(i).setAlpha(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (intro == null || moved) return;
        moved = true;
        shownIntro = this;
        // Posted so the move happens after the current attach pass. It is skipped for a finishing
        // activity or when the parent already is the decor view, and the screen is re-added full
        // size on the decor view.
        post(new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) getContext();
                View content = activity.getWindow().getDecorView();
                if (!(content instanceof ViewGroup) || !(getParent() instanceof ViewGroup)
                        || getParent() == content || activity.isFinishing()) return;
                ((ViewGroup) getParent()).removeView(ResourceScreen.this);
                ((ViewGroup) content).addView(ResourceScreen.this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A screen still waiting on the player when its activity ends is released here, as its
        // own move never runs for a finishing activity.
        Activity activity = (Activity) getContext();
        if (shownIntro == this && (activity.isFinishing() || activity.isDestroyed())) shownIntro = null;
    }

    /**
     * Does nothing while the button asks the player for something. Otherwise it clears shownIntro
     * before removing the view, so a second call does nothing.
     */
    static void handOver() {
        ResourceScreen screen = shownIntro;
        if (screen == null || screen.needsPlayer()) return;
        shownIntro = null;
        if (screen.getParent() instanceof ViewGroup) ((ViewGroup) screen.getParent()).removeView(screen);
        Log.i("JadeResources", "Resource check screen handed over to the start cover");
    }

    private boolean needsPlayer() {
        // The button counts as a player request only while visible with text other than "Pause";
        // initializing hides it, so after that this is false.
        return action.getVisibility() == VISIBLE && !"Pause".contentEquals(action.getText());
    }

    private static Bitmap texture(ZipFile archive, String name) throws IOException {
        // Textures are read as entries of the package archive under jade-hosted/loading/. A
        // missing entry or an image BitmapFactory cannot decode both raise IOException.
        ZipEntry entry = archive.getEntry("jade-hosted/loading/" + name + ".png");
        if (entry == null) throw new IOException("Missing loading texture: " + name);
        try (InputStream input = archive.getInputStream(entry)) {
            Bitmap image = BitmapFactory.decodeStream(input);
            if (image == null) throw new IOException("Invalid loading texture: " + name);
            return image;
        }
    }

    private static TextView label(Activity activity) {
        TextView value = new TextView(activity);
        value.setTextColor(Color.WHITE);
        value.setGravity(Gravity.CENTER);
        value.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        value.setIncludeFontPadding(false);
        return value;
    }

    void setProgress(int value) {
        // Example: 1500 becomes 1000 and -5 becomes 0.
        progress = Math.max(0, Math.min(1000, value));
        invalidate();
    }

    void initializing() {
        status.setText("Loading Jade Dynasty");
        detail.setText("Preparing the game world…");
        action.setVisibility(GONE);
        // Each call adds another 48-pixel spinner centered over the screen.
        addView(new ProgressBar(getContext()), new FrameLayout.LayoutParams(48, 48, Gravity.CENTER));
        setProgress(0);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The background is scaled to cover the whole view and centered. For example, a 1280×720
        // image in a 2400×1080 view scales by max(1.875, 1.5) = 1.875 to 2400×1350, so 135 pixels
        // are cut top and bottom.
        float scale = Math.min(width / 1280f, height / 720f);
        if (background != null) {
            float imageScale = Math.max(width / (float) background.getWidth(), height / (float) background.getHeight());
            float imageWidth = background.getWidth() * imageScale;
            float imageHeight = background.getHeight() * imageScale;
            backgroundBounds.set((width - imageWidth) / 2f, (height - imageHeight) / 2f,
                    (width + imageWidth) / 2f, (height + imageHeight) / 2f);
        }
        float left = width * 0.05f;
        float right = width * 0.95f;
        float center = height - 49f * scale;
        trackBounds.set(left, center - 12.5f * scale, right, center + 12.5f * scale);
        // The fill is inset by 20.5/1024 of the track width on each side. At 1280×720 (scale 1)
        // the track spans 64 to 1216, so the inset is 23.0625, and the fill is 14 tall against the
        // track's 25.
        float inset = (right - left) * 20.5f / 1024f;
        fillBounds.set(left + inset, center - 7f * scale, right - inset, center + 7f * scale);
        if (intro != null) intro.size(width, height);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Children are positioned through margins before super measures them; for example, at
        // 2400×1080 the scale is min(1.875, 1.5) = 1.5.
        float scale = Math.min(width / 1280f, height / 720f);
        float left = width * 0.05f;
        float right = width * 0.95f;
        place(status, left, height - 34f * scale, right - left, 18f * scale);
        place(detail, left, height - 17f * scale, right - left, 17f * scale);
        place(action, right - 180f * scale, height - 118f * scale, 180f * scale, 48f * scale);
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scale);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * scale);
        action.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        super.onMeasure(widthSpec, heightSpec);
    }

    private void place(View value, float left, float top, float width, float height) {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Math.round(width), Math.round(height));
        layout.leftMargin = Math.round(left);
        layout.topMargin = Math.round(top);
        value.setLayoutParams(layout);
    }

    @Override
    public void draw(Canvas canvas) {
        // When the view is taller than wide, only black is painted and children and intro are
        // skipped, so the intro timer is not checked during those frames.
        if (getWidth() < getHeight()) {
            canvas.drawColor(Color.BLACK);
            return;
        }
        super.draw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (intro == null) return;
        // The reveal is decided on the first frame that finds a player request or an intro time
        // over INTRO_LIMIT. ResourceSplash.restartEntry is called then, and the children start
        // their fade.
        long now = SystemClock.uptimeMillis();
        if (introEnd == 0L) {
            introAt = now - ResourceSplash.epoch(now);
            if (needsPlayer() || introAt > INTRO_LIMIT) {
                introEnd = now;
                ResourceSplash.restartEntry();
                for (int i = 0; i < getChildCount(); i++)
                    getChildAt(i).animate().alpha(1).setDuration(INTRO_FADE).start();
                Log.i("JadeResources", "Resource check shows its screen after "
                        + introAt + " ms");
            }
        }
        float alpha = introEnd == 0L ? 1f : 1f - ResourceSplash.Stage.ease(now, introEnd, INTRO_FADE);
        // Once fully faded, the method stops requesting animation frames, which ends the redraw
        // loop.
        if (alpha <= 0f) return;
        // The intro is drawn into an alpha layer after the children, so it covers them and fades
        // as one image.
        int layer = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), Math.round(alpha * 255f),
                Canvas.ALL_SAVE_FLAG);
        intro.draw(canvas, introAt, getWidth(), getHeight());
        canvas.restoreToCount(layer);
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn in onDraw, so the artwork sits beneath the children and the intro painted in
        // dispatchDraw.
        if (background != null) canvas.drawBitmap(background, null, backgroundBounds, paint);
        if (track != null) canvas.drawBitmap(track, null, trackBounds, paint);
        if (fill != null && progress > 0) {
            int saved = canvas.save();
            // The fill keeps its full stretched size and is only clipped. For example, progress
            // 250 shows the left quarter of fillBounds.
            canvas.clipRect(fillBounds.left, fillBounds.top,
                    fillBounds.left + fillBounds.width() * progress / 1000f, fillBounds.bottom);
            canvas.drawBitmap(fill, null, fillBounds, paint);
            canvas.restoreToCount(saved);
        }
    }
}

/*
 * Builds the look of a hosted login dialog: colors, drawables, styled text views, an input field
 * and a spinner, with optional art bitmaps read once from the app's own package file. The
 * constructor reads display density and loads the shared Art the first time any instance is made;
 * each drawable method then asks Art for a bitmap and, when it is absent, draws an equivalent
 * shape instead. Card layers a frame (a nine-slice Sliced panel or a gradient plate) with a header
 * line, a glowing seal and an optional wordmark. Sliced stretches a bitmap by four insets, and
 * Underlined draws a fill with a bottom rule. dialog builds the window, and show then displays it
 * with the activity's system UI visibility.
 */
package jade.hosted;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class HostedLoginStyle {
    /**
     * Packed ARGB colors shared by the drawables and views below; those whose alpha byte is under
     * 0xFF, such as SCRIM and HAZE, blend with whatever is drawn behind them.
     */
    static final int SCRIM = 0xA6000000;
    static final int HAZE = 0x47D6A660;
    static final int CARD_TOP = 0xDB101B2A;
    static final int CARD_BOTTOM = 0xF2080D14;
    static final int ACCENT = 0xFF2F6A55;
    static final int ACCENT_PRESSED = 0xFF27594A;
    static final int GOLD = 0xFFE2B56F;
    static final int GOLD_LIGHT = 0xFFF1CC8A;
    static final int TEXT = 0xFFF3EEE2;
    static final int LINK = 0xFFD7B981;
    static final int TEXT_SECONDARY = 0xFFB9B4A4;
    static final int HINT = 0xFF8E9AA6;
    static final int ERROR = 0xFFE5695A;
    static final int ERROR_FILL = 0x1FE5695A;
    static final int ERROR_TEXT = 0xFFF4BDB3;
    /**
     * Distances in dp that Card uses to set the header line just above its bounds and the
     * wordmark's gap below the seal.
     */
    static final float LINE_ABOVE_DP = 3.5f;
    static final float WORD_GAP_DP = 9f;
    private static final int FIELD_FILL = 0x0AFFFFFF;
    private static final int FIELD_LINE = 0x29FFFFFF;
    private static final int TAB_LINE = 0x14FFFFFF;
    private static final int PILL_SELECTED = 0x38E2B56F;
    private static final int PILL_LINE = 0x24FFFFFF;
    private static final float CARD_RADIUS_DP = 9f;
    private static final float CARD_CORNER_DP = 36f;
    private static final float OVERHANG_DP = 75f;
    private static final float SEAL_DP = 58f;
    private static final float WORD_DP = 116f;
    /**
     * MENU_TOP_DP and HORIZON_TOP_DP are the top padding Card reports for the two layouts, and
     * MENU_LINE_DP is how far inside the card the header line sits in the plain layout.
     */
    static final float MENU_TOP_DP = 58f;
    static final float MENU_LINE_DP = 30f;
    static final float HORIZON_TOP_DP = 78f;

    /**
     * Art shared by every instance, loaded from the first Context that builds a style and kept for
     * the life of the process.
     */
    private static Art art;

    private final Context context;
    private final float density;
    private final float scaled;

    HostedLoginStyle(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        // Text is sized with the user's font scale, capped at 1.15 times density; for example
        // density 2 with scaledDensity 2.6 gives 2.3, so a 16 dp text becomes 36.8 px.
        scaled = Math.min(metrics.scaledDensity, metrics.density * 1.15f);
        // Locking on the class keeps two threads from loading at once; Art.load never returns
        // null, so the load runs only once.
        synchronized (HostedLoginStyle.class) {
            if (art == null) art = Art.load(context);
        }
    }

    /**
     * Rounds to whole pixels for sizes and strokes; at density 1.5, 1 dp becomes 2 px, while px
     * keeps the fraction for drawing math.
     */
    int dp(float value) {
        return Math.round(value * density);
    }

    float px(float value) {
        return value * density;
    }

    /**
     * Full-screen, untitled dialog with a transparent window background, so its content view draws
     * the scrim; the keyboard starts hidden and the window pans rather than resizes. The dialog is
     * returned unshown so the caller can set content before calling show.
     */
    static Dialog dialog(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }

    static void show(Activity activity, Dialog dialog) {
        // Show the dialog without focus, copy the activity's system UI visibility,
        // then let the dialog take focus again.
        Window window = dialog.getWindow();
        // The visibility flags are copied while the window cannot take focus, so they are in place
        // before focus moves to the dialog when the flag is cleared below.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // Failures while copying the flags are swallowed so the focusable flag is still cleared
        // and the dialog stays usable.
        try {
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(flags);
        } catch (Exception ignored) {
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    Drawable scrim() {
        return new ColorDrawable(SCRIM);
    }

    Drawable card() {
        return card(false);
    }

    Drawable horizonCard() {
        return card(true);
    }

    int horizonTop() {
        return dp(HORIZON_TOP_DP);
    }

    /**
     * Pixel height for the horizon layout's extra room, 32.5 dp rounded.
     */
    int horizonRoom() {
        return dp(32.5f);
    }

    /**
     * With a "panel" bitmap, its left inset is scaled to CARD_CORNER_DP; for example a 72 px inset
     * at density 2 gives px(36) / 72 = 1.0. Panel bitmaps are read only for keys listed with
     * insets, so the insets exist when the bitmap does. Without the panel, a gradient plate is
     * used and Card adds its haze; the header's top inset, or 0, marks the row that sits on the
     * line.
     */
    private Drawable card(boolean horizon) {
        Bitmap panel = art.bitmap("panel");
        Drawable frame;
        if (panel != null) {
            frame = new Sliced(panel, art.insets("panel"), px(CARD_CORNER_DP) / art.insets("panel")[0]);
        } else {
            GradientDrawable plate = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{CARD_TOP, CARD_BOTTOM});
            plate.setCornerRadius(px(CARD_RADIUS_DP));
            frame = plate;
        }
        Bitmap header = art.bitmap("header");
        int line = art.insets("header") == null ? 0 : art.insets("header")[1];
        return new Card(this, frame, panel == null, header, line,
                art.bitmap("seal"), horizon ? art.bitmap("word") : null, horizon);
    }

    /**
     * A stroke color of 0 means no border; the border is at least one pixel even on low-density
     * screens.
     */
    Drawable rounded(int color, int stroke, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(px(radiusDp));
        if (stroke != 0) shape.setStroke(Math.max(1, dp(1)), stroke);
        return shape;
    }

    /**
     * StateListDrawable picks the first state that matches, so the focused entry must come before
     * the empty state set, which matches everything. Focus shows a gold or error rule of 1.5 dp;
     * otherwise a faint 1 px rule, or a 1.5 dp error rule.
     */
    Drawable field(boolean error) {
        StateListDrawable field = new StateListDrawable();
        field.addState(new int[]{android.R.attr.state_focused},
                new Underlined(FIELD_FILL, error ? ERROR : GOLD, px(1.5f), px(4)));
        field.addState(new int[0],
                new Underlined(FIELD_FILL, error ? ERROR : FIELD_LINE,
                        error ? px(1.5f) : Math.max(1, dp(1)), px(4)));
        return field;
    }

    /**
     * Uses the "button-primary" bitmap when present, otherwise accent rounded rectangles that
     * darken when pressed.
     */
    Drawable primaryButton() {
        Drawable art = button("button-primary");
        return art == null ? pressable(rounded(ACCENT_PRESSED, 0, 6), rounded(ACCENT, 0, 6)) : art;
    }

    Drawable secondaryButton() {
        Drawable art = button("button-secondary");
        return art == null ? pressable(rounded(TAB_LINE, FIELD_LINE, 6), rounded(0x0DFFFFFF, FIELD_LINE, 6)) : art;
    }

    Drawable quietButton() {
        return pressable(rounded(TAB_LINE, 0, 6), rounded(0, 0, 6));
    }

    Drawable segmentTrack() {
        return new ColorDrawable(0);
    }

    Drawable segmentSelected() {
        Bitmap selected = art.bitmap("tab-selected");
        return selected == null ? new Underlined(0, GOLD, px(2), 0) :
                new Sliced(selected, art.insets("tab-selected"), 0);
    }

    Drawable languageTrack() {
        return rounded(0, PILL_LINE, 12);
    }

    Drawable languageSelected() {
        return rounded(PILL_SELECTED, 0, 11);
    }

    /**
     * Returns null when no bitmap exists so callers fall back. The normal state multiplies each
     * color channel by 0xC8/0xFF, about 78%, so the unfiltered pressed copy looks brighter; two
     * Sliced instances are needed because each carries its own paint filter. Scale 0 makes Sliced
     * size the slices from the bounds height.
     */
    private Drawable button(String key) {
        Bitmap bitmap = art.bitmap(key);
        if (bitmap == null) return null;
        Sliced normal = new Sliced(bitmap, art.insets(key), 0);
        normal.setColorFilter(new LightingColorFilter(0xFFC8C8C8, 0));
        return pressable(new Sliced(bitmap, art.insets(key), 0), normal);
    }

    /**
     * Idle tab: a thin bottom rule, with a faint fill added while pressed.
     */
    Drawable segmentIdle() {
        return pressable(new Underlined(0x0DFFFFFF, TAB_LINE, Math.max(1, dp(1)), 0),
                new Underlined(0, TAB_LINE, Math.max(1, dp(1)), 0));
    }

    /**
     * The pressed state is added first for the same first-match reason as in field.
     */
    private static Drawable pressable(Drawable pressed, Drawable normal) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[0], normal);
        return drawable;
    }

    /**
     * Size comes from the capped scaled density, not density, so the user's font setting counts
     * only up to the cap.
     */
    TextView text(float sizeDp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeDp * scaled);
        text.setTextColor(color);
        if (bold) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return text;
    }

    /**
     * Starts with the non-error field background; an error look needs field(true) set as the
     * background separately.
     */
    EditText input(float sizeDp) {
        EditText edit = new EditText(context);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeDp * scaled);
        edit.setTextColor(TEXT);
        edit.setHintTextColor(HINT);
        edit.setSingleLine(true);
        edit.setGravity(Gravity.CENTER_VERTICAL);
        edit.setPadding(dp(14), 0, dp(14), 0);
        edit.setBackgroundDrawable(field(false));
        return edit;
    }

    /**
     * Tabs are clickable but not focusable, so tapping one leaves focus on the input fields.
     */
    TextView segment(float sizeDp) {
        TextView item = text(sizeDp, TEXT_SECONDARY, true);
        item.setGravity(Gravity.CENTER);
        item.setSingleLine(true);
        item.setClickable(true);
        item.setFocusable(false);
        item.setBackgroundDrawable(segmentIdle());
        return item;
    }

    /**
     * Each call builds a fresh background; unselected tabs get HINT text, while segment starts
     * them with TEXT_SECONDARY.
     */
    void select(TextView item, boolean selected) {
        item.setSelected(selected);
        item.setBackgroundDrawable(selected ? segmentSelected() : segmentIdle());
        item.setTextColor(selected ? TEXT : HINT);
    }

    /**
     * Language pills: the selected one gets a gold-tinted pill, the others a quiet pressable
     * background.
     */
    void choose(TextView item, boolean selected) {
        item.setSelected(selected);
        item.setBackgroundDrawable(selected ? languageSelected() : quietButton());
        item.setTextColor(selected ? TEXT : HINT);
    }

    /**
     * setLetterSpacing is looked up by reflection because older platforms lack it; there the
     * exception is ignored and the text keeps default spacing. Spacing is in ems.
     */
    static void track(TextView text, float spacing) {
        try {
            TextView.class.getMethod("setLetterSpacing", float.class).invoke(text, spacing);
        } catch (Exception ignored) {
        }
    }

    static LinearLayout.LayoutParams linear(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    static LinearLayout.LayoutParams linear(int width, int height, int top) {
        LinearLayout.LayoutParams values = new LinearLayout.LayoutParams(width, height);
        values.topMargin = top;
        return values;
    }

    /**
     * Card background: frame first, then haze, header line, seal and wordmark, all placed relative
     * to one line at lineY.
     */
    static final class Card extends Drawable {
        private final Drawable frame;
        private final boolean haze;
        private final Bitmap header;
        private final int lineRow;
        private final Bitmap seal;
        private final Bitmap word;
        private final boolean outside;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF target = new RectF();
        /**
         * Every measure is converted to pixels once in the constructor.
         */
        private final float top, overhang, sealSize, wordWidth, wordGap, lineWidth, lineInside, lineAbove;

        Card(HostedLoginStyle owner, Drawable frame, boolean haze, Bitmap header, int lineRow,
                Bitmap seal, Bitmap word, boolean outside) {
            this.frame = frame;
            this.haze = haze;
            this.header = header;
            this.lineRow = lineRow;
            this.seal = seal;
            this.word = word;
            this.outside = outside;
            // In the horizon layout the header line extends 75 dp past each side of the card and
            // the seal is 58 dp instead of 52.
            overhang = outside ? owner.px(OVERHANG_DP) : 0;
            sealSize = owner.px(outside ? SEAL_DP : 52f);
            wordWidth = owner.px(WORD_DP);
            wordGap = owner.px(WORD_GAP_DP);
            lineWidth = owner.px(1.5f);
            lineInside = owner.px(MENU_LINE_DP);
            lineAbove = owner.px(LINE_ABOVE_DP);
            top = owner.px(outside ? HORIZON_TOP_DP : MENU_TOP_DP);
        }

        /**
         * The frame is not drawn with its own bounds unless they are forwarded here.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            frame.setBounds(bounds);
        }

        /**
         * Reports the header area as top padding, so a view using this as background lays its
         * content below the seal.
         */
        @Override
        public boolean getPadding(Rect padding) {
            padding.set(0, Math.round(top), 0, 0);
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            frame.draw(canvas);
            // Haze fades from HAZE to transparent over the top 42% of the card; it is drawn only
            // when the frame is the gradient plate.
            if (haze) {
                shade.setShader(new LinearGradient(0, b.top, 0, b.top + b.height() * 0.42f,
                        HAZE, 0, Shader.TileMode.CLAMP));
                canvas.drawRect(b.left, b.top, b.right, b.top + b.height() * 0.42f, shade);
            }
            float centerX = b.exactCenterX();
            // Horizon layout puts the line just above the card's top; otherwise it sits
            // MENU_LINE_DP inside, for example 60 px below the top at density 2.
            float lineY = outside ? b.top - lineAbove : b.top + lineInside;
            float left = b.left - overhang, right = b.right + overhang;
            if (header != null) {
                // The header is stretched to span left to right, and its anchor row lands on
                // lineY. For a 400 by 40 header over 800 px, scale is 2 and, with no row, anchor
                // 20 gives a target from lineY - 40 to lineY + 40.
                float scale = (right - left) / header.getWidth();
                float anchor = lineRow > 0 ? lineRow : header.getHeight() / 2f;
                target.set(left, lineY - anchor * scale, right,
                        lineY + (header.getHeight() - anchor) * scale);
                canvas.drawBitmap(header, null, target, paint);
            } else {
                // Without a header bitmap, a gold gradient that fades to transparent at both ends
                // is drawn twice: a soft band six line-widths tall at alpha 64, then the sharp
                // line.
                shade.setShader(new LinearGradient(left, 0, right, 0, new int[]{
                        0x00E2B56F, GOLD, GOLD_LIGHT, GOLD, 0x00E2B56F
                }, new float[]{0f, 0.14f, 0.5f, 0.86f, 1f}, Shader.TileMode.CLAMP));
                shade.setAlpha(64);
                canvas.drawRect(left, lineY - lineWidth * 3, right, lineY + lineWidth * 3, shade);
                // Alpha is reset to full because the same paint draws the seal glow next.
                shade.setAlpha(255);
                canvas.drawRect(left, lineY - lineWidth / 2, right, lineY + lineWidth / 2, shade);
            }
            if (seal != null) {
                // A gold glow of 0.82 times the seal size is centered on the line, then the seal
                // bitmap is drawn over it, also centered.
                float radius = sealSize * 0.82f;
                shade.setShader(new RadialGradient(centerX, lineY, radius,
                        0x99E2B56F, 0x00E2B56F, Shader.TileMode.CLAMP));
                canvas.drawCircle(centerX, lineY, radius, shade);
                target.set(centerX - sealSize / 2, lineY - sealSize / 2,
                        centerX + sealSize / 2, lineY + sealSize / 2);
                canvas.drawBitmap(seal, null, target, paint);
            }
            if (word != null) {
                // Height keeps the bitmap's aspect ratio; a 232 by 80 wordmark drawn 232 px wide
                // stays 80 px tall, and it starts one gap below the seal's bottom edge.
                float height = wordWidth * word.getHeight() / word.getWidth();
                float wordTop = lineY + sealSize / 2f + wordGap;
                target.set(centerX - wordWidth / 2f, wordTop,
                        centerX + wordWidth / 2f, wordTop + height);
                canvas.drawBitmap(word, null, target, paint);
            }
        }

        /**
         * Alpha reaches the bitmaps through paint and the frame through its own alpha.
         */
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            frame.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            frame.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Nine-slice drawable: insets are left, top, right, bottom in bitmap pixels and split the
     * bitmap into a 3 by 3 grid whose corners keep their scale while the edges and center stretch.
     */
    static final class Sliced extends Drawable {
        private final Bitmap bitmap;
        private final int[] insets;
        private final float scale;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Rect source = new Rect();
        private final RectF target = new RectF();

        Sliced(Bitmap bitmap, int[] insets, float scale) {
            this.bitmap = bitmap;
            this.insets = insets;
            this.scale = scale;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            // A positive scale fixes the pixels drawn per bitmap pixel; scale 0 fits the bitmap's
            // height to the bounds, so a 100 px bitmap in 50 px bounds uses 0.5 and insets of 30
            // become 15.
            float natural = scale > 0 ? scale : (float) b.height() / bitmap.getHeight();
            int[] sx = {0, insets[0], bitmap.getWidth() - insets[2], bitmap.getWidth()};
            int[] sy = {0, insets[1], bitmap.getHeight() - insets[3], bitmap.getHeight()};
            // Corners are capped at half the width so the left and right slices never cross on
            // narrow bounds; top and bottom are capped only with a fixed scale, because a fitted
            // height already keeps them inside.
            float left = Math.min(insets[0] * natural, b.width() / 2f);
            float right = Math.min(insets[2] * natural, b.width() / 2f);
            float top = scale > 0 ? Math.min(insets[1] * natural, b.height() / 2f)
                    : insets[1] * natural;
            float bottom = scale > 0 ? Math.min(insets[3] * natural, b.height() / 2f)
                    : insets[3] * natural;
            float[] dx = {b.left, b.left + left, b.right - right, b.right};
            float[] dy = {b.top, b.top + top, b.bottom - bottom, b.bottom};
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    // Cells of zero or negative size are skipped, such as a column with a zero
                    // inset or a middle column squeezed out by the caps.
                    if (sx[col + 1] <= sx[col] || sy[row + 1] <= sy[row] ||
                            dx[col + 1] <= dx[col] || dy[row + 1] <= dy[row])
                        continue;
                    source.set(sx[col], sy[row], sx[col + 1], sy[row + 1]);
                    target.set(dx[col], dy[row], dx[col + 1], dy[row + 1]);
                    canvas.drawBitmap(bitmap, source, target, paint);
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Fill with rounded top corners and a bottom rule of the given width; a fill with zero alpha
     * is skipped.
     */
    static final class Underlined extends Drawable {
        private final int fill;
        private final int line;
        private final float width;
        private final float radius;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF area = new RectF();

        Underlined(int fill, int line, float width, float radius) {
            this.fill = fill;
            this.line = line;
            this.width = width;
            this.radius = radius;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (Color.alpha(fill) > 0) {
                paint.setColor(fill);
                // Keep the two bottom corners square while retaining only the top corners.
                area.set(b.left, b.top, b.right, b.bottom + radius);
                // The clip hides the rounded bottom corners that extend radius pixels below the
                // bounds.
                canvas.save();
                canvas.clipRect(b);
                canvas.drawRoundRect(area, radius, radius, paint);
                canvas.restore();
            }
            paint.setColor(line);
            // The rule fills the bottom width pixels of the bounds and is drawn even when its
            // color is transparent.
            canvas.drawRect(b.left, b.bottom - width, b.right, b.bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Indeterminate spinner: a 270 degree arc rotating once per second, redrawn from its own
     * onDraw.
     */
    static final class Spinner extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();

        Spinner(Context context, float strokeWidth, int color) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float stroke = paint.getStrokeWidth();
            // Insetting by the stroke width keeps the round caps inside the view.
            bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
            // Milliseconds within the current second times 0.36 give 0 to 360 degrees; for example
            // 250 ms gives 90 degrees.
            float turn = (SystemClock.uptimeMillis() % 1000L) * 0.36f;
            canvas.drawArc(bounds, turn, 270f, false, paint);
            // The next frame is queued about 16 ms ahead only while the view is visible and
            // attached, so the loop stops by itself once hidden or detached.
            if (getVisibility() == VISIBLE && getWindowToken() != null)
                postInvalidateDelayed(16);
        }
    }

    /**
     * Bitmaps and insets keyed by name, read from entries inside the app's package file.
     */
    static final class Art {
        private final Map<String, Bitmap> bitmaps = new HashMap<>();
        private final Map<String, int[]> insets = new HashMap<>();

        static Art load(Context context) {
            Art art = new Art();
            ZipFile zip = null;
            try {
                // The package file is opened as a zip. A missing style.txt leaves Art empty, and
                // every drawable uses its drawn fallback.
                zip = new ZipFile(context.getPackageCodePath());
                ZipEntry entry = zip.getEntry("jade-hosted/style/style.txt");
                if (entry == null) return art;
                BufferedReader lines = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), "US-ASCII"));
                String line;
                while ((line = lines.readLine()) != null) {
                    // Each line is "key left top right bottom", for example "panel 24 24 24 24".
                    // Lines with another number of space-separated parts, including ones with
                    // doubled spaces, are skipped; a non-numeric value throws and ends the load.
                    String[] part = line.trim().split(" ");
                    if (part.length != 5) continue;
                    art.insets.put(part[0], new int[]{Integer.parseInt(part[1]), Integer.parseInt(part[2]),
                            Integer.parseInt(part[3]), Integer.parseInt(part[4])});
                }
                lines.close();
                // A PNG is read for every key that has insets, plus the seal, and all of these
                // must exist.
                for (String key : art.insets.keySet())
                    art.read(zip, "jade-hosted/style/" + key + ".png", key);
                art.read(zip, "jade-hosted/splash/seal.png", "seal");
                try {
                    // Only the wordmark may be missing; its IOException is logged as a warning and
                    // loading continues.
                    art.read(zip, "jade-hosted/splash/login-word.png", "word");
                } catch (IOException missing) {
                    Log.w("JadeLogin", "No login wordmark", missing);
                }
            } catch (Exception | OutOfMemoryError error) {
                Log.e("JadeLogin", "Cannot read the login style pictures", error);
                art.bitmaps.clear();
            } finally {
                if (zip != null) try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
            return art;
        }

        /**
         * Throws when the entry is missing or cannot be decoded; the stream is closed either way.
         */
        private void read(ZipFile zip, String name, String key) throws IOException {
            ZipEntry item = zip.getEntry(name);
            if (item == null) throw new IOException("Missing " + name);
            InputStream input = zip.getInputStream(item);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null) throw new IOException("Invalid " + name);
                bitmaps.put(key, bitmap);
            } finally {
                input.close();
            }
        }

        /**
         * Returns null for unknown keys or after a failed load, which callers treat as the signal
         * to draw fallbacks.
         */
        Bitmap bitmap(String key) {
            return bitmaps.get(key);
        }

        /**
         * Returns null for keys not listed in style.txt.
         */
        int[] insets(String key) {
            return insets.get(key);
        }
    }
}

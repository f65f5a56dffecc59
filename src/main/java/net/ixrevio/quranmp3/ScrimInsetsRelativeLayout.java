/*
 * A RelativeLayout that paints a scrim drawable over the inset bands along its edges. It uses the
 * insetForeground attribute from the ScrimInsetsFrameLayout styleable. Once fitSystemWindows
 * supplies insets, drawing is enabled if a scrim is present, and draw paints the top, bottom, left
 * and right bands above the children. The drawable is bound to the view for redraw requests only
 * while the view is attached to a window.
 */
package net.ixrevio.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Null when the layout sets no insetForeground; no bands are painted then.
     */
    private Drawable scrim;
    /**
     * Remains null before fitSystemWindows, so draw paints nothing extra until insets arrive.
     */
    private Rect insets;
    /**
     * Shared by the four bands so each frame draws without allocating.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a
                = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Kept off until fitSystemWindows has insets and knows a scrim exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after the children, so it appears above them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The scroll offset is applied so the bands follow the visible edges; restoreToCount
            // resets it.
            canvas.translate(getScrollX(), getScrollY());
            // Example: 1440x2560 with insets top 84, bottom 168, left 0 and right 0 paints
            // (0,0,1440,84) and (0,2392,1440,2560). The side bands span 84 to 2392 and are empty
            // here because their widths are 0.
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // super is skipped, so the insets become no padding. Copying the Rect shields the bands
        // from later changes to the argument, and returning true reports the insets as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registers this view for the drawable's redraw requests; the callback is removed on
            // detach so no detached view stays referenced.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }
}

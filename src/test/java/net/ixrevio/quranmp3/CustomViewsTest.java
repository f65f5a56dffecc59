/*
 * Checks three custom view types on a 360x640 dp xxhdpi screen, which is 1080x1920 px: the
 * ScrimInsets layouts, ColumnGridLayoutManager and AspectRatioImageView. Custom attributes come
 * from Robolectric's AttributeSetBuilder. Views are measured with AT_MOST specs, so each result
 * shows the size a view picks for itself within the given bounds.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scrimLayoutsPaintOnlyTheFourInsetStrips() throws Exception {
        // insetForeground names the scrim colour the layouts paint into the inset strips.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "@color/scrim").build();
        View[] layouts = {new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)};
        for (View layout : layouts) {
            layout.layout(0, 0, 1080, 1920);
            Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
            layout.draw(canvas);
            ShadowCanvas shadow = shadowOf(canvas);
            // With no insets yet, drawing paints no rects. The history count adds up on this
            // canvas, so the next draw's four rects get indices 0 to 3.
            assertEquals(0, shadow.getRectPaintHistoryCount());

            // fitSystemWindows is reached by reflection on each concrete class, so each class must
            // declare it. The insets are 10 left, 63 top, 20 right and 126 bottom.
            layout.getClass().getDeclaredMethod("fitSystemWindows", Rect.class)
                    .invoke(layout, new Rect(10, 63, 20, 126));
            layout.draw(canvas);
            assertEquals(4, shadow.getRectPaintHistoryCount());
            // The top strip spans the full width down to y 63, and the bottom strip starts at 1920
            // - 126 = 1794. The side strips fill the space between, from x 0 to 10 and from 1080 -
            // 20 = 1060 to 1080.
            assertEquals(new Rect(0, 0, 1080, 63), rect(shadow, 0));
            assertEquals(new Rect(0, 1794, 1080, 1920), rect(shadow, 1));
            assertEquals(new Rect(0, 63, 10, 1794), rect(shadow, 2));
            assertEquals(new Rect(1060, 63, 1080, 1794), rect(shadow, 3));
        }
    }

    private static Rect rect(ShadowCanvas shadow, int i) {
        // The recorded rect edges are floats, truncated to ints so that Rect equality can compare
        // them.
        return new Rect((int) shadow.getDrawnRect(i).left, (int) shadow.getDrawnRect(i).top,
                (int) shadow.getDrawnRect(i).right, (int) shadow.getDrawnRect(i).bottom);
    }

    @Test
    public void columnGridPicksSpanCountAfterFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        FrameLayout wide = new FrameLayout(activity);
        // a view wider than the screen is high: 4000 / 6 columns comes closest to 1920 / 3
        wide.addView(recycler, new FrameLayout.LayoutParams(4000, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(wide);
        // Before any layout the manager keeps the count given to its constructor.
        assertEquals(3, manager.getSpanCount());
        wide.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        wide.layout(0, 0, 1080, 1920);
        // The count becomes 6 only after a global layout has been dispatched and the main looper
        // has idled.
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        ShadowLooper.idleMainLooper();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void columnGridKeepsPreferredCountInLandscape() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.layout(0, 0, 4000, 1080);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, manager.getSpanCount());
    }

    /**
     * A null aspectFix value leaves the attribute unset, and a negative width leaves the view
     * without a drawable, so the no-size cases can be built.
     */
    private AspectRatioImageView imageView(String fix, int drawableWidth, int drawableHeight) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (fix != null) {
            builder.addAttribute(R.attr.aspectFix, fix);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, builder.build());
        if (drawableWidth >= 0) {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(drawableWidth);
            drawable.setIntrinsicHeight(drawableHeight);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageSizesItselfFromItsDrawable() {
        // With width fixed, 300 wide and a 100x50 drawable give 300 * 50 / 100 = 150 high. With
        // height fixed, 100 high gives 100 * 100 / 50 = 200 wide.
        assertEquals(150, measure(imageView("width", 100, 50), 300, 1000)[1]);
        assertEquals(200, measure(imageView("height", 100, 50), 1000, 100)[0]);
        // With both fixed, 400 wide gives 400 * 100 / 200 = 200 high, which fits under 300, so the
        // result is 400x200.
        int[] both = measure(imageView("width|height", 200, 100), 400, 300);
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);
    }

    /** Width fixed, capped at half the width of the podcast_pref_content ancestor; drawable 100x50. */
    private static AspectRatioImageView halfOfNamedAncestor(Context context) {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFix, "width")
                .addAttribute(R.attr.parentId, "@id/podcast_pref_content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageIsCappedByTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.podcast_pref_content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        FrameLayout inner = new FrameLayout(context);
        ancestor.addView(inner);
        AspectRatioImageView view = halfOfNamedAncestor(context);
        inner.addView(view);
        // The cap comes from the grandparent with the matching id, reached through inner. Half of
        // its 1000 px LayoutParams width is 500, so the height is 500 * 50 / 100 = 250, although
        // 2000 is offered. The ancestor is never measured.
        assertEquals(250, measure(view, 2000, 2000)[1]);
    }

    @Test
    public void aspectRatioImageInAWindowWithoutTheNamedAncestorIsNotCapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = halfOfNamedAncestor(activity);
        activity.setContentView(view);
        // No view in this window has that id, so only the 300 px bound applies, giving 150 high.
        assertEquals(150, measure(view, 300, 1000)[1]);
    }

    @Test
    public void aspectRatioImageWithoutSizeMeasuresAsAnImageView() {
        // No drawable, a 0x0 drawable and a zero-height drawable all give no ratio, so each must
        // measure exactly like a plain ImageView with the same drawable.
        for (AspectRatioImageView view : new AspectRatioImageView[] {imageView("width", -1, 0),
                imageView("width|height", 0, 0), imageView("height", 100, 0)}) {
            ImageView plain = new ImageView(context);
            plain.setImageDrawable(view.getDrawable());
            assertArrayEquals(measure(plain, 300, 300), measure(view, 300, 300));
        }
    }
}

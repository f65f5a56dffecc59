/*
 * Reads colours and style resources from a Context's theme and derives icon and secondary colours
 * from them by replacing the alpha byte.
 */
package net.ixrevio.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours and styles read from the screen's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (a style, for R.attr.toolbar_theme) a theme attribute names; 0 if none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument resolves references, so an attribute pointing at another attribute
        // gives the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The text colour of a style; white if it sets none. */
    static int getStyleColor(Context context, int style) {
        TypedArray a = context.obtainStyledAttributes(style, new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** A text colour as icons take it: 87% opaque. */
    static int toIconColor(int color) {
        // Keeps RGB and sets alpha to 0xDF. For example, 0xFF112233 becomes 0xDF112233.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }

    /** An inactive indicator's colour: the toolbar's text colour at half the icons' opacity. */
    static int toSecondaryColor(int toolbarColor, int iconColor) {
        // Shifting the icon colour right by 25 keeps its alpha's top seven bits, which halves it.
        // For example, an alpha of 0xDF becomes 0x6F over the toolbar colour's RGB.
        return (toolbarColor & 0x00FFFFFF) | ((iconColor >>> 25) << 24);
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A resource id means the attribute names a colour resource to load. Otherwise the
        // attribute holds a literal colour in data. An unresolved attribute gives 0.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}

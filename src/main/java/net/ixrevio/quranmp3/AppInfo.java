/*
 * Static helpers that can't be instantiated: the accent colour comes from the theme's colorAccent
 * attribute through ThemeUtils, and the title is the application label loaded through the package
 * manager.
 */
package net.ixrevio.quranmp3;

import android.content.Context;

/**
 * The app's name and accent colour.
 */
final class AppInfo {

    private AppInfo() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name as the launcher shows it; the accent colour does not change it. */
    static String getAppTitle(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

package net.ixrevio.quranmp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in R.array.activity_000_classes, as the manifest labels them.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the parent screen at parentIndex in activity_000_classes, or "" when the index
     * is out of range or the screen is not registered.
     */
    public static String getParentTitle(Context context, int parentIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (parentIndex < 0 || parentIndex >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ComponentName component = new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classNames[parentIndex]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

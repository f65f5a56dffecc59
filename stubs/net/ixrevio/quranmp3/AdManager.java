// Stand-in for the ad service, which is not rebuilt here: banners load nothing, and an
// interstitial shows nothing and runs its launcher at once.
package net.ixrevio.quranmp3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void resetInterstitial() {
    }

    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }
}

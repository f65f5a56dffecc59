// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
package net.ixrevio.quranmp3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void reset() {
    }
}

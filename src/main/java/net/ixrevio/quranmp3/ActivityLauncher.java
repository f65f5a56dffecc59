/*
 * Holds an activity and an intent and starts the intent from that activity only when run, so the
 * launch can be handed on as a Runnable and happen later.
 */
package net.ixrevio.quranmp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so a launch can wait for something else first (an interstitial).
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}

/*
 * Registers itself with LocalBroadcastManager once, at construction, and is never unregistered.
 * onReceive appends matching intents in arrival order, and await removes the oldest intent of the
 * action it is asked for.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Collects the app's local broadcasts of the given actions, letting the main looper run. */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new CopyOnWriteArrayList<Intent>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents without categories still match a filter that lists one, so adding
        // CATEGORY_DEFAULT only lets intents that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The first broadcast of the action received so far, waiting up to 10 s; it is taken off. */
    Intent await(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Real time bounds the wait. Each 20 ms round idles the main looper so posted work and
        // pending broadcasts run, and then scans the list.
        for (; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // The CopyOnWriteArrayList iterator walks a snapshot, so removing the match
                    // inside the loop leaves it intact.
                    received.remove(intent);
                    return intent;
                }
            }
        }
        fail("no broadcast " + action + " in " + received);
        return null;
    }
}

/*
 * Runnable for the failure path of a track info lookup. The owner activity is also the Toast's
 * context, so this must run on that activity's UI thread.
 */
package net.ixrevio.quranmp3;

import android.widget.Toast;

final class Audio521225_TrackInfoFailed implements Runnable {
	final Audio521225 owner;

	Audio521225_TrackInfoFailed(Audio521225 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Failure path: closes dialog 3 and reports with a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

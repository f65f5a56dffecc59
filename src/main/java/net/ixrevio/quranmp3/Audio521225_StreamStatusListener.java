/*
 * DownloadListener tied to one AudioItem. A finished download passes its result, together with
 * that item, to owner.onTrackInfoLoaded. An error can only record its URL in owner.failedStatusUrl
 * and never forwards anything.
 */
package net.ixrevio.quranmp3;

final class Audio521225_StreamStatusListener implements Downloader.DownloadListener {
	final Audio521225 owner;
	final AudioItem item;

	Audio521225_StreamStatusListener(Audio521225 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the failed status URL on the owner. Other codes are dropped
		// silently.
		if (code == -3 || code == -1) {
			owner.failedStatusUrl = url;
		}
	}

	@Override
	public final void onFinished(DownloadResult result) {
		// Every result is forwarded, including an empty one.
		owner.onTrackInfoLoaded(item, result);
	}
}

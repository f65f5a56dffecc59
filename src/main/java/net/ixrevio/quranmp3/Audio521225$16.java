package net.ixrevio.quranmp3;

final class Audio521225$16 implements Downloader.DownloadListener {
	final Audio521225 owner;
	final AudioItem item;

	Audio521225$16(Audio521225 a, AudioItem item2) {
		owner = a;
		item = item2;
	}

	@Override
	public final void onStatus(String html, int errorCode) {
		// Only error codes -3 and -1 keep the failed status URL on the owner. Other codes are dropped
		// silently.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onFinished(net.ixrevio.quranmp3.DownloadResult result) {
		// Every result is forwarded, including an empty one.
		owner.onTrackInfoLoaded(item, result);
	}
}

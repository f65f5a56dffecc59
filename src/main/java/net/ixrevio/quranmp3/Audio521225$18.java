package net.ixrevio.quranmp3;

final class Audio521225$18 implements Runnable {
	final Audio521225 owner;
	final AudioItem item;

	Audio521225$18(Audio521225 a, AudioItem item2) {
		owner = a;
		item = item2;
	}
	
	@Override
	public final void run() {
		// Shows the same dialog as the info callback but with only title and description. All
		// other fields are cleared.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

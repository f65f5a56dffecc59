/*
 * Runnable bound to an owner activity and one AudioItem that refills the owner's track info fields
 * from that item alone and shows dialog 2. It changes the owner's dialogs and views directly, so
 * it must run on the activity's UI thread.
 */
package net.ixrevio.quranmp3;

final class Audio521225_ShowItemInfo implements Runnable {
	final Audio521225 owner;
	final AudioItem item;

	Audio521225_ShowItemInfo(Audio521225 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the same dialog as the info callback but with only title and description. All
		// other fields are cleared.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.resetTrackInfoScroll();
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

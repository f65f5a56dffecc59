/*
 * Callback that turns the TrackInfo read for one AudioItem into the owner's track info dialog. It
 * joins the item's own text with the artist, album and year from the tags and clears the Shoutcast
 * field. It then populates the view, resets its scroll and shows dialog 2. It acts on the owner's
 * dialogs, so it must run on the UI thread.
 */
package net.ixrevio.quranmp3;

final class Audio521225_ShowTrackInfo implements InfoCallback {
	final Audio521225 owner;
	final AudioItem item;

	Audio521225_ShowTrackInfo(Audio521225 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked so values from an earlier track
		// don't remain. Title and description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog(2);
	}
}

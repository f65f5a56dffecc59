package net.ixrevio.quranmp3;

/**
 * Fills the player's info fields for one item, then switches from dialog 3 to dialog 2.
 */
final class Audioplayer_1599481776_d09ed9e399$17
  implements InfoCallback
{
  final Audioplayer_1599481776_d09ed9e399 outer;
  final AudioItem item;

  Audioplayer_1599481776_d09ed9e399$17(Audioplayer_1599481776_d09ed9e399 paramOuter, AudioItem paramAudioItem)
  {
    this.outer = paramOuter;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1599481776_d09ed9e399.access$5400(this.outer);
    this.outer.infoTitle = this.item.title;
    // With no track info, the fields are set to empty strings so none of them is left null.
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is always cleared, whether or not track info arrived.
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.uri;
    Audioplayer_1599481776_d09ed9e399.access$5100(this.outer);
    // infoReady is set before dialog 2 is shown.
    this.outer.infoReady = true;
    Audioplayer_1599481776_d09ed9e399.access$5600(this.outer);
    this.outer.showDialog(2);
  }
}

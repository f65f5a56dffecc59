package net.ixrevio.quranmp3;

/**
 * Fallback that shows dialog 2 with only the item's title and URL.
 */
final class Audioplayer_1599481776_d09ed9e399$18
  implements Runnable
{
  final Audioplayer_1599481776_d09ed9e399 outer;
  final AudioItem item;

  Audioplayer_1599481776_d09ed9e399$18(Audioplayer_1599481776_d09ed9e399 paramOuter, AudioItem paramAudioItem)
  {
    this.outer = paramOuter;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1599481776_d09ed9e399.access$5400(this.outer);
    // Unlike the InfoCallback path, this access call runs before the info fields are filled.
    Audioplayer_1599481776_d09ed9e399.access$5600(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.uri;
    Audioplayer_1599481776_d09ed9e399.access$5100(this.outer);
    this.outer.infoReady = true;
    this.outer.showDialog(2);
  }
}

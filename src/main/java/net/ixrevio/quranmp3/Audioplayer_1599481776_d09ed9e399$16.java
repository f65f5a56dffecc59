package net.ixrevio.quranmp3;

/**
 * Download listener that reports a failed status lookup and the result for one item back to the player.
 */
final class Audioplayer_1599481776_d09ed9e399$16
  implements Downloader.DownloadListener
{
  final Audioplayer_1599481776_d09ed9e399 outer;
  final AudioItem item;

  Audioplayer_1599481776_d09ed9e399$16(Audioplayer_1599481776_d09ed9e399 paramOuter, AudioItem paramAudioItem)
  {
    this.outer = paramOuter;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 update the stored message. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.downloadMessage = paramString;
  }

  @Override
  public final void onFinished(DownloadResult paramDownloadResult)
  {
    // The result goes to the player together with the item that was downloaded.
    Audioplayer_1599481776_d09ed9e399.access$3300(this.outer, this.item, paramDownloadResult);
  }
}

package com.TaldaBex.songs.masaoud;

final class Audio521004$18 implements Runnable {

  final Audio521004 outer;
  final AudioItem item;
  
  Audio521004$18(Audio521004 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    // Fallback when no track info exists: only the title and description come from the item. The
    // other fields are blanked.
    this.outer.removeDialog(3);
    Audio521004.access$5300(this.outer);
    Audio521004.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audio521004.access$5100(this.outer);
    this.outer.showTrackInfo = true;
    this.outer.showDialog(2);
  }
}

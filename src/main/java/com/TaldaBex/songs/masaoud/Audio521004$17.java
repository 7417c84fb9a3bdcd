package com.TaldaBex.songs.masaoud;

final class Audio521004$17 implements TrackInfoListener {

  final Audio521004 outer;
  final AudioItem item;
  
  Audio521004$17(Audio521004 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 opens.
    this.outer.removeDialog(3);
    Audio521004.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    
    // With no info, artist, album and genre are cleared so values from an earlier track are not
    // shown.
    if (info != null) {
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoGenre = info.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audio521004.access$5100(this.outer);
    this.outer.showTrackInfo = true;
    Audio521004.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}

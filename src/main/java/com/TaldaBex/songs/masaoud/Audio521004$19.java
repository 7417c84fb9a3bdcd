package com.TaldaBex.songs.masaoud;

import android.widget.Toast;

final class Audio521004$19 implements Runnable {

  final Audio521004 outer;
  
  Audio521004$19(Audio521004 activity) {
    outer = activity;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is closed and the failure is reported in a long toast.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

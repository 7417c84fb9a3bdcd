/*
 * Plays one track at a time in MediaPlayer and chains to the next when one ends. PLAY intents from
 * the activity give the track's URL and a playable path. When a track ends, the service finds that
 * URL in the followed playlist, loads the next item through TrackLoader and plays its path. It
 * stops itself at the playlist's end or on any error.
 */
package com.TaldaBex.songs.masaoud;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track with MediaPlayer and, when it ends, the next track of the playlist that playback
 * follows.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, TrackLoader.TrackLoadListener {

  /**
   * The playlist that playback follows. Null follows the playlist manager's current playlist,
   * which is what replaces an expanded original.
   */
  private static volatile Playlist playlist = null;

  private MediaPlayer player;
  /** The URL of the track that plays. */
  private String playingFile;

  /**
   * Static, so the followed playlist can be updated whether or not the service is running.
   */
  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist original) {
    // Compared by reference: only the very object that playback follows is dropped, which hands
    // playback over to the manager's current playlist.
    if (playlist == original) {
      playlist = null;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null
    && "com.TaldaBex.songs.masaoud.AudioService.action.PLAY".equals(intent.getAction())) {
      playingFile = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI");
      play(intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.PATH"));
    }

    // The system does not restart the service with a null intent after killing it.
    return START_NOT_STICKY;
  }

  private void play(String path) {
    // The previous player is released before a new one is made, so only one exists at a time.
    if (player != null) {
      player.release();
    }

    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);

    try {
      player.setDataSource(path);
      // prepareAsync returns at once; onPrepared starts playback when preparation ends.
      player.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
      stopSelf();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    mp.start();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    Playlist followed = (playlist != null) ? playlist : Audio521004_PlaylistManager.getCurrentPlaylist();

    if (followed != null) {
      // The condition i + 1 < size stops one short, so the last track has no next. With three
      // tracks, the second ending loads the third, and the third ending stops the service. A URL
      // listed twice matches at its first position.
      for (int i = 0; i + 1 < followed.tracks.size(); i++) {
        if (followed.tracks.get(i).file.equals(playingFile)) {
          AudioItem next = followed.tracks.get(i + 1);
          playingFile = next.file;
          TrackLoader.load(this, next, this);
          return;
        }
      }
    }

    stopSelf();
  }

  @Override
  public void onTrackLoaded(TrackLoadResult result) {
    play(result.path);
  }

  @Override
  public void onTrackLoadError(String message, int code) {
    stopSelf();
  }

  @Override
  public void onDestroy() {
    if (player != null) {
      player.release();
      player = null;
    }

    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}

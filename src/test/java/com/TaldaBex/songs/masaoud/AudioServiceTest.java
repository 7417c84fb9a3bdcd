/*
 * Drives the audio service under Robolectric's shadow media player to check that, when a track
 * finishes, the service starts the next track of the playlist it follows. setUp makes every fake
 * media source report a 1000 ms duration and records each created player's shadow in order, so the
 * newest player is always the last list entry. Each step sends a PLAY intent, runs the host, fires
 * the newest player's completion listener and inspects the player that follows.
 */
package com.TaldaBex.songs.masaoud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  /**
   * Shadows in creation order; the test counts started tracks by the size of this list.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();
  private AppHost host;

  @Before
  public void setUp() {
    host = new AppHost();
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        // Duration 1000 ms and zero preparation delay, so a prepared player can start without
        // waiting.
        return new ShadowMediaPlayer.MediaInfo(1000, 0);
      }
    });
    ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
      @Override
      public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
        players.add(shadow);
      }
    });
  }

  @After
  public void tearDown() {
    host.close();
  }

  private static Playlist playlist(String... names) {
    Playlist playlist = new Playlist("id", "name");
    for (String name : names) {
      playlist.tracks.add(new AudioItem("http://localhost/" + name, name, "", "song"));
    }
    return playlist;
  }

  private ShadowMediaPlayer play(String name) {
    // FROM_URI and PATH both carry the same URL that playlist() stores as each track's file, so
    // the service can match the playing track against the playlist.
    host.start(new Intent("com.TaldaBex.songs.masaoud.AudioService.action.PLAY", null, host.app, AudioService.class)
        .putExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI", "http://localhost/" + name)
        .putExtra("com.TaldaBex.songs.masaoud.extra.PATH", "http://localhost/" + name));
    host.run();
    // Assumes handling PLAY created a player; an empty list would throw here.
    return players.get(players.size() - 1);
  }

  private void assertPlays(String name) {
    ShadowMediaPlayer player = players.get(players.size() - 1);
    assertEquals(DataSource.toDataSource("http://localhost/" + name), player.getDataSource());
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
  }

  @Test
  public void trackEndPlaysNextTrackOfFollowedPlaylist() {
    Playlist loaded = playlist("a", "b");
    Playlist expanded = playlist("a", "c");
    AudioService.onPlaylistLoaded(loaded);
    Audio521004_PlaylistManager.setCurrentPlaylist(expanded);

    // The loaded playlist holds a, b while the current one holds a, c; completing a must start b
    // as the second player.
    play("a").invokeCompletionListener();
    host.run();
    assertPlays("b");

    // The expanded playlist replaced the loaded one: playback follows it
    AudioService.onPlaylistExpanded(loaded);
    // After onPlaylistExpanded, completing a starts c from the current playlist, making players
    // three and four.
    play("a").invokeCompletionListener();
    host.run();
    assertPlays("c");

    // After the last track nothing plays
    players.get(players.size() - 1).invokeCompletionListener();
    // Four players in all (a, b, a, c): completing the last track creates no new one and the
    // service stops itself.
    assertEquals(4, players.size());
    assertTrue(shadowOf(host.audioService).isStoppedBySelf());
  }
}

/*
 * Runs the playlist manager intent service under Robolectric and checks its results through the
 * broadcasts it sends and the static current playlist. Each test sets or clears the current
 * playlist, sends LOAD, SAVE, EXPAND or CANCEL intents through the host, runs it, and reads the
 * latest broadcast of a kind with host.last, which gives null when none arrived. Result codes
 * travel in the STATUS extra. The manager's overall status lives in shared preferences, so any
 * instance reads the same value.
 */
package com.TaldaBex.songs.masaoud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Prefix for actions and broadcasts; extras use the different prefix X, and both must match the
   * service's names exactly.
   */
  private static final String P = "com.TaldaBex.songs.masaoud.Audio521004.PlaylistManager.";
  private static final String X = "com.TaldaBex.songs.masaoud.PlaylistManager.extra.";

  private AppHost host;

  @Before
  public void setUp() {
    host = new AppHost();
    // Registers the five result broadcasts so the tests can fetch the latest of each.
    host.listen(P + "broadcast.ERROR", P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_SAVED",
        P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_NOT_LOADED");
  }

  @After
  public void tearDown() {
    host.close();
  }

  private Intent intent(String action, String filename) {
    // Explicit intent to the manager; FILENAME names the app-private file to read or write.
    return new Intent(P + "action." + action, null, host.app, Audio521004_PlaylistManager.class)
        .putExtra(X + "FILENAME", filename);
  }

  private Intent expandIntent() {
    // Targets the file "expanded", builds tracks from four parallel resource arrays and asks for a
    // save afterwards.
    return intent("EXPAND", "expanded")
        .putExtra(X + "FILES_RES_ID", R.array.track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
        .putExtra(X + "SAVE_AFTER_EXPANDING", true);
  }

  private void handle(Intent intent) {
    host.start(intent);
    host.run();
  }

  private String status(String broadcast) {
    // Reads the STATUS extra of the latest broadcast of that kind; if none arrived, last returns
    // null and this call throws.
    return host.last(P + "broadcast." + broadcast).getStringExtra(X + "STATUS");
  }

  /**
   * One track plus every setting that assertSettings checks, so the tests can show the settings
   * survive save, load and expand.
   */
  private static Playlist sample() {
    Playlist playlist = new Playlist("id1", "Name");
    playlist.mode = 2;
    playlist.localRadioNetwork = "local";
    playlist.nationalRadioNetwork = "national";
    playlist.expansionSource = "source";
    playlist.tracks.add(new AudioItem("http://localhost/a.wav", "A", "About A", "song"));
    return playlist;
  }

  /**
   * Checks settings only, not tracks, so it applies both before and after expanding.
   */
  private static void assertSettings(Playlist playlist) {
    assertEquals("id1", playlist.id);
    assertEquals("Name", playlist.name);
    assertEquals(2, playlist.mode);
    assertEquals("local", playlist.localRadioNetwork);
    assertEquals("national", playlist.nationalRadioNetwork);
    assertEquals("source", playlist.expansionSource);
  }

  @Test
  public void savedPlaylistLoadsBackAsCurrent() {
    Audio521004_PlaylistManager.setCurrentPlaylist(sample());
    handle(intent("SAVE", "list"));
    assertEquals("list", host.last(P + "broadcast.PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));

    // Clears the current playlist so the following load must rebuild it from the file.
    Audio521004_PlaylistManager.setCurrentPlaylist(null);
    handle(Audio521004_PlaylistManager.createLoadIntent(host.app, "list"));

    assertEquals("id1", host.last(P + "broadcast.PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
    Playlist loaded = Audio521004_PlaylistManager.getCurrentPlaylist();
    assertSettings(loaded);
    assertEquals(1, loaded.tracks.size());
    assertEquals("http://localhost/a.wav", loaded.tracks.get(0).file);
    assertEquals("About A", loaded.tracks.get(0).description);
    // A playlist that was just loaded reports FRESH.
    assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.getStatus(host.app));
  }

  @Test
  public void missingEmptyBadAndStaleFilesDoNotLoad() throws Exception {
    // A missing file reports NOT_FOUND on the not-loaded broadcast, while an empty name reports
    // ERROR_LOADING on the error broadcast instead.
    handle(Audio521004_PlaylistManager.createLoadIntent(host.app, "none"));
    assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

    handle(Audio521004_PlaylistManager.createLoadIntent(host.app, ""));
    assertEquals("ERROR_LOADING", status("ERROR"));

    // Five arbitrary bytes make a file that exists but doesn't parse, which reports ERROR_LOADING
    // on the not-loaded broadcast.
    try (FileOutputStream out = host.app.openFileOutput("bad", Context.MODE_PRIVATE)) {
      out.write(new byte[] {1, 2, 3, 4, 5});
    }
    handle(Audio521004_PlaylistManager.createLoadIntent(host.app, "bad"));
    assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));

    Audio521004_PlaylistManager.setCurrentPlaylist(sample());
    handle(intent("SAVE", "old"));
    // Sleeping 20 ms makes the saved file older than the 10 ms maximum age, so the load reports
    // STALE.
    Thread.sleep(20);
    handle(intent("LOAD", "old").putExtra(X + "MAX_AGE_MILLISECS", 10L));
    assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
    // No load succeeded at any point in this test.
    assertNull(host.last(P + "broadcast.PLAYLIST_LOADED"));
  }

  @Test
  public void expandMakesOneTrackPerArrayEntryKeepsSettingsAndSaves() {
    Audio521004_PlaylistManager.setCurrentPlaylist(sample());
    handle(expandIntent());

    assertEquals("id1", host.last(P + "broadcast.PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
    Playlist expanded = Audio521004_PlaylistManager.getCurrentPlaylist();
    assertSettings(expanded);
    // Three tracks, one per array entry; entry 1 supplies title, file URL and track type together.
    assertEquals(3, expanded.tracks.size());
    assertEquals("Evening", expanded.tracks.get(1).title);
    assertEquals("http://localhost:8000/songs/evening.wav", expanded.tracks.get(1).file);
    assertEquals("song", expanded.tracks.get(1).trackType);

    // Saved after expanding: it loads back
    assertNotNull(host.last(P + "broadcast.PLAYLIST_SAVED"));
    // Because of SAVE_AFTER_EXPANDING, the final status is SAVED.
    assertEquals(PlaylistStatus.SAVED, Audio521004_PlaylistManager.getStatus(host.app));
    Audio521004_PlaylistManager.setCurrentPlaylist(null);
    handle(Audio521004_PlaylistManager.createLoadIntent(host.app, "expanded"));
    assertEquals(3, Audio521004_PlaylistManager.getCurrentPlaylist().tracks.size());
  }

  @Test
  public void expandOrSaveWithoutPlaylistOrFileNameIsAnError() {
    // With no playlist set in this test, expanding fails with ERROR_EXPANDING.
    handle(expandIntent());
    assertEquals("ERROR_EXPANDING", status("ERROR"));
    assertNull(host.last(P + "broadcast.PLAYLIST_EXPANDED"));

    handle(intent("SAVE", "list"));
    assertEquals("ERROR_SAVING", status("ERROR"));

    Audio521004_PlaylistManager.setCurrentPlaylist(sample());
    // Even with a playlist present, an empty file name fails the save.
    handle(intent("SAVE", ""));
    assertEquals("ERROR_SAVING", status("ERROR"));
    assertNull(host.last(P + "broadcast.PLAYLIST_SAVED"));
  }

  @Test
  public void cancelWinsOverLoadAndExpand() {
    Audio521004_PlaylistManager.setCurrentPlaylist(sample());
    handle(intent("SAVE", "list"));

    // A directly built instance lets the test call onStartCommand and onHandleIntent itself, so
    // CANCEL is seen before the load and the expand are handled.
    Audio521004_PlaylistManager manager =
        Robolectric.buildIntentService(Audio521004_PlaylistManager.class).create().get();
    // Start id 1; the cancel applies to both requests handled afterwards on this same instance.
    manager.onStartCommand(intent("CANCEL", null), 0, 1);

    manager.onHandleIntent(Audio521004_PlaylistManager.createLoadIntent(host.app, "list"));
    host.run();
    assertEquals("CANCELLED_LOADING", status("ERROR"));
    assertNull(host.last(P + "broadcast.PLAYLIST_LOADED"));

    manager.onHandleIntent(expandIntent());
    host.run();
    assertEquals("CANCELLED_EXPANDING", status("ERROR"));
    // The cancelled expansion leaves the sample's single track as the current playlist.
    assertEquals(1, Audio521004_PlaylistManager.getCurrentPlaylist().tracks.size());
  }

  @Test
  public void statusIsReadFromAnyInstance() {
    // Writes EXPANDING straight into the manager's shared preferences, as if another instance were
    // in the middle of an expansion.
    host.app.getSharedPreferences("com.TaldaBex.songs.masaoud.Audio521004.PlaylistManager",
        Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
    // All three checks report busy for EXPANDING, so isLoading and isSaving count an expansion as
    // in progress too.
    assertTrue(Audio521004_PlaylistManager.isLoading(host.app));
    assertTrue(Audio521004_PlaylistManager.isExpanding(host.app));
    assertTrue(Audio521004_PlaylistManager.isSaving(host.app));

    Audio521004_PlaylistManager.setCurrentPlaylist(sample());
    handle(intent("SAVE", "list"));
    // A finished save overwrites the stored status with SAVED, which clears both the loading and
    // saving checks.
    assertFalse(Audio521004_PlaylistManager.isLoading(host.app));
    assertFalse(Audio521004_PlaylistManager.isSaving(host.app));
    assertEquals(PlaylistStatus.SAVED, Audio521004_PlaylistManager.getStatus(host.app));
  }
}

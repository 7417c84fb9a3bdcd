/*
 * Robolectric tests of the main activity, with AppHost playing the system. They cover the track
 * list and its saved playlist, what tapping a track starts, the track info dialog, the download
 * and delete menu items, which track errors keep their message, and the cover view's sizing.
 * downloaded makes a song look cached by creating an empty file and marking it present in the live
 * cache map. Each test gets a fresh harness and activity and closes the harness afterwards.
 */
package com.TaldaBex.songs.masaoud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.graphics.drawable.ShapeDrawable;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test {

  private static final String E = "com.TaldaBex.songs.masaoud.extra.";
  /**
   * Song URLs that the tests compare against started intents and menu actions.
   */
  private static final String MORNING = "http://localhost:8000/songs/morning.wav";
  private static final String EVENING = "http://localhost:8000/songs/evening.wav";

  private AppHost host;
  private Audio521004 activity;

  @Before
  public void setUp() {
    host = new AppHost();
    activity = start();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /**
   * run lets the services the activity starts, such as the cache service, finish before the test
   * inspects anything.
   */
  private Audio521004 start() {
    Audio521004 started = Robolectric.buildActivity(Audio521004.class).setup().get();
    host.run();
    return started;
  }

  private ListView tracks() {
    return activity.findViewById(R.id.tracks);
  }

  /**
   * Feeds in a context menu selection whose menu info names the list position, as a long press on
   * that row would.
   */
  private void menu(int id, final int position) {
    activity.onContextItemSelected(new RoboMenuItem(id) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new AdapterView.AdapterContextMenuInfo(null, position, 0);
      }
    });
  }

  private String downloaded(String uri) throws IOException {
    // Names the file after the URL's last segment, for example evening.wav, inside the app's files
    // directory.
    File song = new File(host.app.getFilesDir(), uri.substring(uri.lastIndexOf('/') + 1));
    song.createNewFile();
    // Path and present are set in the live map, so TrackLoader's cached-and-exists check passes
    // for this URL.
    host.cacheService.cacheMap.setPath(uri, song.getPath());
    host.cacheService.cacheMap.setPresent(uri, true);
    return song.getPath();
  }

  private String dialogText() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // Fails the test when the latest dialog is not showing.
    return shadowOf(dialog).getMessage().toString();
  }

  private void assertTitles(String... titles) {
    // The adapter items are the titles themselves, so each one compares to a string.
    assertEquals(titles.length, tracks().getAdapter().getCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], tracks().getAdapter().getItem(i));
    }
  }

  @Test
  public void startShowsSongTitlesThenLoadsSavedPlaylist() {
    assertTitles("Morning", "Evening", "Night");
    View cover = ((ViewGroup) tracks().getParent()).getChildAt(0);
    // The cover is the first child of the list's parent and must be measured square.
    assertTrue(cover instanceof AspectRatioImageView && cover.getMeasuredWidth() == cover.getMeasuredHeight());
    assertTrue(cover.getMeasuredHeight() > 0);
    // Starting the activity saved the playlist file and switched the cache service to the app's
    // cache file.
    assertTrue(host.app.getFileStreamPath(Audio521004.PLAYLIST_FILE).exists());
    assertEquals(Audio521004.AUDIO_CACHE_FILE, host.cacheService.currentFile);

    // With the in-memory playlist cleared, the second start reads the saved file and must report
    // FRESH.
    Audio521004_PlaylistManager.setCurrentPlaylist(null);
    activity = start();
    assertTitles("Morning", "Evening", "Night");
    assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.getStatus(host.app));
  }

  @Test
  public void tappingTrackPlaysDownloadOrUrlOrShowsWhyNot() throws IOException {
    // Row 0 has no download, so its URL goes to AudioService as is.
    tracks().performItemClick(null, 0, 0);
    Intent play = shadowOf(host.app).getNextStartedService();
    assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
    assertEquals(MORNING, play.getStringExtra(E + "PATH"));

    String path = downloaded(EVENING);
    tracks().performItemClick(null, 1, 1);
    // Row 1 now has a cached file, so that file's path is sent instead of the URL.
    assertEquals(path, shadowOf(host.app).getNextStartedService().getStringExtra(E + "PATH"));

    // An empty file string makes TrackLoader report code -3, so no service starts and a toast
    // shows why.
    Audio521004_PlaylistManager.getCurrentPlaylist().tracks.set(2, new AudioItem("", "Silence", "", "song"));
    tracks().performItemClick(null, 2, 2);
    assertNull(shadowOf(host.app).getNextStartedService());
    assertEquals(activity.getString(R.string.track_has_no_file), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoShowsTagsOrItemTextAndReportsNoAnswer() throws IOException {
    // The first track has no downloaded file, so the dialog is built from the item's own title and
    // description.
    menu(Audio521004.MENU_TRACK_INFO, 0);
    host.run();
    String text = dialogText();
    assertTrue(text.contains("Morning") && text.contains("A song for the morning."));
    assertTrue(activity.showTrackInfo);
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    host.run();
    // Dismissing the dialog and running the looper clears showTrackInfo.
    assertFalse(activity.showTrackInfo);

    String path = downloaded(EVENING);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Masaoud");
    // Runs AsyncTasks inline, so the tags of the downloaded file are read during run.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable task) {
        task.run();
      }
    });
    menu(Audio521004.MENU_TRACK_INFO, 1);
    host.run();
    text = dialogText();
    assertTrue(text.contains("Evening") && text.contains("Masaoud"));

    // The tags are never read
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable task) {
      }
    });
    menu(Audio521004.MENU_TRACK_INFO, 1);
    // Advances the main looper by twenty seconds so any delayed work comes due; the toast shows
    // the activity gave up waiting for tags.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void menuDownloadsAndDeletesThroughCacheAndShowsItsErrors() {
    // Menu actions reach the cache service as started intents carrying the song URL; here they are
    // inspected, not run.
    menu(Audio521004.MENU_DOWNLOAD, 0);
    Intent download = shadowOf(host.app).getNextStartedService();
    assertEquals("com.TaldaBex.songs.masaoud.AudioCache.action.DOWNLOAD", download.getAction());
    assertEquals(MORNING, download.getStringExtra(E + "FROM_URI"));

    menu(Audio521004.MENU_DELETE_DOWNLOAD, 1);
    Intent delete = shadowOf(host.app).getNextStartedService();
    assertEquals("com.TaldaBex.songs.masaoud.AudioCache.action.DELETE", delete.getAction());
    assertEquals(EVENING, delete.getStringExtra(E + "FROM_URI"));

    // An error broadcast from the cache service surfaces as a toast with its message unchanged.
    host.cacheService.broadcastErrorFor(EVENING, "Unable to delete /music/evening.wav");
    host.run();
    assertEquals("Unable to delete /music/evening.wav", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void onlyOfflineAndNoFileErrorsKeepTheirMessage() {
    Audio521004.PlayTrackListener listener = new Audio521004.PlayTrackListener(activity, null);
    // Code -2 leaves no message, while -1, the offline code TrackLoader uses, is kept.
    listener.onTrackLoadError("Busy", -2);
    assertNull(activity.trackErrorMessage);
    listener.onTrackLoadError("Offline", -1);
    assertEquals("Offline", activity.trackErrorMessage);
  }

  /** The cover's measured size for a 200x100 drawable, with specs exact where given, else free. */
  private String measure(String basis, String widthRatio, int width, int height) {
    AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.basis, basis).addAttribute(R.attr.widthRatio, widthRatio)
        .addAttribute(R.attr.ratioView, "@id/tracks").build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(R.id.tracks);
    ancestor.addView(view);
    // The ancestor carries the ratioView id and 400x400 layout params, which give the cap used
    // when both sides are bases.
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    // Mode 0 is UNSPECIFIED, so a zero size leaves that side free to follow the drawable's 2:1
    // shape.
    view.measure(MeasureSpec.makeMeasureSpec(width, width > 0 ? MeasureSpec.EXACTLY : 0),
        MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.EXACTLY : 0));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void coverFollowsItsDrawableByWidthHeightOrBothCappedByAncestor() {
    // Worked cases with a 200x100 drawable. A width basis of 400 gives height 200. A height basis
    // of 300 gives width 600. Both bases at 300 are capped to 300 wide and 150 high. A width ratio
    // of 0.5 halves 400 to 200 wide and 100 high.
    assertEquals("400x200", measure("width", "1", 400, 0));
    assertEquals("600x300", measure("height", "1", 0, 300));
    assertEquals("300x150", measure("width|height", "1", 300, 300));
    assertEquals("200x100", measure("width", "0.5", 400, 0));

    // No ancestor has the id: the walk ends at the window's root
    View lone = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.ratioView, "@id/tracks").build());
    activity.setContentView(lone);
    // Passes as long as measuring does not throw.
    lone.measure(0, 0);
  }
}

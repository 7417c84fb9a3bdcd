/*
 * Robolectric tests of AudioCacheService that run real downloads through FileDownloader against a
 * local HTTP server. setUp starts the server, runs AsyncTasks inline, records the cache broadcasts
 * and switches the service to the app's cache file. Each test then sends start intents through
 * AppHost and checks the cache map, files on disk, broadcasts, notifications and foreground state.
 * The requests counter shows whether a download actually reached the network.
 */
package com.TaldaBex.songs.masaoud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  private static final String C = "com.TaldaBex.songs.masaoud.AudioCache.";
  private static final String E = "com.TaldaBex.songs.masaoud.extra.";
  /**
   * A zero-filled body of 100000 bytes, long enough to need more than one 64 KiB read in
   * FileDownloader.
   */
  private static final byte[] SONG = new byte[100000];

  private AppHost host;
  private HttpServer server;
  /**
   * Volatile because the server's handler thread increments it while the test thread reads it.
   */
  private volatile int requests;
  private String songs;

  @Before
  public void setUp() throws IOException {
    host = new AppHost();
    host.listen(C + "broadcast.DOWNLOADED", C + "broadcast.ALREADY_IN_CACHE", C + "broadcast.ERROR",
        C + "broadcast.DELETED", C + "broadcast.SAVED", C + "broadcast.LOADED", C + "broadcast.STATUS_CHANGE");
    // Songs under /songs/, an HTML page under /page/, 404 under /missing/
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        requests++;
        String path = exchange.getRequestURI().getPath();
        boolean song = path.startsWith("/songs/");
        byte[] body = song ? SONG : "<html></html>".getBytes();
        // Pages carry a charset parameter, which FileDownloader strips before comparing types.
        exchange.getResponseHeaders().set("Content-Type", song ? "audio/wav" : "text/html; charset=utf-8");
        // The body is sent even with a 404; FileDownloader stops at the status code and never
        // reads it.
        exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    server.start();
    // The server was bound to port 0, so the system chose a free port, read back here for the base
    // URL.
    songs = "http://127.0.0.1:" + server.getAddress().getPort();
    // Executes AsyncTasks at once on the calling thread, so deletes and map reads finish within
    // run.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable task) {
        task.run();
      }
    });
    host.cacheService.switchToFile(Audio521004.AUDIO_CACHE_FILE, true);
    host.run();
  }

  @After
  public void tearDown() {
    server.stop(0);
    host.close();
  }

  private Intent action(String action, String uri) {
    // An explicit intent to the service with the given action and URI; AppHost dispatches it by
    // class name.
    return new Intent(C + "action." + action, null, host.app, AudioCacheService.class).putExtra(E + "FROM_URI", uri);
  }

  private int count(String broadcast) {
    int count = 0;
    for (Intent intent : host.broadcasts) {
      count += (C + "broadcast." + broadcast).equals(intent.getAction()) ? 1 : 0;
    }
    return count;
  }

  private boolean foregroundStopped() {
    return shadowOf(host.cacheService).isForegroundStopped();
  }

  private void writeCache(String file, String uri, String path) throws IOException {
    // Writes a separate map, not the service's, holding one present entry to the named app file.
    AudioCacheMap cacheMap = new AudioCacheMap(null);
    cacheMap.setPath(uri, path);
    cacheMap.setPresent(uri, true);
    cacheMap.writeFile(host.app, file);
  }

  @Test
  public void downloadFetchesSongIntoCacheAutoplaysAndSavesMap() throws IOException {
    String uri = songs + "/songs/a.wav";
    // The PendingIntent fires a plain broadcast named play, so the autoplay shows up among the
    // app's sent broadcasts.
    host.start(action("DOWNLOAD", uri).putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT",
        PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
    // The start alone, before run, must put the service in the foreground with the download
    // notification.
    assertEquals(R.id.audio_download_notification, shadowOf(host.cacheService).getLastForegroundNotificationId());
    assertFalse(foregroundStopped());
    // run starts FileDownloader, which fetches the song, and then delivers its DOWNLOADED
    // broadcast back to the service.
    host.run();

    String path = host.cacheService.getItemPath(uri);
    // Songs land in a folder named Masaoud Songs under the URL's file name.
    assertTrue(path.endsWith("Masaoud Songs/a.wav"));
    assertEquals(SONG.length, new File(path).length());
    assertTrue(host.cacheService.isItemCached(uri));
    assertEquals(CacheItem.Status.DOWNLOADED, host.cacheService.getCacheItem(uri).status);
    assertEquals(path, host.last(C + "broadcast.DOWNLOADED").getStringExtra(E + "TO_PATH"));
    assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    assertTrue(foregroundStopped());
    // The download is followed by exactly one save of the map.
    assertEquals(1, count("SAVED"));
    assertTrue(AudioCacheMap.readFile(host.app, Audio521004.AUDIO_CACHE_FILE).isCached(uri));

    // A second download of a cached song makes no request and is answered ALREADY_IN_CACHE.
    host.start(action("DOWNLOAD", uri));
    host.run();
    assertEquals(path, host.last(C + "broadcast.ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
    assertTrue(foregroundStopped());

    // A file the map forgot is kept and reported downloaded
    host.cacheService.setItemPinned(uri, false);
    host.start(action("DOWNLOAD", uri));
    host.run();
    assertEquals(2, count("DOWNLOADED"));
    // Still one request: FileDownloader keeps the existing file and reports it downloaded without
    // fetching.
    assertEquals(1, requests);
  }

  @Test
  public void progressShowsInNotificationWithFileName() {
    // A PROGRESS broadcast shaped like FileDownloader's is enough here; no download runs.
    LocalBroadcastManager.getInstance(host.app).sendBroadcast(
        new Intent("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(E + "FROM_URI", songs + "/songs/b.wav").putExtra(E + "TO_PATH", "/music/b.wav")
            .putExtra(E + "AUDIO_CACHE_FILENAME", Audio521004.AUDIO_CACHE_FILE)
            .putExtra(E + "PROGRESS_BYTES", 30L).putExtra(E + "TOTAL_BYTES", 120L));
    host.run();
    Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification);
    // 30 of 120 bytes shows as progress 30 with max 120, and the text is the path's last segment.
    assertEquals("b.wav", shadowOf(notification).getContentText());
    assertEquals(30, shadowOf(notification).getProgress());
    assertEquals(120, shadowOf(notification).getMax());
  }

  @Test
  public void refusedOrFailedDownloadIsAnErrorAndLeavesNoFile() {
    String page = songs + "/page/a.wav";
    // The URL ends in .wav but the body is served as HTML, so the type check refuses it.
    host.start(action("DOWNLOAD", page));
    host.run();
    assertTrue(host.last(C + "broadcast.ERROR").getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.Status.ERROR, host.cacheService.getCacheItem(page).status);
    // Nothing is written, since the refusal comes before the part file is opened.
    assertFalse(new File(host.cacheService.getItemPath(page)).exists());

    String missing = songs + "/missing/b.wav";
    host.start(action("DOWNLOAD", missing));
    host.run();
    assertTrue(host.last(C + "broadcast.ERROR").getStringExtra(E + "ERROR_MESSAGE").contains("404"));
    // The 404 stops the download before any file is written, so the folder holds no file, not even
    // a .part.
    assertEquals(0, new File(host.cacheService.getItemPath(missing)).getParentFile().list().length);
    assertEquals(0, count("DOWNLOADED"));
    assertTrue(foregroundStopped());
  }

  @Test
  public void deleteRemovesFileOrMarksGoneFileAbsent() {
    String uri = songs + "/songs/a.wav";
    host.start(action("DOWNLOAD", uri));
    host.run();
    String path = host.cacheService.getItemPath(uri);

    host.start(action("DELETE", uri));
    host.run();
    assertFalse(new File(path).exists());
    assertEquals(path, host.last(C + "broadcast.DELETED").getStringExtra(E + "TO_PATH"));
    assertFalse(host.cacheService.isItemCached(uri));

    // Pinning marks the entry cached again although its file is gone; the delete then only marks
    // it absent, with no second DELETED broadcast.
    host.cacheService.setItemPinned(uri, true);
    host.start(action("DELETE", uri));
    host.run();
    assertFalse(host.cacheService.isItemCached(uri));
    assertEquals(1, count("DELETED"));

    // A delete that ends after the service is destroyed still reaches the map
    host.start(action("DOWNLOAD", uri));
    host.run();
    host.start(action("DELETE", uri));
    // close destroys the service before run lets the delete finish.
    host.close();
    host.run();
    assertFalse(AudioCacheService.getRegisteredCache(Audio521004.AUDIO_CACHE_FILE).isCached(uri));
  }

  @Test
  public void cacheIsSavedIfChangedAndReadBackOnLoadOrSwitch() throws IOException {
    // With ONLY_IF_CHANGED, a save happens only after a change: the status change yields one save,
    // the repeat none, and the forced save a second.
    Intent save = new Intent(C + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
        .putExtra(E + "ONLY_IF_CHANGED", true);
    host.cacheService.setItemStatus("song1", CacheItem.Status.QUEUED);
    host.start(save);
    host.run();
    host.start(save);
    host.run();
    assertEquals(1, count("SAVED"));
    host.start(new Intent(save).putExtra(E + "ONLY_IF_CHANGED", false));
    host.run();
    assertEquals(2, count("SAVED"));

    // The file's entries are adopted, and the current ones kept
    writeCache(Audio521004.AUDIO_CACHE_FILE, "song2", "/music/2.wav");
    // Loading merges the file in: song2 is adopted while song1 keeps its QUEUED status.
    host.start(new Intent(C + "action.LOAD_CACHE", null, host.app, AudioCacheService.class));
    host.run();
    assertEquals(Audio521004.AUDIO_CACHE_FILE, host.last(C + "broadcast.LOADED").getStringExtra(E + "FILENAME"));
    assertTrue(host.cacheService.isItemCached("song2"));
    assertEquals(CacheItem.Status.QUEUED, host.cacheService.getCacheItem("song1").status);

    writeCache("other_cache", "song3", "/music/3.wav");
    // Goes through the binder, as a bound client would.
    @SuppressWarnings("unchecked")
    AudioCacheService bound = ((ServiceBinder<AudioCacheService>) host.cacheService.onBind(null)).getService();
    // Switching files drops the current entries and takes only those of the other file.
    bound.switchToFile("other_cache", true);
    host.run();
    assertTrue(host.cacheService.isItemCached("song3"));
    assertFalse(host.cacheService.isItemCached("song2"));

    // A file that does not exist ends in an ERROR broadcast.
    host.start(new Intent(C + "action.LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra(E + "FILENAME", "none"));
    host.run();
    assertEquals("", host.last(C + "broadcast.ERROR").getStringExtra(E + "FILE"));
  }

  @Test
  public void mergeAndDeleteTakesInAnotherCacheKeepingCurrentEntries() throws IOException {
    // The other cache's copy of song1 is a real file, so its deletion can be checked.
    File oldCopy = new File(host.app.getFilesDir(), "old.wav");
    oldCopy.createNewFile();
    // song1 is in both maps under different paths, and the current map's path must win.
    host.cacheService.cacheMap.setPath("song1", "/music/1.wav");
    writeCache("other_cache", "song1", oldCopy.getPath());
    AudioCacheMap other = AudioCacheMap.readFile(host.app, "other_cache");
    other.setPath("song2", "/music/2.wav");
    other.writeFile(host.app, "other_cache");

    // AudioCacheLoader is started directly, and AppHost runs it as an IntentService.
    host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(E + "FILENAME", "other_cache")
        .putExtra(E + "MERGE_AND_DELETE", true));
    host.run();

    assertEquals("other_cache", host.last(C + "broadcast.LOADED").getStringExtra(E + "FILENAME"));
    assertEquals("/music/1.wav", host.cacheService.getItemPath("song1"));
    assertEquals("/music/2.wav", host.cacheService.getItemPath("song2"));
    // The losing copy is deleted and reported, and the other cache's file and registration are
    // removed.
    assertFalse(oldCopy.exists());
    assertEquals(oldCopy.getPath(), host.last(C + "broadcast.DELETED").getStringExtra(E + "TO_PATH"));
    assertFalse(host.app.getFileStreamPath("other_cache").exists());
    assertTrue(AudioCacheService.wasNotFound(host.app, "other_cache"));
    assertNull(AudioCacheService.getRegisteredCache("other_cache"));
    assertSame(host.cacheService.cacheMap, AudioCacheService.getRegisteredCache(Audio521004.AUDIO_CACHE_FILE));
  }

  @Test
  public void downloadFinishedForAnotherCacheIsRecordedThere() throws IOException {
    String uri = songs + "/songs/a.wav";
    host.start(action("DOWNLOAD", uri));
    // Switching before run means the download finishes while another cache is current.
    host.cacheService.switchToFile("other_cache", false);
    host.run();

    // The result is written to the map of the file the download began with, not to the current
    // one.
    assertTrue(AudioCacheMap.readFile(host.app, Audio521004.AUDIO_CACHE_FILE).isCached(uri));
    assertFalse(host.cacheService.isItemReady(uri));
    assertEquals(uri, host.last(C + "broadcast.DOWNLOADED").getStringExtra(E + "FROM_URI"));
    assertTrue(foregroundStopped());
  }

  @Test
  public void boundApiReadsAndSetsItemsAndQueuesEachSongOnce() {
    @SuppressWarnings("unchecked")
    AudioCacheApi api = ((ServiceBinder<AudioCacheService>) host.cacheService.onBind(null)).getService();
    String uri = songs + "/songs/a.wav";
    // Each setter changes the item, and the status change is also broadcast.
    api.setItemStatus(uri, CacheItem.Status.CANCELLED);
    api.setItemProgress(uri, 40);
    api.setItemPinned(uri, true);
    host.run();
    assertEquals(uri, host.last(C + "broadcast.STATUS_CHANGE").getStringExtra(E + "FILE"));
    assertEquals("CANCELLED", host.last(C + "broadcast.STATUS_CHANGE").getStringExtra(E + "STATUS"));
    assertEquals(40, api.getCacheItem(uri).progress);
    assertTrue(api.isItemCached(uri));
    assertFalse(api.isItemReady(uri));
    // Returns false: the item is marked cached, but no file was ever downloaded for it.
    assertFalse(api.deleteCachedFile(uri));

    // Queuing twice returns true both times yet makes only one request.
    assertTrue(api.queueDownload(uri));
    assertTrue(api.queueDownload(uri));
    host.run();
    assertEquals(1, requests);
    assertTrue(api.getItemPath(uri).endsWith("a.wav"));
    assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(uri).status);
    assertTrue(foregroundStopped());
    assertEquals("DOWNLOADED", host.last(C + "broadcast.STATUS_CHANGE").getStringExtra(E + "STATUS"));
  }
}

/*
 * Shows the playlist's tracks in a list, plays a tapped track through AudioService, and offers a
 * per-track menu for info, download and deleting the download. On create it registers a local
 * receiver, starts and binds AudioCacheService, and asks the playlist manager to load the saved
 * playlist. The receiver then fills the list, or expands a first playlist when none was saved.
 * Track info is read from the cached file on a background task, or taken from the playlist item
 * when the song isn't cached, while a progress dialog and a timeout run. The nested listeners
 * write the activity's info fields, then show the info dialog.
 */
package com.TaldaBex.songs.masaoud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The app's screen: the playlist's tracks under a cover. Tapping a track plays it; a track's menu
 * shows its info, downloads it or deletes its download.
 */
public class Audio521004 extends Activity implements ServiceConnection,
    AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

  /** The app-private file that the audio cache is kept in. */
  static final String AUDIO_CACHE_FILE = "audio_cache";
  /** The app-private file that the playlist is saved in. */
  static final String PLAYLIST_FILE = "playlist";

  /**
   * Dialog ids passed to showDialog and handled by onCreateDialog; the timeout caps how long the
   * progress dialog waits for track info.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final long TRACK_INFO_TIMEOUT_MILLISECS = 15000;

  /**
   * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
   */
  static final int MENU_TRACK_INFO = 1;
  static final int MENU_DOWNLOAD = 2;
  static final int MENU_DELETE_DOWNLOAD = 3;

  /**
   * Set by PlayTrackListener while a tap's load runs; onItemClick clears it before the load and
   * toasts it afterwards.
   */
  String trackErrorMessage;
  /**
   * Fields of the track info dialog, written by ShowTrackInfoListener or ShowItemInfo and
   * formatted by buildTrackInfoText; showTrackInfo is set when that dialog is shown and cleared
   * when it is dismissed.
   */
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoDescription;
  boolean showTrackInfo;

  /** The track info dialog's text, built from the info fields. */
  private String trackInfoText = "";
  /**
   * Posts to the main looper, so the timeout and the ShowItemInfo fallback touch the dialogs on
   * the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The one pending timeout, or null; cancelTrackInfoTimeout removes it from the handler.
   */
  private TrackInfoTimeout trackInfoTimeout;
  /**
   * Null until onServiceConnected and again after onServiceDisconnected, which is why
   * requestTrackInfo checks it.
   */
  private AudioCacheService cacheService;
  private final BroadcastReceiver receiver = new Receiver();
  /**
   * Holds the titles in the playlist's track order, so a list position is also an index into
   * shownPlaylist.tracks.
   */
  private ArrayAdapter<String> trackTitles;
  /** The playlist whose tracks the list shows. */
  private Playlist shownPlaylist;

  // ======= Called by the nested listeners ================================================
  static void playTrack(Audio521004 activity, AudioItem item, TrackLoadResult result) {
    // FROM_URI carries the item's URL, which AudioService keeps to find the next track; PATH is
    // the loader's result, which MediaPlayer opens.
    Intent play = new Intent("com.TaldaBex.songs.masaoud.AudioService.action.PLAY", null,
        activity, AudioService.class);
    play.putExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI", item.file);
    play.putExtra("com.TaldaBex.songs.masaoud.extra.PATH", result.path);
    activity.startService(play);
  }

  /**
   * The arguments fill the track_info_text format in this order: title, artist, album, genre,
   * comment, description.
   */
  static void buildTrackInfoText(Audio521004 activity) {
    activity.trackInfoText = activity.getString(R.string.track_info_text, activity.infoTitle,
        activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment,
        activity.infoDescription);
  }

  static void removeTrackInfoDialog(Audio521004 activity) {
    // The track info dialog is built again with the new text.
    activity.removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * Does nothing when no timeout is pending, so every path that ends a request may call it.
   */
  static void cancelTrackInfoTimeout(Audio521004 activity) {
    if (activity.trackInfoTimeout != null) {
      activity.handler.removeCallbacks(activity.trackInfoTimeout);
      activity.trackInfoTimeout = null;
    }
  }

  // ======= Activity ======================================================================
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio521004);

    trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView tracks = findViewById(R.id.tracks);
    tracks.setAdapter(trackTitles);
    tracks.setOnItemClickListener(this);
    // A long press on a row now opens onCreateContextMenu, with the row's position in the menu
    // info.
    registerForContextMenu(tracks);

    // The receiver is registered before the playlist load starts, so a quick loaded or not-loaded
    // broadcast is not missed.
    String prefix = Audio521004_PlaylistManager.getActionPrefix();
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
    filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.ERROR");
    // The senders add CATEGORY_DEFAULT, and a filter matches only if it holds every category the
    // intent carries.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    Intent cacheIntent = new Intent("com.TaldaBex.songs.masaoud.AudioCache.action.START", null,
        this, AudioCacheService.class);
    // Starting as well as binding keeps the cache service running after unbindService in
    // onDestroy; the bind delivers its instance to onServiceConnected.
    startService(cacheIntent);
    bindService(cacheIntent, this, BIND_AUTO_CREATE);

    // The answer comes back as one of the playlist broadcasts that Receiver handles.
    startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }

  @Override
  protected void onDestroy() {
    // A pending timeout would otherwise still run on the handler after the activity is gone.
    cancelTrackInfoTimeout(this);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    unbindService(this);
    super.onDestroy();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onServiceConnected(ComponentName name, IBinder binder) {
    // The binder is cast to a ServiceBinder of AudioCacheService, and the activity's cache file is
    // made the service's current one.
    cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
    cacheService.switchToFile(AUDIO_CACHE_FILE, true);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    cacheService = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The row position indexes shownPlaylist.tracks because showPlaylist added the titles in track
    // order.
    AudioItem item = shownPlaylist.tracks.get(position);
    // Cleared first, so only a message set during this load call is toasted.
    trackErrorMessage = null;
    TrackLoader.load(this, item, new PlayTrackListener(this, item));

    if (trackErrorMessage != null) {
      Toast.makeText(this, trackErrorMessage, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
    menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
    menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.delete_download);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The menu info gives the long-pressed row; as in onItemClick, it indexes the shown playlist.
    int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
    AudioItem item = shownPlaylist.tracks.get(position);

    switch (menuItem.getItemId()) {
      case MENU_TRACK_INFO:
        requestTrackInfo(item);
        return true;

      case MENU_DOWNLOAD:
        startCacheAction("com.TaldaBex.songs.masaoud.AudioCache.action.DOWNLOAD", item);
        return true;

      case MENU_DELETE_DOWNLOAD:
        startCacheAction("com.TaldaBex.songs.masaoud.AudioCache.action.DELETE", item);
        return true;

      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // showDialog reuses a built dialog until removeDialog drops it, so this runs once per shown
    // dialog.
    if (id == DIALOG_GETTING_TRACK_INFO) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      return dialog;
    }

    // Built from trackInfoText as it is at this moment; its dismissal clears showTrackInfo.
    if (id == DIALOG_TRACK_INFO) {
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info)
          .setMessage(trackInfoText)
          .setPositiveButton(android.R.string.ok, null)
          .create();
      dialog.setOnDismissListener(this);
      return dialog;
    }

    return super.onCreateDialog(id);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    showTrackInfo = false;
  }

  // ======= private methods ==============================================================
  private void showPlaylist(Playlist playlist) {
    // A null playlist leaves the list empty.
    shownPlaylist = playlist;
    trackTitles.clear();

    if (playlist != null) {
      for (AudioItem item : playlist.tracks) {
        trackTitles.add(item.title);
      }
    }
  }

  /**
   * With no saved playlist, a first one is made current and expanded from the app's track
   * arrays, then saved.
   */
  private void expandFirstPlaylist() {
    // The new playlist becomes the manager's current one before the expand request, which names
    // the four track arrays. SAVE_AFTER_EXPANDING with PLAYLIST_FILE asks for the result to be
    // stored; the PLAYLIST_EXPANDED broadcast then lets Receiver show it.
    Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist("songs", getString(R.string.app_name)));

    Intent expand = new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
        this, Audio521004_PlaylistManager.class);
    expand.putExtra("com.TaldaBex.songs.masaoud.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
    expand.putExtra("com.TaldaBex.songs.masaoud.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
    expand.putExtra("com.TaldaBex.songs.masaoud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
    expand.putExtra("com.TaldaBex.songs.masaoud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
    expand.putExtra("com.TaldaBex.songs.masaoud.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    expand.putExtra("com.TaldaBex.songs.masaoud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand);
  }

  private void startCacheAction(String action, AudioItem item) {
    // The cache service gets the track's URL as FROM_URI; the action chooses download or delete.
    Intent intent = new Intent(action, null, this, AudioCacheService.class);
    intent.putExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI", item.file);
    startService(intent);
  }

  /**
   * The progress dialog shows while the tags of the downloaded song are read; TrackInfoTimeout reports a
   * request that got no answer in time.
   */
  private void requestTrackInfo(AudioItem item) {
    // Any earlier timeout is cancelled before a new one is posted, so only the latest request can
    // time out. For example, two requests a few seconds apart leave one timer, firing 15000 ms
    // after the second.
    showDialog(DIALOG_GETTING_TRACK_INFO);
    cancelTrackInfoTimeout(this);
    trackInfoTimeout = new TrackInfoTimeout(this);
    handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);

    // Tags are read only from a file the cache records as present; otherwise, or before the
    // service is bound, the fallback shows the title and description. Posting the fallback makes
    // both branches finish on the main thread after this method returns.
    if (cacheService != null && cacheService.isItemCached(item.file)) {
      new TrackInfoReader(new ShowTrackInfoListener(this, item)).execute(cacheService.getItemPath(item.file));
    } else {
      handler.post(new ShowItemInfo(this, item));
    }
  }

  // ======= nested classes ===============================================================
  static final class PlayTrackListener implements TrackLoader.TrackLoadListener {

    final Audio521004 outer;
    final AudioItem item;

    PlayTrackListener(Audio521004 activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackLoadResult result) {
      playTrack(this.outer, this.item, result);
    }

    @Override
    public final void onTrackLoadError(String message, int code) {
      // Only codes -3 and -1 keep the message. Other error codes are dropped here.
      if (code != -3 && code != -1) {
        return;
      }

      this.outer.trackErrorMessage = message;
    }
  }

  static final class ShowTrackInfoListener implements TrackInfoListener {

    final Audio521004 outer;
    final AudioItem item;

    ShowTrackInfoListener(Audio521004 activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // The progress dialog is removed before the track info dialog opens.
      this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
      removeTrackInfoDialog(this.outer);
      // The title comes from the playlist item, not from the file's tags.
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

      // The comment is always left empty here, and the description comes from the item.
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      buildTrackInfoText(this.outer);
      this.outer.showTrackInfo = true;
      cancelTrackInfoTimeout(this.outer);
      this.outer.showDialog(DIALOG_TRACK_INFO);
    }
  }

  static final class ShowItemInfo implements Runnable {

    final Audio521004 outer;
    final AudioItem item;

    ShowItemInfo(Audio521004 activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
    }

    @Override
    public final void run() {
      // Fallback when no track info exists: only the title and description come from the item. The
      // other fields are blanked.
      this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
      removeTrackInfoDialog(this.outer);
      cancelTrackInfoTimeout(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      buildTrackInfoText(this.outer);
      this.outer.showTrackInfo = true;
      this.outer.showDialog(DIALOG_TRACK_INFO);
    }
  }

  /**
   * Runs on the handler 15000 ms after a request, unless a listener or a newer request cancels it
   * first.
   */
  static final class TrackInfoTimeout implements Runnable {

    final Audio521004 outer;

    TrackInfoTimeout(Audio521004 activity) {
      outer = activity;
    }

    @Override
    public final void run() {
      // The progress dialog is closed and the failure is reported in a long toast.
      this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

  private final class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Compared against the manager's action prefix plus the broadcast name, the same strings the
      // filter was built from.
      if ((Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        expandFirstPlaylist();

      } else if ("com.TaldaBex.songs.masaoud.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.ERROR_MESSAGE");

        // An absent or empty message shows no toast.
        if (message != null && message.length() > 0) {
          Toast.makeText(Audio521004.this, message, Toast.LENGTH_LONG).show();
        }

      } else {
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED
        showPlaylist(Audio521004_PlaylistManager.getCurrentPlaylist());
      }
    }
  }

  /**
   * Reads a song's tags off the main thread; null when the file can't be read.
   */
  private static final class TrackInfoReader extends AsyncTask<String, Void, TrackInfo> {
    /**
     * Receives the result on the main thread; the result may be null.
     */
    private final TrackInfoListener listener;

    TrackInfoReader(TrackInfoListener listener) {
      this.listener = listener;
    }

    /**
     * Missing tags become empty strings, so the dialog shows blanks rather than null text.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
      String value = retriever.extractMetadata(key);
      return (value != null) ? value : "";
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try {
        // Only the first path is read. A path the retriever can't open throws a runtime exception,
        // and any runtime exception here yields null, which ShowTrackInfoListener shows as blank
        // artist, album and genre.
        retriever.setDataSource(paths[0]);
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album  = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.genre  = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
      } catch (RuntimeException e) {
        e.printStackTrace();
        return null;
      } finally {
        // Release runs on every path, failures included.
        try {
          retriever.release();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
      // onPostExecute runs on the main thread, so the listener may open and remove dialogs.
      listener.onTrackInfo(info);
    }
  }
}

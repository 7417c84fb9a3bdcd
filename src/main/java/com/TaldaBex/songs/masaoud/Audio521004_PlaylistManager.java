/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current playlist sits in a static field
 * shared with callers: a successful load or expand replaces it, and a save writes it to a private
 * file. Every step records its status in a volatile field and in private shared preferences, so
 * the static query methods can read progress from any component, and error broadcasts carry that
 * field. Cancel intents are acted on at once in onStartCommand, which sets a flag and cancels the
 * active loader or expander. The queued handlers check for this after their work returns.
 */
package com.TaldaBex.songs.masaoud;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.TaldaBex.songs.masaoud.Playlist.PlaylistExpander.ExpandState;
import com.TaldaBex.songs.masaoud.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist operations in
 * the background.
 */
public class Audio521004_PlaylistManager extends IntentService {

  /**
   * Process-wide and shared by all service instances without locking. It is null until a load or
   * expand succeeds or setCurrentPlaylist is called.
   */
  private static Playlist currentPlaylist = null;

  private static final String PREFIX =
      "com.TaldaBex.songs.masaoud.Audio521004.PlaylistManager.";

  // Actions...
  private static final String ACTION_PREFIX = PREFIX + "action.";

  private static final String ACTION_CANCEL         = ACTION_PREFIX + "CANCEL";

  private static final String ACTION_LOAD           = ACTION_PREFIX + "LOAD";
  private static final String ACTION_SAVE           = ACTION_PREFIX + "SAVE";

  private static final String ACTION_EXPAND         = ACTION_PREFIX + "EXPAND";

  // Broadcasts...
  private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

  private static final String BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";

  private static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  // Extras...
  private static final String EXTRA_PREFIX =
      "com.TaldaBex.songs.masaoud.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME      = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_STATUS        = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  // Preferences...
  private static final String PREFS_NAME              =
      "com.TaldaBex.songs.masaoud.Audio521004.PlaylistManager";
  /**
   * Holds a PlaylistStatus constant's name(), written only by setStatus and parsed back by
   * getStatus.
   */
  private static final String PREF_STATUS             = "STATUS";

  // ======= Static methods =========================================
  public static String getActionPrefix() {
    return PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio521004_PlaylistManager.class);
    // Add any necessary parameters
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 switches off the staleness check in loadPlaylist, so loads started from this
    // intent are never reported STALE. An intent without this extra would fall back to one day in
    // onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    // An expand in progress counts as loading here, and also as saving in isSaving.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return (getStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      String stored_status = PlaylistStatus.UNKNOWN.name();

      if (prefs.contains(PREF_STATUS)) {
        stored_status = prefs.getString(PREF_STATUS, stored_status);
      }

      // valueOf throws IllegalArgumentException for a string that names no constant. The
      // preference outlives the process, so the last recorded status is returned until setStatus
      // runs again.
      status = PlaylistStatus.valueOf(stored_status);
    }

    return status;
  }

  // ========= private/local data =========================================================
  private volatile Playlist.PlaylistLoader  playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * These fields are volatile because onStartCommand runs on the main thread while onHandleIntent
   * runs on the worker thread, and both touch the cancel flag, the loader and the expander.
   */
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;

  /**
   * Set in onCreate, which the framework runs before any intent is handled, so every broadcast
   * below can use it.
   */
  private LocalBroadcastManager broadcastManager;
  // ======= private methods ==============================================================
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences prefs = 
      getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();

      if (prefEditor != null) {
        prefEditor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so a getStatus call made right after sees the new value.
        // Its boolean result is ignored.
        prefEditor.commit();
      }
    }
  }

  // ======= IntentService (overrides) =====================================================
  public Audio521004_PlaylistManager() {
    super("Audio521004_PlaylistManager");

    playlistLoader    = null;
    playlistExpander  = null;
    status            = PlaylistStatus.UNKNOWN;
    cancelled         = false;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Just in case...
    if (status != PlaylistStatus.SAVING) {

      if (playlistLoader != null) {
        if (playlistLoader.state == LoadState.PENDING || playlistLoader.state == LoadState.RUNNING) {
          playlistLoader.state = LoadState.CANCELLED;
        }
      }
    }

    if (playlistExpander != null) {
      if (playlistExpander.state == ExpandState.PENDING || playlistExpander.state == ExpandState.RUNNING) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long max_age_milliseconds =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // A null or empty filename ends the load with ERROR_LOADING. A null filename is left out
        // of the error broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

        } else {
          Playlist playlist = loadPlaylist(filename, max_age_milliseconds);

          // This is checked after loadPlaylist returns, so a cancel seen here replaces any result,
          // even a loaded playlist.
          if (cancelled ||
               ((playlistLoader != null
               && playlistLoader.isCancelled())
               
                || (playlistExpander != null
                && playlistExpander.isCancelled()))) {

            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before the broadcast goes out, so receivers that
            // call getCurrentPlaylist get the new one.
            setCurrentPlaylist(playlist);

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);

          } else {
            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcast = new Intent();
                        
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist orig_playlist = getCurrentPlaylist();

        if (orig_playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

        } else {
          Playlist playlist = null;

          // Each id must name a string-array resource. getStringArray cannot resolve the default 0
          // and throws Resources.NotFoundException out of this handler.
          int files_res_id        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titles_res_id       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int track_types_res_id  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename         = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so with the flag set savePlaylist still
          // runs and reports ERROR_SAVING.
          boolean save_afterwards = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, orig_playlist.id);
          } else if (orig_playlist != null) {
            Resources resources = getResources();

            if (resources != null) {
              playlistExpander = 
                new Playlist.PlaylistExpander(orig_playlist.id, orig_playlist.name);

              if (playlistExpander != null) {
                String[] files        = resources.getStringArray(files_res_id);
                String[] titles       = resources.getStringArray(titles_res_id);
                String[] descriptions = resources.getStringArray(descriptions_res_id);
                String[] track_types  = resources.getStringArray(track_types_res_id);

                // The original's mode, radio networks and expansion source are copied into the
                // expander before expandTracks runs.
                playlistExpander.mode                 = orig_playlist.mode;
                playlistExpander.localRadioNetwork    = orig_playlist.localRadioNetwork;
                playlistExpander.nationalRadioNetwork = orig_playlist.nationalRadioNetwork;
                playlistExpander.expansionSource      = orig_playlist.expansionSource;

                playlist = 
                  playlistExpander.expandTracks(files, titles, descriptions, track_types)
                    .getPlaylist();
              }
            }
          }

          if (playlistExpander != null
          && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, orig_playlist.id);

          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is given the original playlist, before setCurrentPlaylist swaps in the
            // expanded one.
            AudioService.onPlaylistExpanded(orig_playlist);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist); 
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);

            // The save runs after the EXPANDED broadcast, so receivers see that first. The status
            // then moves to SAVING, and after that to SAVED or ERROR_SAVING.
            if (save_afterwards) {
              savePlaylist(playlist, filename);
            }

          } else if (! cancelled) {
            // A cancel seen before expanding was reported above.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, orig_playlist.id);
          }
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // With no current playlist, savePlaylist reports ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
    Playlist playlist = null;
    PlaylistStatus err_status = PlaylistStatus.UNKNOWN;

    // Each load replaces the field, so a cancel from onStartCommand reaches the latest loader.
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so the file's age is measured from the start of the
        // load.
        long curr_time = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        if (playlistLoader.isCancelled()
        || playlistLoader.state == LoadState.FAILED) {
          // Cancelled or failed while loading
          playlist = null;

          if (playlistLoader.state == LoadState.FAILED) {
            err_status = PlaylistStatus.ERROR_LOADING;
          }
        } else {
                
          // Example: a timestamp two days before curr_time with a one-day maximum is stale. A
          // timestamp later than curr_time gives a negative age and is also stale. A maximum of 0
          // skips the check.
          long file_age = (curr_time - playlistLoader.timestamp);

          if (max_age_milliseconds > 0
          && (file_age < 0 || file_age > max_age_milliseconds)) {
            // Returning here skips the error-status block below, so STALE stays as the status. No
            // Playlist is built and AudioService is not told.
            setStatus(PlaylistStatus.STALE);
            // Stop here...
            return null;
          }

          playlist = new Playlist(playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }

      } catch (FileNotFoundException e) {
        playlist = null;
        err_status = PlaylistStatus.NOT_FOUND;
            
      } catch (IOException e) {
        e.printStackTrace();
        playlist = null;
        err_status = PlaylistStatus.ERROR_LOADING;
      }

      // Exceptions and a FAILED load set an error status here. A cancelled load leaves the status
      // unchanged.
      if (playlist == null && err_status != PlaylistStatus.UNKNOWN) {
        setStatus(err_status);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null
    && filename != null && ! "".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // The loader doubles as the writer, built from the playlist. Its state goes to RUNNING, then
      // FINISHED or FAILED, where onDestroy and onStartCommand can see it.
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader != null) {
        try {
          playlistLoader.state = LoadState.RUNNING;
          DataOutputStream dos = null;
          try {
            dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
            playlistLoader.write(dos);
            playlistLoader.state = LoadState.FINISHED;
          } catch (IOException ioe) {
            playlistLoader.state = LoadState.FAILED;
            // The rethrow sends the failure to the outer catch, which sets ERROR_SAVING. The
            // finally block still flushes and closes, and the nested finally closes even when
            // flush throws. An exception from flush or close after a good write also lands in the
            // outer catch, with the state left at FINISHED.
            throw ioe;
          } finally {
            if (dos != null) {
              try {
                dos.flush();
              } finally {
                dos.close();
              }
            }
          }
                    
          setStatus(PlaylistStatus.SAVED);

          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);

          broadcastManager.sendBroadcast(broadcast);
                    
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }

    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The broadcast copies the status field, so every caller sets the status first.
   */
  private void broadcastError(String filename, String id) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if (id != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  // Cancel requests are handled here at once instead of waiting in the intent queue
  @Override 
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action =
      (intent != null) ? intent.getAction() : "";

    // The flag and the cancel calls act on the worker's current job right away. The cancel intent
    // still goes to super.onStartCommand and is queued, but the CANCEL branch in onHandleIntent
    // does nothing with it.
    if (ACTION_CANCEL.equals(action)) {
      cancelled = true;
    
      if (playlistLoader != null) {
        playlistLoader.state = LoadState.CANCELLED;
      } 

      if (playlistExpander != null) {
        playlistExpander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}

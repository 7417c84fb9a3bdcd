/*
 * Test harness that plays the part of the system. It resets the static cache and playlist state,
 * creates one AudioCacheService and binds it for the app, records chosen local broadcasts, and
 * runs every service the code under test starts. Each test must call close at the end.
 */
package com.TaldaBex.songs.masaoud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the services that the app starts, as Android would: Robolectric only records them. One
 * AudioCacheService lives on and is handed to whoever binds it.
 */
final class AppHost {

  final Application app = RuntimeEnvironment.getApplication();
  final ServiceController<AudioCacheService> cacheController;
  final AudioCacheService cacheService;
  AudioService audioService;
  /** The local broadcasts of the actions listened to, in order. */
  final List<Intent> broadcasts = new ArrayList<>();
  private int startId;

  AppHost() {
    // Registers null under both cache names the tests use, and sets the current and loaded
    // playlists to null, before any component is created.
    for (String file : new String[] {Audio521004.AUDIO_CACHE_FILE, "other_cache"}) {
      AudioCacheService.registerCache(file, null);
    }
    Audio521004_PlaylistManager.setCurrentPlaylist(null);
    AudioService.onPlaylistLoaded(null);
    cacheController = Robolectric.buildService(AudioCacheService.class).create();
    cacheService = cacheController.get();
    // Every bindService for AudioCacheService receives this one service's binder, so the activity
    // and the test share a single instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
  }

  /** Ends the cache service, whose receivers would otherwise outlive the test. */
  void close() {
    cacheController.destroy();
  }

  void listen(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The filter lists the default category because a broadcast that carries it only matches a
    // filter that does.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** The last broadcast of the action, or null. */
  Intent last(String action) {
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (action.equals(intent.getAction())) {
        found = intent;
      }
    }
    return found;
  }

  /** Runs what the main thread has to do and every service started on the way, till none is left. */
  void run() {
    // Idling first delivers pending posts and broadcasts, which may start services.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;

    // getNextStartedService removes each intent it returns, so every start is handled once, and
    // the loop ends when a pass starts nothing new.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      start(intent);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  void start(Intent intent) {
    String name = intent.getComponent().getClassName();

    if (name.equals(AudioCacheService.class.getName())) {
      // Each start gets a fresh, increasing id, as the system would give.
      cacheService.onStartCommand(intent, 0, ++startId);
    } else if (name.equals(AudioService.class.getName())) {
      // Created on the first start and reused afterwards, so it keeps its state across starts like
      // a running service.
      if (audioService == null) {
        audioService = Robolectric.buildService(AudioService.class).create().get();
      }
      audioService.onStartCommand(intent, 0, ++startId);
    } else {
      try {
        // Any other component is treated as an IntentService. A new instance handles the one
        // intent and is then destroyed, so FileDownloader's stopped flag is only set after its
        // work is done.
        Robolectric.buildIntentService((Class) Class.forName(name), intent).create().handleIntent().destroy();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }
}

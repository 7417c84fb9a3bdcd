package com.TaldaBex.songs.masaoud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the services that the app starts, as Android would: Robolectric only records them. One
 * AudioCacheService lives on and is handed to whoever binds it.
 */
final class AppHost {

  final Application app = RuntimeEnvironment.getApplication();
  final AudioCacheService cacheService;
  AudioService audioService;
  private int startId;

  AppHost() {
    for (String file : new String[] {Audio521004.AUDIO_CACHE_FILE, "other_cache"}) {
      AudioCacheService.registerCache(file, null);
    }
    Audio521004_PlaylistManager.setCurrentPlaylist(null);
    AudioService.onPlaylistLoaded(null);
    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
  }

  /** Runs what the main thread has to do and every service started on the way, till none is left. */
  void run() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;

    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      start(intent);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  void start(Intent intent) {
    String name = intent.getComponent().getClassName();

    if (name.equals(AudioCacheService.class.getName())) {
      cacheService.onStartCommand(intent, 0, ++startId);
    } else if (name.equals(AudioService.class.getName())) {
      if (audioService == null) {
        audioService = Robolectric.buildService(AudioService.class).create().get();
      }
      audioService.onStartCommand(intent, 0, ++startId);
    } else {
      try {
        Robolectric.buildIntentService((Class) Class.forName(name), intent).create().handleIntent().destroy();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }
}

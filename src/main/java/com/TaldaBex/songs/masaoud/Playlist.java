/*
 * Holds a playlist's id, name, mode, network and expansion settings and its AudioItem tracks, and
 * offers two ways to build one. PlaylistLoader reads and writes a fixed binary layout: format int,
 * write time, id, name, mode, the three setting strings, a track count, then four strings per
 * track. load and write must keep exactly the same field order. PlaylistExpander builds a playlist
 * from parallel arrays. Each builder keeps a volatile state that another thread can set to
 * cancelled, which ends its track loop early.
 */
package com.TaldaBex.songs.masaoud;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the settings it was made from. {@link PlaylistLoader} reads and
 * writes it in an app-private file; {@link PlaylistExpander} makes one from the app's track arrays.
 */
public class Playlist {

  /** First int of a playlist file; anything else is not one. */
  private static final int FILE_FORMAT = 0x504c5331;

  String id;
  String name;
  int mode;
  String localRadioNetwork;
  String nationalRadioNetwork;
  String expansionSource;
  /**
   * Final, so the constructors add into this list rather than replace it.
   */
  final List<AudioItem> tracks = new ArrayList<>();

  Playlist(String id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * The playlist that the loader read.
   */
  Playlist(PlaylistLoader loader, Context context) {
    // Copies the loader playlist's fields and adds its tracks to a new list, so later edits to
    // this list leave the loader's list alone; the AudioItem objects themselves are shared.
    this(loader.playlist.id, loader.playlist.name);
    mode                 = loader.playlist.mode;
    localRadioNetwork    = loader.playlist.localRadioNetwork;
    nationalRadioNetwork = loader.playlist.nationalRadioNetwork;
    expansionSource      = loader.playlist.expansionSource;
    tracks.addAll(loader.playlist.tracks);
  }

  private static void writeText(DataOutputStream dos, String text) throws IOException {
    // A null field is written as an empty string and so reads back as empty, not null; writeUTF
    // throws UTFDataFormatException for text longer than 65535 encoded bytes.
    dos.writeUTF((text != null) ? text : "");
  }

  /**
   * Reads a playlist from an app-private file, or writes one to a stream.
   */
  static class PlaylistLoader {

    enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Volatile so a cancel set from another thread is seen by the track loop in load.
     */
    volatile LoadState state = LoadState.PENDING;

    /** When the file was written, in milliseconds since the epoch. */
    long timestamp;

    private Playlist playlist;

    PlaylistLoader() {
    }

    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException when the file is
     * not a whole playlist. A cancel stops the reading.
     */
    void load(Context context, String filename) throws IOException {
      // Set before the file is opened, so a missing file still moves the state from RUNNING to
      // FAILED.
      state = LoadState.RUNNING;

      try (DataInputStream dis =
          new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {

        // Checked first, so a file in any other format fails before any field is read.
        if (dis.readInt() != FILE_FORMAT) {
          throw new IOException("Not a playlist file: " + filename);
        }

        // Held in a local and stored only after the track loop, so a read failure leaves the
        // earlier timestamp and playlist as they were.
        long written = dis.readLong();
        Playlist loaded = new Playlist(dis.readUTF(), dis.readUTF());
        loaded.mode                 = dis.readInt();
        loaded.localRadioNetwork    = dis.readUTF();
        loaded.nationalRadioNetwork = dis.readUTF();
        loaded.expansionSource      = dis.readUTF();

        // A count larger than the number of stored tracks makes readUTF reach end of file and
        // throw EOFException, which marks the load FAILED.
        int count = dis.readInt();

        // A cancel stops adding tracks, but the partial playlist is still stored below and the
        // state stays CANCELLED.
        for (int i = 0; i < count && ! isCancelled(); i++) {
          loaded.tracks.add(new AudioItem(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
        }

        timestamp = written;
        playlist = loaded;

        // Leaves CANCELLED in place when a cancel arrived during the read.
        if (state == LoadState.RUNNING) {
          state = LoadState.FINISHED;
        }

      } catch (IOException e) {
        // FileNotFoundException is an IOException, so a missing file also ends FAILED before the
        // caller sees the exception.
        state = LoadState.FAILED;
        throw e;
      }
    }

    /**
     * Writes every field and track of the playlist, stamped with the time of writing.
     */
    void write(DataOutputStream dos) throws IOException {
      // The loader's own timestamp is updated too, so it matches what the file will hold.
      timestamp = System.currentTimeMillis();

      // The layout has no field tags, so this order must mirror load exactly.
      dos.writeInt(FILE_FORMAT);
      dos.writeLong(timestamp);
      writeText(dos, playlist.id);
      writeText(dos, playlist.name);
      dos.writeInt(playlist.mode);
      writeText(dos, playlist.localRadioNetwork);
      writeText(dos, playlist.nationalRadioNetwork);
      writeText(dos, playlist.expansionSource);
      // The count comes before the items so that load knows how many four-string records follow.
      dos.writeInt(playlist.tracks.size());

      for (AudioItem item : playlist.tracks) {
        writeText(dos, item.file);
        writeText(dos, item.title);
        writeText(dos, item.description);
        writeText(dos, item.trackType);
      }
    }
  }

  /**
   * Makes a playlist with one track for each entry of the track arrays.
   */
  static class PlaylistExpander {

    enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

    volatile ExpandState state = ExpandState.PENDING;

    private final String id;
    private final String name;
    private final List<AudioItem> tracks = new ArrayList<>();

    int mode;
    String localRadioNetwork;
    String nationalRadioNetwork;
    String expansionSource;

    PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * May be called from another thread; expandTracks reads the volatile state between tracks.
     */
    void cancel() {
      state = ExpandState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpandState.CANCELLED;
    }

    /**
     * Indexes all four arrays by position in files, so each of the others must be at least as long
     * or an ArrayIndexOutOfBoundsException follows. Returns this so getPlaylist can be chained.
     */
    PlaylistExpander expandTracks(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      // A cancel made before the call is kept, and the loop then adds nothing.
      if (! isCancelled()) {
        state = ExpandState.RUNNING;
      }

      for (int i = 0; i < files.length && ! isCancelled(); i++) {
        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
      }

      // Only a run that was not cancelled midway becomes FINISHED.
      if (state == ExpandState.RUNNING) {
        state = ExpandState.FINISHED;
      }

      return this;
    }

    /**
     * Null when the expansion was cancelled.
     */
    Playlist getPlaylist() {
      // A cancel before or during expansion gives null, even when some tracks were already added.
      if (isCancelled()) {
        return null;
      }

      // Each call builds a new Playlist with its own copy of the track list.
      Playlist playlist = new Playlist(id, name);
      playlist.mode                 = mode;
      playlist.localRadioNetwork    = localRadioNetwork;
      playlist.nationalRadioNetwork = nationalRadioNetwork;
      playlist.expansionSource      = expansionSource;
      playlist.tracks.addAll(tracks);
      return playlist;
    }
  }
}

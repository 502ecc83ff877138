package dev.norrilia.agileboard;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The device-tickets directory under the recording directory. Parse
 * failures must never crash: a ticket with a missing or corrupt manifest
 * simply reads as having no duration.
 * <p>
 * The moment a recording becomes a ticket, the ticket owns its segment
 * files: keep() moves them into the ticket directory and writes the
 * manifest, and remove() deletes them again.
 */
final class VideoPromptsTickets {

  /**
   * Exactly 36 characters, each a lowercase hex digit or a hyphen. No slash or dot can match, so a
   * valid id is always one path segment; uppercase ids are rejected.
   */
  private static final Pattern ID = Pattern.compile("^[a-f0-9-]{36}$");

  private VideoPromptsTickets() {}

  /**
   * True when the id is a ticket id this class may touch. It is matched
   * before it is ever used as a path, so "../../x" cannot walk out of the
   * tickets directory.
   */
  static boolean validId(@Nullable String id) {
    return id != null && ID.matcher(id).matches();
  }

  private static File root(@NonNull Context context) {
    // Created on every call, so callers never see a missing tickets directory. The mkdirs result
    // is not checked.
    File dir = new File(VideoPromptsLocal.recordingDir(context), "tickets");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    return dir;
  }

  static File dir(@NonNull Context context, @NonNull String id) {
    return new File(root(context), id);
  }

  /**
   * The ticket's non-empty segments in order — by numeric suffix, not
   * lexicographically, so piece-10 comes after piece-9.
   */
  static List<File> files(@NonNull Context context, @Nullable String id) {
    if (context == null || !validId(id)) return new ArrayList<>();
    File[] found = dir(context, id).listFiles(
      (file, name) -> name.endsWith(".mp4") || name.endsWith(".m4a")
    );
    if (found == null) return new ArrayList<>();
    // The sort key is every digit in the name joined together, extension included. For example,
    // "piece-9.mp4" gives 94 and "piece-10.mp4" gives 104, so they still sort in recording order.
    Arrays.sort(found, (a, b) -> Integer.compare(order(a.getName()), order(b.getName())));
    List<File> out = new ArrayList<>();
    // Zero-length files are skipped after sorting, so a ticket with only empty segments lists
    // nothing.
    for (File file : found) if (file.length() > 0) out.add(file);
    return out;
  }

  private static int order(@NonNull String name) {
    String digits = name.replaceAll("[^0-9]", "");
    // A name with no digits, or with more digits than fit in an int, sorts as 0.
    try { return digits.isEmpty() ? 0 : Integer.parseInt(digits); }
    catch (NumberFormatException e) { return 0; }
  }

  static List<String> localIds(@Nullable Context context) {
    List<String> ids = new ArrayList<>();
    if (context == null) return ids;
    File[] dirs = root(context).listFiles(File::isDirectory);
    if (dirs == null) return ids;
    for (File dir : dirs) {
      // A directory counts as a ticket only if it holds at least one non-empty segment. One with
      // only ticket.json is left out.
      if (validId(dir.getName()) && !files(context, dir.getName()).isEmpty()) {
        ids.add(dir.getName());
      }
    }
    return ids;
  }

  /** 0 when the manifest is missing or unreadable. */
  static long durationMs(@NonNull Context context, @NonNull String id) {
    try {
      File file = new File(dir(context, id), "ticket.json");
      // A missing file has length 0, and the open below then throws, which lands in the catch and
      // returns 0.
      byte[] data = new byte[(int) file.length()];
      try (InputStream in = new FileInputStream(file)) {
        int read = 0;
        while (read < data.length) {
          int n = in.read(data, read, data.length - read);
          if (n < 0) break;
          read += n;
        }
      }
      // optLong also gives 0 when the key is absent or not a number.
      return new JSONObject(new String(data, StandardCharsets.UTF_8))
        .optLong("durationMs");
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Turn the finished recording into a ticket: move its files into the
   * ticket directory, write the manifest, and clear the live state.
   * Returns false when there is no finished recording or the files could
   * not all be moved.
   */
  static boolean keep(@NonNull Context context, @NonNull String id) {
    if (context == null || !validId(id)) return false;

    File dir;
    List<File> moved;
    String kind;
    boolean saved;
    long duration;
    // The lock is held across the whole move, so the live file list and phase cannot change
    // mid-move.
    synchronized (VideoPromptsState.class) {
      if (!"recorded".equals(VideoPromptsState.phase) && !"failed".equals(VideoPromptsState.phase)) {
        return false;
      }
      if (VideoPromptsState.files.isEmpty()) return false;

      // Move everything out of the live dir before writing the manifest.
      dir = dir(context, id);
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
      moved = new ArrayList<>();
      // Snapshot these under the lock, because reset() runs after it is released.
      kind = VideoPromptsState.kind;
      saved = VideoPromptsState.savedTo != null;
      duration = VideoPromptsState.durationMs;

      int index = 0;
      for (File file : VideoPromptsState.files) {
        index++;
        // Numbering starts at 1 in live-buffer order, which order() in files() then restores.
        File dest = new File(dir, "voice".equals(kind)
          ? "voice.m4a"
          : "piece-" + index + ".mp4");
        if (!file.renameTo(dest)) {
          // Could not move the lot. Undo what moved so the live buffer survives
          // intact — a half-kept ticket is worse than none.
          for (int i = 0; i < moved.size(); i++) {
            // moved is filled in the same order as the live list, so index i in one matches index
            // i in the other.
            moved.get(i).renameTo(VideoPromptsState.files.get(i));
          }
          return false;
        }
        moved.add(dest);
      }

      try (OutputStream out = new FileOutputStream(new File(dir, "ticket.json"))) {
        JSONObject manifest = new JSONObject();
        manifest.put("kind", kind);
        manifest.put("durationMs", duration);
        out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        // The manifest is best-effort; durationMs() reads a missing one as 0.
      }

      // Swap the list before reset() so the moved files are no longer listed as live.
      VideoPromptsState.files = new ArrayList<>();
    }

    VideoPromptsState.reset();

    // The background copy reads the ticket's paths, not the old live ones, which are now gone.
    if ("video".equals(kind) && !saved) {
      new Thread(() -> VideoPromptsLocal.copyAll(context, moved), "video-prompts-save").start();
    }
    return true;
  }

  /** Delete a ticket's files and its directory. */
  static void remove(@NonNull Context context, @Nullable String id) {
    if (context == null || !validId(id)) return;
    // The id is checked before it is used, so a crafted one cannot delete
    // anything outside the tickets directory.
    File dir = dir(context, id);
    File[] files = dir.listFiles();
    if (files != null) for (File file : files) file.delete();
    dir.delete();
    VideoPromptsState.changed();
  }
}

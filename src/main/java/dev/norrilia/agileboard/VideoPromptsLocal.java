package dev.norrilia.agileboard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's side of the live recording: its private directory, the state
 * file that lets a note outlive the app being closed, and the copy of kept
 * videos into the gallery.
 */
final class VideoPromptsLocal {

    private VideoPromptsLocal() {}

    /** Private recording directory, made if missing. */
    static File recordingDir(Context context) {
        File dir = new File(context.getFilesDir(), "video-prompts");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    private static File stateFile(Context context) {
        return new File(recordingDir(context), "state.json");
    }

    /** Writes the live fields to state.json. Never throws; a null context writes nothing. */
    static void persist(Context context) {
        if (context == null) return;
        synchronized (VideoPromptsState.class) {
            try (OutputStream out = new FileOutputStream(stateFile(context))) {
                JSONArray files = new JSONArray();
                for (File file : VideoPromptsState.files) files.put(file.getAbsolutePath());
                JSONObject state = new JSONObject();
                state.put("phase", VideoPromptsState.phase);
                state.put("error", VideoPromptsState.error);
                state.put("kind", VideoPromptsState.kind);
                state.put("files", files);
                state.put("durationMs", VideoPromptsState.durationMs);
                state.put("bytes", VideoPromptsState.bytes);
                state.put("transcript", VideoPromptsState.transcript);
                state.put("transcriptNote", VideoPromptsState.transcriptNote);
                state.put("savedTo", VideoPromptsState.savedTo);
                state.put("note", VideoPromptsState.note);
                state.put("uploadedId", VideoPromptsState.uploadedId);
                state.put("uploadedPieces", VideoPromptsState.uploadedPieces);
                state.put("sessionUrl", VideoPromptsState.sessionUrl);
                out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Best-effort: the live state stands whether or not it was written.
            }
        }
    }

    /**
     * Reads state.json back when the process starts. An upload cut off by the app closing comes
     * back as failed, so it can be sent again; a recording cut off comes back idle. A missing or
     * unreadable file leaves the state as it is.
     */
    static void restore(Context context) {
        try {
            File file = stateFile(context);
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            JSONObject state = new JSONObject(new String(data, StandardCharsets.UTF_8));
            List<File> files = new ArrayList<>();
            JSONArray paths = state.optJSONArray("files");
            for (int i = 0; paths != null && i < paths.length(); i++) files.add(new File(paths.getString(i)));
            String phase = state.optString("phase", "idle");
            String error = state.optString("error", null);
            if ("uploading".equals(phase)) {
                phase = "failed";
                error = "The app was closed while sending; send again.";
            } else if ("recording".equals(phase)) {
                phase = "idle";
            }
            synchronized (VideoPromptsState.class) {
                VideoPromptsState.phase = phase;
                VideoPromptsState.error = error;
                VideoPromptsState.kind = state.optString("kind", null);
                VideoPromptsState.files = files;
                VideoPromptsState.durationMs = state.optLong("durationMs");
                VideoPromptsState.bytes = state.optLong("bytes");
                VideoPromptsState.transcript = state.optString("transcript", null);
                VideoPromptsState.transcriptNote = state.optString("transcriptNote", null);
                VideoPromptsState.savedTo = state.optString("savedTo", null);
                VideoPromptsState.note = state.optString("note", null);
                VideoPromptsState.uploadedId = state.optString("uploadedId", null);
                VideoPromptsState.uploadedPieces = state.optInt("uploadedPieces");
                VideoPromptsState.sessionUrl = state.optString("sessionUrl", null);
            }
        } catch (Exception e) {
            // Nothing to restore.
        }
    }

    /** Copies kept video pieces into the phone's shared Movies, best-effort: a failed piece is skipped. */
    static void copyAll(Context context, List<File> files) {
        ContentResolver resolver = context.getContentResolver();
        for (File file : files) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                }
                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) continue;
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = resolver.openOutputStream(uri)) {
                    byte[] chunk = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
                }
            } catch (Exception e) {
                // best-effort: the ticket keeps its own copy
            }
        }
    }
}

package dev.norrilia.agileboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The one live recording's state. Callers read and write it under
 * synchronized (VideoPromptsState.class); the sending* fields belong to the
 * kept ticket being sent, not to the live recording.
 */
final class VideoPromptsState {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** "idle", "recording", "recorded", "uploading", "sent" or "failed". */
    static String phase = "idle";
    static String error;
    static String kind;
    static List<File> files = new ArrayList<>();
    static long startedAt;
    static long durationMs;
    static long bytes;
    static String transcript;
    static boolean transcribing;
    static String transcriptNote;
    static String savedTo;
    static double progress;
    static String note;
    static String uploadedId;
    static int uploadedPieces;
    static String sessionUrl;

    static String sendingId;
    static String sendingPhase;
    static double sendingProgress;
    static String sendingError;

    /** The application context, set by the screen; persist writes nothing while it is null. */
    static Context app;

    /** The screen, run on the main thread after every change. */
    static Runnable listener;

    private VideoPromptsState() {}

    static void set(String phase, String error) {
        synchronized (VideoPromptsState.class) {
            VideoPromptsState.phase = phase;
            VideoPromptsState.error = error;
            VideoPromptsLocal.persist(app);
        }
        changed();
    }

    /** Back to idle before a new recording: the live files are deleted, a ticket send is left alone. */
    static void reset() {
        VideoPromptsTranscriber.cancel();
        synchronized (VideoPromptsState.class) {
            for (File file : files) file.delete();
            phase = "idle";
            error = null;
            kind = null;
            files = new ArrayList<>();
            startedAt = 0;
            durationMs = 0;
            bytes = 0;
            transcript = null;
            transcribing = false;
            transcriptNote = null;
            savedTo = null;
            progress = 0;
            note = null;
            uploadedId = null;
            uploadedPieces = 0;
            sessionUrl = null;
            VideoPromptsLocal.persist(app);
        }
        changed();
    }

    /** Safe from any thread: the listener always runs on the main thread. */
    static void changed() {
        MAIN.post(() -> {
            Runnable screen = listener;
            if (screen != null) screen.run();
        });
    }
}

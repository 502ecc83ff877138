/*
 * Records a voice note from the microphone into one AAC file in an MPEG-4 container in the
 * recording directory, reporting each step through VideoPromptsState. start and stop are
 * synchronized on this class and share the recorder and file fields, which are set only while
 * recording runs. stop is called by the user or when the duration limit fires. It finalizes the
 * file and drops it when too short; otherwise it marks the note recorded and hands it to
 * VideoPromptsTranscriber.
 */
package dev.norrilia.agileboard;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Voice-only recording: the microphone goes straight into an AAC/m4a file
 * on private storage. One file only, no pieces.
 */
final class VideoPromptsVoice {

    /** Longest voice note: 30 minutes. */
    static final int MAX_MS = 30 * 60 * 1000;

    /**
     * Both are non-null only between a successful start and the next stop. recording() reads
     * recorder without taking the lock.
     */
    private static MediaRecorder recorder;
    private static File file;

    private VideoPromptsVoice() {}

    static boolean recording() {
        return recorder != null;
    }

    static synchronized void start(Context context) {
        // A second start while recording does nothing.
        if (recorder != null) return;
        VideoPromptsState.reset();

        File target = new File(VideoPromptsLocal.recordingDir(context),
                "voice-" + System.currentTimeMillis() + ".m4a");
        // This local shadows the field, which is assigned only once the recorder has started, so a
        // failed start leaves recording() false.
        MediaRecorder recorder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            recorder = new MediaRecorder(context);
        } else {
            recorder = new MediaRecorder();
        }
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Speech settings of 16 kHz mono at 32 kbit/s come to about 7.2 MB for the full 30
            // minutes.
            recorder.setAudioSamplingRate(16_000);
            recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(32_000);
            recorder.setMaxDuration(MAX_MS);
            recorder.setOutputFile(target.getAbsolutePath());
            recorder.setOnInfoListener((r, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // The listener calls stop just as the user would, so reaching the limit ends
                    // in the same recorded state.
                    stop(context);
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception error) {
            recorder.release();
            target.delete();
            VideoPromptsState.set("idle", "The microphone would not start: " + error.getMessage());
            return;
        }
        VideoPromptsVoice.recorder = recorder;
        VideoPromptsVoice.file = target;
        synchronized (VideoPromptsState.class) {
            VideoPromptsState.kind = "voice";
            List<File> files = new ArrayList<>();
            files.add(target);
            VideoPromptsState.files = files;
            VideoPromptsState.startedAt = System.currentTimeMillis();
        }
        VideoPromptsState.set("recording", null);
    }

    static synchronized void stop(Context context) {
        MediaRecorder active = recorder;
        File kept = file;
        if (active == null) return;
        // Fields are cleared first so that a second stop, from the duration limit or the user,
        // returns early.
        recorder = null;
        file = null;
        boolean ok = false;
        try {
            active.stop();
            ok = true;
        } catch (RuntimeException tooShort) {
            // stop throws when nothing usable was recorded
        }
        active.release();
        synchronized (VideoPromptsState.class) {
            // Duration is measured by wall clock from start, and it is set on the too-short path
            // as well.
            VideoPromptsState.durationMs = System.currentTimeMillis() - VideoPromptsState.startedAt;
            if (!ok || kept == null || kept.length() == 0) {
                if (kept != null) kept.delete();
                VideoPromptsState.files = new ArrayList<>();
                VideoPromptsState.set("idle", "The voice note was too short to keep.");
                return;
            }
            VideoPromptsState.bytes = kept.length();
            VideoPromptsState.transcript = null;
            VideoPromptsState.transcribing = true;
            VideoPromptsState.transcriptNote = null;
        }
        // Phase becomes recorded before transcription starts, with transcribing already set to
        // true.
        VideoPromptsState.set("recorded", null);
        // transcribe the note; the file is kept
        VideoPromptsTranscriber.start(context, kept);
    }
}

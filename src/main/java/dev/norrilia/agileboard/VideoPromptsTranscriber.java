package dev.norrilia.agileboard;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Best-effort transcript of a voice note. It never decides whether a note
 * is kept: nothing waits on it, and a failure only leaves a note saying why
 * there is no transcript.
 * <p>
 * The recorded audio is decoded to 16-bit PCM on a worker thread and
 * written into a private pipe; the speech recognizer reads it from the
 * pipe's read end.
 */
final class VideoPromptsTranscriber {
  private VideoPromptsTranscriber() {}

  /**
   * start, cancel and finish all post here, so run, active and reading are only touched on the
   * main thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /** Bumped on every start and cancel: a late callback under the old number knows it lost. */
  private static int run = 0;

  private static SpeechRecognizer active;
  private static ParcelFileDescriptor reading;

  private static void closeReading() {
    if (reading != null) closeQuietly(reading);
    reading = null;
  }

  /** Abandons the current transcription; its late callbacks are ignored. */
  static void cancel() {
    MAIN.post(() -> {
      run++;
      // The read end too, or the decode worker blocks on the pipe forever
      // and leaks a thread per cancelled transcription.
      closeReading();
      if (active != null) {
        try { active.cancel(); active.destroy(); } catch (RuntimeException ignored) {}
        active = null;
      }
    });
  }

  private static void finish(int attempt, @Nullable String transcript, @Nullable String note) {
    MAIN.post(() -> {
      // A second finish for the same attempt passes this check, for example the ceiling firing
      // after onResults. It then stops at the transcribing check, which the first finish cleared.
      if (attempt != run) return;
      closeReading();
      if (active != null) {
        try { active.destroy(); } catch (RuntimeException ignored) {}
        active = null;
      }
      synchronized (VideoPromptsState.class) {
        if (!VideoPromptsState.transcribing) return;
        // Whitespace-only text counts as no transcript and gets a note instead.
        String text = transcript == null ? "" : transcript.trim();
        VideoPromptsState.transcript = text.isEmpty() ? null : text;
        VideoPromptsState.transcriptNote = text.isEmpty()
          ? (note != null ? note : "Nothing was heard to transcribe.")
          : null;
        VideoPromptsState.transcribing = false;
        VideoPromptsLocal.persist(VideoPromptsState.app);
      }
      VideoPromptsState.changed();
    });
  }

  static void start(@NonNull Context context, @NonNull File source) {
    MAIN.post(() -> {
      // Every run bump happens on the main thread, so later callbacks compare against the value
      // from this start.
      final int attempt = ++run;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // Feeding audio from a file descriptor through EXTRA_AUDIO_SOURCE needs API 33.
        finish(attempt, null, "Transcripts need Android 13 or later, so this voice note has none.");
        return;
      }
      boolean onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
      // Neither on-device nor any other recognition service: no transcript.
      if (!onDevice && !SpeechRecognizer.isRecognitionAvailable(context)) {
        finish(attempt, null, "This phone has no speech recognition, so this voice note has no transcript.");
        return;
      }

      MediaExtractor extractor = new MediaExtractor();
      MediaFormat format;
      ParcelFileDescriptor[] pipe;
      try {
        extractor.setDataSource(source.getAbsolutePath());
        format = extractor.getTrackFormat(0);
        extractor.selectTrack(0);
        pipe = ParcelFileDescriptor.createPipe();
      } catch (Exception e) {
        extractor.release();
        finish(attempt, null, "The voice note could not be read for a transcript.");
        return;
      }
      // Defaults used when the track format lacks these keys are 16000 Hz and one channel.
      int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
        ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 16000;
      int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
        ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;

      StringBuilder words = new StringBuilder();
      SpeechRecognizer speech = onDevice
        ? SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        : SpeechRecognizer.createSpeechRecognizer(context);
      // Set before startListening, so a cancel posted later can destroy this recognizer.
      active = speech;

      speech.setRecognitionListener(new RecognitionListener() {
        private void add(@Nullable Bundle bundle) {
          ArrayList<String> parts = bundle == null ? null
            : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          if (parts == null || parts.isEmpty() || parts.get(0).trim().isEmpty()) return;
          if (words.length() > 0) words.append(' ');
          words.append(parts.get(0).trim());
          synchronized (VideoPromptsState.class) {
            // Partial text is published only while this attempt is still current.
            if (attempt == run && VideoPromptsState.transcribing) {
              VideoPromptsState.transcript = words.toString();
            }
          }
          VideoPromptsState.changed();
        }

        @Override public void onResults(@Nullable Bundle bundle) {
          add(bundle);
          finish(attempt, words.toString(), null);
        }

        @Override public void onSegmentResults(@Nullable Bundle bundle) { add(bundle); }

        @Override public void onEndOfSegmentedSession() {
          // A segmented session can end here without ever calling onResults.
          finish(attempt, words.toString(), null);
        }

        @Override public void onError(int code) {
          // Say why the transcript is missing where the error code tells.
          String note;
          if (code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
            || code == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
            note = "Speech recognition for this language is not on the phone yet (Settings, then on-device speech), so this voice note has no transcript.";
          } else if (code == SpeechRecognizer.ERROR_NO_MATCH
            || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            note = "Nothing was heard to transcribe.";
          } else {
            note = "Speech recognition stopped (error " + code + "), so the transcript may be missing.";
          }
          finish(attempt, words.toString(), note);
        }

        @Override public void onReadyForSpeech(@Nullable Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(@Nullable byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onPartialResults(@Nullable Bundle partialResults) {}
        @Override public void onEvent(int eventType, @Nullable Bundle params) {}
      });

      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      // The audio comes from the pipe as 16-bit mono PCM at the track's sample rate.
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0]);
      intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
      intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
      intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, rate);
      intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE);

      try {
        speech.startListening(intent);
      } catch (RuntimeException e) {
        // Both pipe ends are closed here because reading is not yet set, so closeReading() would
        // miss them.
        extractor.release();
        closeQuietly(pipe[0]);
        closeQuietly(pipe[1]);
        finish(attempt, null, "Speech recognition would not start, so this voice note has no transcript.");
        return;
      }

      // Kept only once listening has started, so cancel() and finish() can close the read end.
      reading = pipe[0];
      // Decode on a worker so a blocked pipe write never stalls the main thread.
      new Thread(() -> {
        MediaCodec codec = null;
        try (OutputStream out = new FileOutputStream(pipe[1].getFileDescriptor())) {
          codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
          codec.configure(format, null, null, 0);
          codec.start();
          MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
          boolean inputDone = false;
          while (true) {
            if (!inputDone) {
              // The timeout is 10,000 microseconds (10 ms). Input and output take turns, so
              // neither side starves while the other waits.
              int input = codec.dequeueInputBuffer(10_000);
              if (input >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(input);
                // A missing input buffer is treated as end of input.
                int size = buffer == null ? -1 : extractor.readSampleData(buffer, 0);
                if (size < 0) {
                  codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                  inputDone = true;
                } else {
                  codec.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
                  extractor.advance();
                }
              }
            }
            int output = codec.dequeueOutputBuffer(info, 10_000);
            if (output >= 0) {
              ByteBuffer buffer = codec.getOutputBuffer(output);
              if (buffer != null && info.size > 0) {
                byte[] pcm = new byte[info.size];
                ((Buffer) buffer).position(info.offset);
                buffer.get(pcm, 0, info.size);
                // The recognizer is told the audio is mono, so only the first
                // channel is passed on.
                if (channels > 1) pcm = toMono(pcm, channels);
                out.write(pcm);
              }
              codec.releaseOutputBuffer(output, false);
              // The loop leaves only on the end-of-stream flag or by an exception.
              if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
          }
        } catch (Exception ignored) {
          // A decode failure ends the audio early; whatever words finished
          // being heard stand.
        } finally {
          if (codec != null) {
            try { codec.stop(); } catch (RuntimeException ignored) {}
            codec.release();
          }
          extractor.release();
          closeQuietly(pipe[1]); // signals end-of-stream to the recognizer
        }
      }, "video-prompts-transcribe").start();

      // The ceiling: a recognizer hung against a dead pipe must not hold the
      // transcript forever.
      long ceiling = Math.max(60_000L, VideoPromptsState.durationMs * 2 + 30_000);
      // For example, a 20,000 ms note gives max(60,000, 70,000) = 70,000 ms. Anything up to 15,000
      // ms gets the 60,000 ms floor.
      MAIN.postDelayed(
        () -> finish(attempt, words.toString(), "The transcript took too long and was stopped."),
        ceiling
      );
    });
  }

  /** Keep the first channel of interleaved 16-bit PCM. */
  private static byte[] toMono(byte[] interleaved, int channels) {
    // A frame is one 16-bit sample per channel. For example, stereo input of 8 bytes yields 4
    // bytes, keeping bytes 0–1 and 4–5.
    int frame = channels * 2;
    byte[] mono = new byte[interleaved.length / channels];
    int out = 0;
    // Both bounds stop before a trailing partial frame, so a short buffer cannot index past either
    // array.
    for (int in = 0; in + 1 < interleaved.length && out + 1 < mono.length; in += frame) {
      mono[out++] = interleaved[in];
      mono[out++] = interleaved[in + 1];
    }
    return mono;
  }

  private static void closeQuietly(ParcelFileDescriptor descriptor) {
    try { descriptor.close(); } catch (Exception ignored) {}
  }
}

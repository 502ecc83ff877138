/*
 * Tests the transcription that follows stopping a recording, using Robolectric's media extractor,
 * decoder and speech recognizer as set up by recordAndListen. The first test reads the audio
 * handed to the recognizer and expects only the left channel, then feeds a result and expects a
 * trimmed transcript. The others check the notes left when recognition fails or is unavailable,
 * and that a reset destroys the recognizer so a late result changes nothing.
 */
package dev.norrilia.agileboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 2: the transcript. Robolectric's extractor, decoder and speech recognizer stand in for the
 * phone's.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPromptsTranscriberTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        VideoPromptsVoiceTest.fresh(context);
    }

    /** Records a note whose audio track is 16-bit stereo PCM that the decoder passes through. */
    static SpeechRecognizer recordAndListen(Context context, byte[] pcm) throws Exception {
        // The file itself holds one byte; the track below is registered against its path, so the
        // extractor never parses real media.
        File file = VideoPromptsVoiceTest.startWith(context, new byte[] {1});
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 16_000, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, pcm);
        // A decoder with 64-byte buffers whose step copies input to output, so the PCM reaches the
        // recognizer's side unchanged.
        ShadowMediaCodec.addDecoder("audio/raw",
                new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        // Stopping starts the transcription; idling runs its posted main-thread work.
        VideoPromptsVoice.stop(context);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    static Bundle heard(String words) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        return bundle;
    }

    @Test
    public void theRecognizerHearsTheFirstChannelAndGivesTheTranscript() throws Exception {
        // Each 4-byte stereo frame is the left sample then the right: 1,2 then 9,9, and 3,4 then
        // 9,9; keeping only the left samples gives 1,2,3,4.
        SpeechRecognizer speech = recordAndListen(context, new byte[] {1, 2, 9, 9, 3, 4, 9, 9});
        ParcelFileDescriptor audio = shadowOf(speech).getLastRecognizerIntent()
                .getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE);
        byte[] heard = new byte[4];
        // The bytes may arrive over time, so reading loops until four bytes or five seconds;
        // Math.max stops an end-of-stream -1 from lowering the count.
        long until = System.currentTimeMillis() + 5_000;
        int read = 0;
        try (InputStream in = new FileInputStream(audio.getFileDescriptor())) {
            while (read < 4 && System.currentTimeMillis() < until) read += Math.max(0, in.read(heard, read, 4 - read));
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4}, heard);

        shadowOf(speech).triggerOnResults(heard("  fix the login page "));
        shadowOf(Looper.getMainLooper()).idle();
        // The surrounding spaces are trimmed.
        assertEquals("fix the login page", VideoPromptsState.transcript);
        assertNull(VideoPromptsState.transcriptNote);
        assertFalse(VideoPromptsState.transcribing);
    }

    @Test
    public void aFailedOrMissingRecognizerLeavesANote() throws Exception {
        // Four zero bytes of audio, answered with a no-match error.
        shadowOf(recordAndListen(context, new byte[4])).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(VideoPromptsState.transcript);
        assertEquals("Nothing was heard to transcribe.", VideoPromptsState.transcriptNote);

        VideoPromptsVoiceTest.fresh(context);
        // With no recognizer available, the note is set without any result being fed.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        recordAndListen(context, new byte[4]);
        assertEquals("This phone has no speech recognition, so this voice note has no transcript.",
                VideoPromptsState.transcriptNote);
    }

    @Test
    public void aResetAbandonsTheTranscription() throws Exception {
        SpeechRecognizer speech = recordAndListen(context, new byte[4]);
        // reset cancels the transcriber before anything else, which must destroy the recognizer.
        VideoPromptsState.reset();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(speech).isDestroyed());

        // A result arriving after the reset must leave both fields empty.
        shadowOf(speech).triggerOnResults(heard("too late"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(VideoPromptsState.transcript);
        assertNull(VideoPromptsState.transcriptNote);
    }
}

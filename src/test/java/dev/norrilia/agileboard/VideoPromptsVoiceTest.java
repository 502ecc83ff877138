/*
 * Tests voice-note recording under Robolectric through VideoPromptsVoice and the shared static
 * VideoPromptsState. Each test first resets that state, starts a note, and writes chosen bytes
 * into the file the recorder opened. It then checks the phase, byte count, error and file after
 * either stop or the recorder's own max-duration callback. The helpers must be called in order:
 * fresh, then startWith, then stop.
 */
package dev.norrilia.agileboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: record a voice note. */
@RunWith(RobolectricTestRunner.class)
public class VideoPromptsVoiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The live state starts idle in every test, whatever the one before left. */
    static void fresh(Context context) {
        VideoPromptsState.app = context;
        VideoPromptsState.reset();
        // Runs any tasks still queued on the main looper, so work left over from an earlier test
        // cannot change state once this test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a note and writes its bytes in the microphone's place: Robolectric's recorder writes nothing. */
    static File startWith(Context context, byte[] sound) throws IOException {
        VideoPromptsVoice.start(context);
        // Index 0 is the new note only when the list was empty beforehand, as it is after fresh.
        File file = VideoPromptsState.files.get(0);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(sound);
        }
        return file;
    }

    /** A recorded note. */
    static File record(Context context, byte[] sound) throws IOException {
        File file = startWith(context, sound);
        VideoPromptsVoice.stop(context);
        return file;
    }

    @Before
    public void setUp() {
        fresh(context);
    }

    @Test
    public void startThenStopGivesARecordedNote() throws IOException {
        File file = startWith(context, new byte[] {1, 2, 3});
        assertTrue(VideoPromptsVoice.recording());
        assertEquals("recording", VideoPromptsState.phase);
        // The note must land in the app's recording directory, not elsewhere.
        assertEquals(VideoPromptsLocal.recordingDir(context), file.getParentFile());

        VideoPromptsVoice.stop(context);
        assertFalse(VideoPromptsVoice.recording());
        assertEquals("recorded", VideoPromptsState.phase);
        // The three bytes written by startWith are the size counted at stop.
        assertEquals(3, VideoPromptsState.bytes);
        assertTrue(VideoPromptsState.transcribing);
    }

    @Test
    public void stopsByItselfAtThirtyMinutes() throws Exception {
        startWith(context, new byte[] {1});
        // The recorder sits in a private static field, so it is read by reflection and get takes
        // null.
        Field field = VideoPromptsVoice.class.getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(null);
        // Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
        assertEquals(30 * 60 * 1000, shadowOf(recorder).getMaxDuration());

        // Calling the registered info listener directly stands for the recorder reaching its
        // limit, which must stop the note as stop would.
        shadowOf(recorder).getInfoListener()
                .onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(VideoPromptsVoice.recording());
        assertEquals("recorded", VideoPromptsState.phase);
    }

    @Test
    public void anEmptyNoteIsTooShortToKeep() throws IOException {
        // Zero bytes is a note that stop must discard: phase back to idle, an error set, the file
        // deleted and no transcript.
        File file = startWith(context, new byte[0]);
        VideoPromptsVoice.stop(context);
        assertEquals("idle", VideoPromptsState.phase);
        assertEquals("The voice note was too short to keep.", VideoPromptsState.error);
        assertFalse(file.exists());
        assertNull(VideoPromptsState.transcript);
    }
}

/*
 * Checks VideoPromptsLocal.restore against a simulated restart: state reaches state.json through
 * the normal write path, newProcess blanks the asserted fields in memory, and restore must bring
 * them back. The second test checks that a cut-off upload returns as failed with an error, and
 * that an unreadable file leaves the blanked state untouched.
 */
package dev.norrilia.agileboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: a recorded note, its transcript and upload id outlive the app being closed. */
@RunWith(RobolectricTestRunner.class)
public class VideoPromptsLocalTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        VideoPromptsVoiceTest.fresh(context);
    }

    /** What a new process starts with, before the screen restores anything. */
    private static void newProcess() {
        // Only the fields the tests assert on are cleared; every other field keeps its in-memory
        // value.
        VideoPromptsState.phase = "idle";
        VideoPromptsState.error = null;
        VideoPromptsState.files = new ArrayList<>();
        VideoPromptsState.transcript = null;
        VideoPromptsState.uploadedId = null;
    }

    @Test
    public void aRecordedNoteComesBackAfterTheAppCloses() throws Exception {
        SpeechRecognizer speech = VideoPromptsTranscriberTest.recordAndListen(context, new byte[] {1, 2});
        File file = VideoPromptsState.files.get(0);
        // Assigned straight into memory, so it reaches the file only through a later persist after
        // this line.
        VideoPromptsState.uploadedId = "upload-1";
        shadowOf(speech).triggerOnResults(VideoPromptsTranscriberTest.heard("fix the login page"));
        shadowOf(Looper.getMainLooper()).idle();
        newProcess();

        VideoPromptsLocal.restore(context);
        assertEquals("recorded", VideoPromptsState.phase);
        assertEquals(List.of(file), VideoPromptsState.files);
        assertEquals("fix the login page", VideoPromptsState.transcript);
        assertEquals("upload-1", VideoPromptsState.uploadedId);
        // The expected size is the one-byte file startWith wrote, not the two PCM bytes given to
        // the extractor.
        assertEquals(1, VideoPromptsState.bytes);
    }

    @Test
    public void aCutOffSendComesBackFailedAndAnUnreadableFileLeavesIdle() throws Exception {
        VideoPromptsVoiceTest.record(context, new byte[] {1});
        // set persists at once, leaving an uploading phase on disk.
        VideoPromptsState.set("uploading", null);
        newProcess();
        VideoPromptsLocal.restore(context);
        assertEquals("failed", VideoPromptsState.phase);
        assertTrue(VideoPromptsState.error != null);

        newProcess();
        // A lone brace is not valid JSON, so restore's catch leaves the phase and error as
        // newProcess set them.
        Files.write(new File(VideoPromptsLocal.recordingDir(context), "state.json").toPath(),
                new byte[] {'{'});
        VideoPromptsLocal.restore(context);
        assertEquals("idle", VideoPromptsState.phase);
        assertNull(VideoPromptsState.error);
    }
}
